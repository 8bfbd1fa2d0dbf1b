/*
 * Completes a save that succeeded by validating each question in order. It then either starts
 * option loading for qualifying multi-choice items or calls myFinish with "Save" or
 * "SaveWithSectionChange".
 */
package com.obleria.code;

class ReportEditItem$19 extends ReportEditItem.SaveItemTask {
    final ReportEditItem item;

    ReportEditItem$19(ReportEditItem item) {
        item.super();
        this.item = item;
    }

    @Override
    public void onSaveResult(Boolean result) {
        // When result is false, nothing below runs, so no loading starts and no finish is called.
        if(result) {
            Boolean failed = result;
            for(int i=0;i<item.List.size();i++){
                // failed stays true only if every call returns true or the list is empty. For
                // example, with three questions where the second returns false, the loop stops at
                // index 1 and nothing finishes.
                failed = item.processManQ(true, i);
                if(!failed) { // break the loop if one of the options fails in validation
                    break;
                }
            }
            if(failed) {
                for(int c=0;c<item.List.size();c++){
                    if(item.List.get(c) instanceof ReportEditItem.MultiChoiceItem) {
                        ReportEditItem.MultiChoiceItem h1 = (ReportEditItem.MultiChoiceItem) item.List.get(c);
                        // Each labelled multi-choice item whose content is neither null nor
                        // "Empty" starts an OptionsLoadTask and suppresses the finish below.
                        if((item.SubQuestionContents.get(c) != null && !item.SubQuestionContents.get(c).equals("Empty")) && h1.label != null && h1.label.length() > 0) {
                            item.HasSectionOptions = true;
                            item.new OptionsLoadTask(item.SubQuestionContents.get(c), h1.label).execute();
                            failed = false;
                        }
                    }
                }
                if(failed) {
                    // Reaching this point means no load task started in this call, so
                    // HasSectionOptions can only be true from an earlier point in the item's life.
                    if(item.HasSectionOptions) {
                        item.myFinish("SaveWithSectionChange");
                    } else {
                        item.myFinish("Save");
                    }
                }
            }
        }
    }

}
