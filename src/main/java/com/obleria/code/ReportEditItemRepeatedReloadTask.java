/*
 * Works like the single reload, except initialiseSubQuestions runs at least once and repeats while
 * shouldReloadQuestions is still true. Conditions are then run with the flag false for visible or
 * ForceProcess questions.
 */
package com.obleria.code;

class ReportEditItemRepeatedReloadTask extends ReportEditItem.SaveItemTask {
    final ReportEditItem item;

    ReportEditItemRepeatedReloadTask(ReportEditItem item, boolean isFinish) {
        item.super(isFinish);
        this.item = item;
    }

    @Override
    public void onSaveResult(Boolean result) {
        do {
            // The loop ends only once a call leaves shouldReloadQuestions false, and only the last
            // returned list is kept.
            item.List = item.initialiseSubQuestions();
        } while (item.shouldReloadQuestions);

        for (int i = 0; i < item.List.size(); i++) {
            boolean fp = item.List.get(i).hidden ? false : true;
            if (item.List.get(i).options != null) {
                for (int k = 0; k < item.List.get(i).options.length; k++) {
                    if (item.List.get(i).options[k].first.equals("ForceProcess")) {
                        if (item.List.get(i).options[k].second.equals("true")) {
                            fp = true;
                        }
                    }
                }
            }
            if (fp) {
                item.processConditions(i, item.List.get(i).conditions, false);
            }
            // The adapter is refreshed once per question and must be an ItemAdapter.
            ReportEditItem.ItemAdapter adapter = (ReportEditItem.ItemAdapter) item.lv_mainItemList.getAdapter();
            adapter.notifyDataSetChanged();

        }
    }

}
