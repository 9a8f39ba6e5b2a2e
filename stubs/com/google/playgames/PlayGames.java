/*
 * Stand-in for Google Play Games services (sign-in, leaderboards, achievements), a sign-in service that this
 * project can't have: it signs nobody in, and keeps and logs what it was asked.
 */
package com.google.playgames;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayGames {

    public interface SignInListener {
        void onSignInFinished(boolean signedIn);
    }

    public static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    private static void ask(String what) {
        asked.add(what);
        System.out.println("Play Games: " + what);
    }

    public static boolean isSignedIn() {
        return false;
    }

    public static void signIn(Activity activity, SignInListener listener) {
        ask("sign-in");
        listener.onSignInFinished(false);
    }

    public static void showLeaderboards(Activity activity) {
        ask("leaderboards");
    }

    public static void showAchievements(Activity activity) {
        ask("achievements");
    }
}
