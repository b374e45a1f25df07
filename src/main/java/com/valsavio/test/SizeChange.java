/*
 * Sets the selected control's size with the offset of 60: progress 0 gives 0.6 and progress 40
 * gives 1.0.
 */
package com.valsavio.test;

class SizeChange implements ControlsActivity.Change {
    final ControlsActivity activity;

    SizeChange(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void set(int value) {
        activity.layout.items[activity.selected].size = (value + 60) / 100f;
    }
}
