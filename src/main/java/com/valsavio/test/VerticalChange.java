/*
 * Sets the selected control's vertical centre as a fraction; progress 25 gives y = 0.25.
 */
package com.valsavio.test;

class VerticalChange implements ControlsActivity.Change {
    final ControlsActivity activity;

    VerticalChange(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void set(int value) {
        activity.layout.items[activity.selected].y = value / 100f;
    }
}
