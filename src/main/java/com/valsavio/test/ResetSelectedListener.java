/*
 * Restores only the selected control through ControlLayout.reset, then rebinds the widgets and
 * saves through changed.
 */
package com.valsavio.test;

import android.view.View;

class ResetSelectedListener implements View.OnClickListener {
    final ControlsActivity activity;

    ResetSelectedListener(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View value) {
        activity.layout.reset(activity.selected);
        activity.bind();
        activity.changed();
    }
}
