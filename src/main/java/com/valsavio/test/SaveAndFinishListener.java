/*
 * Saves the layout once more and closes the editor; changed has already saved each edit.
 */
package com.valsavio.test;

import android.view.View;

class SaveAndFinishListener implements View.OnClickListener {
    final ControlsActivity activity;

    SaveAndFinishListener(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View value) {
        activity.layout.save(activity);
        activity.finish();
    }
}
