package com.obleria.code;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.InspectionNotesDictionary;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportSections;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.SignatureArea;
import com.obleria.utility.TextPair;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;

@SuppressLint({ "NewApi", "DefaultLocale" }) public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements AbsListView.OnScrollListener {

	ListView lv_mainItemList;
	int ReportID;
	Button btn_CurrentOpenSig;
	AutoCompleteTextView VoiceCurrentAnswer;

	List<QuestionItem> List;

	boolean shouldReloadQuestions = false;
	ArrayList<Integer> SecondQuestionsToLoad;
	ArrayList<String> SubQuestionContents;	
	ArrayList<String> ContentDictionaryList;

	class AffectedItem{
		TextPair[] options;
		TextPair position = null;
	}

	private class MultiOptionQuestion extends QuestionItem{

		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Integer> codes = new ArrayList<Integer>();
		String[] choices;

		public MultiOptionQuestion(int id, int sectionId, String note, int fieldSize, boolean Hideit, TextPair[] fieldOptions, Condition[] fieldConditions, String[] choiceList, String answer, int position){
			super(id, sectionId, note, fieldSize, Hideit, fieldOptions, fieldConditions, answer, position);
			choices = choiceList;
		}
	}

	private class ExpandedQuestionItem extends CalcItem{

		String[] optionValues, optionLabels;

		ArrayList<String> choiceTexts = new ArrayList<String>();
		ArrayList<Integer> choiceIndexes = new ArrayList<Integer>();

		public ExpandedQuestionItem(int id, int sectionId, String note, boolean Hideit, TextPair[] fieldOptions, Condition[] fieldConditions, String[] fieldContent, String[] fieldParams, String cap, String expression, int sortOrder){
			super(id, sectionId, note, 30, Hideit, fieldOptions, fieldConditions, cap, expression, sortOrder);
			optionValues = fieldContent;
			optionLabels = fieldParams;

		}
	}

	// Parses "[label][code]" pairs from the parent text and appends them to the given lists, which
	// are never cleared here, so repeated calls accumulate entries. Each code whose label equals
	// the choice and is not yet queued is added to SecondQuestionsToLoad and flags a reload. A
	// non-numeric code throws NumberFormatException.
	public void initialiseSecondQuestion(String parent,String choice,ArrayList<String> str_AryList2,ArrayList<Integer> int_intList2)
	{
		String[] fieldOptions = fieldOptionsExtractor(parent, (byte)4, null);

		if(fieldOptions != null){

			// Values come in label/code pairs; an odd count throws at a+1.
			for(int a=0; a<fieldOptions.length; a=a+2){
				str_AryList2.add(fieldOptions[a].toString());
				int_intList2.add(Integer.valueOf(fieldOptions[a+1]));
			}
		}

		for(int a=0;a<str_AryList2.size();a++){

			if(!SecondQuestionsToLoad.contains(int_intList2.get(a))){
				if(choice.equals(str_AryList2.get(a))){

					SecondQuestionsToLoad.add(int_intList2.get(a));
					shouldReloadQuestions = true;
				}
			}
		}
	}

	// Returns the text between the first two '#' characters, e.g. "a#12#b" gives "12"; with fewer
	// than two '#' it returns "0".
	public String getIdentifier(String expression){
		int start = expression.indexOf('#') + 1;
		int end = expression.indexOf('#', start);

		if(start > 0 && end > -1)
			return expression.substring(start, end);
		else
			return "0";
	}

	// Records every delimiter position and reads consecutive positions as open/close pairs, e.g.
	// type 4 on "[Yes][12]" gives {"Yes", "12"}. An odd number of delimiters throws in the final
	// loop. Type 3 falls to the default case, so it uses braces.
	private String[] fieldOptionsExtractor(String fieldDetails, byte type, String[] entryNumber){

		int open = '~', close = '|', offset = 2;
		String[] result = null;

		switch(type){
		case 4:
			open = '[';
			close = ']';
			break;
		case 5:
			open = '|';
			break;
		case 6:
			close = '~';
			break;
		default:
			open = '{';
			close = '}';
			break;
		}

		ArrayList<Integer> options = new ArrayList<Integer>();

		for(int i=0;i<fieldDetails.length();i++)
			if(fieldDetails.charAt(i) == open || fieldDetails.charAt(i) == close)
				options.add(i);

		// type 3 carries an entry name ahead of its options
		if(type == 3){
			if(fieldDetails.charAt(0) == '#'){
				int jj = fieldDetails.indexOf('#', 1);

				if(entryNumber!= null)
					entryNumber[0] = fieldDetails.substring(jj + 2, options.get(1));
			}
			else if(entryNumber != null)
				entryNumber[0] = fieldDetails.substring(1, options.get(1));
		}
		else
			offset = 0;

		ArrayList<String> content = new ArrayList<String>();

		for(int i=offset;i<options.size();i=i+2)
			content.add(fieldDetails.substring(options.get(i) + 1, options.get(i+1)));
	
		result = content.toArray(new String[content.size()]);

		return result;
	}

	// Finds "state]" in opts and reads the comma list up to the next '[': "iN=0/1" hides or shows
	// question N, "N=0/1" hides or shows section N; other values are ignored. Example: state
	// "Yes", opts "[Yes]i3=0,5=1[No]..." hides question 3 and shows section 5. Returns the
	// concatenated error texts, so "" means every update succeeded.
	private String SetOptionals(String state, String opts){
	
		String result = "";
		// Only parentheses are escaped, so other regex characters in state keep their regex
		// meaning; if "state]" is absent, index [1] throws.
		String[] states = opts.split(state.replace("(", "\\(").replace(")", "\\)") + "]")[1].split("\\[")[0].split("\\,");

		ArrayList<Integer> elementsToHide = new ArrayList<Integer>();
		ArrayList<Integer> elementsToShow = new ArrayList<Integer>();
		ArrayList<Integer> sectionsToHide = new ArrayList<Integer>();
		ArrayList<Integer> sectionsToShow = new ArrayList<Integer>();

		for(int j=0;j<states.length;j++){
			String[] s = states[j].split("\\=");	

			if(s[0].contains("i")){
				String qi = s[0].split("i")[1];

				if(s[1].equals("0"))
					elementsToHide.add(Integer.valueOf(qi));
				else if(s[1].equals("1"))
					elementsToShow.add(Integer.valueOf(qi));
			}
			else{
				String si = s[0];

				if(s[1].equals("0"))
					sectionsToHide.add(Integer.valueOf(si));
				else if(s[1].equals("1"))
					sectionsToShow.add(Integer.valueOf(si));
			}
		}

		if(elementsToHide.size() > 0)
			result += updateQuestionVisibility(ReportID, elementsToHide.toArray(), true);

		if(elementsToShow.size() > 0)
			result += updateQuestionVisibility(ReportID, elementsToShow.toArray(), false);

		if(sectionsToHide.size() > 0)
			result += UpdateSectionVisibility(ReportID, sectionsToHide.toArray(), true);

		if(sectionsToShow.size() > 0)
			result += UpdateSectionVisibility(ReportID, sectionsToShow.toArray(), false);

		return result;
	}

	// Sets IsConditional to hide on the listed items of this report only; returns "" or the
	// exception text.
	private String updateQuestionVisibility(int reportID, Object[] elements, boolean hide){

		String result = "";
		try{
			Dao<ReportItemHeader, Object> daoItemHeader = getHelper().getReportItemHeaderDao();
			UpdateBuilder<ReportItemHeader, Object> UpdateBuilderItemHeader = daoItemHeader.updateBuilder();
			UpdateBuilderItemHeader.where().eq("ReportID", reportID).and().in("ItemID", elements);
			UpdateBuilderItemHeader.updateColumnValue("IsConditional", hide);

			daoItemHeader.update(UpdateBuilderItemHeader.prepare());
		}
		catch (SQLException e) {e.printStackTrace(); result = e.toString();}

		return result;
	}

	// Same as above for sections, via the Hidden column.
	private String UpdateSectionVisibility(int reportID, Object[] elements, boolean hide){

		String result = "";
		try{
			Dao<ReportSections, Object> daoItemSection = getHelper().getReportSectionsDao();
			UpdateBuilder<ReportSections, Object> UpdateBuilderSectionHeader = daoItemSection.updateBuilder();
			UpdateBuilderSectionHeader.where().eq("ReportID", reportID).and().in("SectionNumber", elements);
			UpdateBuilderSectionHeader.updateColumnValue("Hidden", hide);

			daoItemSection.update(UpdateBuilderSectionHeader.prepare());
		}
		catch (SQLException e) {e.printStackTrace(); result = e.toString();}

		return result;
	}

	private ArrayList<String> loadNotesDictionary(String category){

		ArrayList<String> inspectionNotesDictList = new ArrayList<String>();

		try{

			Dao<InspectionNotesDictionary, Object> daoInspectionDictionary = getHelper().getInspectionNotesDictionaryDao();
			QueryBuilder<InspectionNotesDictionary, Object> queryBuilderInspectionDictionary = daoInspectionDictionary.queryBuilder();
			// An empty category matches rows whose ListName is null or empty, pairing with
			// addInspectionNotesDictionary storing "" as null.
			if(!category.equals(""))
				queryBuilderInspectionDictionary.where().eq("ListName", category);
			else
				queryBuilderInspectionDictionary.where().isNull("ListName").or().eq("ListName", "");
			List<InspectionNotesDictionary> listInspectionDictionary = daoInspectionDictionary.query(queryBuilderInspectionDictionary.prepare());

			for(int i=0; i<listInspectionDictionary.size(); i++)
				inspectionNotesDictList.add(listInspectionDictionary.get(i).InspectionNote);

		}catch (SQLException e) {e.printStackTrace(); new ErrorDialog(this, e.toString());}

		return inspectionNotesDictList;
	}

	private void processCalcResult(int index, String result, boolean updateUI){

		// Only numeric-looking results are applied; an empty string, or "-" alone, throws here.
		if(Character.isDigit(result.charAt(0)) || (result.charAt(0) == '-' && Character.isDigit(result.charAt(1)))){

			SubQuestionContents.set(index, result);
			// SubQuestionContents and List share indexes.
			boolean makeVisible = !List.get(index).hidden;

			if(List.get(index).options != null){
				for(int op=0;op<List.get(index).options.length;op++){
					if(List.get(index).options[op].first.equals("Answer") )
						List.get(index).options[op].second = result;
					else if(List.get(index).options[op].first.equals("AutoCalc"))
						List.get(index).options[op].second = "false";
					else if(List.get(index).options[op].first.equals("ForceProcess") ){
						if(List.get(index).options[op].second.equals("true"))
							makeVisible = true;
					}
				}
			}

			if(makeVisible)
				processConditions(index, List.get(index).conditions, updateUI);
		}
	}

	// Queues the codes whose label matches the stored answer and dequeues the codes of every other
	// label, then reloads the section in the background.
	public void processSecondQuestion(String selection, short i)
	{
		ArrayList<String> labels = null;
		ArrayList<Integer> codes = null;

		if(List.get(i) instanceof MultiOptionQuestion){
			labels = ((MultiOptionQuestion) List.get(i)).labels;
			codes = ((MultiOptionQuestion) List.get(i)).codes;
		}
		else if(List.get(i) instanceof ExpandedQuestionItem){
			labels = ((ExpandedQuestionItem) List.get(i)).choiceTexts;
			codes = ((ExpandedQuestionItem) List.get(i)).choiceIndexes;
		}
		
		if(labels != null && labels.size() > 0){

			boolean foundItem = false;

			for(int a=0; a<labels.size(); a++){

				if(!SecondQuestionsToLoad.contains(codes.get(a)) && SubQuestionContents.get(i).equals(labels.get(a))){
					SecondQuestionsToLoad.add(codes.get(a));
					foundItem = true;
				}
				else if(!SubQuestionContents.get(i).equals(labels.get(a)))
					SecondQuestionsToLoad.remove(Integer.valueOf(codes.get(a)));
			}

			if(!foundItem && labels.contains(selection)){

				// With exactly two contents, the second answer is cleared before the reload.
				if(SubQuestionContents.size() == 2)
					SubQuestionContents.set(1, "");

				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... arg0) {

						// List and SubQuestionContents are replaced off the UI thread; the adapter
						// is notified only afterwards in onPostExecute.
						List = GetJobSections(ReportID, reportElements.reportTabGroups.get(InspectionActivity.currentSection));
						SubQuestionContents = loadSubQuestionContents(ReportID);
						return null;
					}
					@Override
					protected void onPostExecute(Void result){
						((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
					}
				}.execute(); 
			}
			else if(!labels.contains(selection)){
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... arg0) {
						
						List = GetJobSections(ReportID, reportElements.reportTabGroups.get(InspectionActivity.currentSection));
						SubQuestionContents = loadSubQuestionContents(ReportID);
						return null;
					}
					@Override
					protected void onPostExecute(Void result){
						((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
					}
				}.execute(); 
			}
		}
	}

	public void showSignatureDialog(String title, final int position, final ImageView signature){

			final Dialog dialog = new Dialog(ReportEditItem.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.signature_dial);
			TextView tv = (TextView) dialog.findViewById(R.id.tv_title);
			tv.setText(title);

			LinearLayout mSignContainer = (LinearLayout) dialog.findViewById(R.id.sgntre_main_layout);
			mSignContainer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN)
						InspectionActivity.ClickHandlerKeyboard(ReportEditItem.this, v);
					return false;
				}
			});

			LinearLayout mContent = (LinearLayout) dialog.findViewById(R.id.ll_s_signature);

			final SignatureArea signView = new SignatureArea(ReportEditItem.this, mContent.getLayoutParams().width, mContent.getLayoutParams().height, null);
			mContent.addView(signView);

			tv = (TextView) dialog.findViewById(R.id.tv_signatureName);
			tv.setVisibility(View.GONE);

			final EditText et = (EditText) dialog.findViewById(R.id.et_sd_signatureName);
			et.setVisibility(View.GONE);

			Button btnBack = (Button) dialog.findViewById(R.id.btn_sd_back);
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InspectionActivity.ClickHandlerKeyboard(ReportEditItem.this, v);
					dialog.dismiss();
				}
			});

			Button btnClear = (Button) dialog.findViewById(R.id.btn_sd_clear);
			btnClear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InspectionActivity.ClickHandlerKeyboard(ReportEditItem.this, v);
					// Clear only repaints the canvas; the stored answer changes only on Save or
					// Delete.
					signView.mCanvas.drawColor(Color.WHITE);
					signView.invalidate();
				}
			});

			Button btnDelete = (Button) dialog.findViewById(R.id.btn_sd_delete);
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					InspectionActivity.ClickHandlerKeyboard(ReportEditItem.this, v);

					SubQuestionContents.set(position, "");

					signature.setImageBitmap(null);
					dialog.dismiss();
				}
			});

			Button btnSave = (Button) dialog.findViewById(R.id.btn_sd_save);
			btnSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InspectionActivity.ClickHandlerKeyboard(ReportEditItem.this, v);

					String encoded = null;
					// The stored signature is always a 390x200 JPEG at quality 95, Base64-encoded
					// into the answer at this position.
					Bitmap b = Bitmap.createScaledBitmap(signView.bmp_Signature, 390, 200, true);

					signature.setImageBitmap(b);

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.JPEG, 95, stream);

					encoded = Base64.encode(stream.toByteArray());

					SubQuestionContents.set(position, encoded);

					dialog.dismiss();
				}
			});

			// Back, Delete and Save all dismiss, so the button label always reflects whether an
			// answer is stored; btn_CurrentOpenSig must be set before the dialog closes.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface diaP) {

					if(SubQuestionContents.get(position) != null && !SubQuestionContents.get(position).equals(""))
						btn_CurrentOpenSig.setText("Edit Signature");
					else
						btn_CurrentOpenSig.setText("Add Signature");
				}
			});

			dialog.show();
	}

	public void voiceCapture(View v)
	{
		// Kept so the recognition result can be written into this field.
		VoiceCurrentAnswer = (AutoCompleteTextView) v.getRootView().findViewById(R.id.actv_tb_content);

		Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
		voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.voice_message));
		voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		// Request code 29 must match the one checked when the result returns.
		startActivityForResult(voiceIntent, 29);
	}

	public void btnAddToDict(View v)
	{
		// The category comes from the grandparent's tag, and the note text from its child at index
		// 1, which must be an EditText.
		String category =  (String)((View)v.getParent().getParent()).getTag();
		final Dialog dictionaryDialog = new Dialog(ReportEditItem.this);
		dictionaryDialog.setContentView(R.layout.add_to_dictionary);
		dictionaryDialog.setTitle(getResources().getString(R.string.dictionary_add));
		dictionaryDialog.setCancelable(true);
		dictionaryDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		final EditText editTextInspectionNoteGeneral = (EditText) dictionaryDialog.findViewById(R.id.EditTextInspectionNoteGeneral);
		editTextInspectionNoteGeneral.setText(((EditText)(((LinearLayout)v.getParent().getParent()).getChildAt(1))).getText().toString());

		LinearLayout LayoutInspectionNoteGeneral = (LinearLayout) dictionaryDialog.findViewById(R.id.LayoutInspectionNoteGeneral);
		LayoutInspectionNoteGeneral.setVisibility(View.VISIBLE);

		final String tag =  category;

		Button btnAddToDictionary = (Button) dictionaryDialog.findViewById(R.id.btn_AddToDictionary);
		btnAddToDictionary.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Uncategorised notes are checked against the in-memory ContentDictionaryList and
				// added to it; categorised notes are re-read from the database on each click.
				if(tag == null || tag.equals("")){

					if(!ContentDictionaryList.contains(editTextInspectionNoteGeneral.getText().toString())){
						addInspectionNotesDictionary(0, "" , editTextInspectionNoteGeneral.getText().toString());
						ContentDictionaryList.add(editTextInspectionNoteGeneral.getText().toString());
						((ItemAdapter)lv_mainItemList.getAdapter()).notifyDataSetChanged();
						dictionaryDialog.cancel();
					}
					else
						Toast.makeText(ReportEditItem.this, getResources().getString(R.string.error_dictionary_entry_exists), Toast.LENGTH_SHORT).show();
				}
				else{
					ArrayList<String> dictionaryList = loadNotesDictionary(tag);

					if(!dictionaryList.contains(editTextInspectionNoteGeneral.getText().toString())){
						addInspectionNotesDictionary(0, tag , editTextInspectionNoteGeneral.getText().toString());
						((ItemAdapter)lv_mainItemList.getAdapter()).notifyDataSetChanged();
						dictionaryDialog.cancel();
					}
					else
						Toast.makeText(ReportEditItem.this, getResources().getString(R.string.error_dictionary_entry_exists), Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button buttonCloseAddToDictionary = (Button) dictionaryDialog.findViewById(R.id.ButtonCloseAddToDictionary);
		buttonCloseAddToDictionary.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dictionaryDialog.cancel();
			}
		});

		dictionaryDialog.show();
	}

	private void addInspectionNotesDictionary(int inspectionCategoryID, String listName, String inspectionNote)
	{
		ContentValues  contentValues = new ContentValues();
		contentValues.put("InspectionCategoryID", inspectionCategoryID);

		// Stored as null so the empty-category query finds it.
		if(listName.equals(""))
			listName = null; 

		contentValues.put("ListName", listName);
		contentValues.put("InspectionNote", inspectionNote);

		// Writes through a separate handle to INSPECTIONDATA.db, opened and closed on every call.
		SQLiteDatabase  db = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);

		db.insert("InspectionNotesDictionary", null, contentValues);

		db.close();
	}

}
