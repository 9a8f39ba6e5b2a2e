/*
 * Gives every test class a fresh phone. A @Before step clears static app state and sets up mounted
 * external storage with free space. startGame() builds MainActivity and waits for its install
 * thread to finish. waitUntil() alternates running main-looper tasks with short sleeps.
 * engineLog() returns only the part of the shared engine log written since the current test began.
 */
package com.nordanix.armedheroes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Bridge;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The phone's part for the tests: mounted storage with room, the game started as the launcher starts it, and what
 * reached the engine stand-in (the file that HEROGAME_ENGINE_LOG names).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestSupport {

    /**
     * Read from the environment once, when the class loads. Without HEROGAME_ENGINE_LOG, new
     * File(null) throws and the class cannot initialize.
     */
    static final File ENGINE_LOG = new File(System.getenv("HEROGAME_ENGINE_LOG"));
    private long engineLogStart;

    @Before
    public void phone() {
        // the app keeps these across starts; each test is a new phone
        Bridge.defaultPath = null;
        BaseActivity.isShowInput = false;
        BillingActivity.kunlunDBmgr = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for the storage root. StartTest re-registers smaller counts to
        // trigger its too-little-space alert.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        // The log keeps growing across tests, so its length at this point marks where the current
        // test's output starts.
        engineLogStart = ENGINE_LOG.length();
    }

    static File resDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.nordanix.armedheroes/files");
    }

    /**
     * Returns null when user.prop or its initmask key is absent.
     */
    static String initmask() {
        HashMap<String, String> user = new HashMap<String, String>();
        Bridge.loadProperties(new File(resDir(), "user.prop").getPath(), user);
        return user.get("initmask");
    }

    // starts the game and waits for the install thread's end (it always saves user.prop's initmask)
    static ActivityController<MainActivity> startGame() {
        // Captured before the start. The wait compares String.valueOf forms, so a change from null
        // to "1" on a first run, or from "1" to "2" on the next, both count as finished.
        String before = initmask();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> !String.valueOf(before).equals(String.valueOf(initmask())));
        return controller;
    }

    static void waitUntil(BooleanSupplier done) {
        // Gives a 20-second limit. The condition is checked after each idle and before sleeping,
        // so state changed by posted tasks is seen at once.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    String engineLog() throws Exception {
        byte[] all = Files.readAllBytes(ENGINE_LOG.toPath());
        // Keeps the bytes from the offset taken in phone() onward, then decodes them as UTF-8.
        return new String(Arrays.copyOfRange(all, (int) engineLogStart, all.length), StandardCharsets.UTF_8);
    }
}
