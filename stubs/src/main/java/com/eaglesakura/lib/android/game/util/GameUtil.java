/*
 * Stand-in for the com.eaglesakura library's GameUtil (no registry serves that library).
 */
package com.eaglesakura.lib.android.game.util;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

public class GameUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isUIThread() {
        return Looper.getMainLooper().isCurrentThread();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // ignored, as callers expect
        }
    }

    public static byte[] toByteArray(InputStream stream) throws IOException {
        return stream.readAllBytes();
    }
}
