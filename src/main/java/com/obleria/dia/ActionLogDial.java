/*
 * Shows a dialog for editing the action log entry of one report item, keyed by report ID and item
 * ID. On construction it reads the saved entry through the ORMLite DAO into a static list. It then
 * reads per-report options to set up as many as seven custom fields, each as a text box, a
 * dictionary-backed text box or a radio group, and restores their saved values from that same
 * list. Save deletes every row for the report/item pair and inserts one fresh row with raw SQLite;
 * Delete removes those rows after a confirmation. Each dictionary button opens its own
 * ut_Dictionary helper bound to the matching text box, and operationPerformed records what the
 * dialog last did.
 */
package com.obleria.dia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.code.InspectionActivity;
import com.obleria.database.InspectionNotesDictionary;
import com.obleria.database.ReportActionLog;
import com.obleria.database.ReportOptions;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.TextPair;
import com.obleria.utility.ut_Dictionary;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener for every button it wires, so onClick tells the buttons apart by
 * reference comparison.
 */
public class ActionLogDial extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Values for operationPerformed: it stays OPERATION_NOTHING if the dialog closes without
	 * saving or deleting, becomes OPERATION_DELETE after a confirmed delete, and ends as
	 * OPERATION_SAVE once a non-empty save runs.
	 */
	public static final byte OPERATION_NOTHING = 0;
	public static final byte OPERATION_DELETE = 1;
	public static final byte OPERATION_SAVE = 2;

	private Button btn_Cancel, btn_Save, btn_Delete;
	private ImageButton imbtn_DictAdd;
	private ImageButton imbtn_DictShow;
	/**
	 * Dictionary buttons for the seven custom fields are assigned only in customInputs, so they
	 * stay null if loading fails in the constructor, and onClick then never matches them.
	 */
	private ImageButton 	customActionDictionary1;
	private ImageButton 	customActionDictionary2;
	private ImageButton 	customActionDictionary3;
	private ImageButton 	customActionDictionary4; 
	private ImageButton 	customActionDictionary5; 
	private ImageButton 	customActionDictionary6; 
	private ImageButton 	customActionDictionary7; 
	/**
	 * Each type string is overwritten in customInputs from the report's ActionLogCustomFieldNType
	 * option. It is read again on save to decide whether CustomN comes from the text box, from the
	 * checked radio button, or is left out.
	 */
	public String customFieldType1= "0"; //0 not active, 1 text box, 2 radio buttons
	public String customFieldType2= "0";
	public String customFieldType3= "0";
	public String customFieldType4= "0";
	public String customFieldType5= "0";
	public String customFieldType6= "0";
	public String customFieldType7= "0";
	public byte operationPerformed = OPERATION_NOTHING;
	public EditText et_ActionLog;
	/**
	 * Helper for the main action text; the constructor binds it to et_ActionLog, so dictionary
	 * picks and additions act on that box.
	 */
	ut_Dictionary utd_Dictionary;
	private String DictionaryListName = null;

	Context Ctx;
	int ReportID, ItemID;
	/**
	 * Static, so the rows last loaded by loadActionLog are shared by every instance; customInputs
	 * reads saved custom values from it, which is why it must run after loadActionLog.
	 */
	static private List<ReportActionLog> lActionLog;


	/**** ORMLite ****/
	Dao<ReportActionLog, Object> ReportActionLogDao;
	Dao<ReportOptions, Object> ReportOptionsDao;
	Dao<InspectionNotesDictionary, Object> NotesDao;

	/**
	 * Builds the view, fills the main text and custom fields from the database, then wires the
	 * buttons. Order matters: loadActionLog fills lActionLog before customInputs reads it. On an
	 * SQLException an ErrorDialog is shown and construction continues, so the buttons still work
	 * but the custom fields are left unconfigured.
	 */
	public ActionLogDial(Context context, Dao<ReportActionLog, Object> ActionLogDao,
	Dao<InspectionNotesDictionary, Object> dict,
	int riID, int iiID){
		super(context);
		Ctx = context;
		utd_Dictionary = new ut_Dictionary(Ctx);
		ReportActionLogDao = ActionLogDao;
		NotesDao = dict;
		ReportID = riID;
		ItemID = iiID;
		// Android rejects window feature requests once content is set, so this must come before
		// setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.action_log_dlg);
		((TextView)findViewById(R.id.tv_titleDialogName)).setText(InspectionActivity.ActionLogTitle);
		et_ActionLog = (EditText) findViewById(R.id.et_al_actionLog);
		utd_Dictionary.et_Input = et_ActionLog;
		try {
			et_ActionLog.setText(loadActionLog(Ctx, ReportActionLogDao, ReportID, ItemID));
			customInputs(ReportID, ItemID);
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(context, e.toString());
		}
		btn_Cancel = (Button)findViewById(R.id.btn_al_cancel);
		btn_Save = (Button)findViewById(R.id.btn_al_save);
		btn_Delete = (Button) findViewById(R.id.btn_al_delete);
		imbtn_DictAdd = (ImageButton)findViewById(R.id.im_actlog_dict_add);
		imbtn_DictShow = (ImageButton)findViewById(R.id.im_actlog_dict_show);
		

		btn_Cancel.setOnClickListener(this);
		btn_Save.setOnClickListener(this);
		btn_Delete.setOnClickListener(this);
		imbtn_DictAdd.setOnClickListener(this);
		imbtn_DictShow.setOnClickListener(this);
	}

	/**
	 * Runs the other constructor, then loads the named dictionary list into the main helper. The
	 * name falls back to "Action Log" when it is null or empty.
	 */
	public ActionLogDial(Context context, Dao<ReportActionLog, Object> ActionLogDao,
	Dao<InspectionNotesDictionary, Object> dict,
	int riID, int iiID, String ListName) {
		this(context, ActionLogDao, dict, riID, iiID);
		DictionaryListName = ListName;
		if(DictionaryListName == null || DictionaryListName.length()==0)
			DictionaryListName = "Action Log";
		String Dictionary = utd_Dictionary.loadDictionary(DictionaryListName);
		// A loaded dictionary named "#Specific#" hides the add button and drops its listener, so
		// entries can still be picked but not added.
		if(utd_Dictionary.DictionaryName != null){
			if(utd_Dictionary.DictionaryName.equals("#Specific#")){
				//hide + button
				imbtn_DictAdd.setVisibility(View.GONE);
				imbtn_DictAdd.setOnClickListener(null);
			}
		}

		int testing = Dictionary.length();

	}

	@Override
	public void onClick(View v) {
		// An empty action is refused with an alert and the dialog stays open; the alert's OK
		// closes only the alert.
		if(v == btn_Save){
			if(et_ActionLog.getText().toString().length() == 0){
				AlertDialog alertDialog = new AlertDialog.Builder(Ctx).create();
				alertDialog.setTitle("Alert");
				alertDialog.setMessage("Please enter in a action");
				// Setting OK Button
				alertDialog.setButton(android.content.DialogInterface.BUTTON_NEUTRAL ,"OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// Showing Alert Message
				alertDialog.show();
			}
			else {
				// Existing rows for this report/item are removed before the insert below, so a
				// save replaces the entry instead of adding a second row.
				operationPerformed = OPERATION_DELETE;//Need to delete first
				delete();

				if (et_ActionLog.getText().toString().length() > 0) {
					EditText etCustomActionLog1 = (EditText) findViewById(R.id.et_al_actionLog_custom1_textbox);
					EditText etCustomActionLog2 = (EditText) findViewById(R.id.et_al_actionLog_custom2_textbox);
					EditText etCustomActionLog3 = (EditText) findViewById(R.id.et_al_actionLog_custom3_textbox);
					EditText etCustomActionLog4 = (EditText) findViewById(R.id.et_al_actionLog_custom4_textbox);
					EditText etCustomActionLog5 = (EditText) findViewById(R.id.et_al_actionLog_custom5_textbox);
					EditText etCustomActionLog6 = (EditText) findViewById(R.id.et_al_actionLog_custom6_textbox);
					EditText etCustomActionLog7 = (EditText) findViewById(R.id.et_al_actionLog_custom7_textbox);
					RadioGroup custom1RadioGroup = (RadioGroup) findViewById(R.id.tv_custom1_Radio);
					RadioGroup custom2RadioGroup = (RadioGroup) findViewById(R.id.tv_custom2_Radio);
					RadioGroup custom3RadioGroup = (RadioGroup) findViewById(R.id.tv_custom3_Radio);
					RadioGroup custom4RadioGroup = (RadioGroup) findViewById(R.id.tv_custom4_Radio);
					RadioGroup custom5RadioGroup = (RadioGroup) findViewById(R.id.tv_custom5_Radio);
					RadioGroup custom6RadioGroup = (RadioGroup) findViewById(R.id.tv_custom6_Radio);
					RadioGroup custom7RadioGroup = (RadioGroup) findViewById(R.id.tv_custom7_Radio);

					// From here on operationPerformed reports a save, even though delete() ran
					// first.
					operationPerformed = OPERATION_SAVE;
					ContentValues cv = new ContentValues();
					cv.put("ReportID",ReportID);
					cv.put("ItemID",ItemID);
					cv.put("ActionRequired", et_ActionLog.getText().toString());
					// SSSSSS zero-pads the millisecond count to six digits, so 45 ms is written as
					// 000045.
					SimpleDateFormat sdfthousands = new SimpleDateFormat(
							"yyy-MM-dd HH:mm:ss.SSSSSS");

					cv.put("ActionLogDate", sdfthousands.format(new Date()));

					// A text-box field adds its CustomN value only when the box is non-empty, and
					// a radio field only when a button is checked (-1 means none), storing that
					// button's label. Otherwise the column is left out of the insert. The same
					// rule repeats for Custom2 to Custom7.
					if (customFieldType1.equals("1")) { //if it is a text box
						if(!String.valueOf(etCustomActionLog1.getText()).isEmpty())
							cv.put("Custom1",String.valueOf(etCustomActionLog1.getText()));
					} else if (customFieldType1.equals("2")){ //if is radio box
						int checkedRadioID;
						checkedRadioID = custom1RadioGroup.getCheckedRadioButtonId();
						if (checkedRadioID != -1)
							cv.put("Custom1",((RadioButton) findViewById(checkedRadioID)).getText().toString());
					}
					if (customFieldType2.equals("1")) { //if it is a text box
						if(!String.valueOf(etCustomActionLog2.getText()).isEmpty())
							cv.put("Custom2",String.valueOf(etCustomActionLog2.getText()));
					} else if (customFieldType2.equals("2")){ //if is radio box
						int checkedRadioID;
						checkedRadioID = custom2RadioGroup.getCheckedRadioButtonId();
						if (checkedRadioID != -1)
							cv.put("Custom2",((RadioButton) findViewById(checkedRadioID)).getText().toString());
					}
					if (customFieldType3.equals("1")) { //if it is a text box
						if(!String.valueOf(etCustomActionLog3.getText()).isEmpty())
							cv.put("Custom3",String.valueOf(etCustomActionLog3.getText()));
					} else if (customFieldType3.equals("2")){ //if is radio box
						int checkedRadioID;
						checkedRadioID = custom3RadioGroup.getCheckedRadioButtonId();
						if (checkedRadioID != -1)
							cv.put("Custom3",((RadioButton) findViewById(checkedRadioID)).getText().toString());
					}
					if (customFieldType4.equals("1")) { //if it is a text box
						if(!String.valueOf(etCustomActionLog4.getText()).isEmpty())
							cv.put("Custom4",String.valueOf(etCustomActionLog4.getText()));
					} else if (customFieldType4.equals("2")){ //if is radio box
						int checkedRadioID;
						checkedRadioID = custom4RadioGroup.getCheckedRadioButtonId();
						if (checkedRadioID != -1)
							cv.put("Custom4",((RadioButton) findViewById(checkedRadioID)).getText().toString());
					}
					if (customFieldType5.equals("1")) { //if it is a text box
						if(!String.valueOf(etCustomActionLog5.getText()).isEmpty())
							cv.put("Custom5",String.valueOf(etCustomActionLog5.getText()));
					} else if (customFieldType5.equals("2")){ //if is radio box
						int checkedRadioID;
						checkedRadioID = custom5RadioGroup.getCheckedRadioButtonId();
						if (checkedRadioID != -1)
							cv.put("Custom5",((RadioButton) findViewById(checkedRadioID)).getText().toString());
					}
					if (customFieldType6.equals("1")) { //if it is a text box
						if(!String.valueOf(etCustomActionLog6.getText()).isEmpty())
							cv.put("Custom6",String.valueOf(etCustomActionLog6.getText()));
					} else if (customFieldType6.equals("2")){ //if is radio box
						int checkedRadioID;
						checkedRadioID = custom6RadioGroup.getCheckedRadioButtonId();
						if (checkedRadioID != -1)
							cv.put("Custom6",((RadioButton) findViewById(checkedRadioID)).getText().toString());
					}
					if (customFieldType7.equals("1")) { //if it is a text box
						if(!String.valueOf(etCustomActionLog7.getText()).isEmpty())
							cv.put("Custom7",String.valueOf(etCustomActionLog7.getText()));
					} else if (customFieldType7.equals("2")){ //if is radio box
						int checkedRadioID;
						checkedRadioID = custom7RadioGroup.getCheckedRadioButtonId();
						if (checkedRadioID != -1)
							cv.put("Custom7",((RadioButton) findViewById(checkedRadioID)).getText().toString());
					}

					// Writes through a raw SQLiteDatabase opened by file name rather than through
					// the DAO. The database is closed right after the single insert, and only then
					// does the dialog close.
					SQLiteDatabase sqDB = Ctx.openOrCreateDatabase("INSPECTIONDATA.db", Context.MODE_PRIVATE, null);
					sqDB.insert("ReportActionLog", null, cv);
					sqDB.close();
					dismiss();
				}
			}
		}
		else if(v == btn_Delete){
			// Deleting asks for confirmation first; nothing is removed unless Yes is chosen.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						//Yes button clicked
						operationPerformed = OPERATION_DELETE;
						delete();
						// Inside this listener, dismiss() is the enclosing ActionLogDial's method,
						// so Yes closes the action log dialog itself, while No closes only the
						// confirmation.
						dismiss();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						dialog.dismiss();
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(Ctx);
			builder.setMessage("Are you sure you want to delete?").setPositiveButton("Yes", dialogClickListener)
			.setNegativeButton("No", dialogClickListener).show();
		}else if (v == imbtn_DictAdd) {
			// Adding to the dictionary happens only when the main input has text; with an empty
			// box the tap does nothing.
			if (utd_Dictionary.returnInputText() != null && utd_Dictionary.returnInputText().length() > 0) {
				utd_Dictionary.dlgDictAdd();

			}
		}else if(v == imbtn_DictShow){
			utd_Dictionary.dlgDictList();
		}else if(v == customActionDictionary1){
			utd_Dictionary_Custom1.dlgDictList();
		}else if(v == customActionDictionary2){
			utd_Dictionary_Custom2.dlgDictList();
		}else if(v == customActionDictionary3){
			utd_Dictionary_Custom3.dlgDictList();
		}else if(v == customActionDictionary4){
			utd_Dictionary_Custom4.dlgDictList();
		}else if(v == customActionDictionary5){
			utd_Dictionary_Custom5.dlgDictList();
		}else if(v == customActionDictionary6){
			utd_Dictionary_Custom6.dlgDictList();
		}else if(v == customActionDictionary7){
			utd_Dictionary_Custom7.dlgDictList();
		}else {
			dismiss();
		}
	}
	
	/**
	 * Load up the currently saved action log
	 * 
	 * @param Ctx
	 * @param ActionLogDao
	 * @param RID
	 * @param IID
	 * @return String current saved action log
	 * @throws SQLException
	 */
	public static String loadActionLog(Context Ctx, 
			Dao<ReportActionLog, Object> ActionLogDao, 
			int RID, int IID) throws SQLException{
		
        // The query result is kept in the static lActionLog as well as returned, and customInputs
        // later reads saved custom values from it. limit(1) keeps only the first matching row, and
        // an empty result returns "" so the text box starts blank.
        QueryBuilder<ReportActionLog, Object> qb = ActionLogDao.queryBuilder();
        qb.where().eq("ReportID", RID).and().eq("ItemID", IID);
        qb.limit(1);
        PreparedQuery<ReportActionLog> preparedQuery = qb.prepare();
        lActionLog = ActionLogDao.query(preparedQuery);
        
        if (lActionLog.isEmpty())
        	return "";
        else
        	return lActionLog.get(0).ActionRequired;
	}
	/**
	 * One helper per custom field, created in customInputs; only fields of type "1" that have a
	 * list get a dictionary loaded into theirs.
	 */
	ut_Dictionary utd_Dictionary_Custom1;
	ut_Dictionary utd_Dictionary_Custom2;
	ut_Dictionary utd_Dictionary_Custom3;
	ut_Dictionary utd_Dictionary_Custom4;
	ut_Dictionary utd_Dictionary_Custom5;
	ut_Dictionary utd_Dictionary_Custom6;
	ut_Dictionary utd_Dictionary_Custom7;
	/**
	 * Sets up the seven custom fields for report RID. It looks up each field's views, binds a
	 * dictionary helper to each text box, reads the report's options to get each field's type,
	 * title and list, then hands each field and its saved value to displayCustomInputs. It
	 * requires lActionLog to be filled by loadActionLog first.
	 */
	private void customInputs(int RID, int IID){
		int count=0;
		String fieldTitle1="" ;
		String fieldOptions1 = "";
		String fieldTitle2="";
		String fieldOptions2 = "";
		String fieldTitle3="" ;
		String fieldOptions3 = "";
		String fieldTitle4="" ;
		String fieldOptions4 = "";
		String fieldTitle5="" ;
		String fieldOptions5 = "";
		String fieldTitle6="" ;
		String fieldOptions6 = "";
		String fieldTitle7="" ;
		String fieldOptions7 = "";
		EditText etCustomActionLog1 = (EditText) findViewById(R.id.et_al_actionLog_custom1_textbox);
		TextView tvCustomActionLog1 = (TextView) findViewById(R.id.tv_custom1_Title) ;
		RadioGroup custom1RadioGroup = (RadioGroup) findViewById(R.id.tv_custom1_Radio);
		customActionDictionary1 = (ImageButton)findViewById(R.id.im_actlog_custom1_dict_show);

		EditText etCustomActionLog2 = (EditText) findViewById(R.id.et_al_actionLog_custom2_textbox);
		TextView tvCustomActionLog2 = (TextView) findViewById(R.id.tv_custom2_Title) ;
		RadioGroup custom2RadioGroup = (RadioGroup) findViewById(R.id.tv_custom2_Radio);
		customActionDictionary2 = (ImageButton)findViewById(R.id.im_actlog_custom2_dict_show);

		EditText etCustomActionLog3 = (EditText) findViewById(R.id.et_al_actionLog_custom3_textbox);
		TextView tvCustomActionLog3 = (TextView) findViewById(R.id.tv_custom3_Title) ;
		RadioGroup custom3RadioGroup = (RadioGroup) findViewById(R.id.tv_custom3_Radio);
		customActionDictionary3 = (ImageButton)findViewById(R.id.im_actlog_custom3_dict_show);

		EditText etCustomActionLog4 = (EditText) findViewById(R.id.et_al_actionLog_custom4_textbox);
		TextView tvCustomActionLog4 = (TextView) findViewById(R.id.tv_custom4_Title) ;
		RadioGroup custom4RadioGroup = (RadioGroup) findViewById(R.id.tv_custom4_Radio);
		customActionDictionary4 = (ImageButton)findViewById(R.id.im_actlog_custom4_dict_show);

		EditText etCustomActionLog5 = (EditText) findViewById(R.id.et_al_actionLog_custom5_textbox);
		TextView tvCustomActionLog5 = (TextView) findViewById(R.id.tv_custom5_Title) ;
		RadioGroup custom5RadioGroup = (RadioGroup) findViewById(R.id.tv_custom5_Radio);
		customActionDictionary5 = (ImageButton)findViewById(R.id.im_actlog_custom5_dict_show);

		EditText etCustomActionLog6 = (EditText) findViewById(R.id.et_al_actionLog_custom6_textbox);
		TextView tvCustomActionLog6 = (TextView) findViewById(R.id.tv_custom6_Title) ;
		RadioGroup custom6RadioGroup = (RadioGroup) findViewById(R.id.tv_custom6_Radio);
		customActionDictionary6 = (ImageButton)findViewById(R.id.im_actlog_custom6_dict_show);

		EditText etCustomActionLog7 = (EditText) findViewById(R.id.et_al_actionLog_custom7_textbox);
		TextView tvCustomActionLog7 = (TextView) findViewById(R.id.tv_custom7_Title) ;
		RadioGroup custom7RadioGroup = (RadioGroup) findViewById(R.id.tv_custom7_Radio);
		customActionDictionary7 = (ImageButton)findViewById(R.id.im_actlog_custom7_dict_show);

		customActionDictionary1.setOnClickListener(this);
		customActionDictionary2.setOnClickListener(this);
		customActionDictionary3.setOnClickListener(this);
		customActionDictionary4.setOnClickListener(this);
		customActionDictionary5.setOnClickListener(this);
		customActionDictionary6.setOnClickListener(this);
		customActionDictionary7.setOnClickListener(this);

		utd_Dictionary_Custom1 = new ut_Dictionary(Ctx);
		utd_Dictionary_Custom2 = new ut_Dictionary(Ctx);
		utd_Dictionary_Custom3 = new ut_Dictionary(Ctx);
		utd_Dictionary_Custom4 = new ut_Dictionary(Ctx);
		utd_Dictionary_Custom5 = new ut_Dictionary(Ctx);
		utd_Dictionary_Custom6 = new ut_Dictionary(Ctx);
		utd_Dictionary_Custom7 = new ut_Dictionary(Ctx);
		utd_Dictionary_Custom1.et_Input = etCustomActionLog1;
		utd_Dictionary_Custom2.et_Input = etCustomActionLog2;
		utd_Dictionary_Custom3.et_Input = etCustomActionLog3;
		utd_Dictionary_Custom4.et_Input = etCustomActionLog4;
		utd_Dictionary_Custom5.et_Input = etCustomActionLog5;
		utd_Dictionary_Custom6.et_Input = etCustomActionLog6;
		utd_Dictionary_Custom7.et_Input = etCustomActionLog7;

		final String DATABASE_LOCATION = ConnectionsTable.DATABASE_LOCATION;

		// Options are read from the database at ConnectionsTable.DATABASE_LOCATION, opened
		// read-only.
		SQLiteDatabase ad = SQLiteDatabase.openDatabase(DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);

		Cursor optionsCursor = ad.rawQuery("SELECT OptionName, OptionValue FROM ReportOptions WHERE ReportID =? ", 
				new String[] { String.valueOf(RID)});

		Cursor report_Cursor = ad.rawQuery("SELECT Custom1,Custom2,Custom3,Custom4,Custom5,Custom6,Custom7  FROM ReportActionLog WHERE ReportID =? AND ItemID =?", 
				new String[] { String.valueOf(RID), Integer.toString(IID)});

		// The array is sized from the cursor count and the loop stops at either bound. Rows are
		// matched by exact option name: a row ("ActionLogCustomField3Type", "2") sets
		// customFieldType3 to "2". Names that match nothing are ignored, and a later duplicate
		// name overwrites an earlier one.
		TextPair[] Pairs = new TextPair[optionsCursor.getCount()];
		while (count < Pairs.length && optionsCursor.moveToNext()) { //Get all report options
			Pairs[count] = new TextPair();
			Pairs[count].first = optionsCursor.getString(0);
			Pairs[count].second = optionsCursor.getString(1);

			if (Pairs[count].first.equals("ActionLogCustomField1Type"))
				customFieldType1 = Pairs[count].second ;
			if (Pairs[count].first.equals("ActionLogCustomField1Title"))
				fieldTitle1 = Pairs[count].second ;
			if (Pairs[count].first.equals("ActionLogCustomField1List"))
				fieldOptions1= Pairs[count].second ;

			if (Pairs[count].first.equals("ActionLogCustomField2Type"))
				customFieldType2 = Pairs[count].second;
			if (Pairs[count].first.equals("ActionLogCustomField2Title"))
				fieldTitle2 = Pairs[count].second ;
			if (Pairs[count].first.equals("ActionLogCustomField2List"))
				fieldOptions2= Pairs[count].second ;

			if (Pairs[count].first.equals("ActionLogCustomField3Type"))
				customFieldType3 = Pairs[count].second;
			if (Pairs[count].first.equals("ActionLogCustomField3Title"))
				fieldTitle3 = Pairs[count].second ;
			if (Pairs[count].first.equals("ActionLogCustomField3List"))
				fieldOptions3= Pairs[count].second ;

			if (Pairs[count].first.equals("ActionLogCustomField4Type"))
				customFieldType4 = Pairs[count].second;
			if (Pairs[count].first.equals("ActionLogCustomField4Title"))
				fieldTitle4 = Pairs[count].second ;
			if (Pairs[count].first.equals("ActionLogCustomField4List"))
				fieldOptions4= Pairs[count].second ;

			if (Pairs[count].first.equals("ActionLogCustomField5Type"))
				customFieldType5 = Pairs[count].second;
			if (Pairs[count].first.equals("ActionLogCustomField5Title"))
				fieldTitle5 = Pairs[count].second ;
			if (Pairs[count].first.equals("ActionLogCustomField5List"))
				fieldOptions5= Pairs[count].second ;


			if (Pairs[count].first.equals("ActionLogCustomField6Type"))
				customFieldType6 = Pairs[count].second;
			if (Pairs[count].first.equals("ActionLogCustomField6Title"))
				fieldTitle6 = Pairs[count].second ;
			if (Pairs[count].first.equals("ActionLogCustomField6List"))
				fieldOptions6 = Pairs[count].second ;

			if (Pairs[count].first.equals("ActionLogCustomField7Type"))
				customFieldType7 = Pairs[count].second;
			if (Pairs[count].first.equals("ActionLogCustomField7Title"))
				fieldTitle7 = Pairs[count].second ;
			if (Pairs[count].first.equals("ActionLogCustomField7List"))
				fieldOptions7 = Pairs[count].second ;
			count++;
		}
		// Both cursors and the database are closed before any view is filled, because every needed
		// value has already been copied into local strings.
		optionsCursor.close();
		report_Cursor.close();
		ad.close();
		
		// Saved custom values come only from the first row in lActionLog. With no row, every field
		// gets "" and lActionLogLoaded stays false, so no text box is filled and no radio button
		// is checked.
		boolean lActionLogLoaded = false;
		if(lActionLog.size() > 0)
			lActionLogLoaded = true;

		String CustomSavedData = "";
		if(lActionLogLoaded) {
			if( lActionLog.get(0).Custom1 != null)//check if custom was previously saved
				CustomSavedData = lActionLog.get(0).Custom1;
		}
		displayCustomInputs(customFieldType1, fieldOptions1, fieldTitle1,
				CustomSavedData, lActionLogLoaded,
				tvCustomActionLog1,
				etCustomActionLog1,
				custom1RadioGroup,
				customActionDictionary1, utd_Dictionary_Custom1);

		CustomSavedData = "";
		if(lActionLogLoaded) {
			if (lActionLog.get(0).Custom2 != null)//check if custom was previously saved
				CustomSavedData = lActionLog.get(0).Custom2;
		}
		displayCustomInputs(customFieldType2, fieldOptions2, fieldTitle2,
				CustomSavedData ,lActionLogLoaded,
				tvCustomActionLog2,
				etCustomActionLog2,
				custom2RadioGroup,
				customActionDictionary2, utd_Dictionary_Custom2);

		CustomSavedData = "";
		if(lActionLogLoaded) {
			if(lActionLog.get(0).Custom3 != null)//check if custom was previously saved
				CustomSavedData = lActionLog.get(0).Custom3;
		}
		displayCustomInputs(customFieldType3, fieldOptions3, fieldTitle3,
				CustomSavedData, lActionLogLoaded,
				tvCustomActionLog3,
				etCustomActionLog3,
				custom3RadioGroup,
				customActionDictionary3, utd_Dictionary_Custom3);

		CustomSavedData = "";
		if(lActionLogLoaded) {
			if (lActionLog.get(0).Custom4 != null)//check if custom was previously saved
				CustomSavedData = lActionLog.get(0).Custom4;
		}
		displayCustomInputs(customFieldType4, fieldOptions4, fieldTitle4,
				CustomSavedData, lActionLogLoaded,
				tvCustomActionLog4,
				etCustomActionLog4,
				custom4RadioGroup,
				customActionDictionary4, utd_Dictionary_Custom4);

		CustomSavedData = "";
		if(lActionLogLoaded) {
			if (lActionLog.get(0).Custom5 != null)//check if custom was previously saved
				CustomSavedData = lActionLog.get(0).Custom5;
		}
		displayCustomInputs(customFieldType5, fieldOptions5, fieldTitle5,
				CustomSavedData, lActionLogLoaded,
				tvCustomActionLog5,
				etCustomActionLog5,
				custom5RadioGroup,
				customActionDictionary5, utd_Dictionary_Custom5);

		CustomSavedData = "";
		if(lActionLogLoaded) {
			if (lActionLog.get(0).Custom6 != null)//check if custom was previously saved
				CustomSavedData = lActionLog.get(0).Custom6;
		}
		displayCustomInputs(customFieldType6, fieldOptions6, fieldTitle6,
				CustomSavedData, lActionLogLoaded,
				tvCustomActionLog6,
				etCustomActionLog6,
				custom6RadioGroup,
				customActionDictionary6, utd_Dictionary_Custom6);
		CustomSavedData="";
		if(lActionLogLoaded) {
		if (lActionLog.get(0).Custom7 != null)//check if custom was previously saved
			CustomSavedData = lActionLog.get(0).Custom7;
		}
		displayCustomInputs(customFieldType7, fieldOptions7, fieldTitle7,
				CustomSavedData, lActionLogLoaded,
				tvCustomActionLog7,
				etCustomActionLog7,
				custom7RadioGroup,
				customActionDictionary7, utd_Dictionary_Custom7);
	}
	/**
	 * Shows one custom field according to its type. Type "0" leaves every view untouched, and any
	 * other type shows the title when it is non-empty. Type "1" shows the text box; with a list it
	 * also loads that list into the field's dictionary helper and shows its button. Type "2" with
	 * a list adds one radio button per option and shows the group. A saved value is restored only
	 * when a row was loaded.
	 */
	private void displayCustomInputs(String customType, String fieldOptions, String fieldTitle,
	String CustomSavedData, boolean lActionLogLoaded,
	TextView tvCustomActionLog,
	EditText etCustomActionLog, RadioGroup fieldRadioGroup,
	ImageButton dictionaryNum, ut_Dictionary utd_Dictionary ){

		String fieldOptionsList[]=null;
		if (!customType.equals("0")) { //if custom field is used
			if (!fieldTitle.equals("")) {
				tvCustomActionLog.setText(fieldTitle);
				tvCustomActionLog.setVisibility(View.VISIBLE);
			}

			if(customType.equals("1") && fieldOptions.equals("")) { //text box and no list
				etCustomActionLog.setVisibility(View.VISIBLE);
				if(lActionLogLoaded)
					etCustomActionLog.setText(CustomSavedData);
			}

			// Only a non-empty list gets past this test. For type "1" the whole string is passed
			// to loadDictionary as a list name; for type "2" the split parts become radio options.
			if (!fieldOptions.equals("") && customType.equals("1") ||
					!fieldOptions.equals("") && customType.equals("2")) {
				fieldOptionsList = splitFieldOptions(fieldOptions);
				if(customType.equals("2")) {
					//Load options list as radio buttons
					for (int count = 0; count < fieldOptionsList.length; count++) {
						RadioButton newOption = new RadioButton(Ctx);
						newOption.setText(fieldOptionsList[count]);
						fieldRadioGroup.addView(newOption);


					}
					fieldRadioGroup.setVisibility(View.VISIBLE);
				}

				if (customType.equals("1")) { //text box with a dictionary list
					utd_Dictionary.loadDictionary(fieldOptions);
					dictionaryNum.setVisibility(View.VISIBLE);
					etCustomActionLog.setVisibility(View.VISIBLE);
					if(lActionLogLoaded)
						etCustomActionLog.setText(CustomSavedData);

				}else{
					// A radio field's saved value is matched by label text, the same text that the
					// save path stores in the CustomN column.
					if(lActionLogLoaded && customType.equals("2")) { // only set options if action log is loaded
						boolean checkedFound = false;
						//Check the previously saved option
						for (int count = 0; count < fieldRadioGroup.getChildCount() && !checkedFound; count++) {
							RadioButton rb = (RadioButton) fieldRadioGroup.getChildAt(count);
							if(rb.getText().equals(CustomSavedData)){
								fieldRadioGroup.check(rb.getId());
								checkedFound = true;
							}

						}
					}

				}
			}
		}



	}
	/**
	 * Parses a list written as ~A~~B~. When the first character is '~' it drops the first and last
	 * characters and splits on "~~", so "~Yes~~No~" gives ["Yes", "No"]. A string not starting
	 * with '~' returns null. Callers pass only non-empty strings, so charAt(0) exists.
	 */
	private String[] splitFieldOptions(String ActionLogListOptions){
		String fieldOptionsList[] = null;
		if (ActionLogListOptions.charAt(0) == '~') {
			ActionLogListOptions = ActionLogListOptions.substring(1, ActionLogListOptions.length() - 1);
			fieldOptionsList = ActionLogListOptions.split("~~");

		}
		return fieldOptionsList;

	}

	/**
	 * Removes every row for this report/item pair, not just the one loadActionLog returned. A
	 * failure is printed and shown in an ErrorDialog rather than thrown, so a save goes on to its
	 * insert either way.
	 */
	public void delete(){
		try{
			DeleteBuilder<ReportActionLog, Object> db = ReportActionLogDao.deleteBuilder();
			db.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID);
			ReportActionLogDao.delete(db.prepare());
		}catch(SQLException e){
			e.printStackTrace();
			new ErrorDialog(Ctx, e.toString());
		}
	}
	
	/**
	 * Adapter that shows a list of strings, one per row, in the title text view of a row layout.
	 */
	class DictionaryAdapter extends BaseAdapter{ 
		   ArrayList<String> items;
	       Context context;
	       TextView titleView = null;
			public DictionaryAdapter(Context context, ArrayList<String> array) {
				items = array;
				this.context = context;
			}
			@Override
			public int getCount() {
				return items.size(); 
	        } 
			@Override
			public Object getItem(int arg0) {
				return arg0;
			}

			@Override
			public long getItemId(int arg0) {
				return arg0;
			}
			/**
			 * A recycled row carries its title view in its tag, so findViewById runs only when a
			 * row is first inflated. titleView is a shared field that every call overwrites.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.inspection_section_row_noarrow, null);					
					// Cache the title view in the row's tag.
					titleView = (TextView) convertView.findViewById(R.id.tv_isr_title);
					convertView.setTag(titleView);
				}else {
                    titleView = (TextView) convertView.getTag();
                }
				
				if (titleView != null)
					 titleView.setText(items.get(position));
				
				return convertView;
				
			}
	}
	
	/***** Dictionary ********/
	public void btnAddToDict(View v){
	}
	
	/**
	 * Collects the InspectionNote text of every dictionary entry whose ListName equals the
	 * words_action_log string resource. On an SQLException it shows an ErrorDialog and returns an
	 * empty list.
	 */
	private ArrayList<String> loadDictionary(){
		ArrayList<String> dictionaries = new ArrayList<String>();
		List<InspectionNotesDictionary> dict;
		
		try {
			QueryBuilder<InspectionNotesDictionary, Object> queryBuilder = NotesDao.queryBuilder();
			queryBuilder.where().eq("ListName", Ctx.getString(R.string.words_action_log));			
			dict = NotesDao.query(queryBuilder.prepare());

			for(int i = 0; i < dict.size(); i++){
				dictionaries.add(dict.get(i).InspectionNote);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(Ctx, e.toString());
		}
		
		return dictionaries;
	}
	public void btnShowDictList(View v){
	}

}
