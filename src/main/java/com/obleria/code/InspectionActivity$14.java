/*
 * On selection, this only rebuilds the activity's category and section list, and leaves the
 * question list adapter un-notified.
 */
package com.obleria.code;

class InspectionActivity$14 extends InspectionActivity.SectionCallback {
    final InspectionActivity activity;

    InspectionActivity$14(InspectionActivity activity, int n) {
        activity.super(n);
        this.activity = activity;
    }

    @Override
    public void onSectionSelected() {
        this.activity.generateCategorySectionList();
    }
}
