/*
 * Reloads after a save by rebuilding the question list. It then runs conditions, with the flag
 * false, for each question that is visible or has a ForceProcess option of "true".
 */
package com.obleria.code;

class ReportEditItemReloadTask extends ReportEditItem.SaveItemTask {
    final ReportEditItem item;

    ReportEditItemReloadTask(ReportEditItem item, boolean isFinish) {
        item.super(isFinish);
        this.item = item;
    }

    @Override
    public void onSaveResult(Boolean result) {
        item.List = item.initialiseSubQuestions();
        for(int i=0;i<item.List.size();i++){
            boolean fp = item.List.get(i).hidden ? false : true;
            if(item.List.get(i).options != null) {
                for(int k=0; k < item.List.get(i).options.length; k++) {
                    if(item.List.get(i).options[k].first.equals("ForceProcess")) {
                        if(item.List.get(i).options[k].second.equals("true")) {
                            fp = true;
                        }
                    }
                }
            }
            if(fp) {
                item.processConditions(i, item.List.get(i).conditions, false);
            }
            // The list view's adapter must be an ItemAdapter. It is refreshed after each question,
            // so an empty list triggers no refresh.
            ReportEditItem.ItemAdapter adapter = (ReportEditItem.ItemAdapter) item.lv_mainItemList.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

}
