/*
 * Forwards key, pointer-move and mouse-button input to RunnerJNILib, but only while the static
 * m_state field of com.company.game.DemoRenderer, read by reflection, prints as "Process". Each
 * sending method calls ready() first and silently drops the input otherwise.
 */
package com.valsavio.test;

import android.view.KeyEvent;

import com.yoyogames.runner.RunnerJNILib;

import java.lang.reflect.Field;

/** Routes input to the GameMaker runtime while it is running. */
final class NativeInput {
    /**
     * Cached after the first successful lookup; if the class or field lookup throws, it stays null
     * and the lookup is retried on every later call.
     */
    private static Field state;

    static boolean ready() {
        try {
            if (state == null) {
                state = Class.forName("com.company.game.DemoRenderer").getField("m_state");
            }
            Object value = state.get(null);
            return value != null && "Process".equals(value.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    static void key(int code, boolean down) {
        if (!ready()) return;
        KeyEvent event = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code);
        RunnerJNILib.KeyEvent(event.getAction(), code, event.getUnicodeChar(), 257, 0);
    }

    static void move(float x, float y) {
        if (ready()) RunnerJNILib.MouseMoveEvent(x, y);
    }

    static void mouse(int button, boolean down) {
        if (ready()) RunnerJNILib.MouseButtonEvent(button, down);
    }
}
