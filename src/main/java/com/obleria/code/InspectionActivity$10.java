/*
 * Callback that, when its selection hook runs, refreshes the question list and then stores a
 * boolean answer on one item of the activity's current category and section.
 */
package com.obleria.code;

import android.widget.BaseAdapter;

class InspectionActivity$10 extends InspectionActivity.SectionCallback {
    final int itemIndex;
    final boolean answer;
    final InspectionActivity activity;

    InspectionActivity$10(InspectionActivity activity, int n, int itemIndex, boolean answer) {
        activity.super(n);
        this.activity = activity;
        this.itemIndex = itemIndex;
        this.answer = answer;
    }

    @Override
    public void onSectionSelected() {
        ((BaseAdapter)InspectionActivity.lv_QuestionItems.getAdapter()).notifyDataSetChanged();
        // The item is looked up on each run from CurrentCategory and CurrentSection, so it uses
        // their values at call time, not at construction.
        this.activity.ReportContent.get(this.activity.CurrentCategory).getSection(this.activity.CurrentSection).getItemHeaderClass(this.itemIndex).setAnswer(this.answer);
    }
}
