package com.obleria.code;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.text.Selection;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obleria.R;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.PhotoProcessing;
import com.obleria.utility.TextPair;
import com.obleria.database.InspectionDatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import java.util.ArrayList;

@SuppressLint({"NewApi", "DefaultLocale"})
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements AbsListView.OnScrollListener {

    // itemType selects the kind of question. Subclasses fix it: 42 for ButtonItem, 30 for
    // ExpandedQuestionItem and 28 for DropdownChoiceItem.
    class QuestionItem {
        int reportItemId;
        int itemId;

        public String questionText;
        int itemType;
        boolean hidden = false;
        TextPair[] options;
        Condition[] conditions;
        String guidanceNotes;
        int sortOrder = -1;

        public QuestionItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String guidanceNotes, int sortOrder) {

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

        public QuestionItem() { }
    }

    private class CalcItem extends QuestionItem {
        /**
         * The "-1" default is replaced by assignedAnswer in the constructor.
         */
        public String answer = "-1";
        public CalcItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String assignedAnswer, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, guidanceNotes, sortOrder);
            this.answer = assignedAnswer;
        }
    }

    private class ButtonItem extends QuestionItem {
        String answerText;

        public ButtonItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String defaultText, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, 42, hidden, options, conditions, guidanceNotes, sortOrder);
            this.answerText = defaultText;
        }
    }

    private class EquationItem extends CalcItem {
        String equation;
        ArrayList<GroupedCalcInput> calcInputs;

        public EquationItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String assignedAnswer, String equation, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, assignedAnswer, guidanceNotes, sortOrder);
            this.equation = equation;
        }
    }

    /**
     * An item containing expanded question data.
     */
    private class ExpandedQuestionItem extends CalcItem {
        String[] optionLabels;
        String[] optionValues;
        ArrayList<String> choiceTexts = new ArrayList<>();
        ArrayList<Integer> choiceIndexes = new ArrayList<>();
        public ExpandedQuestionItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String[] optionLabels, String[] optionValues, String assignedAnswer, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, 30, hidden, options, conditions, assignedAnswer, guidanceNotes, sortOrder);
            this.optionLabels = optionLabels;
            this.optionValues = optionValues;
        }
    }

    private class DropdownChoiceItem extends MultiOptionQuestion {
        public DropdownChoiceItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String[] optionLabels, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText,
                    28, hidden, options, conditions,
                    optionLabels, guidanceNotes, sortOrder);
        }
    }

    class Condition {
        String label = null;
        String value = null;
        AffectedItem[] groups;

        private Condition() { }
    }

    class AffectedItem {
        TextPair position = null;
        TextPair[] options;
    }


    PhotoProcessing ProcessPhoto;

    public String ReportTitle;
    int PosMainList;

    ArrayList<String> SubQuestionContents;

    ListView lv_mainItemList;
    int CurrentSectionIndex;

    Button btn_Photo;

    AutoCompleteTextView VoiceCurrentAnswer;

    int ItemID;
    boolean bQuestionAnswered;

    // Writes a generated question for NewItemID: one ReportItemHeader row from the "Generated..."
    // keys and one ReportItem row per "Generated...|n" key group. GenQInfo[0].second is the stored
    // flag: "false" inserts new rows, "true" updates the existing ones, and a successful insert
    // sets it to "true" in the caller's array. Header keys must come before sub-question keys.
    public static void generateQuestion(Context context, int ReportID, int CurrentSectionID, int NewItemID,
                                        int genQPos, String itemRef, TextPair[] GenQInfo, String[] UserEntries) {

        // An ItemID of -1 means no ID was generated, and nothing is written.
        if (NewItemID > -1) {
            final int HDRINFO_SIZE = 9, HDRINFO_AND_POS_SIZE = 10;
            byte numGenInfo = 0;
            ContentValues genHeaderRow;
            int i;
            boolean bInsertPos = false;

            genHeaderRow = new ContentValues();
            genHeaderRow.put("ReportID", ReportID);
            genHeaderRow.put("ItemID", NewItemID);
            for (i = 1; i < GenQInfo.length; ++i) {
                if (GenQInfo[i].first.equals("GeneratedCategoryNumber")) {
                    genHeaderRow.put("CategoryNumber", GenQInfo[i].second);
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedSectionNumber")) {
                    genHeaderRow.put("SectionNumber", GenQInfo[i].second);
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedItemName")) {
                    // "#ItemRef#" in the template is replaced by itemRef, or removed when itemRef
                    // is null.
                    genHeaderRow.put("ItemName", GenQInfo[i].second.replace("#ItemRef#", itemRef != null ? itemRef : ""));
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedSubText")) {
                    genHeaderRow.put("SubText", GenQInfo[i].second);
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedItemPosition")) {
                    genHeaderRow.put("ItemPosition", GenQInfo[i].second);
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedIsConditional")) {
                    String insertText;
                    // "true" and "false" in any case are stored as 1 and 0; anything else is
                    // stored as given.
                    if (GenQInfo[i].second.toLowerCase().equals("true")) {
                        insertText = "1";
                    } else if (GenQInfo[i].second.toLowerCase().equals("false")) {
                        insertText = "0";
                    } else {
                        insertText = GenQInfo[i].second;
                    }
                    genHeaderRow.put("IsConditional", insertText);
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedPhotoPrompt")) {
                    genHeaderRow.put("PhotoPrompt", GenQInfo[i].second);
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedManQOptions")) {
                    genHeaderRow.put("ManQOptions", GenQInfo[i].second);
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedItemRef")) {
                    // Same "#ItemRef#" substitution as the item name.
                    genHeaderRow.put("ItemRef", GenQInfo[i].second.replace("#ItemRef#", itemRef != null ? itemRef : ""));
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedGuidanceNotes")) {
                    genHeaderRow.put("GuidanceNotes", GenQInfo[i].second);
                    ++numGenInfo;
                }
                /* Stop once every header field has been read */
                if (numGenInfo == HDRINFO_SIZE && genHeaderRow.get("ItemPosition") == null || numGenInfo == HDRINFO_AND_POS_SIZE && genHeaderRow.get("ItemPosition") != null) {
                    break;
                }
            }
            // CategoryNumber and SectionNumber must be present. getAsInteger returns null for a
            // missing key, and unboxing it for the comparison would throw.
            if ((genHeaderRow.getAsInteger("CategoryNumber") > -1) && (genHeaderRow.getAsInteger("SectionNumber") > -1) && genHeaderRow.getAsString("ItemName") != null && !genHeaderRow.getAsString("ItemName").trim().equals("")) {
                // When the loop ran off the end without a break, the sub-question scan restarts at
                // index 1. Header keys contain no "|", so the scan skips them.
                if (i == GenQInfo.length) {
                    i = 0;
                }
                // Without an ItemPosition from GenQInfo, the caller's genQPos is used.
                if (genHeaderRow.get("ItemPosition") == null) bInsertPos = true;
                if (bInsertPos) {
                    genHeaderRow.put("ItemPosition", genQPos);
                }
                ArrayList<ContentValues> SubQValues = new ArrayList<>();
                String[] sectionIdIncrements = null, sectionIdMaxValues = null;
                int subQCurrentId = 0;
                String[] param;
                for (int j = i + 1; j < GenQInfo.length; ++j) {
                    param = GenQInfo[j].first.split("[|]");
                    if (param.length > 1) {
                        // Sub-question numbers are 1-based in the key, e.g. "GeneratedFieldName|2"
                        // goes to index 1 and SubQuestionPosition 2.
                        int subIndex = Integer.parseInt(param[1]) - 1;
                        // Only one ContentValues is added per new number, so numbers must first
                        // appear in order 1, 2, 3 with no gaps. A jump would make get(subIndex)
                        // throw.
                        if (SubQValues.size() < subIndex + 1) {
                            SubQValues.add(new ContentValues());

                            SubQValues.get(subIndex).put("ReportID", ReportID);
                            SubQValues.get(subIndex).put("ItemID", NewItemID);
                            SubQValues.get(subIndex).put("SubQuestionPosition", subIndex + 1);
                        }
                        if (GenQInfo[j].first.equals("GeneratedFieldName|" + param[1])) {
                            SubQValues.get(subIndex).put("FieldName", GenQInfo[j].second);
                        } else if (GenQInfo[j].first.equals("GeneratedFieldAnswer|" + param[1])) {
                            String modAnswer = GenQInfo[j].second;
                            // "#SectionNumber#" becomes the caller's section ID.
                            if (modAnswer.equals("#SectionNumber#")) {
                                modAnswer = String.valueOf(CurrentSectionID);
                            } else if (modAnswer.contains("#Answer")) {
                                // Only the single-index form is resolved: "#Answer|2#" is stripped
                                // to "Answer|2", split down to "2" and replaced by UserEntries[2],
                                // with "Empty" stored as "". A comma list of indexes leaves the
                                // text unchanged.
                                String[] processAnswer = modAnswer.substring(1, modAnswer.length() - 1).split("[|]");
                                if (processAnswer.length > 1) {
                                    processAnswer = processAnswer[1].split("[,]");
                                    if (processAnswer.length == 1) {
                                        if (!UserEntries[Integer.parseInt(processAnswer[0])].equals("Empty"))
                                            modAnswer = UserEntries[Integer.parseInt(processAnswer[0])];
                                        else modAnswer = "";
                                    }
                                }
                            }
                            SubQValues.get(subIndex).put("FieldAnswer", modAnswer);
                        } else if (GenQInfo[j].first.equals("GeneratedFieldType|" + param[1])) {
                            SubQValues.get(subIndex).put("FieldType", GenQInfo[j].second);
                        } else if (GenQInfo[j].first.equals("GeneratedFieldOptions|" + param[1])) {
                            // IDs are only assigned on first insert; on update the options are
                            // written back as given.
                            if (GenQInfo[0].second.equals("false")) {
                                // A leading "#" marks an ID of the form "#a#" or "#a.b#" followed
                                // by the rest of the options. That ID is rewritten from the
                                // section's counters.
                                if (GenQInfo[j].second.charAt(0) == '#') {
                                    String modValue;
                                    modValue = GenQInfo[j].second;
                                    SQLiteDatabase readData = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
                                    // Both columns are comma lists with one value per ID level.
                                    // MaxValues needs at least as many entries as IncrementOptions
                                    // uses.
                                    Cursor calcIDCursor = readData.query("ReportSections", new String[]{"CalcIDIncrementOptions", "CalcIDMaxValues"}, "ReportID = ? AND SectionNumber = ?", new String[]{String.valueOf(ReportID), genHeaderRow.getAsString("SectionNumber")}, null, null, null);
                                    while (calcIDCursor.moveToNext()) {
                                        if (calcIDCursor.getString(0) != null)
                                            sectionIdIncrements = calcIDCursor.getString(0).split("[,]");
                                        if (calcIDCursor.getString(1) != null)
                                            sectionIdMaxValues = calcIDCursor.getString(1).split("[,]");
                                    }
                                    calcIDCursor.close();
                                    readData.close();
                                    if (sectionIdIncrements != null && sectionIdIncrements.length > 0) {
                                        String replaceID;
                                        replaceID = "#";
                                        // Level-1 prefix: a positive mode prefixes the section's
                                        // second max value, and mode 0 keeps the first part of the
                                        // existing layered ID. A negative first mode skips the
                                        // prefix.
                                        if (Integer.parseInt(sectionIdIncrements[0]) > -1) {
                                            if (sectionIdIncrements.length > 1 && Integer.parseInt(sectionIdIncrements[1]) > 0) {
                                                replaceID += Integer.parseInt(sectionIdMaxValues[1]) + ".";
                                            } else if (sectionIdIncrements.length > 1 && Integer.parseInt(sectionIdIncrements[1]) == 0) {
                                                String[] tempLayeredID = modValue.substring(1, modValue.indexOf("#", 1)).split("[.]");
                                                if (tempLayeredID.length > 1) replaceID += tempLayeredID[0] + ".";
                                            }
                                        }
                                        int currentMaxValue = Integer.parseInt(sectionIdMaxValues[0]);
                                        // Level-0 mode 2 numbers sub-questions 0, 1, 2 within this
                                        // call. Mode 1 uses the max and then bumps it in memory.
                                        // Other modes use the max unchanged. Example: options
                                        // "#4.7#x", modes "1,0", max "5" give "#4.5#x", and max
                                        // becomes "6".
                                        if (Integer.parseInt(sectionIdIncrements[0]) == 2) {
                                            replaceID += subQCurrentId;
                                            ++subQCurrentId;
                                        } else {
                                            if (Integer.parseInt(sectionIdIncrements[0]) == 1) {
                                                sectionIdMaxValues[0] = String.valueOf(Integer.parseInt(sectionIdMaxValues[0]) + 1);
                                            }
                                            replaceID += currentMaxValue;
                                        }
                                        replaceID += "#";
                                        // The rewritten value is kept in GenQInfo because the put
                                        // after this block stores GenQInfo[j].second as
                                        // FieldOptions and replaces the puts made here.
                                        GenQInfo[j].second = replaceID + modValue.substring(modValue.indexOf("#", 1) + 1);
                                        SubQValues.get(subIndex).put("FieldOptions", replaceID + modValue.substring(modValue.indexOf("#", 1) + 1));
                                    } else {
                                        SubQValues.get(subIndex).put("FieldOptions", modValue);
                                    }
                                }
                            }
                            // This is the FieldOptions value that gets stored, whichever branch
                            // ran above.
                            SubQValues.get(subIndex).put("FieldOptions", GenQInfo[j].second);
                        } else if (GenQInfo[j].first.equals("GeneratedSectionOptions|" + param[1])) {
                            SubQValues.get(subIndex).put("SectionOptions", GenQInfo[j].second);
                        } else if (GenQInfo[j].first.equals("GeneratedSubQuestionXML|" + param[1])) {
                            SubQValues.get(subIndex).put("SubQuestionXML", GenQInfo[j].second);
                        } else if (GenQInfo[j].first.equals("GeneratedGuidanceNotes|" + param[1])) {
                            SubQValues.get(subIndex).put("GuidanceNotes", GenQInfo[j].second);
                        } else if (GenQInfo[j].first.equals("GeneratedParentSubQPos|" + param[1])) {
                            SubQValues.get(subIndex).put("ParentSubQPos", GenQInfo[j].second);
                        }
                    }
                }
                long rowID;
                int j;
                SQLiteDatabase updateDatabase = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
                // Counters are written back only if a "#" option loaded them in this call. Mode 3
                // bumps a level once per generated question rather than per sub-question, e.g. max
                // "5,2" with modes "3,3" is saved as "6,3".
                if (sectionIdIncrements != null && (sectionIdIncrements.length > 0) && (Integer.parseInt(sectionIdIncrements[0]) > -1)) {
                    if (Integer.parseInt(sectionIdIncrements[0]) == 3) {
                        sectionIdMaxValues[0] = String.valueOf(Integer.parseInt(sectionIdMaxValues[0]) + 1);
                    }
                    if (sectionIdIncrements.length > 1) {
                        if (Integer.parseInt(sectionIdIncrements[1]) == 3) {
                            sectionIdMaxValues[1] = String.valueOf(Integer.parseInt(sectionIdMaxValues[1]) + 1);
                        }
                    }
                    String insertString = "";
                    // Joins the max values back into the comma list that the section row stores.
                    for (j = 0; j < sectionIdMaxValues.length; ++j) {
                        insertString += sectionIdMaxValues[j];
                        if (j < sectionIdMaxValues.length - 1) insertString += ",";
                    }
                    // SQLite table names ignore case, so this matches the ReportSections row read
                    // above.
                    updateDatabase.execSQL("UPDATE reportsections SET CalcIDMaxValues = ? WHERE ReportID = ? AND SectionNumber = ?", new Object[]{insertString, ReportID, genHeaderRow.getAsString("SectionNumber")});
                }
                if (GenQInfo[0].second.toLowerCase().equals("false")) {
                    if (genHeaderRow.getAsString("Subtext") == null) genHeaderRow.put("Subtext", "");
                    if (genHeaderRow.getAsString("IsConditional") == null)
                        genHeaderRow.put("IsConditional", "0");
                    long headerRowID = updateDatabase.insert("ReportItemHeader", null, genHeaderRow);
                    if ((headerRowID == -1)) {
                        new ErrorDialog(context, "There was an error inserting the generated question");
                    }
                    rowID = 0;
                    for (j = 0; j < SubQValues.size(); ++j) {
                        // FieldAnswer defaults to "" when no answer key was given.
                        if (SubQValues.get(j).get("FieldAnswer") == null)
                            SubQValues.get(j).put("FieldAnswer", "");
                        rowID = updateDatabase.insert("ReportItem", null, SubQValues.get(j));
                        if ((rowID == -1)) {
                            new ErrorDialog(context, "There was an error inserting the generated question's subquestion");
                        }
                    }
                    // rowID starts at 0, so with no sub-questions only the header insert decides;
                    // otherwise the last sub-question insert does. The flag turns to "true" so a
                    // later call updates instead of inserting again.
                    if (headerRowID > -1 && rowID > -1) {
                        GenQInfo[0].second = "true";
                    }
                } else if (GenQInfo[0].second.toLowerCase().equals("true")) {
                    rowID = updateDatabase.update("ReportItemHeader", genHeaderRow, "ReportID = ? AND ItemID = ?", new String[]{String.valueOf(ReportID), String.valueOf(NewItemID)});
                    if ((rowID == -1)) {
                        new ErrorDialog(context, "There was an error inserting the generated question");
                    }

                    for (j = 0; j < SubQValues.size(); j++) {
                        // Rows are matched by position j + 1, the same SubQuestionPosition given
                        // when the values were built.
                        rowID = updateDatabase.update("ReportItem", SubQValues.get(j), "ReportID = ? AND ItemID = ? AND SubQuestionPosition = ?", new String[]{String.valueOf(ReportID), String.valueOf(NewItemID), String.valueOf(j + 1)});
                        if ((rowID == -1)) {
                            new ErrorDialog(context, "There was an error inserting the generated question's subquestion at position " + j);
                        }
                    }
                }
                updateDatabase.close();
            } else {
                new ErrorDialog(context, "Generated question's catNo, secNo, or ItemName is not correct");
            }
        } else {
            new ErrorDialog(context, "Failed to generate new ItemID for generated question");
        }
    }

    public void ClickHandlerKeyboard(View v) {
        InspectionActivity.ClickHandlerKeyboard(this, v);
    }

    /**
     * Manages bundle and exiting the activity
     *
     * @param strOperation What operation should be carried out by the activity that called it
     */
    final void myFinish(String strOperation) {
        Intent intent = new Intent();
        Bundle b = new Bundle();

        // This operation passes the parent list position and then continues as a Save, so the
        // PUWER extras below are added too.
        if (strOperation.equals("PUWER RISK ASSESSMENT")) {
            b.putInt("insertItemParentPos", PosMainList);
            strOperation = "Save";
        }

        // For both PUWER report titles, the first sub-question answer is returned under a key
        // picked by item name, or by ItemID 14 or 15. SubQuestionContents must hold at least one
        // entry, and ItemName must be in the launching intent's extras.
        if (strOperation.equals("Save") &&
                (ReportTitle.equals("PUWER RISK ASSESSMENT") ||
                        ReportTitle.equals("PUWER RISK ASSESSMENT V2"))) {
            String strItemName = getIntent().getExtras().getString("ItemName");

            if (strItemName.equals("ASSET TYPE"))
                b.putString("assetTypeValue", SubQuestionContents.get(0));
            else if (strItemName.equals("ASSET REFERENCE FOR SURVEY"))
                b.putString("assetReferenceValue", SubQuestionContents.get(0));
            else if (ItemID == 14)
                b.putString("originatorName", SubQuestionContents.get(0));
            else if (ItemID == 15)
                b.putString("date", SubQuestionContents.get(0));
        }

        b.putString("Operation", strOperation);
        b.putInt("ItemID", ItemID);
        b.putInt("PosMainList", PosMainList);
        b.putInt("CurrentSectionIndex", CurrentSectionIndex);
        b.putBoolean("bDataAnswer_checkBoxHeader", bQuestionAnswered);

        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }

    // Returns to the caller with a Delete operation and the IDs of the generated items to remove,
    // along with the list position and answered state.
    private void myFinishDelete(int[] IDs) {
        Intent intent = new Intent();
        Bundle b = new Bundle();

        b.putString("Operation", "Delete");
        b.putIntArray("GenQItemIDs", IDs);
        b.putInt("PosMainList", PosMainList);
        b.putInt("CurrentSectionIndex", CurrentSectionIndex);
        b.putBoolean("bDataAnswer_checkBoxHeader", bQuestionAnswered);

        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called when a user responds to whether or not their application has permission to use the camera.
     * If permission has been granted, opens the camera app to take a photo
     *
     * @param requestCode The code assigned to the request of permission in this case the camera
     * @param permissions An array of permissions that were requested
     * @param grantResults An array of results of permissions that were requested
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The camera request asks for two permissions, and both must be granted. grantResults must
        // hold at least two entries. The denial branch also runs for other request codes.
        if (requestCode == 666 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            new ErrorDialog(this, "Camera - At least one of the requested permissions were denied.");
        }
    }

    /**
     * Responsible for final handling of requests from the other activities
     *
     * @param requestCode Code specific to the request that initiated this method
     * @param resultCode  Whether request was a success or failure
     * @param data        An Intent that carries the result data to this activity from another activity, when available
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                /* Voice recognition */
                case 29:
                    final ArrayList<String> speechResult = (ArrayList<String>) data.getExtras().get(RecognizerIntent.EXTRA_RESULTS);

                    if (speechResult != null) {
                        // The first result must be non-empty, because its first letter is read
                        // before the scores are checked.
                        String firstLetter = String.valueOf(speechResult.get(0).charAt(0)).toUpperCase();
                        String restString = speechResult.get(0).substring(1);
                        String wordToAdd = "";
                        float[] scores = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);

                        // Picks the highest-confidence result among the first five, and on a tie
                        // the earlier one wins. Example: scores 0.6, 0.9, 0.3 pick index 1. The
                        // chosen result is capitalised and appended with a trailing space.
                        if (scores != null) {
                            byte listLength = 1;
                            int highestScoreIndex = 0;
                            while (listLength < scores.length && listLength < 5) {
                                if (scores[listLength] > scores[highestScoreIndex]) highestScoreIndex = listLength;
                                ++listLength;
                            }

                            firstLetter = String.valueOf(speechResult.get(highestScoreIndex).charAt(0)).toUpperCase();
                            restString = speechResult.get(highestScoreIndex).substring(1);
                            wordToAdd = firstLetter + restString;
                        } else {
                            wordToAdd = firstLetter + restString;
                        }

                        VoiceCurrentAnswer.setText(VoiceCurrentAnswer.getText() + wordToAdd + " ");

                        // With more than one result, a button is added that opens the list of
                        // alternatives. Each such result adds another button.
                        if (speechResult.size() > 1) {
                            ImageButton btn_voice = (ImageButton) findViewById(R.id.detect_voice);
                            LinearLayout voiceLayout = (LinearLayout) findViewById(R.id.voice_layout);
                            LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) btn_voice.getLayoutParams();
                            parms.rightMargin = 3;
                            btn_voice.setLayoutParams(parms);

                            ImageButton btn_voiceDict = new ImageButton(this);
                            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the button is 43 by 37 dp.
                            int pixelDP = 1;    // DP
                            LinearLayout.LayoutParams buttonDimensions = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(pixelDP, 43, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(pixelDP, 37, getResources().getDisplayMetrics()));
                            buttonDimensions.rightMargin = 13;
                            btn_voiceDict.setLayoutParams(buttonDimensions);

                            btn_voiceDict.setImageResource(R.drawable.voice_list);
                            btn_voiceDict.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showListDialog(speechResult);
                                }
                            });
                            voiceLayout.addView(btn_voiceDict);
                        }

                        /* For the AutoCompleteTextView */
                        VoiceCurrentAnswer.requestFocus();
                        // Puts the cursor at the end so further speech is appended after it.
                        Selection.setSelection(VoiceCurrentAnswer.getEditableText(), VoiceCurrentAnswer.getText().length());
                    }
                    break;

                /* Photo camera */
                case 789:
                    // A fresh PhotoTask is created each time, since an AsyncTask instance can only
                    // be executed once.
                    ProcessPhoto.AsyncTask = ProcessPhoto.new PhotoTask() { };
                    ProcessPhoto.AsyncTask.execute(true);

                    break;

                /* Take new photo */
                case 777:
                    // Refreshes the photo count shown on the button.
                    btn_Photo.setText(getResources().getString(R.string.words_photos) + " (" + String.valueOf(getPhotosAmt()) + ")");
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (InspectionActivity.IS_DEV)
                Log.i("Testing", "Camera activity cancelled");

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void btnShowDictList(View view) {
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int j, int k) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

        /* Not showing the keyboard on scroll */
        if (i == SCROLL_STATE_TOUCH_SCROLL) {
            // Runs only when a view has focus. The keyboard is hidden and focus cleared so it does
            // not reopen as rows scroll.
            View v = getCurrentFocus();
            if (v != null) {
                InspectionActivity.ClickHandlerKeyboard(this, lv_mainItemList);
                v.clearFocus();
            }
        }
    }
}
