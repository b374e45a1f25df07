/*
 * Checks that ControllerState merges buttons and axes from several sources, with touch as source
 * -1. Only changes are passed on to a PadState.Sink, which here records each one as a line of
 * text.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ControllerStateTest {
  private final List<String> sent = new ArrayList<>();
  private final ControllerState state = new ControllerState(new PadState.Sink() {
    @Override public void button(int button, boolean down) { sent.add(button + (down ? " down" : " up")); }
    @Override public void axis(int index, float value) { sent.add("axis " + index + " " + value); }
  });

  @Test public void sourcesMerge() {
    state.update(1, Set.of(96), new float[] {.9f, 0, 0, 0, .2f, -1});
    state.update(2, Set.of(96, 97), new float[] {.6f, .8f, 0, 0, .5f, -1});
    sent.clear();
    // Source 2 lets go of 96, which source 1 still holds.
    state.update(2, Set.of(97), new float[] {.6f, .8f, 0, 0, .5f, -1});
    assertEquals(List.of(), sent);
    // Source 2 now gives axis 0 .1 and axis 4 -1, yet source 1's .9 and .2 are what is sent, and
    // axis 1 drops to 0.
    state.update(2, Set.of(98), new float[] {.1f, 0, 0, 0, -1, -1});
    assertEquals(List.of("97 up", "98 down", "axis 0 0.9", "axis 1 0.0", "axis 4 0.2"), sent);
    sent.clear();
    // Removing source 1 releases its 96 and leaves source 2's .1 and -1.
    state.remove(1);
    assertEquals(List.of("96 up", "axis 0 0.1", "axis 4 -1.0"), sent);
  }

  @Test public void touchAndPadButtonsCombine() {
    // Touch and pad both hold 96, so the touch release sends nothing. reset then releases 96 and
    // sets the touched axis 2 back to 0.
    state.button(-1, 96, true);
    state.axis(-1, 2, .4f);
    state.update(3, Set.of(96), new float[] {0, 0, 0, 0, -1, -1});
    state.button(-1, 96, false);
    assertEquals(List.of("96 down", "axis 2 0.4"), sent);
    state.reset();
    assertEquals(List.of("96 down", "axis 2 0.4", "96 up", "axis 2 0.0"), sent);
  }
}
