package com.obleria.code;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.utility.TextPair;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements OnScrollListener {

    // When true, myFinish gets "SaveWithSectionChange" instead of the other finish tag.
    boolean HasSectionOptions;
    public String ReportTitle;
    // Codes of follow-up questions. save() removes the codes of choices listed before the one
    // picked for item 0, or all of them when none matches.
    ArrayList<Integer> SecondQuestionsToLoad;
    // Answers by item position. "Empty" or blank text marks an unanswered item.
    ArrayList<String> SubQuestionContents;
    ListView lv_mainItemList;

    // When set, a complete stage 0 PUWER save stops with the remedial works message instead of
    // saving.
    boolean CantSaveRemedialWorkHigh_PRA;
    // The field is named List. In expressions, List means this field, while List<...> in a type
    // still names java.util.List. save() replaces it with the result of initialiseSubQuestions.
    List<QuestionItem> List;

    private void save() {
        boolean complete = false;
        ArrayList<String> labels = null;

        // The guard only requires more than 28 answers. The walk may read up to index 43 in stage
        // 1, so the answer list must hold that many there.
        if (ReportTitle.equals("PUWER RISK ASSESSMENT") && SubQuestionContents.size() > 28) {

            int _range = 4;

            // Every answer up to _range must be filled in; the range widens depending on the answers read
            int i = 0;
            // With _range starting at 4, any answer other than "N" at index 3 makes the form
            // complete after answers 0-3. "N" at index 3 widens the range to 18. At index 17 it
            // widens again, to 44 in stage 1 or 30 otherwise. The first blank or "Empty" answer
            // inside the range stops the walk with complete still false.
            while (i < _range) {

                // Item 17 is tested before its own answer is read. When it is hidden, the form
                // counts as complete without reading answer 17 or anything after it. _range is
                // read afterwards only by the stage 0 risk check.
                if (i == 17 && List.get(17).hidden == false) {
                    if (InspectionActivity.REPORT_STAGE == 1) {
                        _range = 44;
                    } else {
                        _range = 30;
                    }

                } else if (i == 17 && List.get(17).hidden == true) {
                    if (InspectionActivity.REPORT_STAGE == 1) {
                        _range = 44;
                        complete = true;
                        break;
                    } else {
                        complete = true;
                        break;
                    }

                }

                if (SubQuestionContents.get(i).equals("Empty") || SubQuestionContents.get(i).trim().equals("")) {
                    break;
                }

                if (i == 3 && SubQuestionContents.get(i).equals("N")) {
                    _range = 18;
                }

                // This runs after the widening at index 3, so with _range at 18 the walk goes on
                // past index 3. With any other answer at index 3, _range stays 4 and i 3 equals
                // _range - 1, which marks the form complete.
                if (i == (_range - 1)) {
                    complete = true;
                }

                i++;
            }

            // Stage 0 with a complete form goes through the prompts below; stage 1 saves directly
            // without any prompt.
            if (InspectionActivity.REPORT_STAGE == 0 && complete) {

                // Only the whole-number part of answer 15 is used: "62.5" splits on the escaped
                // dot (split takes a regex) to "62", which is over 50. Any other text there must
                // start with digits, or parseInt throws NumberFormatException. _range < 30 holds
                // only when items 17-29 were not opened (range 4 or 18), so the prompt is not
                // raised once that block is visible.
                if (!SubQuestionContents.get(15).equals("") && !SubQuestionContents.get(15).equals("Empty")
                        && Integer.parseInt(SubQuestionContents.get(15).split("\\.")[0]) > 50 && _range < 30) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                    builder.setTitle("Degree of Risk - high or above");
                    builder.setMessage("Would you like to reassess the degree of risk?");
                    builder.setPositiveButton("Yes", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Yes hides items 17-29, resets their answers to "Empty", sets every
                            // "Enabled" option in items 0-14 to "true", then tells the list
                            // adapter to redraw. Nothing is saved here; the user saves again after
                            // re-answering.
                            for (int j = 17; j < 30; j++) {
                                List.get(j).hidden = true;
                                SubQuestionContents.set(j, "Empty");
                            }

                            for (int j = 0; j < 15; j++) {

                                if (List.get(j).options != null) {
                                    for (int y = 0; y < List.get(j).options.length; y++) {

                                        if (List.get(j).options[y].first.equals("Enabled")) {
                                            List.get(j).options[y].second = "true";
                                        }
                                    }
                                }
                            }

                            ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("No", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No shows items 17-29 and sets "Enabled" to "false" on items 0-3 and
                            // 7-14. Items 4-6 keep their current setting. Nothing is saved here.
                            for (int j = 17; j < 30; j++) {
                                List.get(j).hidden = false;
                            }

                            for (int j = 0; j < 15; j++) {

                                if (j < 4 || j > 6) {
                                    if (List.get(j).options != null) {
                                        for (int y = 0; y < List.get(j).options.length; y++) {
                                            if (List.get(j).options[y].first.equals("Enabled")) {
                                                List.get(j).options[y].second = "false";
                                            }
                                        }
                                    }
                                }
                            }

                            ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else if (CantSaveRemedialWorkHigh_PRA) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                    builder.setTitle("Remedial Works - high or above");
                    builder.setMessage("The work specified has not reduced the risk to an acceptable level please re-assess.");
                    builder.setNegativeButton("Close", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);

                    builder.setTitle("Add Item");
                    builder.setMessage("Are there any additional hazards relating to this question?");
                    // Yes and No run the same second-question pruning and save. They differ only
                    // in the tag passed to myFinish when HasSectionOptions is false: "PUWER RISK
                    // ASSESSMENT" for Yes, "Save" for No.
                    builder.setPositiveButton(R.string.words_yes, new OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            ArrayList<String> labels = null;
                            ArrayList<Integer> indexes = null;
                            boolean matchFound = false;

                            // Only these two item types carry paired label and code lists. For any
                            // other type of item 0, labels stays null and pruning is skipped.
                            if (List.get(0) instanceof MultiOptionQuestion) {
                                labels = ((MultiOptionQuestion) List.get(0)).labels;
                                indexes = ((MultiOptionQuestion) List.get(0)).codes;
                            } else if (List.get(0) instanceof ExpandedQuestionItem) {
                                labels = ((ExpandedQuestionItem) List.get(0)).choiceTexts;
                                indexes = ((ExpandedQuestionItem) List.get(0)).choiceIndexes;
                            } else {
                                indexes = null;
                            }

                            if (labels != null && labels.size() > 0) {
                                for (int i = 0; i < labels.size(); i++) {

                                    if (SubQuestionContents.get(0).equals(labels.get(i))) {
                                        matchFound = true;
                                        break;
                                    }

                                    // Integer.valueOf keeps this call on remove(Object), so it
                                    // drops the code value. An int argument would select
                                    // remove(int) and drop by position instead. Every label listed
                                    // before the one matching answer 0 has its code dropped, and
                                    // when nothing matches all codes are dropped. indexes is read
                                    // at the same position as labels, so both lists must have the
                                    // same length.
                                    SecondQuestionsToLoad.remove(Integer.valueOf(indexes.get(i)));
                                }

                                if (matchFound == false) {
                                    // No label matched answer 0, so the item is saved and List is
                                    // rebuilt from initialiseSubQuestions before the final save
                                    // below. On this path saveItem runs twice.
                                    saveItem(true);
                                    List = initialiseSubQuestions();
                                }
                            }

                            // myFinish runs only when saveItem returns true. On false the activity
                            // stays open, and the dialog is still dismissed.
                            if (saveItem(true)) {
                                if (HasSectionOptions) {
                                    myFinish("SaveWithSectionChange");
                                } else {
                                    myFinish("PUWER RISK ASSESSMENT");
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.words_no, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ArrayList<String> labels = null;
                            ArrayList<Integer> indexes = null;
                            boolean matchFound = false;

                            if (List.get(0) instanceof MultiOptionQuestion) {
                                labels = ((MultiOptionQuestion) List.get(0)).labels;
                                indexes = ((MultiOptionQuestion) List.get(0)).codes;
                            } else if (List.get(0) instanceof ExpandedQuestionItem) {
                                labels = ((ExpandedQuestionItem) List.get(0)).choiceTexts;
                                indexes = ((ExpandedQuestionItem) List.get(0)).choiceIndexes;
                            } else {
                                indexes = null;
                            }

                            if (labels != null && labels.size() > 0) {
                                for (int i = 0; i < labels.size(); i++) {

                                    if (SubQuestionContents.get(0).equals(labels.get(i))) {
                                        matchFound = true;
                                        break;
                                    }

                                    SecondQuestionsToLoad.remove(Integer.valueOf(indexes.get(i)));
                                }

                                if (matchFound == false) {
                                    saveItem(true);
                                    List = initialiseSubQuestions();
                                }
                            }

                            if (saveItem(true)) {
                                if (HasSectionOptions) {
                                    myFinish("SaveWithSectionChange");
                                } else {
                                    myFinish("Save");
                                }
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }

            } else if (!complete) {
                // Reached whenever the walk stopped on a blank or "Empty" answer, in any stage.
                // Nothing is saved.
                AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                builder.setTitle("Unanswered Questions");
                builder.setMessage("There are unanswered questions. Please answer them before saving.");
                builder.setNegativeButton("Close", new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if (InspectionActivity.REPORT_STAGE == 1 && complete) {

                // Stage 1 fills the method-level labels variable and runs pruning and saving with
                // no dialog.
                ArrayList<Integer> indexes = null;
                boolean matchFound = false;

                if (List.get(0) instanceof MultiOptionQuestion) {
                    labels = ((MultiOptionQuestion) List.get(0)).labels;
                    indexes = ((MultiOptionQuestion) List.get(0)).codes;
                } else if (List.get(0) instanceof ExpandedQuestionItem) {
                    labels = ((ExpandedQuestionItem) List.get(0)).choiceTexts;
                    indexes = ((ExpandedQuestionItem) List.get(0)).choiceIndexes;
                } else {
                    indexes = null;
                }

                if (labels != null && labels.size() > 0) {
                    for (int j = 0; j < labels.size(); j++) {

                        if (SubQuestionContents.get(0).equals(labels.get(j))) {
                            matchFound = true;
                            break;
                        }

                        SecondQuestionsToLoad.remove(Integer.valueOf(indexes.get(j)));
                    }

                    if (matchFound == false) {
                        saveItem(true);
                        List = initialiseSubQuestions();
                    }
                }

                if (!ReportTitle.equals("Legionella Risk Assessment")) {
                    if (saveItem(true)) {
                        if (HasSectionOptions) {
                            myFinish("SaveWithSectionChange");
                            return;
                        } else {
                            myFinish("Save");
                            return;
                        }
                    }
                }
            }
        } else if (ReportTitle.equals("PUWER RISK ASSESSMENT V2") && SubQuestionContents.size() > 20) {
            // V2 uses the same walk with item 13 as the switch point and ranges of 22 (stage 0) or
            // 32 (stage 1). For example, "N" at index 3 sets 18, then a visible item 13 in stage 0
            // sets 22, so answers 0-21 must be filled.
            int _range = 4;

            // Every answer up to _range must be filled in; the range widens depending on the answers read
            int i = 0;
            while (i < _range) {

                if (i == 13 && List.get(13).hidden == false) {
                    if (InspectionActivity.REPORT_STAGE == 1) {
                        _range = 32;
                    } else {
                        _range = 22;
                    }

                } else if (i == 13 && List.get(13).hidden == true) {
                    if (InspectionActivity.REPORT_STAGE == 1) {
                        _range = 32;
                        complete = true;
                        break;
                    } else {
                        complete = true;
                        break;
                    }

                }

                if (SubQuestionContents.get(i).equals("Empty") || SubQuestionContents.get(i).trim().equals("")) {
                    break;
                }

                if (i == 3 && SubQuestionContents.get(i).equals("N")) {
                    _range = 18;
                }

                if (i == (_range - 1)) {
                    complete = true;
                }

                i++;
            }

            if (InspectionActivity.REPORT_STAGE == 0 && complete) {

                // Same whole-number test on answer 11, with a threshold of 5. _range < 22 holds
                // only when items 13-21 were not opened.
                if (!SubQuestionContents.get(11).equals("") && !SubQuestionContents.get(11).equals("Empty")
                        && Integer.parseInt(SubQuestionContents.get(11).split("\\.")[0]) > 5 && _range < 22) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                    builder.setTitle("Degree of Risk - moderate or above");
                    builder.setMessage("Would you like to reassess the degree of risk?");
                    builder.setPositiveButton("Yes", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Yes hides items 13-21, resets their answers to "Empty" and sets
                            // "Enabled" to "true" on items 0-10.
                            for (int j = 13; j < 22; j++)
                            {
                                List.get(j).hidden = true;
                                SubQuestionContents.set(j, "Empty");
                            }

                            for (int j = 0; j < 11; j++) {

                                if (List.get(j).options != null) {
                                    for (int y = 0; y < List.get(j).options.length; y++) {

                                        if (List.get(j).options[y].first.equals("Enabled")) {
                                            List.get(j).options[y].second = "true";
                                        }
                                    }
                                }
                            }

                            ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("No", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No shows items 13-21 and sets "Enabled" to "false" on items 0-3 and
                            // 7-10. Items 4-6 are left as they are.
                            for (int j = 13; j < 22; j++)
                            {
                                List.get(j).hidden = false;
                            }

                            for (int j = 0; j < 11; j++) {

                                if (j < 4 || j > 6) {
                                    if (List.get(j).options != null) {
                                        for (int y = 0; y < List.get(j).options.length; y++) {
                                            if (List.get(j).options[y].first.equals("Enabled")) {
                                                List.get(j).options[y].second = "false";
                                            }
                                        }
                                    }
                                }
                            }

                            ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else if (CantSaveRemedialWorkHigh_PRA) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                    builder.setTitle("Remedial Works - moderate or above");
                    builder.setMessage("The work specified has not reduced the risk to an acceptable level please re-assess.");
                    builder.setNegativeButton("Close", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);

                    builder.setTitle("Add Item");
                    builder.setMessage("Are there any additional hazards relating to this question?");
                    builder.setPositiveButton(R.string.words_yes, new OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            ArrayList<String> labels = null;
                            ArrayList<Integer> indexes = null;
                            boolean matchFound = false;

                            if (List.get(0) instanceof MultiOptionQuestion) {
                                labels = ((MultiOptionQuestion) List.get(0)).labels;
                                indexes = ((MultiOptionQuestion) List.get(0)).codes;
                            } else if (List.get(0) instanceof ExpandedQuestionItem) {
                                labels = ((ExpandedQuestionItem) List.get(0)).choiceTexts;
                                indexes = ((ExpandedQuestionItem) List.get(0)).choiceIndexes;
                            } else {
                                indexes = null;
                            }

                            if (labels != null && labels.size() > 0) {
                                for (int i = 0; i < labels.size(); i++) {

                                    if (SubQuestionContents.get(0).equals(labels.get(i))) {
                                        matchFound = true;
                                        break;
                                    }

                                    SecondQuestionsToLoad.remove(Integer.valueOf(indexes.get(i)));
                                }

                                if (matchFound == false) {
                                    saveItem(true);
                                    List = initialiseSubQuestions();
                                }
                            }

                            if (saveItem(true)) {
                                if (HasSectionOptions) {
                                    myFinish("SaveWithSectionChange");
                                } else {
                                    myFinish("PUWER RISK ASSESSMENT");
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.words_no, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ArrayList<String> labels = null;
                            ArrayList<Integer> indexes = null;
                            boolean matchFound = false;

                            if (List.get(0) instanceof MultiOptionQuestion) {
                                labels = ((MultiOptionQuestion) List.get(0)).labels;
                                indexes = ((MultiOptionQuestion) List.get(0)).codes;
                            } else if (List.get(0) instanceof ExpandedQuestionItem) {
                                labels = ((ExpandedQuestionItem) List.get(0)).choiceTexts;
                                indexes = ((ExpandedQuestionItem) List.get(0)).choiceIndexes;
                            } else {
                                indexes = null;
                            }

                            if (labels != null && labels.size() > 0) {
                                for (int i = 0; i < labels.size(); i++) {

                                    if (SubQuestionContents.get(0).equals(labels.get(i))) {
                                        matchFound = true;
                                        break;
                                    }

                                    SecondQuestionsToLoad.remove(Integer.valueOf(indexes.get(i)));
                                }

                                if (matchFound == false) {
                                    saveItem(true);
                                    List = initialiseSubQuestions();
                                }
                            }

                            if (saveItem(true)) {
                                if (HasSectionOptions) {
                                    myFinish("SaveWithSectionChange");
                                } else {
                                    myFinish("Save");
                                }
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }

            } else if (!complete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                builder.setTitle("Unanswered Questions");
                builder.setMessage("There are unanswered questions. Please answer them before saving.");
                builder.setNegativeButton("Close", new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if (InspectionActivity.REPORT_STAGE == 1 && complete) {

                ArrayList<Integer> indexes = null;
                boolean matchFound = false;

                if (List.get(0) instanceof MultiOptionQuestion) {
                    labels = ((MultiOptionQuestion) List.get(0)).labels;
                    indexes = ((MultiOptionQuestion) List.get(0)).codes;
                } else if (List.get(0) instanceof ExpandedQuestionItem) {
                    labels = ((ExpandedQuestionItem) List.get(0)).choiceTexts;
                    indexes = ((ExpandedQuestionItem) List.get(0)).choiceIndexes;
                } else {
                    indexes = null;
                }

                if (labels != null && labels.size() > 0) {
                    for (int j = 0; j < labels.size(); j++) {

                        if (SubQuestionContents.get(0).equals(labels.get(j))) {
                            matchFound = true;
                            break;
                        }

                        SecondQuestionsToLoad.remove(Integer.valueOf(indexes.get(j)));
                    }

                    if (matchFound == false) {
                        saveItem(true);
                        List = initialiseSubQuestions();
                    }
                }

                if (saveItem(true)) {
                    if (HasSectionOptions) {
                        myFinish("SaveWithSectionChange");
                        return;
                    } else {
                        myFinish("Save");
                        return;
                    }
                }
            }
        } else {

            //Setting Second Question Items
            ArrayList<Integer> indexes = null;
            boolean matchFound = false;

            if (List.get(0) instanceof MultiOptionQuestion) {
                labels = ((MultiOptionQuestion) List.get(0)).labels;
                indexes = ((MultiOptionQuestion) List.get(0)).codes;
            } else if (List.get(0) instanceof ExpandedQuestionItem) {
                labels = ((ExpandedQuestionItem) List.get(0)).choiceTexts;
                indexes = ((ExpandedQuestionItem) List.get(0)).choiceIndexes;
            } else {
                indexes = null;
            }

            if (labels != null && labels.size() > 0) {
                for (int i = 0; i < labels.size(); i++) {

                    if (SubQuestionContents.get(0).equals(labels.get(i))) {
                        matchFound = true;
                        break;
                    }

                    SecondQuestionsToLoad.remove(Integer.valueOf(indexes.get(i)));
                }

                if (matchFound == false) {

                    if (!ReportTitle.equals("Legionella Risk Assessment")) {
                        saveItem(true);
                        List = initialiseSubQuestions();

                        // After the rebuild, every visible item, and every hidden item with a
                        // "ForceProcess" option of "true", has its conditions passed to
                        // processConditions with true as the last argument.
                        for (int i = 0; i < List.size(); i++) {

                            boolean forceProcess = false;

                            if (List.get(i).options != null) {
                                for (int j = 0; j < List.get(i).options.length; j++) {

                                    if (List.get(i).options[j].first.equals("Enabled")) {
                                        if (List.get(i).options[j].second.equals("false")) {
                                            break;
                                        }
                                    }
                                }
                            }

                            if (List.get(i).hidden == false) {
                                forceProcess = true;
                            }

                            if (List.get(i).options != null) {
                                for (int j = 0; j < List.get(i).options.length; j++) {

                                    if (List.get(i).options[j].first.equals("ForceProcess")) {

                                        if (List.get(i).options[j].second.equals("true")) {
                                            forceProcess = true;
                                        }
                                    }
                                }
                            }

                            if (forceProcess) {
                                processConditions(i, List.get(i).conditions, true);
                            }
                        }
                    } else {
                        // For Legionella, only items whose "ForceProcess" option is "true" are
                        // processed, on a background thread. Saving waits for onPostExecute, which
                        // runs on the UI thread.
                        new AsyncTask<Void, Void, Void>() {

                            protected Void doInBackground(Void... arg0) {
                                for (int i = 0; i < List.size(); i++) {


                                    boolean forceProcess = false;

                                    if (List.get(i).options != null) {
                                        for (int j = 0; j < List.get(i).options.length; j++) {

                                            if (List.get(i).options[j].first.equals("ForceProcess")) {

                                                if (List.get(i).options[j].second.equals("true")) {
                                                    forceProcess = true;
                                                }
                                            }
                                        }
                                    }


                                    if (forceProcess) {
                                        processConditions(i, List.get(i).conditions, false);
                                    }
                                }
                                return null;
                            }

                            protected void onPostExecute(Void result) {
                                if (saveItem(true)) {
                                    if (HasSectionOptions) {
                                        myFinish("SaveWithSectionChange");
                                        return;
                                    } else {
                                        myFinish("Save");
                                        return;
                                    }
                                }
                            }
                        }.execute();
                    }
                }
            }

            // Other reports save synchronously here, after any pruning and rebuilding above.
            if (!ReportTitle.equals("Legionella Risk Assessment")) {
                if (saveItem(true)) {
                    if (HasSectionOptions) {
                        myFinish("SaveWithSectionChange");
                        return;
                    } else {
                        myFinish("Save");
                        return;
                    }
                }
            } else {
                // Legionella passes the conditions of every item to processConditions off the UI
                // thread. saveItem and myFinish run in onPostExecute on the UI thread, only after
                // that loop ends.
                new AsyncTask<Void, Void, Void>() {

                    protected Void doInBackground(Void... arg0) {
                        for (int i = 0; i < List.size(); i++) {
                            processConditions(i, List.get(i).conditions, false);
                        }
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        if (saveItem(true)) {
                            if (HasSectionOptions) {
                                myFinish("SaveWithSectionChange");

                            } else {
                                myFinish("Save");

                            }
                        }
                    }
                }.execute();
                return;
            }

        }
    }

    // Built on CalcItem with item type fixed at 30. choiceTexts and choiceIndexes start empty and
    // are read by save() as parallel lists, text i paired with index i.
    private class ExpandedQuestionItem extends CalcItem {

        String[] optionValues;
        String[] optionLabels;

        ArrayList<String> choiceTexts = new ArrayList<String>();
        ArrayList<Integer> choiceIndexes = new ArrayList<Integer>();

        public ExpandedQuestionItem(int reportItemId, int itemId, String questionText, boolean hidden,
                                    final TextPair[] options, final Condition[] conditions, String[] optionValues,
                                    String[] optionLabels, String subAnswer, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, 30, hidden, options, conditions, subAnswer, guidanceNotes,
                    sortOrder);

            this.optionValues = optionValues;
            this.optionLabels = optionLabels;
        }
    }

    // choices holds the constructor input. labels and codes start empty and are read by save() as
    // parallel lists, label i paired with code i; while empty, save() skips pruning.
    private class MultiOptionQuestion extends QuestionItem {

        String[] choices;

        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<Integer> codes = new ArrayList<Integer>();

        public MultiOptionQuestion(int reportItemId, int itemId, String questionText, int numerationType,
                                   boolean hidden, TextPair[] options, Condition[] conditions, String[] choices, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, numerationType, hidden, options, conditions, guidanceNotes,
                    sortOrder);

            this.choices = choices;
        }
    }

    // answer defaults to "-1", but the constructor always overwrites it, even with null.
    private class CalcItem extends QuestionItem {
        public String answer = "-1";

        public CalcItem(int reportItemId, int itemId, String questionText, int numerationType, boolean hidden,
                        TextPair[] options, Condition[] conditions, String answer, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, numerationType, hidden, options, conditions, guidanceNotes,
                    sortOrder);

            this.answer = answer;
        }
    }

    // Base of all question rows. save() changes hidden and the option values in place. The
    // no-argument constructor leaves sortOrder at -1, hidden false and all references null.
    class QuestionItem {
        int itemId;
        int reportItemId;
        public String questionText;
        int itemType;
        TextPair[] options;
        Condition[] conditions;
        String guidanceNotes;

        int sortOrder = -1;
        boolean hidden = false;

        public QuestionItem() {

        }

        public QuestionItem(final int reportItemId, final int itemId, final String questionText, final int itemType,
                            final boolean hidden, final TextPair[] options, final Condition[] conditions, final String guidanceNotes, final int sortOrder) {
            this.reportItemId = reportItemId;
            this.itemId = itemId;
            this.questionText = questionText;
            this.itemType = itemType;
            this.hidden = hidden;
            this.options = options;
            this.conditions = conditions;
            this.guidanceNotes = guidanceNotes;
            this.sortOrder = sortOrder;
        }
    }

    class AffectedItem {
        TextPair position = null;
        TextPair[] options;
    }

    // The constructor is private, so only code inside ReportEditItem can create conditions.
    class Condition {
        String label = null;
        String value = null;
        AffectedItem[] groups;

        private Condition() {
        }

    }

    // Always created with item type 42.
    private class ButtonItem extends QuestionItem {
        String answerText;

        public ButtonItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options,
                          Condition[] conditions, String answerText, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, 42, hidden, options, conditions, guidanceNotes, sortOrder);

            this.answerText = answerText;
        }
    }

}
