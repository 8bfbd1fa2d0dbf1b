/*
 * Section callback whose selection hook is empty; it only hands the activity and n to
 * SectionCallback.
 */
package com.obleria.code;

class InspectionActivity$11 extends InspectionActivity.SectionCallback {
    final InspectionActivity activity;

    InspectionActivity$11(InspectionActivity activity, int n) {
        activity.super(n);
        this.activity = activity;
    }

    @Override
    public void onSectionSelected() {
    }
}
