/*
 * Stand-in for the com.eaglesakura library's UIHandler (no registry serves that library):
 * one Handler on the main looper.
 */
package com.eaglesakura.lib.android.game.thread;

import android.os.Handler;
import android.os.Looper;

public class UIHandler extends Handler {
    private static UIHandler instance;

    private UIHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized UIHandler getInstance() {
        // A new main looper (a test host may make one per test) gets a new handler.
        if (instance == null || instance.getLooper() != Looper.getMainLooper()) {
            instance = new UIHandler();
        }
        return instance;
    }

    public static void postUI(Runnable runnable) {
        getInstance().post(runnable);
    }

    public static void postDelayedUI(Runnable runnable, long delayMs) {
        getInstance().postDelayed(runnable, delayMs);
    }
}
