/*
 * On selection, the activity's category and section list is rebuilt first, and then the shared
 * question list adapter is told its data changed so its rows redraw.
 */
package com.obleria.code;

import android.widget.BaseAdapter;

class InspectionActivity$13 extends InspectionActivity.SectionCallback {
    final InspectionActivity activity;

    InspectionActivity$13(InspectionActivity activity, int n) {
        activity.super(n);
        this.activity = activity;
    }

    @Override
    public void onSectionSelected() {
        this.activity.generateCategorySectionList();
        ((BaseAdapter)InspectionActivity.lv_QuestionItems.getAdapter()).notifyDataSetChanged();
    }
}
