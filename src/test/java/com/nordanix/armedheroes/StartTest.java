/*
 * Covers how the game starts. A first start copies resources and the engine library into resDir,
 * copies the library into the files directory, loads the engine, and builds a layout of the GL
 * view with a hidden text field and button; initmask in user.prop goes up by one each start.
 * Unmounted storage, too little space, a blocked install and an unloadable library each end in
 * their own alert. A saved initmask of Integer.MAX_VALUE instead brings up a repair question,
 * whose answer either clears the resources and finishes or simply shows the game.
 */
package com.nordanix.armedheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;

import com.dorvito.armedwarriors.Bridge;
import com.dorvito.armedwarriors.DemoGLSurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.HashMap;

public class StartTest extends GameTestSupport {

    static AbsoluteLayout gameLayout(MainActivity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        // Returns null while no content view has been set, as in the repair case before the
        // question is answered.
        return content.getChildCount() == 0 ? null : (AbsoluteLayout) content.getChildAt(0);
    }

    @Test
    public void firstStartInstallsTheResourcesAndLoadsTheEngine() throws Exception {
        MainActivity game = startGame().get();

        for (String installed : new String[] {"game.prop", "words.txt", "fonts/wqymhei.ttc", "libs/libherogame.so"}) {
            assertTrue(installed, new File(resDir(), installed).isFile());
        }
        assertTrue(new File(game.getFilesDir(), "libherogame.so").isFile());
        assertTrue(engineLog().contains("path(herogameca)"));
        // The install's progress dialog is the latest dialog, and it is closed once the install
        // ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AbsoluteLayout layout = gameLayout(game);
        assertTrue(layout.getChildAt(0) instanceof DemoGLSurfaceView);
        assertTrue(layout.getChildAt(1) instanceof EditText);
        assertTrue(layout.getChildAt(2) instanceof Button);
        assertEquals(View.INVISIBLE, layout.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, layout.getChildAt(2).getVisibility());
        // initmask goes from absent to "1" on the first start and to "2" on the second.
        assertEquals("1", initmask());

        // A second start finds everything installed and shows no new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        startGame();
        assertEquals("2", initmask());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void storageNotMountedIsTold() {
        // This overrides the mounted state that phone() set, for this test only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        startUntilTold(RuntimeEnvironment.getApplication().getString(R.string.sdcardfail));
    }

    @Test
    public void tooLittleSpaceOnFirstRunIsTold() {
        // Registers fewer blocks than phone() did. The expected alert ends with the "200m" that
        // the game asks for.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 51200, 51200);
        startUntilTold(RuntimeEnvironment.getApplication().getString(R.string.sdcardsmall) + "200m");
    }

    // starts the game and waits for the first alert that is not the install's progress
    static ActivityController<MainActivity> startUntilTold(String message) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // ProgressDialog is itself an AlertDialog, so the install's progress has to be excluded to
        // wait for the actual alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        return controller;
    }

    @Test
    public void failedInstallIsToldAndLeavesTheEngineAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A directory sitting where download0.prop goes makes the resource install fail.
        File blocked = new File(resDir(), "download0.prop");
        assertTrue(blocked.mkdirs());
        // Pausing after the failed install must not call into the engine.
        startUntilTold(app.getString(R.string.resfail)).pause();
        assertFalse(engineLog().contains("nativePause"));

        assertTrue(blocked.delete());
        File library = new File(resDir(), "libs/libherogame.so");
        // With a directory on the library's path, the start gets as far as loading and then
        // reports libloadfail.
        assertTrue(library.mkdirs());
        startUntilTold(app.getString(R.string.libloadfail));

        // The previous start left libs/libherogame0.so behind. Removing it and turning libs into a
        // plain file leaves no place for the library at all, which again ends in libloadfail.
        assertTrue(library.delete() && new File(resDir(), "libs/libherogame0.so").delete());
        assertTrue(library.getParentFile().delete() && library.getParentFile().createNewFile());
        startUntilTold(app.getString(R.string.libloadfail));
    }

    MainActivity startAfterFailedStart(int button) {
        HashMap<String, String> user = new HashMap<String, String>();
        // A saved initmask of Integer.MAX_VALUE makes the next start ask about repair instead of
        // showing the game.
        user.put("initmask", String.valueOf(Integer.MAX_VALUE));
        Bridge.saveProperties(new File(resDir(), "user.prop").getPath(), user);
        MainActivity game = startGame().get();
        AlertDialog repair = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.librepair), shadowOf(repair).getMessage());
        // There is no game layout until the repair question is answered.
        assertEquals(null, gameLayout(game));
        repair.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gameLayout(game) != null);
        return game;
    }

    @Test
    public void repairClearsTheResourcesAndEndsTheGame() {
        // Choosing repair deletes installed resources such as words.txt and sets the renderer's
        // isFinish.
        MainActivity game = startAfterFailedStart(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(resDir(), "words.txt").exists());
        assertTrue(game.mGLView.mRenderer.isFinish);
    }

    @Test
    public void cancelledRepairOnlyShowsTheGame() {
        // Cancelling keeps the resources and leaves the renderer's isFinish unset.
        MainActivity game = startAfterFailedStart(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(resDir(), "words.txt").exists());
        assertFalse(game.mGLView.mRenderer.isFinish);
    }
}
