/*
 * Keeps selected in step with the spinner. Choosing an entry makes it the edited control, and bind
 * loads its values into the sliders without saving anything.
 */
package com.valsavio.test;

import android.view.View;
import android.widget.AdapterView;

class PickerSelectionListener implements AdapterView.OnItemSelectedListener {
    final ControlsActivity activity;

    PickerSelectionListener(final ControlsActivity activity) {
        this.activity = activity;
    }

    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.selected = position;
        activity.bind();
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
    }
}
