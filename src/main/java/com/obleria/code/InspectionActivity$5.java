/*
 * In mode 0, this callback copies every subsection whose parent is a given section, using the copy
 * settings captured at construction. It scans ReportSubSections for entries in the same category
 * as ReportContent[categoryIndex]. Within each such entry, it hands every section whose parent
 * section number matches to copySection.
 */
package com.obleria.code;

class InspectionActivity$5 extends InspectionActivity.SectionCallback {
    final InspectionActivity activity;
    final int mode;
    final int categoryIndex;
    final int parentSectionNumber;
    final int position;
    final boolean copyAnswers;
    final boolean copyOptions;
    final int copyFlags;

    InspectionActivity$5(InspectionActivity activity, int n, int mode, int categoryIndex, int parentSectionNumber, int position, boolean copyAnswers, boolean copyOptions, int copyFlags) {
        activity.super(n);
        this.activity = activity;
        this.mode = mode;
        this.categoryIndex = categoryIndex;
        this.parentSectionNumber = parentSectionNumber;
        this.position = position;
        this.copyAnswers = copyAnswers;
        this.copyOptions = copyOptions;
        this.copyFlags = copyFlags;
    }

    @Override
    public void onSectionSelected() {
        // Any mode other than 0 makes the callback do nothing.
        if (this.mode == 0) {
            for (int i = 0; i < this.activity.ReportSubSections.size(); ++i) {
                // The match is made by category number, not by the index into ReportContent.
                if (this.activity.ReportSubSections.get(i).getCategoryNumber() != this.activity.ReportContent.get(this.categoryIndex).getCategoryNumber()) continue;
                for (int j = 0; j < this.activity.ReportSubSections.get(i).getSectionCounter(); ++j) {
                    if (this.activity.ReportSubSections.get(i).getSection(j).getParentSectionNumber() != this.parentSectionNumber) continue;
                    // The category number minus one is passed as all three category arguments; for
                    // example, category number 3 gives 2 for each. Every match is copied to the
                    // same position, so several matches all target this.position.
                    this.activity.copySection(this.activity.ReportSubSections.get(i).getCategoryNumber() - 1, this.activity.ReportSubSections.get(i).getCategoryNumber() - 1, this.activity.ReportSubSections.get(i).getCategoryNumber() - 1, this.activity.ReportSubSections.get(i).getSection(j).getSectionNumber(), this.position, this.activity.ReportSubSections.get(i).getSection(j).getSectionName(), this.activity.ReportSubSections.get(i).getSection(j).getSectionDescription(), this.copyAnswers, this.copyOptions, this.copyFlags);
                }
            }
        }
    }
}
