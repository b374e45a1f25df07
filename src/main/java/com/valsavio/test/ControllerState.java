/*
 * Merges input from several sources, each keyed by an int id, into one controller state and
 * forwards only the differences to a PadState.Sink. Every public method changes or drops a source
 * under the object's lock and then calls flush. flush rebuilds the merged buttons and six axes
 * from scratch and compares them with what was last sent. Sources keep insertion order, so when
 * two sticks are deflected equally, the earliest-added source wins.
 */
package com.valsavio.test;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ControllerState {
    private static final class Source {
        final Set<Integer> buttons = new HashSet<>();
        /**
         * Slots 0–3 hold the two stick pairs, which rest at 0, and slots 4 and 5 hold the
         * triggers, which rest at -1, so a new source adds nothing to the merge until it moves.
         */
        final float[] axes = {0, 0, 0, 0, -1, -1};
    }

    private final Map<Integer, Source> sources = new LinkedHashMap<>();
    private final Set<Integer> sentButtons = new HashSet<>();
    /**
     * Starts at the same resting values, so nothing is sent until some source actually moves an
     * axis.
     */
    private final float[] sentAxes = {0, 0, 0, 0, -1, -1};
    private final PadState.Sink sink;

    public ControllerState(PadState.Sink sink) { this.sink = sink; }

    private Source source(int id) {
        Source source = sources.get(id);
        if (source == null) {
            source = new Source();
            sources.put(id, source);
        }
        return source;
    }

    public synchronized void button(int id, int button, boolean down) {
        Source source = source(id);
        if (down) source.buttons.add(button); else source.buttons.remove(button);
        flush();
    }

    public synchronized void axis(int id, int axis, float value) {
        // The axis must be 0–5; any other index throws ArrayIndexOutOfBoundsException before flush
        // runs.
        source(id).axes[axis] = value;
        flush();
    }

    public synchronized void update(int id, Set<Integer> buttons, float[] axes) {
        Source source = source(id);
        source.buttons.clear();
        source.buttons.addAll(buttons);
        // Only the first six entries are copied; a shorter array throws before the source's
        // buttons are flushed.
        System.arraycopy(axes, 0, source.axes, 0, 6);
        flush();
    }

    public synchronized void remove(int id) {
        sources.remove(id);
        flush();
    }

    public synchronized void reset() {
        sources.clear();
        flush();
    }

    /**
     * Merges all sources: buttons are combined, each stick takes the source with the largest
     * deflection, each trigger the highest value. Only differences from the last sent state
     * are forwarded to the sink.
     */
    private void flush() {
        Set<Integer> buttons = new HashSet<>();
        float[] axes = {0, 0, 0, 0, -1, -1};
        for (Source source : sources.values()) {
            buttons.addAll(source.buttons);
            for (int index = 0; index < 4; index += 2) {
                // Squared lengths are compared, so no square root is needed: (0.6, 0.8) gives 1.0
                // and beats (0.9, 0) at 0.81. Both components are taken from the same source, so
                // one stick never mixes axes from two sources.
                float sample = source.axes[index] * source.axes[index] + source.axes[index + 1] * source.axes[index + 1];
                float best = axes[index] * axes[index] + axes[index + 1] * axes[index + 1];
                if (sample > best) {
                    axes[index] = source.axes[index];
                    axes[index + 1] = source.axes[index + 1];
                }
            }
            axes[4] = Math.max(axes[4], source.axes[4]);
            axes[5] = Math.max(axes[5], source.axes[5]);
        }
        // Iterates over a copy because sentButtons is modified inside the loop; releases reach the
        // sink before new presses.
        for (int button : new HashSet<>(sentButtons)) {
            if (!buttons.contains(button)) {
                sentButtons.remove(button);
                sink.button(button, false);
            }
        }
        for (int button : buttons) if (sentButtons.add(button)) sink.button(button, true);
        // Exact float comparison, so any change, however small, is forwarded and recorded.
        for (int axis = 0; axis < 6; axis++) if (sentAxes[axis] != axes[axis]) {
            sentAxes[axis] = axes[axis];
            sink.axis(axis, axes[axis]);
        }
    }
}
