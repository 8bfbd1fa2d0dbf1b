/*
 * After a save, rebuilds the question list and runs each question's mandatory check. A question
 * then has its conditions run with the flag true if it qualifies. It qualifies unless an Enabled
 * option is "false" or it is hidden, and a ForceProcess option of "true" overrides both.
 */
package com.obleria.code;

class ReportEditItem$18 extends ReportEditItem.SaveItemTask {
    final ReportEditItem item;

    ReportEditItem$18(ReportEditItem item) {
        item.super();
        this.item = item;
    }

    @Override
    public void onSaveResult(Boolean result) {
        item.List = item.initialiseSubQuestions();
        for(int i=0;i<item.List.size();i++){
            // Runs for every question before the qualifying test, and its return value is ignored
            // here.
            item.processManQ(true, i);
            boolean fp = true;
            if(item.List.get(i).options != null) {
                for(int ii=0; ii < item.List.get(i).options.length; ii++) {
                    // Option names must be non-null because equals is called on them. The first
                    // Enabled=false match ends the scan.
                    if(item.List.get(i).options[ii].first.equals("Enabled")  && item.List.get(i).options[ii].second.equals("false")) {
                        fp = false;
                        break;
                    }
                }
            }
            fp = item.List.get(i).hidden ? false : fp;
            // hidden questions are still processed when ForceProcess is set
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
                item.processConditions(i, item.List.get(i).conditions, true);
            }
        }
    }

}
