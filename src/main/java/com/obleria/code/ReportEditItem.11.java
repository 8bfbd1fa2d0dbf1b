package com.obleria.code;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItem;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.TextPair;
import com.obleria.utility.TimePickerView;
import com.obleria.utility.ut_Dictionary;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.kobjects.base64.Base64;

/**
 * Activity that edits the questions of one report item. Each question is shown as a list row
 * through ItemAdapter, and every answer is kept as a string in SubQuestionContents.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements android.widget.AbsListView.OnScrollListener {

    // Questions in display order. SubQuestionContents runs parallel to it: the answer for
    // List.get(i) is SubQuestionContents.get(i), and "Empty" marks an unanswered slot.
    // Report-specific code below reaches both by fixed index, so question order is part of the
    // contract.
    List<QuestionItem> List;
    ListView lv_mainItemList;
    public String ItemRef;
    public String ReportTitle;
    // Set when a PUWER remedial-works total stays at or above the high threshold at stage 0.
    // Cleared whenever a calculated total falls below the threshold.
    boolean CantSaveRemedialWorkHigh_PRA;
    // While false, a PUWER degree-of-risk total with unanswered earlier questions shows an
    // "Unanswered Questions" warning.
    boolean bQuestionAnswered;

    String TAG;
    // Together with ItemID, selects the ReportItem rows that hold the NDC default likelihood and
    // risk category.
    int ReportID;
    int ItemID;
    public short sectionNumber;

    // The signature button of the last signature row built by getView, which need not be the one
    // the user pressed.
    Button btn_CurrentOpenSig;

    ArrayList<String> SubQuestionContents;

    //region SupportclassQuestionType

    /**
     * Base class for question, this class contains the basic fields
     */
    class QuestionItem {
        int reportItemId;
        int itemId;
        public String questionText;
        int itemType;
        TextPair[] options;
        Condition[] conditions;
        String guidanceNotes; // any additional guidance to help

        /**
         * Stays -1 when no sort order is given, as with the no-argument constructor.
         */
        int sortOrder = -1;

        /**
         * Hidden totals ignore their "=" button. The PUWER reassessment dialogs set this flag on
         * whole index ranges.
         */
        boolean hidden = false;

        public QuestionItem() {
        }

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
    }


    /**
     * A group of options affected by a condition
     */
    class AffectedItem {
        TextPair position = null;
        TextPair[] options;
    }


    /**
     * A condition attached to a question, handled by processConditions.
     * Holds a label, a value and the affected groups.
     */
    class Condition {
        String label = null;
        String value = null;
        AffectedItem[] groups;

        /**
         * Private, so conditions are built only inside ReportEditItem.
         */
        private Condition() {
        }
    }

    /**
     * Base class for calculated field
     */
    private class CalcItem extends QuestionItem {
        public String answer = "-1";

        public CalcItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String answer, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, guidanceNotes, sortOrder);
            this.answer = answer;
        }
    }

    // Free-text question with a phrase dictionary. getView casts types 20 and 1 to this class, so
    // those types must be built as DictionaryItem.
    private class DictionaryItem extends CalcItem {
        /**
         * The name of the dictionary
         */
        String dictionaryKey;

        public boolean dictionaryEnabled = true;

        String[] dictionaryValues;

        /**
         * The dictionary backing this item's text entry
         */
        public ut_Dictionary dictionary;

        public DictionaryItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String answer, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, answer, guidanceNotes, sortOrder);
            dictionary = new ut_Dictionary(ReportEditItem.this);
            String dicKey = "";
            dictionary.loadDictionary(dicKey);
        }

        /**
         * Sets up the dictionary for this report item
         *
         * @param dicKey The key for the dictionary
         */
        public void setDictionary(String dicKey) {
            // A dictionary named "#Specific#" hides the add-to-dictionary button; a null name
            // leaves it shown.
            dictionary.loadDictionary(dicKey);
            if (dictionary.DictionaryName != null)
                dictionaryEnabled = !dictionary.DictionaryName.equals("#Specific#");
            else
                dictionaryEnabled = true;
        }
    }


    /**
     * Question shown as a single button
     */
    private class ButtonItem extends QuestionItem {
        String answerText;

        public ButtonItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String answerText, String guidanceNotes, int sortOrder) {
            // Fixes itemType 42, which getView renders as a single button.
            super(reportItemId, itemId, questionText, 42, hidden, options, conditions, guidanceNotes, sortOrder);
            this.answerText = answerText;
        }
    }

    class MultiChoiceItem extends MultiOptionQuestion {
        String label;

        public MultiChoiceItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String[] choices, String label, String guidanceNotes, int sortOrder) {
            // Fixes itemType 27. getView may replace the inherited choices from a "MultiChoices"
            // option.
            super(reportItemId, itemId, questionText, 27, hidden, options, conditions, choices, guidanceNotes, sortOrder);
            this.label = label;
        }
    }

    private class DropdownChoiceItem extends MultiOptionQuestion {
        public DropdownChoiceItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String[] choices, String guidanceNotes, int sortOrder) {
            // Fixes itemType 28; the dropdown lists the inherited choices.
            super(reportItemId, itemId, questionText, 28, hidden, options, conditions, choices, guidanceNotes, sortOrder);
        }
    }

    // Backs the total row (type 31): "=" passes equation and calcInputs to processEquation. The
    // constructor does not set calcInputs.
    private class EquationItem extends CalcItem {
        ArrayList<GroupedCalcInput> calcInputs;
        String equation;

        public EquationItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String answer, String equation, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, answer, guidanceNotes, sortOrder);
            this.equation = equation;
        }
    }

    // Type 30 radio question. getView labels the buttons from optionValues and stores the
    // optionLabels entry at the chosen button's index.
    private class ExpandedQuestionItem extends CalcItem {
        String[] optionLabels;
        String[] optionValues;

        ArrayList<String> choiceTexts = new ArrayList<>();
        ArrayList<Integer> choiceIndexes = new ArrayList<>();

        public ExpandedQuestionItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String[] optionLabels, String[] optionValues, String answer, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, 30, hidden, options, conditions, answer, guidanceNotes, sortOrder);
            this.optionValues = optionLabels;
            this.optionLabels = optionValues;
        }
    }


    //endregion

    class ItemAdapter extends BaseAdapter {
        List<QuestionItem> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when items change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every handled itemType inflates or builds a new view, so convertView is not reused.
            // An itemType not handled below leaves v as convertView.
            View v = convertView;

            // find this item's position in the full question list, falling back to the adapter position
            int startIndex = position > 0 ? position - 1 : position;
            int viewIndex = position;
            for (int i = startIndex; i < List.size(); i++) {
                if (List.get(i).equals(items.get(position))){
                    viewIndex = i;
                    break;
                }
            }

            final QuestionItem question = items.get(position);

            final int v_i = viewIndex;

            // Types 33 and 150 get no content, so branches that read content must not be reached
            // for them. Type 2 shares the 150 layout but still reads its answer slot here.
            String content = (question.itemType != 33 && question.itemType != 150) ? SubQuestionContents.get(viewIndex) : null;

            if (question.itemType == 40) {
                // uneditable text
                v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_uneditable_text, null);
                showGuidanceButton(question.guidanceNotes, v);
                TextView tv_text = (TextView) v.findViewById(R.id.tv_content);

                // This question's text always starts blank; it shows only what an "Answer" option
                // below supplies.
                if(question.questionText.equals("Forecast of risk based on completion of remedial works above")) {
                    tv_text.setText("");
                }
                else if (!ReportTitle.equals("PUWER RISK ASSESSMENT V2")){
                    tv_text.setText(SubQuestionContents.get(viewIndex));
                }
                else {
                    // PUWER V2 splits at the first "<br>". The part before is plain text; the
                    // rest, including the "<br>", is rendered as HTML in tv_Kcontent. Example:
                    // "Low<br><b>2</b>" shows "Low" and the HTML "<br><b>2</b>".
                    String val = SubQuestionContents.get(viewIndex);
                    int idx = val.indexOf("<br>");
                    TextView tv_bonusText = (TextView) v.findViewById(R.id.tv_Kcontent);
                    if (idx > -1){
                        String v1 = val.substring(0, idx);
                        tv_text.setText(v1);
                        tv_bonusText.setVisibility(View.VISIBLE);
                        String v2 = val.substring(idx, val.length());
                        tv_bonusText.setText(Html.fromHtml(v2));
                    }
                    else {
                        tv_text.setText(SubQuestionContents.get(viewIndex));
                    }
                }

                // An "Answer" option overrides the display and is copied into the answer slot, so
                // the stored value matches the screen. "#ItemRef#" stands for this item's ItemRef.
                // For PUWER V2 the override is shown but the slot keeps its own value. Options
                // apply in order, so a later "Answer" wins.
                if (question.options != null) {
                    for (int i = 0; i < question.options.length; i++) {
                        if (question.options[i].first.equals("Answer")) {
                            if (question.options[i].second.equals("#ItemRef#")) {
                                tv_text.setText(ItemRef);
                                SubQuestionContents.set(viewIndex, ItemRef);
                            } else {
                                tv_text.setText(question.options[i].second);
                                if (!ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
                                    SubQuestionContents.set(viewIndex, question.options[i].second);
                                }

                            }
                        } else if (question.options[i].first.equals("SubQBackColour")) {
                            // Color.parseColor throws IllegalArgumentException for a string it
                            // cannot parse.
                            tv_text.setBackgroundColor(Color.parseColor(question.options[i].second));
                            if (ReportTitle.equals("PUWER RISK ASSESSMENT") || (ReportTitle.equals("PUWER RISK ASSESSMENT V2") && question.questionText.equals("Degree of Risk"))){
                                tv_text.setHeight(100);
                                // View.findViewById also matches the view itself, and tv_text
                                // already has id tv_content, so this is tv_text.
                                TextView tv_title = (TextView) tv_text.findViewById(R.id.tv_content);
                                tv_title.setGravity(Gravity.CENTER);
                                tv_title.setTypeface(null, Typeface.BOLD);
                            }
                        }
                    }
                }

            } else if (question.itemType == 33) {
                // Type 33 is a section header. For "NDC Compliance" it also shows the stored
                // status with a background by value: NA blue, H red, M amber, L or Applicable
                // yellow, blank or "Empty" transparent. "Empty" is never shown as text.
                if (ReportTitle.equals("NDC Compliance")) {
                    LinearLayout ll = new LinearLayout(ReportEditItem.this);
                    v = ll;
                    ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    ll.setOrientation(LinearLayout.VERTICAL);
                    TextView tv_title = new TextView(ReportEditItem.this);
                    // The id lets the shared title code near the end of getView fill in
                    // questionText.
                    tv_title.setId(R.id.tv_title);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.weight = 1f;
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    tv_title.setLayoutParams(lp);
                    tv_title.setTextAppearance(ReportEditItem.this, android.R.style.TextAppearance_Medium);
                    tv_title.setTextColor(Color.BLACK);
                    ll.addView(tv_title);


                    TextView tv_status = new TextView(ReportEditItem.this);

                    if (!SubQuestionContents.get(viewIndex).equals("Empty"))
                        tv_status.setText(SubQuestionContents.get(viewIndex));

                    if (SubQuestionContents.get(viewIndex).equals("NA")) {
                        tv_status.setBackgroundColor(Color.argb(255, 0, 176, 240));
                    } else if (SubQuestionContents.get(viewIndex).equals("H")) {
                        tv_status.setBackgroundColor(Color.argb(255, 255, 0, 0));
                    } else if (SubQuestionContents.get(viewIndex).equals("M")) {
                        tv_status.setBackgroundColor(Color.argb(255, 255, 192, 0));
                    } else if (SubQuestionContents.get(viewIndex).equals("L") || SubQuestionContents.get(viewIndex).equals("Applicable")) {
                        tv_status.setBackgroundColor(Color.argb(255, 255, 255, 0));
                    } else if (SubQuestionContents.get(viewIndex) == null || SubQuestionContents.get(viewIndex).equals("") || SubQuestionContents.get(viewIndex).equals("Empty")) {
                        tv_status.setBackgroundColor(Color.argb(0, 255, 255, 255));
                    }
                    tv_status.setTextColor(Color.BLACK);
                    tv_status.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    tv_status.setTypeface(Typeface.create("Arial", Typeface.BOLD));
                    tv_status.setPadding(5, 0, 0, 5);

                    ll.addView(tv_status);
                } else {

                    TextView tv = new TextView(ReportEditItem.this);
                    v = tv;
                    tv.setText(question.questionText);

                    tv.setBackgroundColor(Color.argb(102, 173, 225, 255));

                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    tv.setTypeface(Typeface.create("Arial", Typeface.BOLD));
                    tv.setPadding(5, 0, 0, 5);
                }
            } else if (question.itemType == 36) {
                // Type 36 is a signature: the slot holds a Base64-encoded image. Null, "" and
                // "Empty" all mean no signature and show "Add Signature".
                LinearLayout ll = new LinearLayout(ReportEditItem.this);
                v = ll;
                ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                        getResources().getDisplayMetrics());
                ll.setPadding(_5dp, 0, 0, 0);
                ll.setOrientation(LinearLayout.VERTICAL);
                TextView tv_title = new TextView(ReportEditItem.this);
                tv_title.setId(R.id.tv_title);
                tv_title.setTextAppearance(ReportEditItem.this, android.R.style.TextAppearance_Medium);
                tv_title.setTextColor(Color.BLACK);
                ll.addView(tv_title);


                ImageView iv_sig = new ImageView(ReportEditItem.this);
                if (SubQuestionContents.get(viewIndex) != null && !SubQuestionContents.get(viewIndex).equals("") && !SubQuestionContents.get(viewIndex).equals("Empty")) {
                    byte[] sigImg = Base64.decode(SubQuestionContents.get(viewIndex));
                    // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, which
                    // leaves the image empty.
                    iv_sig.setImageBitmap(BitmapFactory.decodeByteArray(sigImg, 0, sigImg.length));
                }
                ll.addView(iv_sig);


                Button btn_sig = new Button(ReportEditItem.this);
                btn_sig.setText(SubQuestionContents.get(viewIndex) != null && !SubQuestionContents.get(viewIndex).equals("") && !SubQuestionContents.get(viewIndex).equals("Empty") ? "Edit Signature" : "Add Signature");
                final int finalViewIndex = viewIndex;
                btn_sig.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSignatureDialog(question.questionText, finalViewIndex, iv_sig);
                    }
                });
                btn_CurrentOpenSig = btn_sig;
                ll.addView(btn_sig);

            } else if (question.itemType == 24) {
                // date selection
                v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_date_view, null);
                DatePicker dp = (DatePicker) v.findViewById(R.id.dp_dp_dp);
                if (dp != null) {

                    Calendar date = Calendar.getInstance();
                    int _day = date.get(Calendar.DAY_OF_MONTH);
                    int _month = date.get(Calendar.MONTH);
                    int _year = date.get(Calendar.YEAR);
                    int addYear = 0;
                    if (question.options != null) {
                        for (int j = 0; j < question.options.length; j++) {
                            // An empty "AddYear" is ignored; a non-numeric one makes parseInt
                            // throw NumberFormatException.
                            if (question.options[j].first.equals("AddYear")) {
                                if (question.options[j].second.length() > 0)
                                    addYear = Integer.parseInt(question.options[j].second);
                            }
                        }
                    }
                    if (!content.equals("Empty")) {
                        // DatePicker months are 0-based, hence the -1 when parsing.
                        _day = Integer.valueOf(content.substring(0, 2));
                        _month = Integer.valueOf(content.substring(3, 5)) - 1;
                        _year = Integer.valueOf(content.substring(6)) + addYear;
                    } else {
                        String day = String.valueOf(_day);
                        if (_day < 10)
                            day = "0" + day;
                        String month = String.valueOf(_month + 1);
                        // _month is 0-based, so it is padded below 9: index 8 gives "09", index 9
                        // gives "10".
                        if (_month < 9)
                            month = "0" + month;
                        _year = _year + addYear;
                        String year = String.valueOf(_year);

                        content = day + "/" + month + "/" + year;
                        SubQuestionContents.set(viewIndex, content);
                    }
                    final int finalViewIndex1 = viewIndex;
                    dp.init(_year, _month, _day, new OnDateChangedListener() {

                        @Override
                        public void onDateChanged(DatePicker view,
                                                  int year, int monthOfYear, int dayOfMonth) {
                            String _day = String.valueOf(dayOfMonth);
                            if (dayOfMonth < 10)
                                _day = "0" + _day;
                            String _month = String.valueOf(monthOfYear + 1);
                            if (monthOfYear < 9)
                                _month = "0" + _month;
                            SubQuestionContents.set(finalViewIndex1, _day + "/" + _month + "/" + String.valueOf(year));
                            // Legionella Risk Assessment section 11: each date change writes
                            // straight to ReportItemHeader. It clears IsConditional for item 319
                            // of the report in InspectionActivity.ReportID. It opens its own
                            // connection per change and closes it after the single statement.
                            if (ReportTitle.equals("Legionella Risk Assessment") && sectionNumber == 11) {
                                SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
                                db.execSQL("UPDATE ReportItemHeader SET IsConditional = 0 WHERE ReportID = ? AND ItemID = 319", new Object[]{
                                        InspectionActivity.ReportID});
                                db.close();
                            }
                        }
                    });
                }
            } else if (question.itemType == 25) {
                // Below API 11 the stock TimePicker is used; from 11 on, the hour and minute
                // pickers of a TimePickerView. Both paths store "HH:mm".
                if (Build.VERSION.SDK_INT < 11) {
                    v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_time_view, null);
                    TimePicker tp = (TimePicker) v.findViewById(R.id.tp_tp_tp);
                    tp.setIs24HourView(true);
                    if (tp != null) {
                        Calendar time = Calendar.getInstance();
                        int _hour = time.get(Calendar.HOUR_OF_DAY);
                        int _min = time.get(Calendar.MINUTE);
                        if (!content.equals("Empty")) {
                            _hour = Integer.valueOf(content.substring(0, 2));
                            _min = Integer.valueOf(content.substring(3, 5));

                        } else {
                            String hour = String.valueOf(_hour);
                            if (_hour < 10)
                                hour = "0" + hour;
                            String min = String.valueOf(_min);
                            if (_min < 10)
                                min = "0" + min;
                            SubQuestionContents.set(viewIndex, hour + ":" + min);
                        }
                        final int finalViewIndex2 = viewIndex;
                        tp.setOnTimeChangedListener(new OnTimeChangedListener() {

                            @Override
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                String _hourOfDay = String.valueOf(hourOfDay);
                                if (hourOfDay < 10)
                                    _hourOfDay = "0" + _hourOfDay;
                                String _minute = String.valueOf(minute);
                                if (minute < 10)
                                    _minute = "0" + _minute;
                                SubQuestionContents.set(finalViewIndex2, _hourOfDay + ":" + _minute);
                            }
                        });
                        tp.setCurrentHour(_hour);
                        tp.setCurrentMinute(_min);

                    }
                } else {
                    v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_time_view_v11, null);
                    View hourPicker = v.findViewById(R.id.HourPicker);
                    View minutePicker = v.findViewById(R.id.MinutePicker);
                    TimePickerView timePicker = new TimePickerView(hourPicker, minutePicker, ReportEditItem.this);
                    int hour;
                    int min;
                    if (!content.equals("Empty")) {
                        hour = Integer.valueOf(content.substring(0, 2));
                        min = Integer.valueOf(content.substring(3, 5));

                    } else {
                        Calendar time = Calendar.getInstance();
                        hour = time.get(Calendar.HOUR_OF_DAY);
                        min = time.get(Calendar.MINUTE);
                        String _hour = String.valueOf(hour);
                        if (hour < 10)
                            _hour = "0" + _hour;
                        String _min = String.valueOf(min);
                        if (min < 10)
                            _min = "0" + _min;
                        // Writing the default here keeps the slot in "HH:mm" form. The listeners
                        // below rely on that when they keep the other half of the string.
                        SubQuestionContents.set(viewIndex, _hour + ":" + _min);
                    }
                    timePicker.hourPicker.setValue(hour);
                    timePicker.minutePicker.setValue(min);
                    final int finalViewIndex3 = viewIndex;
                    timePicker.hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            String _hourOfDay = String.valueOf(picker.getValue());
                            if (picker.getValue() < 10)
                                _hourOfDay = "0" + _hourOfDay;
                            // Only the hour changes; the minutes are kept from characters 3 to 5
                            // of the stored answer. Example: "09:45" with hour 14 becomes "14:45".
                            String time = _hourOfDay + ":" + SubQuestionContents.get(finalViewIndex3).substring(3, 5);

                            SubQuestionContents.set(finalViewIndex3, time);
                        }
                    });
                    timePicker.minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            String _minute = String.valueOf(picker.getValue());
                            if (picker.getValue() < 10)
                                _minute = "0" + _minute;
                            String time = SubQuestionContents.get(finalViewIndex3).substring(0, 2) + ":" + _minute;
                            SubQuestionContents.set(finalViewIndex3, time);
                        }
                    });
                }
            } else if (question.itemType == 26) {
                //region if (question.itemType == 26)
                Calendar date = Calendar.getInstance();
                int _hour = date.get(Calendar.HOUR_OF_DAY);
                int _min = date.get(Calendar.MINUTE);
                int _day = date.get(Calendar.DAY_OF_MONTH);
                int _month = date.get(Calendar.MONTH);
                int _year = date.get(Calendar.YEAR);
                if (Build.VERSION.SDK_INT < 11) {
                    v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_date_time_view, null);
                } else {
                    v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_date_time_view_v11, null);
                }
                DatePicker dp = (DatePicker) v.findViewById(R.id.dp_dptp_dp);
                TimePicker tp = null;
                TimePickerView tpv = null;
                if (Build.VERSION.SDK_INT < 11) {
                    tp = (TimePicker) v.findViewById(R.id.tp_dptp_tp);
                    if (tp != null) {
                        if (!content.equals("Empty") || content.length() == 12) {
                            _hour = Integer.valueOf(content.substring(0, 2));
                            if (content.length() >= 5) {
                                _min = Integer.valueOf(content.substring(3, 5));
                            }
                        } else {
                            SubQuestionContents.set(viewIndex, (_hour < 10 ? "0" + _hour : _hour + ":" + (_min < 10 ? "0" + _min : _min) + " " + (_day < 10 ? "0" + _day : _day) + "/" + ((_month + 1) < 10 ? "0" + (_month + 1) : (_month + 1)) + "/" + String.valueOf(_year)));
                        }
                        tp.setCurrentHour(_hour);
                        tp.setCurrentMinute(_min);
                        final int finalViewIndex4 = viewIndex;
                        final DatePicker pickerDate = dp;
                        final Calendar calendar = date;
                        // Each change rebuilds the whole "HH:mm dd/MM/yyyy" string. The date comes
                        // from the DatePicker when there is one, otherwise from the Calendar read
                        // when the row was built.
                        tp.setOnTimeChangedListener(new OnTimeChangedListener() {

                            @Override
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                String _hourOfDay = String.valueOf(hourOfDay);
                                if (hourOfDay < 10)
                                    _hourOfDay = "0" + _hourOfDay;
                                String _minute = String.valueOf(minute);
                                if (minute < 10)
                                    _minute = "0" + _minute;
                                SubQuestionContents.set(finalViewIndex4,
                                        (_hourOfDay + ":" + _minute + " " +
                                                ((pickerDate != null) ?
                                                        (((pickerDate.getDayOfMonth() < 10) ? "0" + pickerDate.getDayOfMonth() : pickerDate.getDayOfMonth()) + "/" +
                                                                (((pickerDate.getMonth() + 1) < 10) ?
                                                                        "0" + (pickerDate.getMonth() + 1) : pickerDate.getMonth() + 1) + "/" + pickerDate.getYear()) :
                                                        (((calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + calendar.get(Calendar.DAY_OF_MONTH) : calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                                                                ((calendar.get(Calendar.MONTH) < 10) ? "0" + (calendar.get(Calendar.MONTH)) + "1" : calendar.get(Calendar.MONTH) + 1) + "/" + (calendar.get(Calendar.YEAR)))))
                                );
                            }
                        });
                    }
                } else {
                    View hourPicker = v.findViewById(R.id.dateHourPicker);
                    View minutePicker = v.findViewById(R.id.dateMinutePicker);
                    tpv = new TimePickerView(hourPicker, minutePicker, ReportEditItem.this);
                    if (!content.equals("Empty") || content.length() == 12) {
                        _hour = Integer.valueOf(content.substring(0, 2));
                        _min = Integer.valueOf(content.substring(3, 5));
                    } else {
                        // From API 11 an unanswered row keeps "Empty" here, while the pickers show
                        // the current time.
                        SubQuestionContents.set(viewIndex, ("Empty"));
                    }
                    tpv.hourPicker.setValue(_hour);
                    tpv.minutePicker.setValue(_min);
                    final int finalViewIndex6 = viewIndex;
                    final DatePicker pickerDate = dp;
                    final Calendar calendar = date;
                    final TimePickerView hourMinutePicker = tpv;
                    // The hour listener reads the minute from the other picker and the minute
                    // listener reads the hour, so each write holds both.
                    tpv.hourPicker.setOnValueChangedListener(tpv.new ValueChangeHandler() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            String _hourOfDay = String.valueOf(picker.getValue());
                            if (picker.getValue() < 10)
                                _hourOfDay = "0" + _hourOfDay;
                            SubQuestionContents.set(finalViewIndex6,
                                    (_hourOfDay + ":" + (hourMinutePicker.minutePicker.getValue() < 10 ? "0" + hourMinutePicker.minutePicker.getValue() : hourMinutePicker.minutePicker.getValue()) + " " +
                                            ((pickerDate != null) ?
                                                    (((pickerDate.getDayOfMonth() < 10) ? "0" + pickerDate.getDayOfMonth() : pickerDate.getDayOfMonth()) + "/" +
                                                            (((pickerDate.getMonth() + 1) < 10) ?
                                                                    "0" + (pickerDate.getMonth() + 1) : pickerDate.getMonth() + 1) + "/" + pickerDate.getYear()) :
                                                    (((calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + calendar.get(Calendar.DAY_OF_MONTH) : calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                                                            ((calendar.get(Calendar.MONTH) < 10) ? "0" + (calendar.get(Calendar.MONTH) + 1) : calendar.get(Calendar.MONTH) + 1) + "/" + (calendar.get(Calendar.YEAR)))))
                            );
                        }
                    });
                    tpv.minutePicker.setOnValueChangedListener(tpv.new ValueChangeHandler() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            String _hourOfDay = String.valueOf(picker.getValue());
                            if (picker.getValue() < 10)
                                _hourOfDay = "0" + _hourOfDay;
                            SubQuestionContents.set(finalViewIndex6,
                                    ((hourMinutePicker.hourPicker.getValue() < 10 ? "0" + hourMinutePicker.hourPicker.getValue() : hourMinutePicker.hourPicker.getValue()) + ":" + _hourOfDay + " " +
                                            ((pickerDate != null) ?
                                                    (((pickerDate.getDayOfMonth() < 10) ? "0" + pickerDate.getDayOfMonth() : pickerDate.getDayOfMonth()) + "/" +
                                                            (((pickerDate.getMonth() + 1) < 10) ?
                                                                    "0" + (pickerDate.getMonth() + 1) : pickerDate.getMonth() + 1) + "/" + pickerDate.getYear()) :
                                                    (((calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + calendar.get(Calendar.DAY_OF_MONTH) : calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                                                            ((calendar.get(Calendar.MONTH) < 10) ? "0" + (calendar.get(Calendar.MONTH) + 1) : calendar.get(Calendar.MONTH) + 1) + "/" + (calendar.get(Calendar.YEAR)))))
                            );
                        }
                    });
                }
                if (dp != null) {
                    if (!content.equals("Empty") || content.length() == 12) {
                        _day = Integer.valueOf(content.substring(6, 8));
                        _month = Integer.valueOf(content.substring(9, 11)) - 1;
                        _year = Integer.valueOf(content.substring(12));
                    } else {
                        SubQuestionContents.set(viewIndex, (_hour < 10 ? "0" + _hour : _hour + ":" + (_min < 10 ? "0" + _min : _min) + " " + (_day < 10 ? "0" + _day : _day) + "/" + ((_month + 1) < 10 ? "0" + (_month + 1) : (_month + 1)) + "/" + String.valueOf(_year)));
                    }
                    final int finalViewIndex7 = viewIndex;
                    final TimePicker finalTp1 = tp;
                    final TimePickerView finalTpv = tpv;
                    // A date change keeps the time from whichever picker exists for this API
                    // level, then appends "dd/MM/yyyy".
                    dp.init(_year, _month, _day, new OnDateChangedListener() {

                        @Override
                        public void onDateChanged(DatePicker view,
                                                  int year, int monthOfYear, int dayOfMonth) {
                            String _day = String.valueOf(dayOfMonth);
                            if (dayOfMonth < 10)
                                _day = "0" + _day;
                            String _month = String.valueOf(monthOfYear + 1);
                            if (monthOfYear < 9)
                                _month = "0" + _month;
                            SubQuestionContents.set(finalViewIndex7,
                                    ((Build.VERSION.SDK_INT < 11) ?
                                            ((finalTp1 != null) ?
                                                    ("" + ((finalTp1.getCurrentHour().intValue() < 0) ?
                                                            ("0" + finalTp1.getCurrentHour()) :
                                                            (finalTp1.getCurrentHour())) + ":" + ((finalTp1.getCurrentMinute().intValue() < 10) ?
                                                            ("0" + finalTp1.getCurrentMinute()) :
                                                            (finalTp1.getCurrentMinute()))) :
                                                    (date.get(Calendar.HOUR_OF_DAY) < 10 ?
                                                            ("0" + date.get(Calendar.HOUR_OF_DAY)) :
                                                            (date.get(Calendar.HOUR_OF_DAY) + ":" + ((date.get(Calendar.MINUTE) < 10) ?
                                                                    ("012") :
                                                                    (date.get(Calendar.MINUTE)))))) + " " + _day + "/" + _month + "/" + String.valueOf(year) :
                                            ((finalTpv != null) ?
                                            ("" + ((finalTpv.hourPicker.getValue() < 0) ?
                                                    ("0" + finalTpv.hourPicker.getValue()) :
                                                    (finalTpv.hourPicker.getValue())) + ":" + ((finalTpv.minutePicker.getValue() < 10) ?
                                                    ("0" + finalTpv.minutePicker.getValue()) :
                                                    (finalTpv.minutePicker.getValue()))) :
                                            (date.get(Calendar.HOUR_OF_DAY) < 10 ?
                                                    ("0" + date.get(Calendar.HOUR_OF_DAY)) :
                                                    (date.get(Calendar.HOUR_OF_DAY) + ":" + ((date.get(Calendar.MINUTE) < 10) ?
                                                            ("012") :
                                                            (date.get(Calendar.MINUTE)))))) + " " + _day + "/" + _month + "/" + String.valueOf(year)
                                    )
                            );
                        }
                    });
                }
                // endregion
            } else if (question.itemType == 27 || question.itemType == 30) {
                // radio button item
                v = LayoutInflater.from(ReportEditItem.this).inflate(
                        ((question.itemType == 27) ? R.layout.ins_ed_it_multiple_choice_selection :
                                R.layout.ins_ed_it_radio_button_with_associated_values),
                        null);

                showGuidanceButton(question.guidanceNotes, v);

                boolean enabled = true;
                if (question.options != null) {
                    // "Enabled" false greys every button. "MultiChoices" replaces the choices
                    // through a MultiChoiceItem cast, so only type 27 questions may carry it.
                    for (int j = 0; j < question.options.length; j++) {
                        if (question.options[j].first.equals("Enabled")) {
                            enabled = question.options[j].second.equals("true");
                        } else if (question.options[j].first.equals("MultiChoices")) {
                            ((MultiChoiceItem) question).choices = fieldOptionsExtractor(question.options[j].second, (byte) 3, null);
                        }
                    }
                }
                RadioGroup radiGroup = ((RadioGroup) v.findViewById(R.id.rg_choices));
                if (radiGroup != null) {
                    radiGroup.setEnabled(enabled);
                    // Buttons are rebuilt on every getView, and getChildAt(k) below assumes child
                    // k is button k, so the group must start empty.
                    radiGroup.removeAllViews();

                    final int finalViewIndex8;
                    int length = (question.itemType == 27) ? ((MultiChoiceItem) question).choices.length : ((ExpandedQuestionItem) question).optionValues.length;
                    finalViewIndex8 = viewIndex;
                    for (int k = 0; k < length; k++) {
                        String choices = (question.itemType == 27) ? ((MultiChoiceItem) question).choices[k] : ((ExpandedQuestionItem) question).optionValues[k];
                        RadioButton radBtn = new RadioButton(ReportEditItem.this);
                        radBtn.setText(choices);
                        radBtn.setEnabled(enabled);
                        if (!enabled || !radBtn.isEnabled()) {
                            radBtn.setTextColor(Color.LTGRAY);
                        } else
                            radBtn.setTextColor(Color.BLACK);
                        radiGroup.addView(radBtn);
                        // Type 27 checks the button whose text equals the stored answer.
                        if (question.itemType == 27 && radBtn.getText().equals(SubQuestionContents.get(finalViewIndex8)))
                        {
                            // re-check the stored answer
                            ((RadioButton) radiGroup.getChildAt(k)).setChecked(true);
                            radBtn.setTextColor(Color.BLACK);
                        } else if (question.itemType == 30) {
                            // expanded question
                            if (SubQuestionContents.get(finalViewIndex8).length() > 0 && !SubQuestionContents.get(finalViewIndex8).equals("Empty")) {
                                // The stored label is looked up in optionLabels, and the button
                                // showing optionValues at that index is checked. With no match the
                                // index stays 0. Example: labels {"A","B"}, values {"1","2"} and
                                // stored "B" check button "2". The index is a byte, so
                                // optionLabels must hold fewer than 128 entries.
                                byte itemIndex = 0;
                                ExpandedQuestionItem tmpItem = (ExpandedQuestionItem) question;
                                for (byte c = 0; c < tmpItem.optionLabels.length; c++) {
                                    if (tmpItem.optionLabels[c].equals(SubQuestionContents.get(finalViewIndex8))) {
                                        itemIndex = c;
                                        break;
                                    }
                                }
                                if (radBtn.getText().equals(((ExpandedQuestionItem) question).optionValues[itemIndex])) {
                                    ((RadioButton) radiGroup.getChildAt(k)).setChecked(true);
                                }
                            }
                        }
                        // the "1" option of Site Specific Likelihood is not selectable
                        if (ReportTitle.equals("Annual Property Inspection") && question.questionText.equals("Site Specific Likelihood") && enabled && (((MultiChoiceItem) question).choices[k].equals("1")))
                        {
                            ((RadioButton) radiGroup.getChildAt(k)).setChecked(false);
                            radBtn.setEnabled(false);
                            radBtn.setTextColor(Color.LTGRAY);
                        } else if (ReportTitle.contains("Annual Property Inspection V2") && question.questionText.equals("Site Specific Likelihood") && enabled && (((MultiChoiceItem) question).choices[k].equals("1")))
                        {
                            ((RadioButton) radiGroup.getChildAt(k)).setChecked(false);
                            radBtn.setEnabled(false);
                            radBtn.setTextColor(Color.LTGRAY);
                        }
                        else if (ReportTitle.contains("Property Inspection V3") && question.questionText.equals("Site Specific Likelihood") && enabled && (((MultiChoiceItem) question).choices[k].equals("1")))
                        {
                            ((RadioButton) radiGroup.getChildAt(k)).setChecked(false);
                            radBtn.setEnabled(false);
                            radBtn.setTextColor(Color.LTGRAY);
                        }

                        // start listening the click event to check the selected item, on that invoke the process condition event
                        final int choiceIndex = k;
                        radiGroup.getChildAt(k).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Work runs only when the answer really changes, so re-clicking
                                // the checked button fires no conditions. The new answer is stored
                                // before processConditions runs, and processSecondQuestion gets
                                // the previous answer.
                                String lastSelected = SubQuestionContents.get(finalViewIndex8);
                                SubQuestionContents.set(finalViewIndex8, (question.itemType == 27) ? (String) choices :
                                        ((ExpandedQuestionItem) question).optionLabels[choiceIndex]);
                                if (!lastSelected.equals(SubQuestionContents.get(finalViewIndex8))) {

                                    // trigger condition
                                    processConditions(finalViewIndex8, question.conditions, false);

                                    processSecondQuestion(lastSelected, (short) finalViewIndex8);

                                    if (ReportTitle.equals("PUWER RISK ASSESSMENT")) {
                                        // PUWER: answering "Y" or "N/A" resets questions 4 to 15
                                        // that have options. Questions 11 to 14 become "0" and the
                                        // rest "". Their "Answer" option is reset too, otherwise
                                        // type 40 rows would restore the old value on the next
                                        // getView.
                                        if (SubQuestionContents.get(finalViewIndex8).equals("Y") || SubQuestionContents.get(finalViewIndex8).equals("N/A")) {
                                            for (int item_i = 4; item_i < 16; item_i++) {
                                                if (List.get(item_i).options != null) {
                                                    if (item_i > 10 && item_i < 15)
                                                        SubQuestionContents.set(item_i, "0");
                                                    else
                                                        SubQuestionContents.set(item_i, "");
                                                    for (int j = 0; j < List.get(item_i).options.length; j++) {
                                                        if (List.get(item_i).options[j].first.equals("Answer")) {
                                                            if (item_i > 10 && item_i < 15)
                                                                List.get(item_i).options[j].second = "0";
                                                            else
                                                                List.get(item_i).options[j].second = "";
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Marks a total for recalculation. A change at 20 to 23
                                        // flags item 28, at 34 to 37 item 42, and anything else
                                        // item 15. A flagged total recalculates itself the next
                                        // time its row is built.
                                        if (ReportTitle.equals("PUWER RISK ASSESSMENT") && List.size() > 28) {
                                            int pos = 15;
                                            if (finalViewIndex8 > 19 && finalViewIndex8 < 24)
                                                pos = 28;
                                            else if (finalViewIndex8 > 33 && finalViewIndex8 < 38)
                                                pos = 42;
                                            if (List.get(pos).options != null) {
                                                for (int pos1 = 0; pos1 < List.get(pos).options.length; pos1++) {
                                                    if (List.get(pos).options[pos1].first.equals("AutoCalc")) {
                                                        List.get(pos).options[pos1].second = "true";
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (ReportTitle.equals("PUWER RISK ASSESSMENT V2")){
                                        // PUWER V2 flags item 20 for changes at 16 or 17, item 30
                                        // for 26 or 27, and item 11 otherwise.
                                        if (List.size()> 20)
                                        {
                                            int calcPos = 20;
                                            if (finalViewIndex8 > 15 && finalViewIndex8 < 18)
                                            {
                                                calcPos = 20;
                                            }
                                            else if (finalViewIndex8 > 25 && finalViewIndex8 < 28)
                                            {
                                                calcPos = 30;
                                            }
                                            else
                                            {
                                                calcPos = 11;
                                            }
                                            if (List.get(calcPos).options != null) {
                                                for (int pos1 = 0; pos1 < List.get(calcPos).options.length; pos1++) {
                                                    if (List.get(calcPos).options[pos1].first.equals("AutoCalc")) {
                                                        List.get(calcPos).options[pos1].second = "true";
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // NDC Compliance: derive the likelihood and risk level from the first answer
                                    if (ReportTitle.equals("NDC Compliance") && finalViewIndex8 == 0) {
                                        int statusLevel = 0;
                                        // level is a slot index: the likelihood number is written
                                        // to answer 6.
                                        int level = 6;
                                        String riskLEvel = "";

                                        if (SubQuestionContents.get(finalViewIndex8).equals("Applicable - No Issues Found") || SubQuestionContents.get(finalViewIndex8).equals("Applicable")) {
                                            statusLevel = 1;
                                        } else if (SubQuestionContents.get(finalViewIndex8).equals("Further Investigation Required")) {
                                            statusLevel = 2;
                                        } else if (SubQuestionContents.get(finalViewIndex8).equals("Non-Critical Event Reported to Help-desk")) {
                                            statusLevel = 3;
                                        } else if (SubQuestionContents.get(finalViewIndex8).equals("Critical Event Reported to Help-desk") || SubQuestionContents.get(finalViewIndex8).equals("Housekeeping Issue")) {
                                            statusLevel = 5;
                                        }
                                        List<ReportItem> ls = null;
                                        List<ReportItem> riskCategory = null;
                                        try {
                                            Dao<ReportItem, Object> reportDao = getHelper().getReportItemDao();
                                            QueryBuilder<ReportItem, Object> queryBuilder = reportDao.queryBuilder();
                                            queryBuilder.where().eq("ReportID", ReportID).and()
                                                    .eq("ItemID", ItemID).and()
                                                    .eq("FieldName", "Default Likelihood");
                                            // A failed query is logged and treated as no stored
                                            // default.
                                            ls = reportDao.query(queryBuilder.prepare());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        // A default likelihood of "2" raises levels 1 and 2 by
                                        // one. Example: "Further Investigation Required" with
                                        // likelihood "2" stores 3.
                                        if (ls != null && ls.size() > 0 && ls.get(0).FieldAnswer.equals("2")
                                                && (statusLevel == 1 || statusLevel == 2)) {
                                            statusLevel++;
                                            SubQuestionContents.set(level, String.valueOf(statusLevel));
                                        } else
                                            SubQuestionContents.set(level, String.valueOf(statusLevel));

                                        try {
                                            Dao<ReportItem, Object> reportDao1 = getHelper().getReportItemDao();
                                            QueryBuilder<ReportItem, Object> queryBuilder1 = reportDao1.queryBuilder();
                                            queryBuilder1.where().eq("ReportID", ReportID).and()
                                                    .eq("ItemID", ItemID).and()
                                                    .eq("FieldName", "Default Risk Category");
                                            riskCategory = reportDao1.query(queryBuilder1.prepare());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        // Level 0 gives "NA". If the likelihood is anything but ""
                                        // or "0", levels below 5 give "H" or "M" above 2 when the
                                        // default risk category is "M", and "M" or "L" otherwise.
                                        // Level 5 gives "H". Without a likelihood only level 1
                                        // gives "Applicable", and other levels leave "". Example:
                                        // level 3 with category "M" gives "H"; level 2 with
                                        // category "L" gives "L".
                                        if (statusLevel == 0)
                                            riskLEvel = "NA";
                                        else if (ls != null && ls.size() > 0 && !ls.get(0).FieldAnswer.equals("") && !ls.get(0).FieldAnswer.equals("0")) {
                                            if (statusLevel < 5) {
                                                if (riskCategory != null && riskCategory.size() > 0) {
                                                    if (riskCategory.get(0).FieldAnswer.equals("M")) {
                                                        riskLEvel = statusLevel > 2 ? "H" : "M";
                                                    } else riskLEvel = statusLevel > 2 ? "M" : "L";
                                                } else riskLEvel = statusLevel > 2 ? "M" : "L";
                                            } else if (statusLevel == 5) {
                                                riskLEvel = "H";
                                            }
                                        } else if (statusLevel == 1) {
                                            riskLEvel = "Applicable";
                                        }
                                        // The last answer slot holds the derived risk level; the
                                        // refresh redraws the rows that show it.
                                        SubQuestionContents.set(SubQuestionContents.size() - 1, riskLEvel);
                                        ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                                    }

                                    // Legionella section 44: a question with empty text drives the
                                    // item 33 places further on. That item gets "1" only at
                                    // REPORT_STAGE 1 with the answer "No", otherwise "0". The loop
                                    // stops at "AutoCalc", so "Answer" must come before it in that
                                    // item's options to be updated, and the options must not be
                                    // null.
                                    if (ReportTitle.equals("Legionella Risk Assessment") && sectionNumber == 44) {
                                        if (question.questionText.length() == 0) {
                                            String value = "0";
                                            if (InspectionActivity.REPORT_STAGE == 1 && SubQuestionContents.get(finalViewIndex8).equals("No"))
                                                value = "1";
                                            SubQuestionContents.set(finalViewIndex8 + 33, value);
                                            for (int i = 0; i < List.get(finalViewIndex8 + 33).options.length; i++) {
                                                if (List.get(finalViewIndex8 + 33).options[i].first.equals("Answer"))
                                                    List.get(finalViewIndex8 + 33).options[i].second = value;
                                                else if (List.get(finalViewIndex8 + 33).options[i].first.equals("AutoCalc")) {
                                                    List.get(finalViewIndex8 + 33).options[i].second = "true";
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } else if (question.itemType == 21 || question.itemType == 28) { // Yes,/No/N/A choices with drop down list
                v = LayoutInflater.from(ReportEditItem.this).inflate(
                        ((question.itemType == 21) ? R.layout.ins_ed_it_drop_down_list :
                                R.layout.ins_ed_it_multiple_choice_dropdown),
                        null);
                Spinner sp = (Spinner) v.findViewById(R.id.sp_choices);
                if (sp != null) {
                    ArrayAdapter<CharSequence> spinAdapter = null;
                    if (question.itemType == 21) {
                        spinAdapter = ArrayAdapter.createFromResource(ReportEditItem.this, R.array.YesNo, android.R.layout.simple_spinner_item);
                    } else {
                        String[] options = ((DropdownChoiceItem) question).choices;
                        spinAdapter = new ArrayAdapter(ReportEditItem.this, android.R.layout.simple_spinner_item, options);
                    }
                    if (spinAdapter != null) {
                        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp.setAdapter(spinAdapter);

                        if (!content.equals("Empty")) {
                            if (question.itemType == 21) {
                                if (content.equals("N/A")) {
                                    sp.setSelection(2);
                                } else if (content.equals("Yes")) {
                                    sp.setSelection(0);
                                } else if (content.equals("No")) {
                                    sp.setSelection(1);
                                }
                            } else {
                                DropdownChoiceItem tmpItem = (DropdownChoiceItem) question;
                                // The last matching choice wins; no match selects index 0.
                                int selectedIndex = 0;
                                for (int k = 0; k < tmpItem.choices.length; k++) {
                                    if (tmpItem.choices[k].equals(content)) {
                                        selectedIndex = k;
                                    }
                                }
                                sp.setSelection(selectedIndex);
                            }
                        }
                    }
                    final int finalViewIndex9 = viewIndex;
                    // A Spinner reports its initial selection once laid out, so this also runs
                    // when the row is first shown. It then stores the displayed item, for example
                    // "Yes" for an unanswered type 21 row, and re-runs conditions.
                    // processSecondQuestion gets the answer from before the change.
                    sp.setOnItemSelectedListener(new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {
                            TextView tv = ((TextView) v);
                            if (tv.length() > 0 || !tv.getText().equals(SubQuestionContents.get(finalViewIndex9))) {
                                String currAnswer = SubQuestionContents.get(finalViewIndex9);
                                SubQuestionContents.set(finalViewIndex9, sp.getSelectedItem().toString());
                                processConditions(finalViewIndex9, question.conditions, false);

                                processSecondQuestion(currAnswer, (short) finalViewIndex9);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            } else if (question.itemType == 22) {
                v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_check_box, null);
                CheckBox cb = (CheckBox) v.findViewById(R.id.cb_cb_cb);
                if (cb != null) {
                    // Only "true" checks the box; "Empty" or any other value shows it unchecked.
                    // The state is set before the listener is attached, so loading neither writes
                    // back nor fires conditions.
                    cb.setChecked(content.equals("true"));
                    final int finalViewIndex10 = viewIndex;
                    cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            SubQuestionContents.set(finalViewIndex10, String.valueOf(isChecked));
                            processConditions(finalViewIndex10, List.get(finalViewIndex10).conditions, false);
                        }
                    });
                }
            } else if (question.itemType == 20 || question.itemType == 1 || question.itemType == 23) {
                // Types 20 and 1 get the dictionary text layout, type 23 the numeric one.
                int viewType = (question.itemType == 20 || question.itemType == 1) ? 0 : 1;

                boolean enabled = true;
                int lineCount = 4;
                if (question.options != null) {
                    for (int k = 0; k < question.options.length; k++) {
                        // process the options and hide relevant items
                        if (question.options[k].first.equals("Enabled")) {
                            enabled = question.options[k].second.equals("true");
                        } else if (question.itemType == 20 && question.options[k].first.equals("LineCount")) {
                            lineCount = Integer.parseInt(question.options[k].second);
                        }
                    }
                }
                EditText et = null;
                switch (viewType) {
                    case 0:
                        v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_edit_view, null);
                        Log.d(TAG, "getView: called ");
                        ImageButton detcetButton = (ImageButton) v.findViewById(R.id.detect_voice);
                        detcetButton.setEnabled(enabled);
                        PackageManager pm = getPackageManager();
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        // The voice button is hidden when no installed activity handles
                        // ACTION_RECOGNIZE_SPEECH.
                        if (pm.queryIntentActivities(intent, 0).size() == 0) {
                            detcetButton.setVisibility(View.GONE);
                        }
                        ImageButton im_tb_addDictionary = (ImageButton) v.findViewById(R.id.im_tb_addDictionary);
                        // Types 20 and 1 must be DictionaryItem instances for these casts.
                        DictionaryItem dictionaryItem = ((DictionaryItem) question);
                        im_tb_addDictionary.setVisibility(((DictionaryItem) question).dictionaryEnabled ? View.VISIBLE : View.GONE);
                        im_tb_addDictionary.setEnabled(enabled);
                        im_tb_addDictionary.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                ((DictionaryItem) question).dictionary.dlgDictAdd();
                            }
                        });
                        ImageButton im_tb_general = (ImageButton) v.findViewById(R.id.im_tb_general);
                        im_tb_general.setEnabled(enabled);
                        im_tb_general.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                ((DictionaryItem) question).dictionary.dlgDictList();
                            }
                        });
                        AutoCompleteTextView actv_tb_content = (AutoCompleteTextView) v.findViewById(R.id.actv_tb_content);
                        // On API 21 and 22 a long press shows the activity's own copy and paste
                        // buttons instead of the system menu; returning true consumes the press.
                        // The buttons are looked up in the whole activity, not in this row.
                        if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
                            final AutoCompleteTextView finalActv_tb_content = actv_tb_content;
                            actv_tb_content.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    final ImageButton im_tb_copy = (ImageButton) findViewById(R.id.im_tb_copy);
                                    final ImageButton im_tb_paste = (ImageButton) findViewById(R.id.im_tb_paste);
                                    im_tb_copy.setVisibility(View.VISIBLE);
                                    im_tb_paste.setVisibility(View.VISIBLE);
                                    im_tb_copy.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ClipboardManager clipboardManager = (ClipboardManager)
                                            getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                                            ClipData clipData = ClipData.newPlainText("text", finalActv_tb_content.getText());
                                            if (clipboardManager != null) {
                                                clipboardManager.setPrimaryClip(clipData);
                                            }
                                            im_tb_copy.setVisibility(View.GONE);
                                        }
                                    });
                                    im_tb_paste.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            try {
                                                // Paste appends the clip text to the current text.
                                                // With no clip or no text the exception is swallowed
                                                // and the paste button stays visible.
                                                CharSequence abc = clipboardManager.getPrimaryClip().getItemAt(0).getText();
                                                finalActv_tb_content.setText(finalActv_tb_content.getText() + abc.toString());
                                            } catch (Exception ignored) {
                                                return;
                                            }
                                            im_tb_paste.setVisibility(View.GONE);
                                        }
                                    });

                                    return true;
                                }
                            });
                        }
                        // set the ut_Dictionary view
                        dictionaryItem.dictionary.et_Input = actv_tb_content;
                        // Only type 20 honours LineCount; type 1 is fixed at 12 lines further
                        // down.
                        if (question.itemType == 20) {
                            Log.d(TAG, "getView: setLines");
                            actv_tb_content.setLines(lineCount);
                        }
                        et = (EditText) actv_tb_content;
                        break;
                    case 1:
                        v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_number_view, null);
                        et = (EditText) v.findViewById(R.id.et_num_num);
                        break;
                }
                if (et != null) {
                    et.setEnabled(enabled);

                    // type 20 suggests entries from its dictionary
                    if (question.itemType == 20) {
                        ((AutoCompleteTextView) et).setAdapter(new ArrayAdapter<>(ReportEditItem.this, android.R.layout.simple_dropdown_item_1line, ((DictionaryItem) question).dictionary.lst_DictionaryEntries));
                    }
                    // The stored text goes in before the TextWatcher is attached, so loading it is
                    // not recorded as an edit.
                    if (!content.equals("Empty"))
                        et.setText(content);

                    if (question.itemType == 1) { // lineCount can't be set by options in this case we keep 12
                        et.setLines(12);
                    }
                    final int finalViewIndex11 = viewIndex;
                    final EditText input = et;

                    // Every keystroke stores the full text in the answer slot.
                    et.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            SubQuestionContents.set(finalViewIndex11, input.getText().toString());
                            // Legionella section 21: editing the Temperature field flags the next
                            // question for recalculation, which happens when that row is next
                            // built.
                            if (question.itemType == 23 && ReportTitle.equals("Legionella Risk Assessment")
                                    && sectionNumber == 21 && List.get(finalViewIndex11).questionText.equals("Temperature (\ufffdC)")
                                    && List.size() > finalViewIndex11 + 1) {
                                if (List.get(finalViewIndex11 + 1).options != null) {
                                    for (int i = 0; i < List.get(finalViewIndex11 + 1).options.length; i++) {
                                        if (List.get(finalViewIndex11 + 1).options[i].first.equals("AutoCalc")) {
                                            List.get(finalViewIndex11 + 1).options[i].second = "true";
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

            } else if (question.itemType == 31) {
                // Type 31 total: "=" evaluates the question's equation; hidden totals ignore the
                // button.
                v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_total, null);
                EditText et = (EditText) v.findViewById(R.id.et_total_answer);
                et.setText(!SubQuestionContents.get(viewIndex).equals("Empty") ? SubQuestionContents.get(viewIndex) : "");
                Button btn = (Button) v.findViewById(R.id.btn_total_equals);
                final int viewIndex1 = viewIndex;
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (question.hidden) {
                        } else {
                            String result = processEquation(((EquationItem) question).equation, ((EquationItem) question).calcInputs);
                            // process result
                            if (Character.isDigit(result.charAt(0))) {
                                SubQuestionContents.set(viewIndex1, result);
                                et.setText(result);

                                processConditions(viewIndex1, List.get(viewIndex1).conditions, false);
                                // PUWER: a score below 51 clears CantSaveRemedialWorkHigh_PRA. At
                                // 51 or more, what happens depends on which total fired, found by
                                // comparing with List entries 15 and 28.
                                if (ReportTitle.equals("PUWER RISK ASSESSMENT")) {
                                    float finalScore = Float.parseFloat(result);
                                    if (finalScore < 51) {
                                        CantSaveRemedialWorkHigh_PRA = false;
                                    } else if (finalScore >= 51) {
                                        boolean Check = true;
                                        // check that the first 17 questions are answered
                                        for (int i = 0; i < 17; i++) {
                                            // Answers 0 to 16 must all be non-blank for the
                                            // reassessment prompt.
                                            if (SubQuestionContents.get(i).equals("Empty") || SubQuestionContents.get(i).trim().equals("")) {
                                                Check = false;
                                                break;
                                            }
                                        }
                                        // Total 15 at stage 0, with section 17 still hidden and
                                        // every earlier answer given, asks whether to reassess.
                                        // "Yes" hides and empties answers 17 to 29 and re-enables
                                        // 0 to 14. "No" shows 17 to 29 and disables 0 to 14,
                                        // except 4 to 6 and questions without options.
                                        if (List.get(17).hidden && Check && InspectionActivity.REPORT_STAGE == 0 && List.get(viewIndex1).equals(List.get(15))) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                                            builder.setTitle("Degree of Risk - high or above");
                                            builder.setMessage("Would you like to reassess the degree of risk?");
                                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    for (int a1 = 17; a1 < 30; a1++) {
                                                        List.get(a1).hidden = true;
                                                        SubQuestionContents.set(a1, "Empty");
                                                    }
                                                    for (int a1 = 0; a1 < 15; a1++) {
                                                        if (List.get(a1).options != null) {
                                                            for (int j1 = 0; j1 < List.get(a1).options.length; j1++) {
                                                                if (List.get(a1).options[j1].first.equals("Enabled")) {
                                                                    List.get(a1).options[j1].second = "true";
                                                                }
                                                            }
                                                        }
                                                    }
                                                    ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    for (int a = 17; a < 30; a++) {
                                                        List.get(a).hidden = false;
                                                    }
                                                    for (int a = 0; a < 15; a++) {
                                                        if ((a >= 4 && a <= 6) || List.get(a).options == null) {
                                                        } else {
                                                            for (int j = 0; j < List.get(a).options.length; j++) {
                                                                if (List.get(a).options[j].first.equals("Enabled")) {
                                                                    List.get(a).options[j].second = "false";
                                                                }
                                                            }
                                                        }
                                                    }
                                                    ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } else if (!bQuestionAnswered && !Check && InspectionActivity.REPORT_STAGE == 0 && List.get(viewIndex1).equals(List.get(15))) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                                            builder.setTitle("Unanswered Questions");
                                            builder.setMessage("There are unanswered questions. Please answer them.");
                                            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } else if (InspectionActivity.REPORT_STAGE == 0 && List.get(viewIndex1).equals(List.get(28))) {
                                            CantSaveRemedialWorkHigh_PRA = true;
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                                            builder.setTitle("Remedial Works - high or above");
                                            builder.setMessage("The work specified has not reduced the risk to an acceptable level please re-assess.");
                                            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } else if (InspectionActivity.REPORT_STAGE == 1 && List.get(viewIndex1).equals(List.get(15))) {
                                            for (int a = 17; a < 30; a++) {
                                                List.get(a).hidden = false;
                                            }
                                        }
                                    }
                                } else if (ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
                                    // PUWER V2 follows the same scheme with threshold 6. It checks
                                    // answers 0 to 12, total 11 guards section 13 to 21, and total
                                    // 20 is the remedial works total.
                                    float finalScore = Float.parseFloat(result);
                                    if (finalScore < 6) {
                                        CantSaveRemedialWorkHigh_PRA = false;
                                    } else if (finalScore >= 6) {
                                        boolean Check = true;
                                        // check that the first 13 questions are answered
                                        for (int i = 0; i < 13; i++) {
                                            if (SubQuestionContents.get(i).equals("Empty") || SubQuestionContents.get(i).trim().length() == 0) {
                                                Check = false;
                                                break;
                                            }
                                        }
                                        if (List.get(13).hidden && Check && InspectionActivity.REPORT_STAGE == 0 && List.get(viewIndex1).equals(List.get(11))) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                                            builder.setTitle("Degree of Risk - moderate or above");
                                            builder.setMessage("Would you like to reassess the degree of risk?");
                                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    for (int a1 = 13; a1 < 22; a1++) {
                                                        List.get(a1).hidden = true;
                                                        SubQuestionContents.set(a1, "Empty");
                                                    }
                                                    for (int a1 = 0; a1 < 11; a1++) {
                                                        if (List.get(a1).options != null) {
                                                            for (int j1 = 0; j1 < List.get(a1).options.length; j1++) {
                                                                if (List.get(a1).options[j1].first.equals("Enabled")) {
                                                                    List.get(a1).options[j1].second = "true";
                                                                }
                                                            }
                                                        }
                                                    }
                                                    ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    for (int a = 13; a < 22; a++) {
                                                        List.get(a).hidden = false;
                                                    }
                                                    for (int a = 0; a < 11; a++) {
                                                        if ((a >= 4 && a <= 6) || List.get(a).options == null) {
                                                        } else {
                                                            for (int j = 0; j < List.get(a).options.length; j++) {
                                                                if (List.get(a).options[j].first.equals("Enabled")) {
                                                                    List.get(a).options[j].second = "false";
                                                                }
                                                            }
                                                        }
                                                    }
                                                    ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } else if (!bQuestionAnswered && !Check && InspectionActivity.REPORT_STAGE == 0 && List.get(viewIndex1).equals(List.get(11))) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                                            builder.setTitle("Unanswered Questions");
                                            builder.setMessage("There are unanswered questions. Please answer them.");
                                            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } else if (InspectionActivity.REPORT_STAGE == 0 && List.get(viewIndex1).equals(List.get(20))) {
                                            CantSaveRemedialWorkHigh_PRA = true;
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                                            builder.setTitle("Remedial Works - moderate or above");
                                            builder.setMessage("The work specified has not reduced the risk to an acceptable level please re-assess.");
                                            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } else if (InspectionActivity.REPORT_STAGE == 1 && List.get(viewIndex1).equals(List.get(11))) {
                                            for (int a = 13; a < 22; a++) {
                                                List.get(a).hidden = false;
                                            }
                                        }
                                    }
                                }

                                // Clearing AutoCalc stops the performClick below from
                                // recalculating on every rebind. The refresh then rebuilds rows,
                                // so other totals flagged by this result recalculate in turn.
                                if (question.options != null) {
                                    for (int j = 0; j < question.options.length; j++) {
                                        if (question.options[j].first.equals("AutoCalc")) {
                                            question.options[j].second = "false";
                                            break;
                                        }
                                    }
                                }
                                ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                            }
                        }
                    }
                });
                // Rows whose AutoCalc is "true" recalculate as soon as getView builds them.
                if (question.options != null) {
                    for (int i = 0; i < question.options.length; i++) {
                        if (question.options[i].first.equals("AutoCalc")) {
                            if (question.options[i].second.equals("true")) {
                                btn.performClick();
                            }
                        }
                    }
                }
            } else if (question.itemType == 42) {
                // Type 42 is a single button that stores "true" and runs conditions.
                v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_button, null);

                Button btn = (Button) v.findViewById(R.id.button);
                final int finalViewIndex12 = viewIndex;

                // A one-element array, because a local captured by the listener must be
                // effectively final and this flag is assigned in the loop.
                final boolean[] SingleUse = {false};
                // Options apply in order, so a later "Enabled" can re-enable a single-use button
                // that an earlier "ButtonSingleUse" disabled.
                if (question.options != null) {
                    for (int i = 0; i < question.options.length; i++) {
                        if (question.options[i].first.equals("Enabled")) {
                            btn.setEnabled(question.options[i].second.equals("true"));
                        } else if (question.options[i].first.equals("ButtonTitle")) {
                            btn.setText(question.options[i].second);
                        } else if (question.options[i].first.equals("ButtonSingleUse")) {
                            SingleUse[0] = question.options[i].second.equals("true");
                            if (SingleUse[0] && !SubQuestionContents.get(finalViewIndex12).equals("Empty") && !SubQuestionContents.get(finalViewIndex12).equals(""))
                                btn.setEnabled(false);
                        }
                    }
                }

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A single-use button that already has an answer (not blank, not "Empty")
                        // ignores clicks even while enabled.
                        if (!(SingleUse[0] && (SubQuestionContents.get(v_i).length() > 0 && !SubQuestionContents.get(v_i).equals("Empty")))) {
                            // allow the click unless the button is single-use and already answered
                            String val = SubQuestionContents.get(finalViewIndex12);
                            SubQuestionContents.set(finalViewIndex12, "true");
                            processConditions(finalViewIndex12, question.conditions, false);
                        }
                    }
                });

            } else if (question.itemType == 150 || question.itemType == 2) {
                v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_space_keyboard, null);
            }

            // Shared title handling for every layout that contains tv_title.
            TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
            if (tv_title != null) {
                tv_title.setText(question.questionText);

                if ((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && (tv_title.getText().equals("Forecast of risk based on completion of remedial works above"))){
                    tv_title.setTextAppearance(ReportEditItem.this, R.style.boldText);
                    tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
                // process options
                if (question.options != null) {
                    // A true "TitleIsBold" stops the loop, so a "TitleIsHidden" listed after it is
                    // not applied. Both values compare case-insensitively.
                    for (int i = 0; i < question.options.length; i++) {
                        // process the options and hide relevant items
                        if (question.options[i].first.equals("TitleIsBold")) {
                            if (question.options[i].second.toLowerCase().equals("true")) {
                                tv_title.setTextAppearance(ReportEditItem.this, R.style.boldText);
                                break;
                            }
                        } else if (question.options[i].first.equals("TitleIsHidden")) {
                            if (question.options[i].second.toLowerCase().equals("true")) {
                                tv_title.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            // The first "Background" option wins, and its value must parse with Color.parseColor.
            if (question.options != null) {
                for (int j = 0; j < question.options.length; j++) {
                    if (question.options[j].first.equals("Background")) {
                        v.setBackgroundColor(Color.parseColor(question.options[j].second));
                        break;
                    }
                }
            }
            final View vi = v;
            // A click anywhere on the row goes to ClickHandlerKeyboard with this row's view.
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClickHandlerKeyboard(vi);
                }
            });

            return v;
        }

        /**
         * The button appears only for non-empty notes, and the layout must contain
         * btn_show_guidance_notes. Each click opens a new dialog that renders the notes as HTML.
         */
        private void showGuidanceButton(final String guidanceNotes, View v) {
            if (!TextUtils.isEmpty(guidanceNotes)) {
                final ImageButton btn_show_guidance_notes = (ImageButton) v.findViewById(R.id.btn_show_guidance_notes);
                btn_show_guidance_notes.setVisibility(View.VISIBLE);
                btn_show_guidance_notes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Dialog dialog = new Dialog(ReportEditItem.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dlg_guidance_notes);

                        // set the guidance text
                        TextView tv_guidance_notes = (TextView) dialog.findViewById(R.id.tv_guidance_notes);
                        tv_guidance_notes.setText(Html.fromHtml(guidanceNotes));

                        Button btn_close_guidance_notes = (Button) dialog.findViewById(R.id.btn_close_guidance_notes);
                        // if button is clicked, close the custom dialog
                        btn_close_guidance_notes.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        }
    }


}
