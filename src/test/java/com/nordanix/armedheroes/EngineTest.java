/*
 * Checks what the Android side hands to the native engine. This covers key codes from
 * BaseActivity.encodeKey, rocker input, pause and resume along with the screen wake lock, and text
 * typed into the overlay opened by Bridge.showInput. It also covers the exit dialog, which
 * finishes the game only at the next rendered frame, and Bridge's property-file format. Engine
 * assertions read engineLog(), which holds only what was written since the current test began.
 */
package com.nordanix.armedheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Bridge;
import com.dorvito.armedwarriors.DemoGLSurfaceView;
import com.ireadygo.api.device.rocker.Rocker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.HashMap;

public class EngineTest extends GameTestSupport {

    /**
     * Runs every task queued on the main looper, so work posted by Bridge or by dialog clicks
     * takes effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keysPauseAndGamepadReachTheEngine() throws Exception {
        ActivityController<MainActivity> controller = startGame();
        MainActivity game = controller.get();
        // D-pad and digit keys map to engine codes: DPAD_UP gives 38, DPAD_CENTER 48 and KEYCODE_1
        // 49. BACK gives 51 only when the second argument is 2; with 0, BACK and unmapped keys
        // such as KEYCODE_A + 1 come back unchanged.
        assertEquals(38, BaseActivity.encodeKey(KeyEvent.KEYCODE_DPAD_UP, 0));
        assertEquals(39, BaseActivity.encodeKey(KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(48, BaseActivity.encodeKey(KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertEquals(49, BaseActivity.encodeKey(KeyEvent.KEYCODE_1, 0));
        assertEquals(51, BaseActivity.encodeKey(KeyEvent.KEYCODE_BACK, 2));
        assertEquals(KeyEvent.KEYCODE_BACK, BaseActivity.encodeKey(KeyEvent.KEYCODE_BACK, 0));
        assertEquals(KeyEvent.KEYCODE_A + 1, BaseActivity.encodeKey(KeyEvent.KEYCODE_A + 1, 0));

        // BACK is consumed even with a null event, and the engine receives it as nativeKeyDown(4).
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        // DPAD_LEFT reaches the engine as 37 on both down and up, as the log check below shows.
        game.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        game.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // For these two calls the log must hold nativeKeyRock(7, 0) and then nativeKeyRock(7, -3).
        Rocker.listener.onRockerChanged(5, 0, 7);
        Rocker.listener.onRockerChanged(5, 2, -3);
        // This is the lock held while the game runs. Pausing must release it and resuming must
        // take a new one, which is why the latest lock is fetched again.
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        controller.pause().resume();
        assertFalse(screenOn.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        String log = engineLog();
        // Each contains check also fixes the order of the lines inside it, for example nativePause
        // before nativeResume.
        assertTrue(log, log.contains("nativeKeyDown(4)\nnativeKeyDown(37)\nnativeKeyUp(37)\n"));
        assertTrue(log, log.contains("nativeKeyRock(7, 0)\nnativeKeyRock(7, -3)\nnativePause()\nnativeResume()\n"));
    }

    @Test
    public void textInputHandsTheTypedTextToTheEngine() throws Exception {
        MainActivity game = startGame().get();
        // Opens the input overlay holding "hero". The third argument caps the length at 8, as the
        // truncation further down shows.
        Bridge.showInput("hero", 0, 8);
        idle();
        assertEquals(View.VISIBLE, game.editText.getVisibility());
        assertEquals("hero", game.editText.getText().toString());
        assertEquals("word 31", game.button.getText().toString());
        // While the overlay is open, a second showInput is ignored and the field keeps "hero".
        Bridge.showInput("ignored", 0, 8);
        idle();
        assertEquals("hero", game.editText.getText().toString());

        // The length cap cuts "heroic warrior" down to its first 8 characters, "heroic w".
        game.editText.setText("heroic warrior");
        assertEquals("heroic w", game.editText.getText().toString());
        // Done hides both the field and the button and hands the text to the engine.
        game.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(View.INVISIBLE, game.editText.getVisibility());
        assertEquals(View.INVISIBLE, game.button.getVisibility());
        assertTrue(engineLog().contains("nativeSetInputString(heroic w)"));

        // A second argument of 2 switches the field to numeric input. Clicking the button submits
        // the text just as Done does.
        Bridge.showInput("12", 2, 4);
        idle();
        assertEquals(InputType.TYPE_CLASS_NUMBER, game.editText.getInputType());
        game.button.performClick();
        idle();
        assertTrue(engineLog().contains("nativeSetInputString(12)"));
    }

    /**
     * Sends the exit message (code 1), then checks the message and title of the alert it raises
     * and returns that alert.
     */
    AlertDialog exitDialog() {
        DemoGLSurfaceView.nativeMessage(1, "exit");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("word 29", shadowOf(dialog).getMessage());
        assertEquals("word 30", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void exitMessageAsksAndYesEndsTheGameAtTheNextFrame() {
        MainActivity game = startGame().get();
        // Choosing negative only closes the dialog, so a frame drawn afterwards leaves the game
        // running.
        exitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        game.mGLView.mRenderer.onDrawFrame(null);
        assertFalse(game.isFinishing());
        // Choosing positive does not finish the game straight away; only the next onDrawFrame
        // does.
        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(game.isFinishing());
        game.mGLView.mRenderer.onDrawFrame(null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void propertiesKeepValuesWithEqualsAndReadCrLfLines() {
        String path = new File(resDir(), "test.prop").getPath();
        HashMap<String, String> saved = new HashMap<String, String>();
        saved.put("url", "http://host/?a=b");
        // Each entry is saved as a key=value line ending in CRLF, and the value keeps any further
        // '=' characters after the first one.
        Bridge.saveProperties(path, saved);
        assertEquals("url=http://host/?a=b\r\n", new String(Bridge.readFromFile(path)));
        HashMap<String, String> loaded = new HashMap<String, String>();
        Bridge.loadProperties(path, loaded);
        assertEquals(saved, loaded);
        // A value with non-ASCII characters and an '=' must also survive a save and load.
        saved.put("url", "\u52c7\u8005=hero");
        Bridge.saveProperties(path, saved);
        // loaded is not cleared first; the only key is overwritten, so the maps still compare
        // equal.
        Bridge.loadProperties(path, loaded);
        assertEquals(saved, loaded);

        // Lines written by hand with CRLF endings must load without the CR left in the values.
        Bridge.writeToFile(path, "a=1\r\nb=2\r\n".getBytes());
        Bridge.loadProperties(path, loaded);
        assertEquals("1", loaded.get("a"));
        assertEquals("2", loaded.get("b"));
    }
}
