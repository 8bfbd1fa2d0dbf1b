/*
 * Section callback with an empty selection hook; it only passes the activity and n on to
 * SectionCallback.
 */
package com.obleria.code;

class InspectionActivity$6 extends InspectionActivity.SectionCallback {
    final InspectionActivity activity;

    InspectionActivity$6(InspectionActivity activity, int n) {
        activity.super(n);
        this.activity = activity;
    }

    @Override
    public void onSectionSelected() {
    }
}
