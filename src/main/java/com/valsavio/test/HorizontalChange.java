/*
 * Sets the selected control's horizontal centre as a fraction; progress 50 gives x = 0.5.
 */
package com.valsavio.test;

class HorizontalChange implements ControlsActivity.Change {
    final ControlsActivity activity;

    HorizontalChange(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void set(int value) {
        activity.layout.items[activity.selected].x = value / 100f;
    }
}
