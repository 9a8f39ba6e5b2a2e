/*
 * Starts the game as the launcher would and prints its state instead of asserting anything. It
 * lists each child of the activity's root layout with its visibility, walks resDir() recursively
 * with file sizes, and shows where the engine library sits in the app's files directory.
 */
package com.nordanix.armedheroes;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.io.File;

/**
 * Starts the game under Robolectric as a phone would (mvn -q test -Dtest=GameStart) and prints what the screen
 * holds and where the resources went; the engine stand-in prints on stderr what reached it.
 */
public class GameStart extends GameTestSupport {

    @Test
    public void start() {
        MainActivity game = startGame().get();
        // The game's layout is the first child of the content frame.
        ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("The screen holds " + layout.getClass().getSimpleName() + ":");
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            System.out.println("  " + view.getClass().getSimpleName()
                    + (view.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        }
        System.out.println("Resources went to " + resDir() + ":");
        list(resDir(), "  ");
        System.out.println("The engine runs from " + new File(game.getFilesDir(), "libherogame.so"));
    }

    static void list(File dir, String indent) {
        for (File f : dir.listFiles()) {
            System.out.println(indent + f.getName() + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
            if (f.isDirectory()) {
                // Each level of the listing is indented two more spaces than its parent.
                list(f, indent + "  ");
            }
        }
    }
}
