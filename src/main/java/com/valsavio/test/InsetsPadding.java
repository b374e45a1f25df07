/*
 * Pads the editor root by a fixed amount plus the system window insets on each side, keeping its
 * content clear of the system bars. The insets are returned as they arrive, so child views still
 * receive them.
 */
package com.valsavio.test;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

class InsetsPadding implements View.OnApplyWindowInsetsListener {
    final ControlsActivity activity;
    private final LinearLayout root;
    private final int pad;

    InsetsPadding(final ControlsActivity activity, LinearLayout root, int pad) {
        this.activity = activity;
        this.root = root;
        this.pad = pad;
    }

    @Override public WindowInsets onApplyWindowInsets(View ignored, WindowInsets insets) {
        root.setPadding(pad + insets.getSystemWindowInsetLeft(), pad + insets.getSystemWindowInsetTop(),
                pad + insets.getSystemWindowInsetRight(), pad + insets.getSystemWindowInsetBottom());
        return insets;
    }
}
