/*
 * Maps dead-zone progress to layout.deadZone with the offset of 2, so progress 0 gives 0.02.
 */
package com.valsavio.test;

class DeadZoneChange implements ControlsActivity.Change {
    final ControlsActivity activity;

    DeadZoneChange(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void set(int value) {
        activity.layout.deadZone = (value + 2) / 100f;
    }
}
