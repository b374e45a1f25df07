/*
 * Tracks which pointer presses which button and the last value of six axes, and reports only
 * changes to a Sink. The buttons come from the pointer-to-button map: sync() compares the set of
 * pressed buttons with held, so a button pressed by two pointers is released only when both let
 * go. Axis writes are clamped and skipped when unchanged, and reset() clears the contacts and
 * returns the axes to rest.
 */
package com.valsavio.test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Pointer-owned gamepad logic. */
public final class PadState {
    public interface Sink {
        void button(int androidButton, boolean down);
        void axis(int index, float value);
    }

    private final Map<Integer, Integer> contacts = new HashMap<>();
    private final Set<Integer> held = new HashSet<>();
    /**
     * Resting values are 0 for axes 0-3 and -1 for axes 4 and 5; reset() restores exactly these.
     */
    private final float[] axes = {0f, 0f, 0f, 0f, -1f, -1f};
    private final Sink sink;

    public PadState(Sink sink) { this.sink = sink; }

    public void press(int pointerId, int button) {
        contacts.put(pointerId, button);
        sync();
    }

    public void release(int pointerId) {
        contacts.remove(pointerId);
        sync();
    }

    private void sync() {
        Set<Integer> active = new HashSet<>(contacts.values());
        // Iterates a copy because held is changed inside the loop.
        for (Integer button : new HashSet<>(held)) {
            if (!active.contains(button)) {
                held.remove(button);
                sink.button(button, false);
            }
        }
        for (Integer button : active) {
            if (held.add(button)) sink.button(button, true);
        }
    }

    public boolean held(int button) { return held.contains(button); }

    public void axis(int index, float value) {
        value = Math.max(-1f, Math.min(1f, value));
        if (axes[index] != value) {
            axes[index] = value;
            sink.axis(index, value);
        }
    }

    public void stick(int startIndex, float x, float y, float deadZone) {
        float magnitude = (float) Math.hypot(x, y);
        if (magnitude <= deadZone) {
            axis(startIndex, 0f);
            axis(startIndex + 1, 0f);
            return;
        }
        // Rescales the part beyond the dead zone to 0..1 and keeps the direction: with deadZone
        // 0.2, the input (0.6, 0) has magnitude 0.6, giving (0.6-0.2)/0.8 = 0.5, so the x axis
        // becomes 0.5.
        float scaled = Math.min(1f, (magnitude - deadZone) / (1f - deadZone)) / magnitude;
        axis(startIndex, x * scaled);
        axis(startIndex + 1, y * scaled);
    }

    public void reset() {
        contacts.clear();
        sync();
        for (int i = 0; i < axes.length; i++) axis(i, i < 4 ? 0f : -1f);
    }
}
