/*
 * On selection, im_mainLA is disabled and im_mainRA is enabled only when
 * MAX_GlobalSelectionPointer exceeds 1.
 */
package com.obleria.code;

import android.widget.ImageButton;

import com.obleria.R;

class InspectionActivity$8 extends InspectionActivity.SectionCallback {
    final InspectionActivity activity;

    InspectionActivity$8(InspectionActivity activity, int n) {
        activity.super(n);
        this.activity = activity;
    }

    @Override
    public void onSectionSelected() {
        ((ImageButton)this.activity.findViewById(R.id.im_mainLA)).setEnabled(false);
        // For example, a value of 2 enables im_mainRA, while 1 or 0 leaves it disabled.
        if (this.activity.MAX_GlobalSelectionPointer > 1) {
            ((ImageButton)this.activity.findViewById(R.id.im_mainRA)).setEnabled(true);
        } else {
            ((ImageButton)this.activity.findViewById(R.id.im_mainRA)).setEnabled(false);
        }
    }
}
