/*
 * Replaces the whole layout with a new ControlLayout, then rebinds the widgets and saves, so the
 * defaults are stored at once.
 */
package com.valsavio.test;

import android.view.View;

class ResetLayoutListener implements View.OnClickListener {
    final ControlsActivity activity;

    ResetLayoutListener(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View value) {
        activity.layout = new ControlLayout();
        activity.bind();
        activity.changed();
    }
}
