/*
 * Sets the selected control's opacity with the offset of 10, so progress 0 gives 0.10 rather than
 * fully transparent.
 */
package com.valsavio.test;

class OpacityChange implements ControlsActivity.Change {
    final ControlsActivity activity;

    OpacityChange(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void set(int value) {
        activity.layout.items[activity.selected].opacity = (value + 10) / 100f;
    }
}
