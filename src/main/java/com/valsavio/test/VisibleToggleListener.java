/*
 * Applies the switch to the selected control's visibility and saves. The switch is skipped while
 * binding, so bind's setChecked doesn't count as a user edit.
 */
package com.valsavio.test;

import android.widget.CompoundButton;

class VisibleToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ControlsActivity activity;

    VisibleToggleListener(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (!activity.binding) {
            activity.layout.items[activity.selected].visible = checked;
            activity.changed();
        }
    }
}
