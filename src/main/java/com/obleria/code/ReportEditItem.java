package com.obleria.code;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.InspectionNotesDictionary;
import com.obleria.database.ReportActionLog;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportPhoto;
import com.obleria.database.ReportSections;
import com.obleria.dia.ActionLogDial;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.Calculation;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.PhotoProcessing;
import com.obleria.utility.SignatureArea;
import com.obleria.utility.TextPair;
import com.obleria.utility.TimePickerView;
import com.obleria.utility.ut_Dictionary;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.kobjects.base64.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The class keeps its editing state in fields that the adapter, the condition engine and the save
 * path all read and write, so List and SubQuestionContents must be rebuilt together.
 * initialiseSubQuestions clears and refills SubQuestionContents while it builds the list it
 * returns, and that result has to be assigned to List straight away.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements OnScrollListener
{
	// Position of this item within its section, from the "ItemPosition" extra. processConditions
	// uses it as the base for "#thisPosition#" steps, so "#thisPosition#+1" with a value of 7
	// targets item position 8.
	int questionItemPosition;
	// EditMode and ItemName are handed on to PhotoProcessing and CameraGallery. ItemName also
	// labels outstanding questions whose text is empty and replaces "#ItemName#" in a dictionary
	// name.
	String EditMode, ItemName, ActionLogTitle;
	// ReportID and ItemID key every query and update in this class. PosMainList and
	// CurrentSectionIndex are only echoed back in the result bundles.
	int ReportID, ItemID, PosMainList, CurrentSectionIndex;
	// btn_CurrentOpenSig is set when a signature row's button is pressed, so the signature
	// dialog's dismiss listener relabels that same button. The right-hand compound drawable of
	// btn_ActionLog (the green tick) is the flag processActionLogPrompt reads to tell whether the
	// action log has content.
	Button btn_CurrentOpenSig, btn_ActionLog;
	// Set by voiceCapture to the text box in the pressed row; onActivityResult appends the
	// recognised text to it when request 29 returns.
	AutoCompleteTextView VoiceCurrentAnswer;
	// ReportTitle selects report-specific branches throughout by exact string comparison, so it
	// must be present in the extras; a null title would throw on the first equals call.
	public String ReportTitle, ReportReference;
	// The list view whose adapter is cast back to ItemAdapter wherever a refresh is needed.
	ListView lv_mainItemList;
	// Questions in load order, possibly ending with a placeholder of type 150. Index i here and
	// index i in SubQuestionContents describe the same question, and every index-based rule in
	// this class relies on that pairing.
	List<QuestionItem> List;
	// Mandatory-question flags from the extras. A condition aimed at "Question" "#this#" can
	// change both, and saveItem reads them when deciding whether to refuse the save.
	boolean manByQuestion, isManQ;
	// Its label shows the photo count and is refreshed when the gallery returns; PhotoProcessing
	// also receives this button.
	Button btn_Photo;
	
	// Replaces "#ItemRef#" in read-only text rows and in generated item names and refs.
	public String ItemRef;
	// Shown as HTML by the guidance button in the header when it is not blank.
	public String ItemGuidanceNotes;
	// Section and category numbers of this item; conditions use them for "#SectionNumber#" answers
	// and for "#this#" steps of a position path.
	public short sectionNumber, categoryNumber;
		
	// Request codes for the photo gallery and the camera. onActivityResult switches on the
	// literals 777 and 789, so these values and those cases have to change together.
	static final int RR_CAMERA_UPDATE = 777, RR_CAMERA=789;
	// Spinner indexes of Yes, No and N/A in type 21 rows, matching the values the adapter passes
	// to setSelection.
	static final int SPINNER_YES_ID = 0, SPINNER_NO_ID = 1, SPINNER_NA_ID = 2;
	static final byte ASSOCIATED_VALUES = 5, DICTIONARY = 6, MULTI_CHOICE = 3, CONDITIONAL = 4;
	// Request code of the speech recogniser. voiceCapture and onActivityResult use the literal 29,
	// which must stay equal to it.
	final int RR_VOICE = 29;
	
	
	// Created by startCamera or by the photo prompt's OK button and released in onDestroy. The
	// camera result handler dereferences it, so it must exist when that result arrives.
	PhotoProcessing ProcessPhoto;
	
	// Mandatory sub-question groups. Each array lists question indexes and its first element is
	// the key cell; a group is satisfied when any member is answered or hidden. The groups arrive
	// in the extras and are extended or trimmed by "IsManSQ" options while loading and by
	// conditions.
	ArrayList<short[]> MQSQs = new ArrayList<short[]>();
	int SelectedSecondQuestionItemID = 0;
	// ItemIDs of other items whose rows initialiseSubQuestions appends after this item's own rows.
	// An ID is added when a choice answer equals its label and removed when it no longer does.
	ArrayList<Integer> SecondQuestionsToLoad = new ArrayList<Integer>();
	String SelectedSecondQuestionCondition = null;
	// Set by initialiseSecondQuestion when a stored answer queues an ItemID that was not queued
	// yet, and cleared at the start of each initialiseSubQuestions call; onCreate keeps reloading
	// while it is set.
	boolean shouldReloadQuestions = false;
	// Answers as strings, one per question in List. "Empty" means never answered, checkboxes hold
	// "true" or "false", and calculated values hold numeric text such as "12.50".
	ArrayList<String> SubQuestionContents = new ArrayList<String>();
	// Loaded in onCreate, once getHelper() can be called.
	ArrayList<String> ContentDictionaryList;
	// Answered state reported back under "bDataAnswer_checkBoxHeader". It starts from the caller's
	// value and is recomputed by saveItem.
	boolean bQuestionAnswered = false;
	// Set when a section-options task starts or an "IsConditional" change is written; myFinish is
	// then called with "SaveWithSectionChange" instead of "Save".
	boolean HasSectionOptions = false;
	// Set by a PUWER total row when the remedial-works score stays high at stage 0. While it is
	// set, save() shows the re-assess message instead of saving; a later score below the threshold
	// clears it.
	boolean CantSaveRemedialWorkHigh_PRA = false;
	// 0 means no prompt. 1 and 2 both ask for a photo when none exists, but only 1 offers Cancel,
	// so with 2 the item cannot be saved without a photo. The value comes from the header's
	// PhotoPrompt column and can be changed by a "PhotoPrompt" condition.
	byte photoPrompt = 0;
	// Same scheme as photoPrompt for the action log: 1 lets the user cancel and save, while 2 only
	// offers OK, which opens the log.
	byte aLPrompt = 0;
	// Index at which the questions of the first appended item start, or -1 until one is found. It
	// is used as the block width for "RelativeEmbeddedQuestion" positions.
	short fieldCount = -1;
	String TAG = "my_edit_text";
	
	static {OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory()
													{
														// Registered in a static initialiser, so it is in
														// place before any instance asks for its helper;
														// every getHelper() call in this class then gets an
														// InspectionDatabaseHelper.
														@Override
														public OrmLiteSqliteOpenHelper getHelper(Context arg0) {return new InspectionDatabaseHelper(arg0);}});}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// An empty category selects the entries whose ListName is null or empty. This is the
		// general list the add-to-dictionary button checks in memory when its row has no tag.
		ContentDictionaryList = loadNotesDictionary("");
		setContentView(R.layout.report_edit_item);
		
		// The extras must be present: getExtras() returning null would throw here, and SubText and
		// ReportTitle are dereferenced below without null checks.
		Bundle receivedData = getIntent().getExtras();
		ReportID = receivedData.getInt("ReportID");
		EditMode = receivedData.getString("EditMode");
		// CategoryName and SectionName are only forwarded to the photo gallery.
		String CategoryName = receivedData.getString("CategoryName"), SectionName = receivedData.getString("SectionName");
		ItemID = receivedData.getInt("ItemID");
		ItemName = receivedData.getString("ItemName");
		
		questionItemPosition = receivedData.getInt("ItemPosition");
		String SubText = receivedData.getString("SubText");
		isManQ = receivedData.getBoolean("isManQ");
		manByQuestion = receivedData.getBoolean("ByQuestion", false);
		// Both flags have defaults, so a caller that omits them gets a deletable item that is not
		// mandatory per question.
		boolean canDelete = receivedData.getBoolean("canDelete", true);
		ActionLogTitle = receivedData.getString("ActionLogTitle", "Action Log");
		
		// Passed to ActionLogDial so its notes dictionary uses this list.
		final String dictionaryListName = receivedData.getString("DictionaryListName");
		
		// The groups arrive as an Object[] whose entries are short[]. Null entries are dropped,
		// and each array is copied element by element into a new one, so later edits to MQSQs do
		// not write into the bundle's arrays.
		Object[] tmpMQSQsOBJ = (Object[]) receivedData.getSerializable("MQSQs");
		if (tmpMQSQsOBJ != null)
		{
			MQSQs = new ArrayList<short[]>(tmpMQSQsOBJ.length);
			for (int i = 0; i < tmpMQSQsOBJ.length; i++)
			{
				if (tmpMQSQsOBJ[i] != null)
				{
					MQSQs.add(new short[((short[])tmpMQSQsOBJ[i]).length]);
					for (int j = 0; j < MQSQs.get(MQSQs.size() - 1).length; j++)
						MQSQs.get(MQSQs.size() - 1)[j] = ((short[])tmpMQSQsOBJ[i])[j];
				}
			}
		}
		
		categoryNumber = receivedData.getShort("CategoryNumber");
		sectionNumber = receivedData.getShort("SectionNumber");
		ItemRef = receivedData.getString("ItemRef");
		ItemGuidanceNotes = receivedData.getString("GuidanceNotes");
		// Seeds the answered state with the caller's value; saveItem may recompute it before it is
		// returned.
		bQuestionAnswered = receivedData.getBoolean("bDataAnswer_checkBoxHeader", false);
		ReportTitle = receivedData.getString("ReportTitle");
		ReportReference = receivedData.getString("ReportReference");
		// Both values are returned unchanged by myFinish and myFinishDelete.
		PosMainList = receivedData.getInt("PosMainList");
		CurrentSectionIndex = receivedData.getInt("CurrentSectionIndex");
				
		// Cleared on every open; the insert position is handed back only through the result
		// bundle, by myFinish on the PUWER add path.
		InspectionActivity.insertItemParentPos = -1;
		
		// Save, Delete and Close all leave through myFinish or myFinishDelete, which set the
		// result and finish the activity.
		final Button b_Save = (Button) findViewById(R.id.b_rei_save),
					 b_Delete = (Button) findViewById(R.id.b_rei_delete),
					 b_Close = (Button) findViewById(R.id.b_rei_home);
				
		btn_ActionLog = (Button) findViewById(R.id.b_rei_actionLog);
		ImageButton btnTakePhoto = (ImageButton) findViewById(R.id.b_rei_TakePhoto);
		btn_Photo = (Button) findViewById(R.id.b_rei_Photos);
		
		((TextView)findViewById(R.id.tv_rei_title)).setText(ItemName);				
		// With no subtext the whole subtext layout is removed rather than left empty.
		if (SubText.length() == 0)
		{
			View layLSubText = findViewById(R.id.ll_rei_layoutSubtext);		// Hide the widget's layout if there's no subtext
			layLSubText.setVisibility(View.GONE);
		}
		else
			((TextView)findViewById(R.id.tv_displaySubText)).setText(SubText);
		
		// A stored choice answer can queue a second item, which initialiseSecondQuestion flags by
		// setting shouldReloadQuestions, and the list is then rebuilt with that item's rows
		// appended. For example, a first pass whose stored answer "Yes" maps to ItemID 52 queues
		// 52 and loops. The second pass loads item 52's rows, finds 52 already queued and stops.
		do
		{
			List = initialiseSubQuestions();
		}while (shouldReloadQuestions || shouldReloadQuestions);
		
		lv_mainItemList = (ListView) findViewById(R.id.lv_rei_inspItem);
		// The adapter reads List directly, so it must be set after the list has been loaded.
		lv_mainItemList.setAdapter(new ItemAdapter());
		// Only onScrollStateChanged does any work: it hides the keyboard when a touch scroll
		// starts.
		lv_mainItemList.setOnScrollListener(this);
		
		// One pass over the stored answers before display, so conditions set the visibility and
		// options those answers imply. justPrompts is false here, so only in-memory state changes.
		for (int ct = 0; ct < List.size(); ct++)
		{
			// In section 44 of the Legionella report, each question with a blank label drives a
			// derived value 33 positions later. The value is "1" when, at stage 1, its answer is
			// "No", and "0" otherwise. The list must have an entry at ct + 33.
			if (ReportTitle.equals("Legionella Risk Assessment") && sectionNumber == 44 && List.get(ct).questionText != null && List.get(ct).questionText.length() == 0)
			{
				String result = "0";
				
				if (InspectionActivity.REPORT_STAGE == 1 && SubQuestionContents.get(ct).equals("No"))
					result = "1";
				
				SubQuestionContents.set(ct + 33, result);
				
				// Options are read up to the first "AutoCalc", which is switched on so the value
				// is recalculated when shown; an "Answer" option placed after AutoCalc is not
				// updated.
				for (int itemCt = 0; itemCt < List.get(ct + 33).options.length; itemCt++)
				{
					if (List.get(ct + 33).options[itemCt].first.equals("Answer"))
						List.get(ct + 33).options[itemCt].second = result;
					else if (List.get(ct + 33).options[itemCt].first.equals("AutoCalc"))
					{
						List.get(ct + 33).options[itemCt].second = "true";
						break;
					}
				}
			}
			
			// Hidden questions are skipped unless they carry a "ForceProcess" option set to
			// "true".
			boolean doIt = !List.get(ct).hidden;
			
			if (List.get(ct).options != null)
			{
				for (int i = 0; i < List.get(ct).options.length; i++)
					if (List.get(ct).options[i].first.equals("ForceProcess") && List.get(ct).options[i].second.equals("true"))
					{
						doIt = true;
					}
			}
			
			if (doIt)
				processConditions(ct, List.get(ct).conditions, false);
		}			
		
		// Shown only for non-blank notes, which are rendered as HTML in a dialog without a title.
		if (ItemGuidanceNotes != null && ItemGuidanceNotes.trim().length() > 0)
		{
			ImageButton btn_ShowGuidanceNotes = (ImageButton) findViewById(R.id.btn_show_guidance_notes);
			btn_ShowGuidanceNotes.setVisibility(View.VISIBLE);
			btn_ShowGuidanceNotes.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Dialog dlgShowGuidanceNotes = new Dialog(ReportEditItem.this);
					dlgShowGuidanceNotes.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlgShowGuidanceNotes.setContentView(R.layout.dlg_guidance_notes);
					
					((TextView)dlgShowGuidanceNotes.findViewById(R.id.tv_guidance_notes)).setText(Html.fromHtml(ItemGuidanceNotes));
					dlgShowGuidanceNotes.findViewById(R.id.btn_close_guidance_notes).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dlgShowGuidanceNotes.cancel();
						}
					});
					
					dlgShowGuidanceNotes.show();
				}
			});
		}
					
		
		
		b_Close.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Leaves without saving; the caller receives the operation "Home".
				myFinish("Home");
			}
		});
		
		b_Save.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The photo prompt runs first. When it shows a dialog it returns true and its
				// buttons continue the chain, so the action-log prompt and save() run here only
				// when no dialog was needed.
				if (!processPhotoPrompt(EditMode) && !processActionLogPrompt(EditMode))
					save();
			}
		});
		
		
		// True when the header's ItemRef has more than two dot-separated parts, such as "4.2.1"
		// but not "4.2". It stays false when no header row exists or the query fails.
		boolean refHasParts = false;
		
		try
		{
			Dao<ReportItemHeader, Object> dao = getHelper().getReportItemHeaderDao();
			QueryBuilder<ReportItemHeader, Object> qb = dao.queryBuilder();
			qb.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID);
			// The header row of this item, read only to inspect its ItemRef.
			List<ReportItemHeader> results = dao.query(qb.prepare());
			
			if (!results.isEmpty())
			{
				if (results.get(0).ItemRef != null && results.get(0).ItemRef.split("\\.").length > 2)
					refHasParts = true;			
				
				else
					refHasParts = false;
			}
			else
				refHasParts = false;
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
		}
		
		// For the PUWER templates at stage 0, a full-length item (more than 28 questions) with a
		// short ref cannot be deleted, so the button is relabelled Reset and its icon removed.
		if ((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && InspectionActivity.REPORT_STAGE == 0 && List.size() > 28 && !refHasParts)
		{
			b_Delete.setCompoundDrawables(null, null, null, null);
			b_Delete.setText("Reset");			
		}
		// At stage 1 the PUWER templates allow neither delete nor reset.
		if ((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && InspectionActivity.REPORT_STAGE == 1)
			b_Delete.setEnabled(false);		
		
		// The listener needs a final copy because refHasParts is assigned in several branches.
		final boolean refHasPartsCopy = refHasParts;
		
		if (canDelete)
			b_Delete.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if ((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && InspectionActivity.REPORT_STAGE == 0 && List.size() > 28 && !refHasPartsCopy)
					{
						// The reset confirmation cannot be dismissed by tapping outside; No just
						// closes it.
						AlertDialog.Builder adb = new AlertDialog.Builder(ReportEditItem.this);
						adb.setCancelable(false);
						adb.setMessage("Are you sure you want to reset this item?");
						
						adb.setPositiveButton(getResources().getString(R.string.words_yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Resets the first template over indexes 3 to 29. Each index with
								// options gets a cleared answer ("0" for 11 to 14, "" otherwise)
								// and a matching Answer option, a white background for 16 and 29,
								// and Enabled set to "true". Every index from 4 to 29 except 16 is
								// hidden again. Nothing reaches the database until Save.
								if (ReportTitle.equals("PUWER RISK ASSESSMENT"))
								{
									for (int ctMainList = 3; ctMainList < 30; ctMainList++)
										if (List.get(ctMainList).options != null)
										{
											if (ctMainList > 3 && ctMainList != 16 && ctMainList < 30)
												List.get(ctMainList).hidden = true;
											
											if (ctMainList > 10 && ctMainList < 15)
												SubQuestionContents.set(ctMainList, "0");
											else
												SubQuestionContents.set(ctMainList, "");
											
											for (int ctOptions = 0; ctOptions < List.get(ctMainList).options.length; ctOptions++)
											{
												if (List.get(ctMainList).options[ctOptions].first.equals("Answer"))
												{
													if (ctMainList > 10 && ctMainList < 15)
														List.get(ctMainList).options[ctOptions].second = "0";
													else
														List.get(ctMainList).options[ctOptions].second = "";
												}
												else if ((ctMainList == 16 || ctMainList == 29) && List.get(ctMainList).options[ctOptions].first.equals("SubQBackColour"))
													List.get(ctMainList).options[ctOptions].second = "#FFFFFF";
												else if (List.get(ctMainList).options[ctOptions].first.equals("Enabled"))
													List.get(ctMainList).options[ctOptions].second = "true";
											}
										}																	
								}
								
								else if (ReportTitle.equals("PUWER RISK ASSESSMENT V2"))
								{
									// Same reset for the second template over indexes 3 to 21: 12
									// stays visible, 12 and 21 get a white background, and the
									// answers and Answer options in the range are cleared.
									for (int ctMainList = 3; ctMainList < 22; ctMainList++)
										if (List.get(ctMainList).options != null)
										{
											if (ctMainList > 3 && ctMainList != 12 && ctMainList < 22)
												List.get(ctMainList).hidden = true;

											if (ctMainList > 9 && ctMainList < 10)
												SubQuestionContents.set(ctMainList, "0");
											else
												SubQuestionContents.set(ctMainList, "");
											
											for (int ctOptions = 0; ctOptions < List.get(ctMainList).options.length; ctOptions++)
											{
												if (List.get(ctMainList).options[ctOptions].first.equals("Answer"))
												{
													if (ctMainList > 9 && ctMainList < 10)
														List.get(ctMainList).options[ctOptions].second = "0";
													else
														List.get(ctMainList).options[ctOptions].second = "";
												}
												else if ((ctMainList == 12 || ctMainList == 21) && List.get(ctMainList).options[ctOptions].first.equals("SubQBackColour"))
													List.get(ctMainList).options[ctOptions].second = "#FFFFFF";
												else if (List.get(ctMainList).options[ctOptions].first.equals("Enabled"))
													List.get(ctMainList).options[ctOptions].second = "true";
											}
										}																	
								}
								
								((ItemAdapter)lv_mainItemList.getAdapter()).notifyDataSetChanged();
							}
						});
						
						adb.setNegativeButton(getResources().getString(R.string.words_no), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						});
						
						final AlertDialog ad = adb.create();
						ad.show();
					}
					else if ((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && !refHasPartsCopy && List.size() >= 28)
					{
						// Cannot Delete This
					}
					else
					{
						// Any other item asks for confirmation before deleting; No does nothing.
						AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
						builder.setIcon(R.drawable.warning).setTitle("Delete").setMessage(getResources().getString(R.string.dialog_confirmation_delete_item));
						builder.setPositiveButton(getResources().getString(R.string.words_yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Removes this item's rows from four tables first, then the rows
								// of each item generated from it.
								deleteItem(ItemID);
								
								ArrayList<Integer> deletableSubIDs = new ArrayList<Integer>();
								
								// Type 41 questions hold a linked item ID as their answer text, or
								// "Empty" when nothing was generated. A blank or non-numeric answer
								// makes parseInt throw. The byte counter assumes fewer than 128
								// questions.
								for (byte i = 0; i < List.size(); i++)
								{
									if (List.get(i).itemType == 41 && !SubQuestionContents.get(i).equals("Empty"))
									{
										deletableSubIDs.add(Integer.parseInt(SubQuestionContents.get(i)));
										deleteItem(Integer.parseInt(SubQuestionContents.get(i)));
									}
								}
								
								// Bundle.putIntArray needs an int[], so the boxed IDs are copied
								// out.
								int[] deletableSubIDsFinal = new int[deletableSubIDs.size()];
								for (byte i = 0; i < deletableSubIDs.size(); i++)
									deletableSubIDsFinal[i] = deletableSubIDs.get(i);
								
								// The generated ItemIDs travel in the result bundle under
								// "GenQItemIDs".
								myFinishDelete(deletableSubIDsFinal);
							}
						});
						builder.setNegativeButton(getResources().getString(R.string.words_no), null);
						
						final AlertDialog ad = builder.create();
						ad.show();
					}
				}
			});
		else
			b_Delete.setEnabled(false);
		
		btnTakePhoto.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// startCamera replaces any earlier PhotoProcessing object with a new one for this
				// item.
				startCamera();
			}
		});
		
						
		// The label comes from InspectionActivity.ActionLogTitle, not from the ActionLogTitle
		// extra read above.
		btn_ActionLog.setText(InspectionActivity.ActionLogTitle);
		btn_ActionLog.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// A new dialog is built on each press, given the action-log and
					// notes-dictionary DAOs and the dictionary list name from the extras.
					final ActionLogDial dial = new ActionLogDial(ReportEditItem.this, getHelper().getReportActionLogDao(), getHelper().getInspectionNotesDictionaryDao(), ReportID, ItemID, dictionaryListName);
					dial.setOnDismissListener(new OnDismissListener()
					{										
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// operationPerformed 1 clears the tick and 2 sets it; any other value
							// leaves the icon as it was. The tick is the flag
							// processActionLogPrompt tests.
							if (dial.operationPerformed == 1)
							{
								btn_ActionLog.setCompoundDrawables( null, null, null, null);
							}
							else if (dial.operationPerformed == 2)
							{
								btn_ActionLog.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick, 0);
							}
						}
					});
					// The dialog can only be closed through its own buttons, so the dismiss
					// listener runs after the dialog's own action.
					dial.setCanceledOnTouchOutside(false);
					dial.setCancelable(false);
					dial.show();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
	        }
	    });
		
		btn_Photo.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The gallery is opened for a result with RR_CAMERA_UPDATE, and onActivityResult
				// re-reads the photo count when it returns OK.
				Intent gotoCameraGallery = new Intent(v.getContext(), CameraGallery.class);
				
				Bundle b = new Bundle();
				// The gallery gets the item keys and labels it needs to list and store this item's
				// photos.
				b.putInt("ReportID", ReportID);
				b.putString("EditMode", EditMode);
				b.putString("CategoryName", CategoryName);
				b.putString("ReportReference", ReportReference);
				b.putString("SectionName", SectionName);
				b.putInt("ItemID", ItemID);
				b.putString("ItemName", ItemName);
				
				gotoCameraGallery.putExtras(b);
				
				startActivityForResult(gotoCameraGallery, RR_CAMERA_UPDATE);
			}
		});			
		
		// The label is the photos word followed by the current photo count in parentheses.
		btn_Photo.setText(getResources().getString(R.string.words_photos) + " (" +  String.valueOf(getPhotosAmt()) + ")");		
	}
	
	// Calculated question of types 31 and 35. Constructor arguments pass by position: "equation"
	// becomes CalcItem.answer (the calc identifier), "answer" becomes guidanceNotes, and
	// "calculation" becomes equation. initialiseSubQuestions passes null for calculation and then
	// fills equation and calcInputs from prepareEquation.
	private class EquationItem extends CalcItem
	{
		/**
		 * The equation cut to its outer parentheses with "#this#" resolved, such as
		 * "(#1.1#+#1.2#)". calcInputs holds one GroupedCalcInput per referenced identifier or
		 * group, in order of first match.
		 */
		String equation;
		ArrayList<GroupedCalcInput> calcInputs;
		
		public EquationItem(int ID, int ItemID, String question, int itemType, boolean isHidden, TextPair[] parameters, Condition[] conditions, String equation, String calculation, String answer, int sortOrder)
		{
			super(ID, ItemID, question, itemType, isHidden, parameters, conditions, equation, answer, sortOrder);
			
			this.equation = calculation;			
		}
	}
	
	// Free-text question of types 1 and 20 with an attached notes dictionary. As in EquationItem,
	// the dictionaryKey argument lands in CalcItem.answer and answer lands in guidanceNotes.
	private class DictionaryItem extends CalcItem
	{
		/**
		 * Each question gets its own dictionary object; the constructor loads the default list,
		 * and setDictionary may replace it.
		 */
		public ut_Dictionary dictionary = new ut_Dictionary(ReportEditItem.this);
		String dictionaryKey;
		String[] dictionaryValues;
		public boolean dictionaryEnabled = true;
		
		public DictionaryItem(int ID, int ItemID, String question, int itemType, boolean isHidden, TextPair[] parameters, Condition[] conditions, String dictionaryKey, String answer, int sortOrder)
		{
			super(ID, ItemID, question, itemType, isHidden, parameters, conditions, dictionaryKey, answer, sortOrder);
			
			dictionary.loadDictionary("");
		}
		
		/**
		 * A dictionary named "#Specific#" hides the row's add-to-dictionary button; any other
		 * name, or none, leaves it shown.
		 */
		public void setDictionary(String dictionaryName)
		{
			dictionary.loadDictionary(dictionaryName);
			if (dictionary.DictionaryName != null)
				dictionaryEnabled = !dictionary.DictionaryName.equals("#Specific#");
			else 
				dictionaryEnabled = true;
		}
	}
	
	// Base question. reportItemId is the ReportItem row updated on save, itemId is the owning item
	// (this one or an appended second item), itemType selects the row layout, and sortOrder holds
	// ParentSubQPos.
	class QuestionItem
	{
		int reportItemId;
		int itemId;
		int itemType;
		public String questionText;
		
		/**
		 * Above 0, the 1-based index of the parent question whose answer collects this one's on
		 * save; 0 means no parent, and -1 marks placeholders and inserted header rows.
		 */
		int sortOrder = -1;
		boolean hidden = false;
		
		/** Key/value options of the question. */
		TextPair[] options;
		/** Conditions processed for this question.*/
		Condition[] conditions;
		String guidanceNotes;
		
		/**
		 * Used for the trailing placeholder of type 150, which has no text, options or conditions.
		 */
		public QuestionItem(){}
		public QuestionItem(int ID, int ItemID, String question, int itemType, boolean hidden, TextPair[] parameters, Condition[] conditions, String guidanceNotes, int sortOrder)
		{
			reportItemId = ID;
			this.itemId = ItemID; 
			questionText = question;
			this.itemType = itemType;
			this.hidden = hidden;
			options = parameters;
			this.conditions = conditions;
			this.guidanceNotes = guidanceNotes;
			this.sortOrder = sortOrder;
		}
	}

	// A rule attached to a question. With label null it fires when value equals the question's own
	// answer. With label set, label is an equation whose result must equal value. groups lists the
	// targets to change when it fires.
	class Condition
	{		
		String label = null;
		String value = null;
		
		AffectedItem[] groups;
		
		/**
		 * Instances come only from parsing the stored XML in initialiseSubQuestions.
		 */
		private Condition(){}
	}
	
	// One target of a condition. position is a kind and an address, such as ("Relative", "5") for
	// list index 5 or ("RelativeGlobal", "2,4,#thisPosition#+1,0"), and options are the name/value
	// pairs applied to that target.
	class AffectedItem
	{
		TextPair[] options;
		TextPair position = null;
	}
	
	//start taking photo with the device camera
	private void startCamera()
	{
		// prepare photo processing object
		this.ProcessPhoto = new PhotoProcessing(this, this.EditMode, this.ReportID, this.ItemID, this.ItemName, null, this.btn_Photo);
	    //start the Camera
		this.ProcessPhoto.buttonCamera_takePhoto();		
	}
	

	//Returns amount of photos related to the ItemID and ReportID
	public int getPhotosAmt()
	{
		//open photo table
		Dao<ReportPhoto, Object> photoDao;
		// Only the number of rows is used, so one column is selected. A query failure counts as
		// zero photos, which also lets the photo prompt appear.
		try 
		{
			photoDao = getHelper().getReportPhotoDao();
			QueryBuilder<ReportPhoto, Object> qb = photoDao.queryBuilder();
			qb.selectColumns("ReportID");
			qb.where()
				.eq("ReportID", this.ReportID)
					.and()
					.eq("ItemID", this.ItemID);
			List<ReportPhoto> list = photoDao.query(qb.prepare());
			return list.size();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}	
	


	
	@Override
	 public void onDestroy()
	 {
		 // Releases the photo processing object if a photo was started, so it does not outlive the
		 // activity.
		 super.onDestroy();
		 // if the processing of taking photos is active, destroy the object
		 if (this.ProcessPhoto != null)
		 {
			 this.ProcessPhoto.finalise();
			 this.ProcessPhoto = null;
		 }
	 }	
		
	// Returns true when it showed the prompt, telling the caller to stop. The prompt appears only
	// when photoPrompt is 1 or 2 and no photo row exists for this item. OK opens the camera, and
	// the user presses Save again afterwards; Cancel, offered only for 1, carries on to the
	// action-log prompt and save().
	private boolean processPhotoPrompt( final String editMode )
	{
		if (this.photoPrompt > 0 )
		{
			if (this.getPhotosAmt() == 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.dialog_message_photo_take));
	
				builder.setPositiveButton
				(
					getResources().getString(R.string.words_ok), 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int itemSelect)
						{
							
							ProcessPhoto = new PhotoProcessing(ReportEditItem.this, editMode, ReportID, ItemID, ItemName, null, btn_Photo);
							ProcessPhoto.buttonCamera_takePhoto();
						}
					}
				);
				if (this.photoPrompt == 1)
				{
					builder.setNegativeButton
					(
						getResources().getString(R.string.words_cancel), 
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int itemSelect)														
							{
								// Cancel continues the normal chain: the action-log prompt, then
								// save() when that prompt is not needed.
								if (!processActionLogPrompt(editMode))
									save();
							}
						}
					);
				}			
				builder.create().show();
				return true;
			}
		}			
		return false;
	}
	
	// Same pattern for the action log: it prompts when aLPrompt is positive and the button shows
	// no tick. OK opens the log through the button's own click handler; Cancel, offered only for
	// 1, saves directly without asking again.
	private boolean processActionLogPrompt( String mode )
	{
		if (this.aLPrompt > 0 )
		{
			if(this.btn_ActionLog.getCompoundDrawables()[2]==null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.dialog_message_action_log_take));
	
				builder.setPositiveButton
				(
					getResources().getString(R.string.words_ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int itemSelect)
						{
							// performClick runs the same listener as a press, so the dismiss
							// listener sets the tick once the log is filled.
							btn_ActionLog.performClick();
						}
					}
				);		
				if(this.aLPrompt==1)
				{
					builder.setNegativeButton
					(
						getResources().getString(R.string.words_cancel), 
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int itemSelect)
							{
								dialog.cancel();
								save();
							}
						}
					);
				}
				builder.create().show();
				return true;
			}			
		}			
		return false;
	}	

    // Chooses the save path by report. The two PUWER templates, when loaded at full length, first
    // check that every question in a widening range is answered and then branch on REPORT_STAGE.
    // Any other item, and a short PUWER item, only syncs second questions before saving. Each path
    // calls myFinish once saveItem returns true; a false result keeps the activity open.
    private void save() {
        boolean complete = false;
        ArrayList<String> labels = null;

        if (ReportTitle.equals("PUWER RISK ASSESSMENT") && SubQuestionContents.size() > 28) {

            // Answers 0 to 3 are required first. If answer 3 is "N" the range becomes 18. On
            // reaching index 17, a visible question 17 widens the range to 30 (stage 0) or 44
            // (stage 1) and checking continues, while a hidden 17 completes at once. If answer 3
            // is not "N", completion comes at index 3.
            int _range = 4;

            // Every answer up to _range must be filled in; the range widens depending on the answers read
            int i = 0;
            while (i < _range) {

                // These checks come before the empty-answer test, so a hidden question 17
                // completes the check even when its own answer is empty.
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

                // The first empty answer stops the scan with complete still false, which leads to
                // the Unanswered Questions dialog below.
                if (SubQuestionContents.get(i).equals("Empty") || SubQuestionContents.get(i).trim().equals("")) {
                    break;
                }

                // Only the exact answer "N" extends the range; any other answer keeps it at 4.
                if (i == 3 && SubQuestionContents.get(i).equals("N")) {
                    _range = 18;
                }

                // complete becomes true only on the last index of the current range, after that
                // index's answer has passed the empty check.
                if (i == (_range - 1)) {
                    complete = true;
                }

                i++;
            }

            if (InspectionActivity.REPORT_STAGE == 0 && complete) {

                // A degree of risk above 50, taken as the integer part of answer 15 (so "64.50"
                // gives 64), asks whether to reassess while the remedial part has not been
                // reached. A non-empty answer 15 must start with digits, or parseInt throws.
                if (!SubQuestionContents.get(15).equals("") && !SubQuestionContents.get(15).equals("Empty")
                        && Integer.parseInt(SubQuestionContents.get(15).split("\\.")[0]) > 50 && _range < 30) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                    builder.setTitle("Degree of Risk - high or above");
                    builder.setMessage("Would you like to reassess the degree of risk?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Reassessing hides the remedial questions 17 to 29, marks them
                            // "Empty" and re-enables questions 0 to 14 so the initial assessment
                            // can be changed.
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
                            // Only the list is changed; nothing is saved until Save is pressed
                            // again.
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Keeping the score shows the remedial questions and locks questions 0
                            // to 14, except 4 to 6.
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

                    // The flag is set by the total row when the remedial score is still high, and
                    // saving is refused until the total is recalculated below the threshold.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                    builder.setTitle("Remedial Works - high or above");
                    builder.setMessage("The work specified has not reduced the risk to an acceptable level please re-assess.");
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                } else {

                    // With the checks passed, the user is asked about additional hazards. Yes
                    // finishes with "PUWER RISK ASSESSMENT", which myFinish turns into "Save" plus
                    // the insert position; No finishes with a plain "Save".
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);

                    builder.setTitle("Add Item");
                    builder.setMessage("Are there any additional hazards relating to this question?");
                    builder.setPositiveButton(R.string.words_yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            ArrayList<String> labels = null;
                            ArrayList<Integer> indexes = null;
                            boolean matchFound = false;

                            // Only question 0's second questions are synced here. Its labels are
                            // walked in order, and each label's code is dequeued until the label
                            // equal to answer 0 is found; labels after the match keep their codes.
                            // With labels [A, B, C] and answer "B", A's code is dequeued and C's
                            // is untouched.
                            if (List.get(0) instanceof MultiOptionQuestion) {
                                labels = ((MultiOptionQuestion) List.get(0)).labels;
                                indexes = ((MultiOptionQuestion) List.get(0)).codes;
                            } else if (List.get(0) instanceof ExpandedQuestionItem) {
                                labels = ((ExpandedQuestionItem) List.get(0)).choiceTexts;
                                indexes = ((ExpandedQuestionItem) List.get(0)).choiceIndexes;
                            } else {
                                indexes = null;
                            }

                            // Question types other than the two choice kinds leave labels null and
                            // skip the sync.
                            if (labels != null && labels.size() > 0) {
                                for (int i = 0; i < labels.size(); i++) {

                                    if (SubQuestionContents.get(0).equals(labels.get(i))) {
                                        matchFound = true;
                                        break;
                                    }

                                    SecondQuestionsToLoad.remove(Integer.valueOf(indexes.get(i)));
                                }

                                // When no label matches answer 0, every code has been dequeued, so
                                // the answers are saved and the list rebuilt without those items
                                // before the final save.
                                if (matchFound == false) {
                                    saveItem(true);
                                    List = initialiseSubQuestions();
                                }
                            }

                            // saveItem returns false when mandatory questions are missing or when
                            // an OptionsLoadTask was started; that task finishes the activity
                            // itself when it completes.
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
                    builder.setNegativeButton(R.string.words_no, new DialogInterface.OnClickListener() {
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
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if (InspectionActivity.REPORT_STAGE == 1 && complete) {

                // At stage 1 there is no hazard question: second questions are synced and the item
                // is saved directly.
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

                // Inside the PUWER branch the title is never the Legionella one, so the save and
                // finish below always run when saveItem succeeds.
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
            // The second PUWER template follows the same scheme with its boundary at index 13: a
            // visible 13 widens the range to 22 at stage 0 or 32 at stage 1, and a hidden 13
            // completes the check.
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

                // Here the integer part of answer 11 must exceed 5 (for example "8.00" gives 8),
                // and the range must still be below 22, meaning the remedial questions were not
                // reached.
                if (!SubQuestionContents.get(11).equals("") && !SubQuestionContents.get(11).equals("Empty")
                        && Integer.parseInt(SubQuestionContents.get(11).split("\\.")[0]) > 5 && _range < 22) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
                    builder.setTitle("Degree of Risk - moderate or above");
                    builder.setMessage("Would you like to reassess the degree of risk?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Reassessing hides 13 to 21, marks them "Empty" and re-enables 0 to
                            // 10.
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
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Keeping the score shows 13 to 21 and locks 0 to 10, except 4 to 6.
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
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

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
                    builder.setPositiveButton(R.string.words_yes, new DialogInterface.OnClickListener() {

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
                    builder.setNegativeButton(R.string.words_no, new DialogInterface.OnClickListener() {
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
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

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
            // Other reports use the same second-question sync for question 0, with a reload when
            // the answer matches no label.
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

                    // Outside Legionella the answers are saved and the list rebuilt, then the
                    // conditions of visible or force-processed questions run with justPrompts
                    // true. Their database-side effects, such as header updates and generated
                    // questions, are therefore applied to the rebuilt list before the save below.
                    if (!ReportTitle.equals("Legionella Risk Assessment")) {
                        saveItem(true);
                        List = initialiseSubQuestions();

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
                        // processed, in onPreExecute on the UI thread. Saving waits for
                        // onPostExecute, which also runs on the UI thread.
                        new AsyncTask<Void, Void, Void>() {

                            protected void onPreExecute() {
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
                            }

                            protected Void doInBackground(Void... arg0) {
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
                        // Returns so the synchronous save below does not also run; the task saves
                        // and finishes on its own.
                        return;
                    }
                }
            }

            // Outside Legionella the save runs directly; when saveItem returns false the activity
            // stays open with the reason shown.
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
                // Legionella passes the conditions of every item to processConditions in
                // onPreExecute, on the UI thread. saveItem and myFinish run in onPostExecute on the
                // UI thread, only after that loop ends.
                new AsyncTask<Void, Void, Void>() {

                    protected void onPreExecute() {
                        for (int i = 0; i < List.size(); i++) {
                            processConditions(i, List.get(i).conditions, false);
                        }
                    }

                    protected Void doInBackground(Void... arg0) {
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
                // As above, the task owns the save and the finish.
                return;
            }

        }
    }

    // Type 30 radio question with associated values. optionValues are the button texts and
    // optionLabels the stored answers at the same index, so choosing the second button stores
    // optionLabels[1]. choiceTexts and choiceIndexes hold the label/ItemID pairs of its second
    // questions.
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

    // Choice question of types 27 and 28, with choices as the button or spinner texts. labels and
    // codes pair an answer with the ItemID it queues as a second question.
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

    // Question carrying a calc identifier in answer, such as "3.1" from a "#3.1#" prefix of its
    // field options, with "-1" meaning none. prepareEquation finds the question an equation refers
    // to by comparing against this value, so it is an identifier, not the user's answer.
    private class CalcItem extends QuestionItem {
        public String answer = "-1";

        public CalcItem(int reportItemId, int itemId, String questionText, int numerationType, boolean hidden,
                        TextPair[] options, Condition[] conditions, String answer, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, numerationType, hidden, options, conditions, guidanceNotes,
                    sortOrder);

            this.answer = answer;
        }
    }

    // Button question of type 42. answerText holds the SectionOptions string, which saveItem
    // passes to an OptionsLoadTask once the button has been pressed.
    private class ButtonItem extends QuestionItem {
        String answerText;

        public ButtonItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options,
                          Condition[] conditions, String answerText, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, 42, hidden, options, conditions, guidanceNotes, sortOrder);

            this.answerText = answerText;
        }
    }

	// Question types
	static final int ASB = 2;
	// 22 is the checkbox row; the mandatory checks count it as answered unless its stored text is
	// exactly "false".
	static final int RTI = 22;
	// 27 is the radio choice row. On save, a real answer whose question has a section-options
	// label starts an OptionsLoadTask.
	static final int TBL = 27;
	// 31 is the total row with an equals button; save recalculates it only when it is visible.
	static final int TCU = 31;
	// 34 gets no row: the adapter copies its Answer option into the answers, and it does not mark
	// a non-mandatory item as answered.
	static final int TNR = 34;
	// 35 is a calculated value without a row. It is recalculated on save and its conditions run
	// even when it is hidden.
	static final int TPB = 35;
	// 42 is the button row whose press applies its section options on save.
	static final int BUD = 42;

	// Writes the item back in stages. It rebuilds parent answers, recalculates calculated values
	// and starts section-options tasks, runs the mandatory check, runs conditions with justPrompts
	// true, and then stores each question's options/conditions XML and answer. It returns false
	// when the mandatory check fails (nothing further is written) or when a section-options task
	// was started.
	private boolean saveItem(boolean showErrors)
	{

			// The distinct ParentSubQPos values above 0 name the 1-based parents whose answers are
			// rebuilt below from their children, so those answers are emptied first. For example,
			// a value of 2 clears SubQuestionContents[1].
			SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);

			Cursor itemCursor = db.query(true, "reportitem", new String[]{"ParentSubQPos"}, "ReportID = ? AND ItemID = ? AND (ParentSubQPos " +
					"IS NOT NULL AND ParentSubQPos > 0 )", new String[] { String.valueOf(ReportID), String.valueOf(ItemID)}, null, null, null, null);

			// Remove previous entries where necessary
			while(itemCursor.moveToNext())
				if(itemCursor.getInt(0) > 0)
					SubQuestionContents.set((itemCursor.getInt(0) - 1), "");

			itemCursor.close();
			db.close();

		{
			// Append each sub question's answer to its parent question's answer
			for (int Loop = 0; Loop < SubQuestionContents.size(); Loop++)
			{
				// A child's answer is appended to its parent's, with "Empty" read as "" and a
				// newline added when the next question also has a parent. Children at indexes 2
				// and 3 with sortOrder 2 and answers "a" and "b" give the parent at index 1 the
				// answer "a\nb".
				if (List.get(Loop).sortOrder > 0)
				{
					String temp = SubQuestionContents.get(List.get(Loop).sortOrder - 1);
					if (temp.equals("Empty"))
						temp = "";

					String temp2 = SubQuestionContents.get(Loop);
					if (temp2.equals("Empty"))
						temp2 = "";
					SubQuestionContents.set(List.get(Loop).sortOrder - 1, temp + temp2
							+ (Loop + 1 < SubQuestionContents.size() ? (List.get(Loop + 1).sortOrder != 0 ? "\n" : "") : ""));
				}
			}
		}
		QuestionItem item;
		// Starts true and becomes false once any section-options task is started, which tells the
		// caller not to finish.
		boolean bProcessItems = true;

		String answer;

		// Stops at the placeholder or at the first photo-only question (type 2); questions after
		// either are not recalculated in this pass.
		for (int Loop = 0; Loop < List.size(); Loop++)
		{
			if (List.get(Loop).itemType == 150 || List.get(Loop).itemType == ASB)
			{
				break;
			}

			// The degree-of-risk answer may carry HTML guidance that processConditions appended
			// after "<br>". Only the part before it is saved, so "Moderate<br><b>..." is stored as
			// "Moderate".
			if (ReportTitle.equals("PUWER RISK ASSESSMENT V2") && List.get(Loop).questionText.equals("Degree of Risk"))
			{
				int ArrowPos = SubQuestionContents.get(Loop).indexOf("<br>");
				if (ArrowPos > -1)
				{
					SubQuestionContents.set(Loop, SubQuestionContents.get(Loop).substring(0, ArrowPos));
				}
			}

			item = List.get(Loop);
			answer = SubQuestionContents.get(Loop);
			// A type 27 answer whose question has a section-options label starts the task that
			// applies that answer's visibility changes. The task finishes the activity itself, so
			// this method returns false to keep the caller from finishing too.
			if(!ReportTitle.equals("Legionella Risk Assessment") && item.itemType == TBL)
			{
				MultiChoiceItem multiChoiceItem = (MultiChoiceItem) item;

				if(showErrors && answer != null && !answer.equals("Empty") && multiChoiceItem.label != null && multiChoiceItem.label.length() > 0)
				{
					// deal with section options ...
					HasSectionOptions = true;
					OptionsLoadTask optionsLoadTask = new OptionsLoadTask(answer, multiChoiceItem.label);
					optionsLoadTask.execute();
					bProcessItems = false;
				}
			}
			else if (item.itemType == BUD)
			{
				ButtonItem buttonItem = (ButtonItem)item;

				if (showErrors && answer != null && !answer.equals("Empty") && !TextUtils.isEmpty(buttonItem.answerText))
				{
					// deal with section options ...
					HasSectionOptions = true;
					OptionsLoadTask optionsLoadTask = new OptionsLoadTask(answer, buttonItem.answerText);
					optionsLoadTask.execute();
					bProcessItems = false;
				}
			}
			else if ((item.itemType == TCU || item.itemType == TPB))
			{
				// Calculated questions are recomputed unless an "Enabled" or "AutoCalc" option is
				// "false". A type 35 value is recomputed even when hidden; a type 31 total only
				// when visible.
				boolean isCalc = true;

				if (List.get(Loop).options != null)
				{
					for (int Loop2 = 0; Loop2 < List.get(Loop).options.length; Loop2++)
					{
						if ((List.get(Loop).options[Loop2].first.equals("Enabled") || List.get(Loop).options[Loop2].first
								.equals("AutoCalc")) && List.get(Loop).options[Loop2].second.equals("false"))
						{
							isCalc = false;
							break;
						}
					}
				}

				if (isCalc && (item.itemType == TPB || !item.hidden))
				{
					// processCalcResult stores only numeric results and runs the question's
					// conditions in memory when showErrors is true.
					processCalcResult(Loop, processEquation(((EquationItem) List.get(Loop)).equation,
							((EquationItem) List.get(Loop)).calcInputs), showErrors);
				}
			}
		}

		//manQ check
		if (!ReportTitle.equals("Legionella Risk Assessment"))
		{
			//see if all questions manQ questions are answered
			if (isManQ && showErrors)
			{
				// Each group counts as answered when one member has real text, is a checkbox not
				// holding "false", or is hidden. numUnanswered is raised once for each such group,
				// so the item is answered when it equals the number of groups; having no groups at
				// all also counts as answered.
				ArrayList<short[]> outstandingQuestions = new ArrayList<short[]>();
				short numUnanswered = 0;
				boolean bFullyAnswered;

				//go through all harvested manQ questions
				for (short Loop = 0; Loop < MQSQs.size(); Loop++)
				{
					short[] MQSQ = MQSQs.get(Loop);

					if (MQSQ != null)
					{
						bFullyAnswered = false;
						for (short Loop2 = 0; Loop2 < MQSQ.length; Loop2++)
						{
							// Read with Java precedence, this is three alternatives joined by ||:
							// a non-checkbox with text other than "" and "Empty", a checkbox whose
							// text is not "false", or a hidden member.
							if (SubQuestionContents.get(MQSQ[Loop2]) != null
									&& SubQuestionContents.get(MQSQ[Loop2]).length() > 0
									&& !SubQuestionContents.get(MQSQ[Loop2]).equals("Empty")
									&& List.get(MQSQ[Loop2]).itemType != RTI || List.get(MQSQ[Loop2]).itemType == RTI
									&& !SubQuestionContents.get(MQSQ[Loop2]).equals("false")
									|| List.get(MQSQ[Loop2]).hidden)
							{
								numUnanswered++;
								bFullyAnswered = true;
								break;
							}
						}

						if (!bFullyAnswered)
							outstandingQuestions.add(MQSQ);
					}
				}

				// The result is written to the header before any message appears, so the stored
				// answered state is updated even when the save is refused.
				bQuestionAnswered = numUnanswered == MQSQs.size();

				//write new info to xml
				//save
				saveManQ(bQuestionAnswered, (short) 0);

				//show result message
				if (manByQuestion && !bQuestionAnswered)
				{
					//show error
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Shown only when the item is checked per question; otherwise the save
					// continues with the item stored as not answered.
					builder.setTitle("Outstanding Questions");

					// Each unsatisfied group is listed on its own, with members joined by " Or"
					// and an empty label replaced by the item name. A group [5, 6] labelled Make
					// and Model shows "\"Make\" Or" on one line and "\"Model\"" on the next.
					StringBuilder message = new StringBuilder();
					for (short Loop = 0; Loop < outstandingQuestions.size(); Loop++)
					{
						for (int Loop2 = 0; Loop2 < outstandingQuestions.get(Loop).length; Loop2++)
						{
							String label = List.get(outstandingQuestions.get(Loop)[Loop2]).questionText;
							if (label.length() == 0)
								label = ItemName;
							message.append("\"" + label + "\"");
							if (Loop2 < outstandingQuestions.get(Loop).length - 1)
								message.append(" Or\n");
							else if (outstandingQuestions.get(Loop).length > 1)
								message.append("\n");
						}
						message.append("\n");
					}
					builder.setMessage("You need to answer the following questions before you can save:\n\n" + message.toString());
					builder.setNegativeButton("Close", null);
					builder.show();

					// Returning here skips the condition pass and every answer write; the user
					// must answer the listed questions and save again.
					return false;
				}

			}
			else
			{
				//otherwise save as not answered
				saveManQ(false, (short) 0);
			}
		}

		//now process all the conditions ... (before the item loop, so that a generated question's
		// ItemID and GeneratedCreated flag, set on its holder here, are saved with the answers)
		for (int Loop = 0; Loop < List.size(); Loop++)
		{
			boolean process;
			// Visible questions and type 35 values run their conditions, as do hidden questions
			// marked "ForceProcess".
			if (!List.get(Loop).hidden || List.get(Loop).itemType == TPB)
			{
				process = true;
			}
			else
				process = false;

			if (List.get(Loop).options != null)
			{
				for (int Loop2 = 0; Loop2 < List.get(Loop).options.length; Loop2++)
				{
					if (List.get(Loop).options[Loop2].first.equals("ForceProcess") && List.get(Loop).options[Loop2].second.equals("true"))
					{
						process = true;
					}
				}
			}

			if (process)
			{
				// justPrompts true means database effects only: header updates, other items' rows,
				// and generated questions that are created or removed.
				processConditions(Loop, List.get(Loop).conditions, true);
			}
		}

		//item loop
		for (int Loop = 0; Loop < List.size(); Loop++)
		{
			// The placeholder ends the loop, so it is never written.
			if (List.get(Loop).itemType == 150)
			{
				break;
			}

			item = List.get(Loop);
			//deal with options...
			if (List.get(Loop).options == null || List.get(Loop).options.length == 0)
			{
				// A question without options gets a single "Hidden" option, so the XML stored for
				// it records its visibility.
				List.get(Loop).options = new TextPair[1];
				List.get(Loop).options[0] = new TextPair();
				List.get(Loop).options[0].first = "Hidden";

				if (List.get(Loop).hidden)
				{
					List.get(Loop).options[0].second = "true";
				}
				else
				{
					List.get(Loop).options[0].second = "false";
				}
			}

			if ((List.get(Loop).options != null && List.get(Loop).options.length > 0)
					|| (List.get(Loop).conditions != null && List.get(Loop).conditions.length > 0))
			{
				try
				{
					// Builds an <XML> root holding a <Conditions> part and a <Properties> part.
					// Each Condition has an optional equation attribute and a value attribute;
					// each Affected child has positionName and positionValue; each Property has a
					// name attribute and text. initialiseSubQuestions parses this layout back and
					// reads a property's name as its first attribute, so "name" must stay the only
					// attribute of a Property element.
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

					Document xmlDoc = docBuilder.newDocument();

					Element root = xmlDoc.createElement("XML");
					xmlDoc.appendChild(root);

					// Conditions
					if (List.get(Loop).conditions != null)
					{
						Element conditionsRoot = xmlDoc.createElement("Conditions");

						root.appendChild(conditionsRoot);

						Element[] conditionEs = new Element[List.get(Loop).conditions.length];

						for (int LoopCond = 0; LoopCond < List.get(Loop).conditions.length; LoopCond++)
						{
							conditionEs[LoopCond] = xmlDoc.createElement("Condition");

							if (List.get(Loop).conditions[LoopCond].label != null)
								conditionEs[LoopCond].setAttribute("equation", List.get(Loop).conditions[LoopCond].label);
							// The value attribute is written for every condition; the parser
							// requires it when reading the XML back.
							conditionEs[LoopCond].setAttribute("value", List.get(Loop).conditions[LoopCond].value);

							conditionsRoot.appendChild(conditionEs[LoopCond]);

							Element[] affectedItemEs = new Element[List.get(Loop).conditions[LoopCond].groups.length];

							for (int LoopGroup = 0; LoopGroup < List.get(Loop).conditions[LoopCond].groups.length; LoopGroup++)
							{
								affectedItemEs[LoopGroup] = xmlDoc.createElement("Affected");

								affectedItemEs[LoopGroup].setAttribute("positionName",
										List.get(Loop).conditions[LoopCond].groups[LoopGroup].position.first);
								affectedItemEs[LoopGroup].setAttribute("positionValue",
										List.get(Loop).conditions[LoopCond].groups[LoopGroup].position.second);

								conditionEs[LoopCond].appendChild(affectedItemEs[LoopGroup]);

								Element[] propertyEs = new Element[List.get(Loop).conditions[LoopCond].groups[LoopGroup].options.length];

								for (int LoopOption = 0; LoopOption < List.get(Loop).conditions[LoopCond].groups[LoopGroup].options.length; LoopOption++)
								{
									propertyEs[LoopOption] = xmlDoc.createElement("Property");
									propertyEs[LoopOption].setAttribute("name",
											List.get(Loop).conditions[LoopCond].groups[LoopGroup].options[LoopOption].first);
									propertyEs[LoopOption].setTextContent(
											List.get(Loop).conditions[LoopCond].groups[LoopGroup].options[LoopOption].second);

									affectedItemEs[LoopGroup].appendChild(propertyEs[LoopOption]);
								}
							}
						}
					}

					// Options
					if (List.get(Loop).options != null)
					{
						Element itemPropertiesRoot = xmlDoc.createElement("Properties");

						root.appendChild(itemPropertiesRoot);

						// Properties follow the question's options in order, one Property element
						// each.
						Element[] propertyEs = new Element[List.get(Loop).options.length];

						for (int LoopOption = 0; LoopOption < List.get(Loop).options.length; LoopOption++)
						{
							propertyEs[LoopOption] = xmlDoc.createElement("Property");

							if (LoopOption < List.get(Loop).options.length)
							{
								propertyEs[LoopOption].setAttribute("name", List.get(Loop).options[LoopOption].first);
								// The Hidden property is written from the hidden flag, not from
								// the option text, so visibility changed directly on the question
								// is what gets saved.
								if (List.get(Loop).options[LoopOption].first.equals("Hidden"))
									propertyEs[LoopOption].setTextContent(List.get(Loop).hidden ? "true" : "false");
								else
									propertyEs[LoopOption].setTextContent(List.get(Loop).options[LoopOption].second);
							}

							itemPropertiesRoot.appendChild(propertyEs[LoopOption]);
						}
					}
					// The document is built programmatically, so it has no whitespace text nodes.
					// initialiseSubQuestions treats every child of Properties as a property and
					// relies on that.
					try
					{
						// Serialize the document to a string

						DOMSource domSource = new DOMSource(xmlDoc);
						StreamResult streamResult = new StreamResult(new ByteArrayOutputStream());

						TransformerFactory tf = TransformerFactory.newInstance();
						Transformer serializer = tf.newTransformer();
						// No XML declaration is written, so the stored text starts with the <XML>
						// root element.
						serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
						try
						{
							serializer.transform(domSource, streamResult);

							byte[] bytes = ((ByteArrayOutputStream) streamResult.getOutputStream()).toByteArray();

							String xml = new String(bytes);

							try
							{
								Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
								UpdateBuilder<ReportItem, Object> updateBuilder = reportItemDao.updateBuilder();

								// set the criteria like you would a QueryBuilder
								updateBuilder.where().eq("ReportItemID", item.reportItemId);
								// update the value of your field(s)
								updateBuilder.updateColumnValue("SubQuestionXML", xml);

								// Only the SubQuestionXML column of this question's row is
								// changed.
								PreparedUpdate<ReportItem> preparedUpdate = updateBuilder.prepare();

								reportItemDao.update(preparedUpdate);
							}
							catch (SQLException e)
							{
								e.printStackTrace();
								new ErrorDialog(ReportEditItem.this, e.toString());
							}
						}
						catch (TransformerException e)
						{
							e.printStackTrace();
						}
					}
					catch (TransformerConfigurationException e)
					{
						e.printStackTrace();
					}
					catch (TransformerFactoryConfigurationError e)
					{
						e.printStackTrace();
					}
				}
				catch (ParserConfigurationException e)
				{
					e.printStackTrace();
				}
			}
			//end options

			//NDC report special update
			if (ReportTitle.equals("NDC Compliance") && SubQuestionContents.size() == 15 && Loop == SubQuestionContents.size() - 1)
			{
				// In the NDC Compliance report, when the item has exactly 15 answers, the last
				// pass derives answer 12. It copies answer 10 when answer 13 is a non-zero number,
				// uses "0" otherwise, and writes the result to the row named "Applicable Default
				// Score". For answer 13 "2" and answer 10 "3" the stored score is "3". An answer
				// 13 other than "Empty" must parse as a float.
				SubQuestionContents.set(12,
						!SubQuestionContents.get(13).equals("Empty") && Float.parseFloat(SubQuestionContents.get(13)) != 0.0f ?
								SubQuestionContents.get(10) : "0");

				try
				{
					Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
					UpdateBuilder<ReportItem, Object> updateBuilder = reportItemDao.updateBuilder();

					// set the criteria like you would a QueryBuilder
					updateBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID).and().eq("FieldName", "Applicable Default Score");
					// update the value of your field(s)
					updateBuilder.updateColumnValue("FieldAnswer", SubQuestionContents.get(12));

					PreparedUpdate<ReportItem> preparedUpdate = updateBuilder.prepare();

					reportItemDao.update(preparedUpdate);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					new ErrorDialog(ReportEditItem.this, e.toString());
				}
			}

			//Contents Special (All)
			answer = SubQuestionContents.get(Loop);
			// "Empty" answers are not written, so a question that was never answered keeps
			// whatever its row already holds.
			if (answer != null && !answer.equals("Empty"))
			{
				//save answer
				try
				{
					Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
					QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
					queryBuilder.where().eq("ReportItemID", item.reportItemId);
					// The row is fetched by ReportItemID and updated as a whole with the new
					// answer.
					ReportItem reportItem = reportItemDao.query(queryBuilder.prepare()).get(0);
					reportItem.FieldAnswer = answer;

					reportItemDao.update(reportItem);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					new ErrorDialog(ReportEditItem.this, e.toString());
				}

				// For an item that is not mandatory, any real answer to a question other than the
				// types 34 and 35 marks it answered.
				if(!isManQ && (List.get(Loop).itemType != TNR && List.get(Loop).itemType != TPB))
				{
					bQuestionAnswered = true;
				}
			}
			//Special case
			else if(item.itemType == ASB)
			{
				// A photo-only question counts as answered when the item has at least one photo.
				bQuestionAnswered = getPhotosAmt() > 0;
			}
		}

		return bProcessItems;
	}

	// Checks only the group whose key cell is originCellPos. If any member is answered or hidden,
	// it stores answered. Otherwise it stores not answered and, when checking per question, lists
	// the group's questions and returns false. When the item is not mandatory or errors are off,
	// it stores answered and returns true; a cell with no group stores nothing and returns true.
	final boolean processManQ(boolean showErrors, int originCellPos)
	{
		boolean popup = true;
		if (isManQ && showErrors)
		{
			short[] MQSQ = null;
			for (short LoopA = 0; LoopA < MQSQs.size(); LoopA++)
			{
				if (originCellPos == MQSQs.get(LoopA)[0])
				{
					MQSQ = MQSQs.get(LoopA);
					break;
				}
			}

			if (MQSQ != null)
			{
				// Loop2 stops at the first satisfied member, so Loop2 < MQSQ.length means the
				// group is satisfied.
				short Loop2 = 0;
				//look for any question in the group that has content
				for (; Loop2 < MQSQ.length; Loop2++)
				{
					if ((SubQuestionContents.get(MQSQ[Loop2]) != null
							&& !SubQuestionContents.get(MQSQ[Loop2]).equals("") && !SubQuestionContents.get(MQSQ[Loop2]).equals("Empty")
							&& List.get(MQSQ[Loop2]).itemType != RTI) || (List.get(MQSQ[Loop2])
							.itemType == RTI && !SubQuestionContents.get(MQSQ[Loop2]).equals("false")) || List.get(MQSQ[Loop2]).hidden)
					{
						break;
					}
				}

				if (Loop2 < MQSQ.length)
				{
					//write new info to xml
					//save
					saveManQ(true, (short) 0);

					popup = true;
				}
				else
				{
					//save
					saveManQ(false, (short) 0);

					//show result message
					if (manByQuestion)
					{
						//show error
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Outstanding Questions");
						String message = "";

						for (Loop2 = 0; Loop2 < MQSQ.length; Loop2++)
							message = message + List.get(MQSQ[Loop2]).questionText + "\n";

						// Unlike saveItem's message, this one lists the raw question texts, one
						// per line, without replacing empty ones.
						builder.setMessage("You need to answer at least one of the following questions before you can save:\n" + message);
						builder.setNegativeButton("Close", null);

						final AlertDialog dialog = builder.create();
						dialog.show();

						popup = false;
					}
				}
			}
		}
		else
		{
			//save
			saveManQ(true, (short) 0);
		}

		return popup;
	}

	// Writes the mandatory-question state to the header's ManQOptions as a <ManQ Enabled Answered
	// ByQuestion> element holding one ManQSubQ per cell. The booleans are written as "True" and
	// "False", with capitals.
	private void saveManQ(boolean isAnswered, short GroupID)
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document manQXMLDoc = docBuilder.newDocument();

			Element manQ = manQXMLDoc.createElement("ManQ");
			manQ.setAttribute("Enabled", isManQ ? "True" : "False");
			manQ.setAttribute("Answered", isAnswered ? "True" : "False");
			manQ.setAttribute("ByQuestion", manByQuestion ? "True" : "False");
			manQXMLDoc.appendChild(manQ);

			Element manQSubQs = manQXMLDoc.createElement("ManQSubQs");
			// One element is created per cell, so a group of three cells yields three ManQSubQ
			// elements.
			List<Element> subQs = new ArrayList<Element>();
			if (MQSQs != null)
			{
				for (short LoopA = 0; LoopA < MQSQs.size(); LoopA++)
				{
					subQs.add(manQXMLDoc.createElement("ManQSubQ"));
					subQs.get(subQs.size() - 1).setAttribute("CellPos", Short.toString(MQSQs.get(LoopA)[0]));

					// Only members of multi-cell groups get a GroupID, one per group counting up
					// from the one passed in. For example, [[3],[5,6],[7,8]] with GroupID 0 gives
					// CellPos 3, CellPos 5 and 6 GroupID 0, and CellPos 7 and 8 GroupID 1.
					if (MQSQs.get(LoopA).length > 1)
					{
						subQs.get(subQs.size() - 1).setAttribute("GroupID", Short.toString(GroupID));
						manQSubQs.appendChild(subQs.get(subQs.size() - 1));
						for (short LoopB = 1; LoopB < MQSQs.get(LoopA).length; LoopB++)
						{
							subQs.add(manQXMLDoc.createElement("ManQSubQ"));
							subQs.get(subQs.size() - 1).setAttribute("CellPos", Short.toString(MQSQs.get(LoopA)[LoopB]));
							subQs.get(subQs.size() - 1).setAttribute("GroupID", Short.toString(GroupID));
							manQSubQs.appendChild(subQs.get(subQs.size() - 1));
						}
						GroupID++;
					}
					else
					{
						manQSubQs.appendChild(subQs.get(subQs.size() - 1));
					}
				}
			}

			manQ.appendChild(manQSubQs);

			try
			{
				// Serialize the document to a string

				DOMSource domSource = new DOMSource(manQXMLDoc);
				StreamResult streamResult = new StreamResult(new ByteArrayOutputStream());

				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer serializer = tf.newTransformer();
				serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				try
				{
					serializer.transform(domSource, streamResult);

					byte[] bytes = ((ByteArrayOutputStream) streamResult.getOutputStream()).toByteArray();

					String xml = new String(bytes);

					try
					{
						// Updates only this item's header row; a failure is shown in an
						// ErrorDialog.
						Dao<ReportItemHeader, Object> reportHeaderDao = getHelper().getReportItemHeaderDao();
						UpdateBuilder<ReportItemHeader, Object> updateBuilder = reportHeaderDao.updateBuilder();

						// set the criteria like you would a QueryBuilder
						updateBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID);
						// update the value of your field(s)
						updateBuilder.updateColumnValue("ManQOptions", xml);

						PreparedUpdate<ReportItemHeader> preparedUpdate = updateBuilder.prepare();

						reportHeaderDao.update(preparedUpdate);
					}
					catch (SQLException e)
					{
						e.printStackTrace();
						new ErrorDialog(ReportEditItem.this, e.toString());
					}
				}
				catch (TransformerException e)
				{
					e.printStackTrace();
				}
			}
			catch (TransformerConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (TransformerFactoryConfigurationError e)
			{
				e.printStackTrace();
			}
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
	}
	
	// Resolves an equation's references and returns {equation, inputs}: the equation cut to its
	// outer parentheses with "#this#" replaced, and a list of GroupedCalcInput. The input values
	// are list indexes in quotes, or database answers prefixed with "v" when no question in the
	// list matched. listOverride lets initialiseSubQuestions pass the list it is still building.
	private Object[] prepareEquation(final int currentID, String currentEquation, List<QuestionItem> listOverride) {
		final ArrayList<GroupedCalcInput> result = new ArrayList<GroupedCalcInput>();
		
		final List<QuestionItem> myList = listOverride == null ? List : listOverride;
		
		// Cut the equation after the parenthesis that closes the opening one
		int idParenCount = 1;
		// The equation must start with '('; if no closing parenthesis matches, only that first
		// character is kept. "(#1#*2)#rest" is cut to "(#1#*2)".
		int endIndex = 1;
		for(int i = 1; i < currentEquation.length(); i++) {
		    if(currentEquation.charAt(i) == '(') {
		        idParenCount++;
		    } else if(currentEquation.charAt(i) == ')') {
		        idParenCount--;
		        if(idParenCount == 0) {
		            endIndex = i + 1;
		            break;
		        }
		    }
		}

		currentEquation = currentEquation.substring(0, endIndex);
		final ArrayList<String> calcIDs = new ArrayList<String>();
		
		int index = 0;
		// Walks the '#'-delimited identifiers from left to right. The walk stops when no further
		// '#' exists, or when the next '#' sits directly before the first ')'.
		while(true) {
			final int startIndex = currentEquation.indexOf('#', index) + 1;
			
			if(startIndex == currentEquation.indexOf(')') || startIndex == 0)
				break;
			endIndex = currentEquation.indexOf('#', startIndex);
			if(endIndex > -1) {
				final String id = currentEquation.substring(startIndex, endIndex);
								
				// A calculated question refers to itself by its own identifier when it has one, so
				// "#this#" on a question whose identifier is "2.3" becomes "#2.3#" and is resolved
				// like any other reference. Otherwise its current answer is written inline between
				// '|' characters.
				if(id.equals("this")) {
					if(myList.get(currentID) instanceof CalcItem && !((CalcItem)myList.get(currentID)).answer.contains("-1")) {
						calcIDs.add(((CalcItem)myList.get(currentID)).answer);
						currentEquation = currentEquation.replaceAll("#this#", "#" + ((CalcItem)myList.get(currentID)).answer + "#");
					} else
						currentEquation = currentEquation.replace("#this#", "|" + SubQuestionContents.get(currentID) + "|");
					
					// The replacement changes the string's length, so its closing '#' or '|' has
					// to be found again.
					endIndex = currentEquation.indexOf(currentEquation.charAt(startIndex - 1), startIndex);
				} else
					calcIDs.add(currentEquation.substring(startIndex, endIndex));
			}
			
			index = endIndex + 1;
		}
		
		// Only CalcItem and its direct subclasses carry identifiers; an item's list index becomes
		// the value passed on.
		if(currentEquation.length() > 0) {
			for(int x = 0; x < myList.size(); x++) {
				if((myList.get(x)).getClass().equals(CalcItem.class) || (myList.get(x)).getClass().getSuperclass().equals(CalcItem.class)) {
					for(int i = 0; i < calcIDs.size(); i++) {
						final String byGroup = ((CalcItem)myList.get(x)).answer.split("\\.")[0];
						// An item matches an identifier exactly, or by group when the identifier
						// has no dot, so "3" matches items "3.1" and "3.2". Each item contributes
						// at most once, under the first identifier it matches.
						if(((CalcItem)myList.get(x)).answer.equals(calcIDs.get(i)) || (calcIDs.get(i).split("\\.").length == 1 && byGroup.equals(calcIDs.get(i)))) {
							processCalcIDs(calcIDs.get(i), ((CalcItem)myList.get(x)).answer, "\"" + String.valueOf(x) + "\"", myList.get(x).reportItemId, result);
							break;
						}
					}
				}
			}
			
			// With nothing matched in this item, the other items of the same report are searched
			// instead, and their stored answers become "v"-marked values.
			if(result.size() == 0) {
				// If this has no calc dependencies to SELF, check for possible inter-dependencies
				String query = "SELECT ReportItemID, FieldAnswer, FieldOptions FROM ReportItem WHERE ReportID=? AND ItemID <> ? AND FieldOptions LIKE ?";
				final SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor;
				String[] args = new String[] { String.valueOf(ReportID), String.valueOf(ItemID), null };
				
				for(int i = 0; i < calcIDs.size(); i++) {
					// The LIKE pattern finds rows whose FieldOptions start with the identifier:
					// "#3.1#%" for a dotted one and "#3.%#%" for a group. The row's own identifier
					// is read back from between its first two '#' characters.
					args[2] = "#" + calcIDs.get(i) + (calcIDs.get(i).contains(".") ? "#%" : ".%#%");
					cursor = db.rawQuery(query, args);
					while(cursor.moveToNext()) {
						// This item's value depends on an answer received when another item was active.  We need to grab the values from the report's database.
						processCalcIDs(calcIDs.get(i), cursor.getString(2).substring(1, cursor.getString(2).indexOf("#", 1)), "v\"" + cursor.getString(1) + "\"", cursor.getInt(0), result);
					}
					
					cursor.close();
				}
				
				db.close();
			}
		}
		
		return new Object[] { currentEquation, result };
	}
	
	// Adds one matched value to result. The conditional flag comes from IsConditional of the
	// header that owns the matched row, except that items queued as second questions count as not
	// conditional.
	private void processCalcIDs(String id1, String resultID, String resultValue, int resultReportItemID, ArrayList<GroupedCalcInput> result) {
		boolean conditional = false;
		
		try {
			// The report and row IDs are integers placed directly into the query text.
			final List<String[]> resultList = getHelper().getReportItemHeaderDao().queryForAllRaw("SELECT IsConditional, [ReportItemHeader].ItemID FROM [ReportItemHeader] INNER JOIN [ReportItem] ON [ReportItemHeader].ItemID = [ReportItem].ItemID WHERE [ReportItemHeader].ReportID = " + ReportID + " AND [ReportItem].ReportItemID = " + resultReportItemID).getResults();
			if(resultList != null && resultList.size() > 0 && !SecondQuestionsToLoad.contains(Integer.parseInt(resultList.get(0)[1])))
				conditional = resultList.get(0)[0].equals("0") ? false : true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// A group identifier merges its values into the last input of the same group, so id "3"
		// matching indexes 4 and 5 yields one input with the value "\"4\",\"5\"" and one flag per
		// value. A dotted identifier always gets its own input.
		if(id1.split("\\.").length == 1) {
			final String groupID =  resultID.split("\\.")[0];
			int index = -1;
			for(int j = result.size() - 1; j > -1; j--) {
				if(groupID.equals(result.get(j).ID.split("\\.")[0])) {
					index = j;
					break;
				}
			}
			
			if(index > -1) {
				result.get(index).Value += "," + resultValue;
				result.get(index).Hidden.add(conditional);
			} else
				result.add(new GroupedCalcInput(id1, resultValue, conditional));
		} else
			result.add(new GroupedCalcInput(id1, resultValue, conditional));
	}
	
	// Turns each input's references into values and evaluates the equation. An index is replaced
	// by that question's answer, a "v" value is used as it is, and "Empty" becomes an empty
	// string. The Calculation.calc result is cut to at most two decimals.
	private String processEquation(final String equation, final ArrayList<GroupedCalcInput> calcValues) {
		GroupedCalcInput[] values = new GroupedCalcInput[calcValues.size()];
		
		for(int i = 0; i < calcValues.size(); i++) {
			// Splits "a","b" into its values; database values v"a",v"b" become v"a","vb" first so
			// each keeps its "v" marker. The first keeps its opening quote and the last its
			// closing one until they are trimmed below.
			final String[] groupedValues = calcValues.get(i).Value.replace("\",v\"", "\",\"v").split("\",\"");
			if(groupedValues.length > 0) {
				// Remove the leading quotation mark from the first value, and the trailing quote character from the last value
				if(groupedValues[0].charAt(0) == '"')
					groupedValues[0] = groupedValues[0].substring(1);
				else if(groupedValues[0].charAt(1) == '"')
					// A value read from the database starts with v"; keep the "v" marker and drop the quote.
					groupedValues[0] = "v" + groupedValues[0].substring(2);
				groupedValues[groupedValues.length - 1] = groupedValues[groupedValues.length - 1].substring(0, groupedValues[groupedValues.length - 1].length() - 1);
			}
			
			// Hidden.get(0) seeds the new input, and the loop below adds the later flags one per
			// further value, keeping flags and values in step.
			values[i] = new GroupedCalcInput(calcValues.get(i).ID, "", calcValues.get(i).Hidden.get(0));
			String calcValue = "";
			for(int x = 0; x < groupedValues.length; x++) {
				String itemValue2;
				
				// A value without the "v" marker must be a list index, so parseInt turns it into
				// the position of the answer to read.
				if(groupedValues[x].charAt(0) != 'v')
					itemValue2 = SubQuestionContents.get(Integer.parseInt(groupedValues[x]));
				else
					itemValue2 = groupedValues[x].substring(1);
				
				calcValue += "\"" + (itemValue2.equals("Empty") ? "" : itemValue2) + "\"";
				if(x < groupedValues.length - 1)
					calcValue += ",";
				if(x > 0)
					values[i].Hidden.add(calcValues.get(i).Hidden.get(x));
			}
			values[i].Value = calcValue;
		}
		
		// values carry each input's answers as a comma-separated list of quoted strings, such as
		// "\"4\",\"\"".
		String result = Calculation.calc(equation, values);
		// The result is expected to contain a '.'. "12.3456" becomes "12.34", while "7.5", which
		// has fewer than two decimals, is kept whole.
		result = result.substring(0, result.indexOf(".") + 3 > result.length() ? result.indexOf(".") + 2 : result.indexOf(".") +  3);
		return result;
	}
	
	// Deletes the item's rows from ReportItem, ReportItemHeader, ReportActionLog and ReportPhoto,
	// in that order. Each failure is reported separately and does not stop the later deletes.
	private void deleteItem(int itemID) {
		try {
			Dao<ReportItem, Object> dataItemDao = getHelper().getReportItemDao();
			DeleteBuilder<ReportItem, Object> deleteBuilder = dataItemDao.deleteBuilder();
			deleteBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
			dataItemDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
		
		try {
			Dao<ReportItemHeader, Object> dataItemHeaderDao = getHelper().getReportItemHeaderDao();
			DeleteBuilder<ReportItemHeader, Object> deleteBuilder = dataItemHeaderDao.deleteBuilder();
			deleteBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
			dataItemHeaderDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
		
		try {
			Dao<ReportActionLog, Object> dataItemLogDao = getHelper().getReportActionLogDao();
			DeleteBuilder<ReportActionLog, Object> deleteBuilder = dataItemLogDao.deleteBuilder();
			deleteBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
			dataItemLogDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
		
		try {
			Dao<ReportPhoto, Object> dataItemPhotoDao = getHelper().getReportPhotoDao();
			DeleteBuilder<ReportPhoto, Object> deleteBuilder = dataItemPhotoDao.deleteBuilder();
			deleteBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
			dataItemPhotoDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
	}

    // Builds a new question list for this item and the queued second items, and refills
    // SubQuestionContents alongside it. It also sets photoPrompt, aLPrompt, MQSQs, fieldCount,
    // shouldReloadQuestions, SecondQuestionsToLoad (through initialiseSecondQuestion) and the
    // action-log icon. The caller must assign the result to List, since the answers now match it.
    final List<QuestionItem> initialiseSubQuestions()
    {
        // Both are recomputed from scratch on every load.
        photoPrompt = 0;
        shouldReloadQuestions = false;
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(String.valueOf(ReportID));
        arguments.add(String.valueOf(ItemID));
        // The prompt level comes from the first row returned among this item and the queued items
        // whose PhotoPrompt is 1 or 2; with no such row it stays 0. The query gains one "OR ItemID
        // = ?" per queued item.
        String sqlStr = "SELECT PhotoPrompt FROM ReportItemHeader WHERE ReportID = ? AND (PhotoPrompt = 1 OR PhotoPrompt = 2) AND (ItemID = ?";
        for(int i = 0; i<SecondQuestionsToLoad.size(); i++){
            sqlStr += " OR ItemID = ?";
            arguments.add(String.valueOf(SecondQuestionsToLoad.get(i)));
        }
        sqlStr += ")";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
        // The argument list has one entry per placeholder: the report, this item, and then each
        // queued item in order.
        Cursor dbObject = db.rawQuery(sqlStr, arguments.toArray(new String[arguments.size()]));
        if(dbObject.moveToNext()){
            photoPrompt = (byte)dbObject.getInt(0);
        }
        dbObject.close();
        db.close();
        //If action log content for item, change button image on action log button
        try
        {
            // A non-empty log turns the tick on; nothing here turns it off.
            String rs = ActionLogDial.loadActionLog(this, this.getHelper().getReportActionLogDao(),ReportID,ItemID);
            if (rs.length()>0)
            {
                btn_ActionLog.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.green_tick,0);
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            String str = e.toString();
            ErrorDialog ed = new ErrorDialog(this, str);
        }
        //Load second question names if there is any
        String[] secondQuestionNames = null;
        // Names of the queued items, in cursor order. Each name replaces the label of the first
        // question of an appended item, chosen by itemCounter below.
        if(SecondQuestionsToLoad.size()>0){
            arguments.clear();
            arguments.add(String.valueOf(ReportID));
            arguments.add(String.valueOf(SecondQuestionsToLoad.get(0)));
            sqlStr = "SELECT ItemName FROM ReportItemHeader WHERE ReportID = ? AND (ItemID = ?";
            for(int i = 1; i<SecondQuestionsToLoad.size(); i++){
                sqlStr += " OR ItemID = ?";
                arguments.add(String.valueOf(SecondQuestionsToLoad.get(i)));
            }
            sqlStr += ")";
            db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
            dbObject = db.rawQuery(sqlStr, arguments.toArray(new String[arguments.size()]));
            // The array is sized from the row count, so it holds exactly one name per row
            // returned.
            secondQuestionNames = new String[dbObject.getCount()];
            int i = 0;
            while(dbObject.moveToNext()){
                secondQuestionNames[i] = dbObject.getString(0);
                i++;
            }
            dbObject.close();
            db.close();
        }
        arguments.clear();
        arguments.add(String.valueOf(ReportID));
        arguments.add(String.valueOf(ItemID));
        // Questions come back ordered by item position and then sub-question position, so this
        // item's questions and the appended ones appear in display order.
        sqlStr = "SELECT ReportItem.ReportItemID, ReportItem.ItemID, ReportItem.FieldName, ReportItem.FieldAnswer, ReportItem.FieldType, " +
                "ReportItem.FieldOptions, ReportItem.SectionOptions, ReportItem.SubQuestionXML, ReportItem.GuidanceNotes, ReportItem.ParentSubQPos " +
                "FROM ReportItem INNER JOIN ReportItemHeader ON ReportItem.ReportID = ReportItemHeader.ReportID AND ReportItem.ItemID = ReportItemHeader.ItemID WHERE ReportItem.ReportID = ? AND (ReportItem.ItemID = ?";
        for(int i = 0; i<SecondQuestionsToLoad.size(); i++){
            sqlStr += " OR ReportItem.ItemID = ?";
            arguments.add(String.valueOf(SecondQuestionsToLoad.get(i)));
        }
        sqlStr += ") ORDER BY ItemPosition, SubQuestionPosition";
        db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
        dbObject = db.rawQuery(sqlStr, arguments.toArray(new String[arguments.size()]));
        List<ReportItem> items = new ArrayList<ReportItem>();
        ReportItem item;
        while(dbObject.moveToNext()){
            item = new ReportItem();
            item.ReportItemID = dbObject.getInt(0);
            item.ItemID = dbObject.getInt(1);
            item.FieldName = dbObject.getString(2);
            item.FieldAnswer = dbObject.getString(3);
            item.FieldType = dbObject.getInt(4);
            item.FieldOptions = dbObject.getString(5);
            item.SectionOptions = dbObject.getString(6);
            item.SubQuestionXML = dbObject.getString(7);
            item.GuidanceNotes =dbObject.getString(8);
            item.ParentSubQPos = dbObject.getInt(9);
            items.add(item);
        }
        dbObject.close();
        db.close();
        // From here on every question adds exactly one answer, and each header row generated from
        // "^^" options adds one too, so the two lists keep the same length.
        SubQuestionContents.clear();
        List<QuestionItem> sQ = new ArrayList<QuestionItem>();
        // No rows gives an empty list without a placeholder.
        if(items.size()==0){
            return sQ;
        }
        //Fetched the record set from database, now initialise questions
        int questionCount;
        int reportItemID, itemID, qPosition;
        String fieldName;
        String fieldOptions;
        String previousOptions = "";
        String subQIntAnswer;
        String supportText;
        String fieldAnswer;
        String defaultFieldAnswer;
        String[] optionValues, optionLabels, extractedName;
        Condition[] conditions;
        TextPair[] options;
        boolean hidden;
        // nextItemID is the index where the next item's questions start, and itemCounter counts
        // those starts from -1, so the first appended item reads secondQuestionNames[0].
        short itemCounter = -1;
        short nextItemID = -1;
        for(questionCount = 0; questionCount < items.size(); questionCount++){
            //Initialise requied fields
            reportItemID = items.get(questionCount).ReportItemID;
            fieldName = items.get(questionCount).FieldName;
            fieldOptions = items.get(questionCount).FieldOptions;
            supportText = items.get(questionCount).GuidanceNotes;
            qPosition = items.get(questionCount).ParentSubQPos;
            // The fallback answer when neither the row nor the XML gives one.
            subQIntAnswer = "Empty";
            //Parse sub question xml
            options = null;
            hidden = false;
            conditions = null;
            // Stored XML overrides the row. The Answer property gives the default answer unless it
            // is a placeholder ("#SectionNumber#" or "#Answer..."), "Hidden" set to true hides the
            // question, and "FieldOptions" replaces the row's field options.
            if(!TextUtils.isEmpty(items.get(questionCount).SubQuestionXML)){
                try{
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    // The XML text is turned into bytes with the platform's default charset before
                    // parsing.
                    byte[] xmls = items.get(questionCount).SubQuestionXML.getBytes();
                    Document doc = builder.parse(new ByteArrayInputStream(xmls));
                    if(doc.getElementsByTagName("Properties").getLength() > 0){
                        NodeList nodes = doc.getElementsByTagName("Properties").item(0).getChildNodes();
                        options = new TextPair[nodes.getLength()];
                        int opCounter;
                        for(opCounter = 0; opCounter < nodes.getLength(); opCounter++){
                            options[opCounter] = new TextPair();
                            // The property name is taken from the first attribute, so the
                            // Properties element must contain only Property elements, as saveItem
                            // writes it.
                            options[opCounter].first = nodes.item(opCounter).getAttributes().item(0).getNodeValue();
                            options[opCounter].second = nodes.item(opCounter).getTextContent();
                            if(options[opCounter].first.equals("Answer")){
                                if(!options[opCounter].second.equals("#SectionNumber#") && !options[opCounter].second.contains("#Answer")){
                                    subQIntAnswer = options[opCounter].second;
                                }
                            }else if(options[opCounter].first.equals("Hidden") && options[opCounter].second.equals("true")){
                                hidden = true;
                            }else if(options[opCounter].first.equals("ActionLogPrompt")){
                                // Each question's ActionLogPrompt overwrites the field, so the
                                // last question that has one decides the prompt.
                                aLPrompt = Byte.parseByte(options[opCounter].second);
                            }else if(options[opCounter].first.equals("FieldOptions")){
                                fieldOptions = options[opCounter].second;
                            }else if(options[opCounter].first.equals("IsManSQ")){
                                // "IsManSQ" set to true registers this index as a one-member group
                                // unless a group already starts here; false removes the groups
                                // keyed on it.
                                if(options[opCounter].second.toLowerCase().equals("true")){
                                    //Check if the subquestion has been entered before, if not, register its position to the list
                                    boolean notInList = true;
                                    for(int mqCounter = 0; mqCounter<MQSQs.size(); mqCounter++){
                                        if(MQSQs.get(mqCounter)[0]==(short)questionCount){
                                            notInList = false;
                                            break;
                                        }
                                    }
                                    if(notInList){
                                        MQSQs.add(new short[]{(short)questionCount});
                                    }
                                }else{
                                    for(int mqCounter = 0; mqCounter<MQSQs.size(); mqCounter++){
                                        if(MQSQs.get(mqCounter)[0]==(short)questionCount){
                                            MQSQs.remove(mqCounter);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //Load conditions stored within question for this item
                    if(doc.getElementsByTagName("Conditions").getLength() > 0){
                        // Each Condition element becomes one Condition object. Each Affected child
                        // becomes an AffectedItem holding its positionName and positionValue, with
                        // its Property children as options.
                        NodeList nodes = doc.getElementsByTagName("Conditions").item(0).getChildNodes();
                        conditions = new Condition[nodes.getLength()];
                        int opCounter;
                        for(opCounter = 0; opCounter < nodes.getLength(); opCounter++){
                            conditions[opCounter] = new Condition();
                            conditions[opCounter].label = nodes.item(opCounter).getAttributes().getNamedItem("equation") == null?null:nodes.item(opCounter).getAttributes().getNamedItem("equation").getNodeValue();
                            // The value attribute must be present, since its node is dereferenced
                            // without a check; the equation attribute may be absent and then gives
                            // a null label.
                            conditions[opCounter].value = nodes.item(opCounter).getAttributes().getNamedItem("value").getNodeValue();
                            NodeList groupNodes = nodes.item(opCounter).getChildNodes();
                            conditions[opCounter].groups = new AffectedItem[groupNodes.getLength()];
                            int opPosition = 0;
                            for(opPosition = 0; opPosition < groupNodes.getLength(); opPosition++){
                                conditions[opCounter].groups[opPosition] = new AffectedItem();
                                conditions[opCounter].groups[opPosition].position = new TextPair();
                                conditions[opCounter].groups[opPosition].position.first = groupNodes.item(opPosition).getAttributes().getNamedItem("positionName").getNodeValue();
                                conditions[opCounter].groups[opPosition].position.second = groupNodes.item(opPosition).getAttributes().getNamedItem("positionValue").getNodeValue();
                                NodeList childNodes = groupNodes.item(opPosition).getChildNodes();
                                conditions[opCounter].groups[opPosition].options = new TextPair[childNodes.getLength()];
                                int childIndex = 0;
                                for(childIndex = 0; childIndex < childNodes.getLength(); childIndex++){
                                    conditions[opCounter].groups[opPosition].options[childIndex] = new TextPair();
                                    conditions[opCounter].groups[opPosition].options[childIndex].first = childNodes.item(childIndex).getAttributes().getNamedItem("name").getNodeValue();
                                    conditions[opCounter].groups[opPosition].options[childIndex].second = childNodes.item(childIndex).getTextContent();
                                }
                            }
                        }
                    }
                }catch(SAXException e){
                    e.printStackTrace();
                }catch(IOException e){
                    e.printStackTrace();
                }catch(ParserConfigurationException e){
                    e.printStackTrace();
                }
            }

            //Enable autocalc property for PUWER Risk Assessment reports
            if (this.ReportTitle.equals("PUWER RISK ASSESSMENT") || this.ReportTitle.equals("PUWER RISK ASSESSMENT V2")){
                // The two PUWER templates recalculate every question that has options: AutoCalc is
                // forced on, and questions 4 to 6 plus the remedial entry points (17 and 18, or 13
                // and 14) are enabled. limit is the index where the questions after the assessment
                // parts start.
                int limit;
                if (this.ReportTitle.equals("PUWER RISK ASSESSMENT V2")){
                    limit=22;
                }
                else
                {
                    limit=30;
                }
                //Set AutoCalc property
                if (options != null) {
                    for (int i=0;i<options.length;i++)
                    {
                        if (options[i].first.equals("AutoCalc"))
                        {
                            options[i].second="true";
                            break;
                        }
                    }
                    // Only questions 4 to 6 and the two remedial entry points of the current
                    // template are enabled here; the rest keep their stored Enabled value.
                    if ((questionCount>=4 && questionCount<=6) || (this.ReportTitle.equals("PUWER RISK ASSESSMENT") && (questionCount==17 || questionCount==18)) || (this.ReportTitle.equals("PUWER RISK ASSESSMENT V2") && (questionCount==13 || questionCount==14)))
                    {
                        for (int i=0;i<options.length;i++)
                        {
                            if (options[i].first.equals("Enabled"))
                            {
                                options[i].second="true";
                                break;
                            }
                        }
                    }
                }


                // At stage 1, except for ItemID 16, questions below limit and outside those ranges
                // are locked by setting or prepending Enabled "false". Questions at or past limit
                // are shown when answer 3 is "N". In the first template, question 8 is locked, 5
                // stays editable, and 35 becomes visible.
                if (InspectionActivity.REPORT_STAGE==1 && this.ItemID!=16)
                {

                    if ((questionCount>=4 && questionCount<=6) || ((!this.ReportTitle.equals("PUWER RISK ASSESSMENT") || (questionCount>=17 && questionCount<=18)) && (!this.ReportTitle.equals("PUWER RISK ASSESSMENT V2") || (questionCount>=13 && questionCount<=14))) || questionCount>=limit || (options!=null && options.length!=0))
                    {
                        // Only questions that already have options reach this branch, so options
                        // is not null here.
                        if ((questionCount<4 || questionCount>6) && ((this.ReportTitle.equals("PUWER RISK ASSESSMENT") && (questionCount<17 || questionCount>18)) || (this.ReportTitle.equals("PUWER RISK ASSESSMENT V2") && (questionCount<13 || questionCount>14))) && questionCount<limit)
                        {
                            boolean isFoundEnabled=false;
                            for (int i=0;i<options.length;i++)
                            {
                                if (options[i].first.equals("Enabled"))
                                {
                                    options[i].second="false";
                                    isFoundEnabled=true;
                                    break;
                                }
                            }
                            if (isFoundEnabled==false)
                            {
                                TextPair[] newOptions = new TextPair[options.length+1];
                                for (int i=0;i<newOptions.length;i++)
                                {
                                    if (i==0)
                                    {
                                        newOptions[0]=new TextPair();
                                        newOptions[0].first="Enabled";
                                        newOptions[0].second="false";
                                    }
                                    else
                                    {
                                        newOptions[i]=options[i-1];
                                    }
                                }
                                options=newOptions;
                            }
                        }
                        else if (questionCount>=limit && SubQuestionContents.get(3).equals("N"))
                        {
                            hidden = false;
                        }
                    }
                    else
                    {
                        //No properties given: add a disabled Enabled property
                        options = new TextPair[]{new TextPair()};
                        // A question with no options, below limit and outside the ranges, gets a
                        // single locked Enabled option.
                        options[0].first="Enabled";
                        options[0].second="false";
                    }
                }



            }

            //Options between ^^ markers are added as separate questions
            if(fieldOptions != null){
                // Text between "^^" markers lists header rows inserted before the question,
                // separated by ",,". "^^Left,,Right^^..." inserts type 33 rows "Left" and "Right"
                // with the answer "Empty". Entries that are a single space are skipped, and a list
                // equal to the previous question's list is not inserted again.
                int markerPos1, markerPos2;
                markerPos1 = fieldOptions.indexOf('^');
                if(markerPos1>-1 && fieldOptions.charAt(markerPos1)=='^'){
                    String realOptions = fieldOptions.substring(markerPos1 + 2);
                    if(realOptions!=null){
                        markerPos2 = realOptions.indexOf('^');
                        // Only a closing "^^" pair ends the list; with no closing pair no header
                        // rows are added.
                        if(markerPos2>-1&&realOptions.charAt(markerPos2+1)=='^'){
                            realOptions = realOptions.substring(0, markerPos2);
                            String[] ops = realOptions.split(",,");
                            String currentOptions = realOptions.replace(",,", " ");
                            if(!previousOptions.equals(currentOptions)){
                                for(int counter = 0; counter < ops.length; counter++){
                                    if(!ops[counter].equals(" ")){
                                        sQ.add(new QuestionItem(reportItemID, items.get(questionCount).ItemID, ops[counter], 33, hidden, options, conditions, supportText, qPosition));
                                        SubQuestionContents.add("Empty");
                                    }
                                }
                            }
                            previousOptions = currentOptions;
                        }
                    }
                }
            }


            //Get stored answer, in lower case for field type 22
            if (items.get(questionCount).FieldType==22)
            {
                // Checkbox answers are lowercased so a stored "True" still matches "true".
                fieldAnswer = items.get(questionCount).FieldAnswer.toLowerCase();
            }
            else
            {
                fieldAnswer = items.get(questionCount).FieldAnswer;
            }

            // A non-empty stored answer wins. An empty checkbox becomes "false", and anything else
            // falls back to the XML default or "Empty". FieldAnswer must not be null.
            if(fieldAnswer.length() > 0) {
                SubQuestionContents.add(fieldAnswer);
            }
            else if (items.get(questionCount).FieldType==22){
                // if field has never been filled in
                // Set to false
                Boolean blankAnswer = false;
                SubQuestionContents.add(blankAnswer.toString());
            }
            else
            {
                SubQuestionContents.add(subQIntAnswer);
            }

            //Create the question based on question type

            switch(items.get(questionCount).FieldType)
            {

                case 30:
                    //Extract the optionValues from the given fieldOptions
                    extractedName = new String[1];
                    // From "#2.1#{Label}{A}{B}|a||b|", type 3 gives the button texts ["A", "B"]
                    // and the label "Label", and type 5 gives the stored answers ["a", "b"].
                    optionValues = fieldOptionsExtractor(fieldOptions, (byte)3, extractedName);
                    optionLabels	= fieldOptionsExtractor(fieldOptions, (byte)5, null);
                    itemID = items.get(questionCount).ItemID;
                    fieldName = extractedName[0];

                    // A leading "#id#" supplies the calc identifier, "2.1" in that example;
                    // without one the identifier is "0".
                    if(fieldOptions != null && fieldOptions.length() > 0 && fieldOptions.charAt(0) == '#'){
                        defaultFieldAnswer = getIdentifier(fieldOptions);
                    }else{
                        defaultFieldAnswer = "0";
                    }

                    ExpandedQuestionItem question = new ExpandedQuestionItem(reportItemID, itemID, fieldName, hidden, options, conditions, optionValues,optionLabels,defaultFieldAnswer, supportText, qPosition);
                    sQ.add(question);

                    //pass choiceIndexes and choicetext as arguments in the below function
                    initialiseSecondQuestion(fieldOptions,fieldAnswer,question.choiceTexts,question.choiceIndexes);
                    // Registers the "[label][ItemID]" pairs and queues the ItemID whose label
                    // equals the stored answer.
                    break;


                case 28:
                    extractedName = new String[1];
                    optionValues = fieldOptionsExtractor(fieldOptions, (byte)3, extractedName);

                    itemID = items.get(questionCount).ItemID;
                    fieldName = extractedName[0];

                    DropdownChoiceItem ddciQuestion = new DropdownChoiceItem(reportItemID, itemID, fieldName, hidden, options, conditions, optionValues, supportText, qPosition);
                    sQ.add(ddciQuestion);

                    // Same second-question registration for a drop-down, using its labels and
                    // codes lists.
                    initialiseSecondQuestion(fieldOptions,fieldAnswer,ddciQuestion.labels,ddciQuestion.codes);
                    break;

                case 42:
                    itemID = items.get(questionCount).ItemID;
                    // When this row starts an appended item, its label is that item's name instead
                    // of the field name.
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    ButtonItem ibuttonquestion = new ButtonItem(reportItemID,itemID,fieldName,hidden,options,conditions, items.get(questionCount).SectionOptions, supportText, qPosition);
                    sQ.add(ibuttonquestion);
                    break;

                case 27:
                    extractedName = new String[1];
                    optionValues = fieldOptionsExtractor(fieldOptions, (byte)3, extractedName);

                    itemID = items.get(questionCount).ItemID;
                    fieldName = extractedName[0];

                    //Section options used as label
                    MultiChoiceItem mci = new MultiChoiceItem(reportItemID, itemID, fieldName, hidden, options, conditions, optionValues, items.get(questionCount).SectionOptions, supportText, qPosition);
                    sQ.add(mci);

                    initialiseSecondQuestion(fieldOptions,fieldAnswer,mci.labels,mci.codes);

                    break;


                case 20:
                case 1:
                    itemID = items.get(questionCount).ItemID;
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    int qType = items.get(questionCount).FieldType;
                    defaultFieldAnswer = "-1";
                    if(fieldOptions != null && fieldOptions.length() > 0 && fieldOptions.charAt(0) == '#'){
                        defaultFieldAnswer = getIdentifier(fieldOptions);
                    }
                    // The text after the last '#' names the dictionary, so "#3.1#Notes" uses
                    // Notes. If that list is empty, a name between '<' and '>' is tried, where
                    // "<#ItemName#>" means this item's name; with no brackets the dictionary is
                    // loaded with a null name.
                    DictionaryItem dictionaryQuestion = new DictionaryItem(reportItemID, itemID, fieldName, qType, hidden, options, conditions, defaultFieldAnswer, supportText, qPosition);
                    //If field options is specified
                    if(fieldOptions != null){
                        //Check if there is a hash
                        if(fieldOptions.lastIndexOf('#') > -1){
                            dictionaryQuestion.setDictionary(fieldOptions.substring(fieldOptions.lastIndexOf('#') + 1));
                        }else{
                            dictionaryQuestion.setDictionary(fieldOptions);
                        }
                        if(dictionaryQuestion.dictionary.lst_DictionaryEntries == null || dictionaryQuestion.dictionary.lst_DictionaryEntries.size() == 0){
                            String name;
                            short startIndex = (short)fieldOptions.indexOf("<"), endIndex = (short)fieldOptions.indexOf(">");
                            if(startIndex == -1 || endIndex == -1){
                                name = null;
                            }else{
                                name = fieldOptions.substring(startIndex + 1, endIndex);
                                if(name.equals("#ItemName#")){
                                    name = ItemName;
                                }
                            }
                            dictionaryQuestion.dictionary.loadDictionary(name);
                        }
                    }
                    sQ.add(dictionaryQuestion);
                    break;

                case 23:
                case 34:
                    itemID = items.get(questionCount).ItemID;
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    int hintType = items.get(questionCount).FieldType;
                    defaultFieldAnswer = "-1";
                    if(fieldOptions != null && fieldOptions.length() > 0 && fieldOptions.charAt(0) == '#'){
                        defaultFieldAnswer = getIdentifier(fieldOptions);
                    }
                    // Number and hidden-value questions keep only their identifier; their values
                    // come from conditions or Answer options.
                    CalcItem calcQuestion = new CalcItem(reportItemID,itemID,fieldName,hintType,hidden,options, conditions, defaultFieldAnswer, supportText, qPosition);
                    sQ.add(calcQuestion);
                    break;
                case 35:
                case 31:
                    //Find the correct field options to use
                    int startIndex = 0;
                    // Field options must be present here. A leading "#id#" is skipped, so
                    // "#2.1#(#1.1#+#1.2#)" yields the equation "(#1.1#+#1.2#)" and the identifier
                    // "2.1".
                    if(fieldOptions.charAt(0) == '#'){
                        startIndex = fieldOptions.indexOf('#', 1) + 1;
                    }
                    itemID = items.get(questionCount).ItemID;
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    int calcType = items.get(questionCount).FieldType;
                    defaultFieldAnswer = "0";
                    if(fieldOptions != null && fieldOptions.length() > 0 && fieldOptions.charAt(0) == '#'){
                        defaultFieldAnswer = getIdentifier(fieldOptions);
                    }
                    //Extract the inputs from the field option string that is given and then replace the inputs with values
                    EquationItem calcEquationQuestion = new EquationItem(reportItemID,itemID,fieldName,calcType,hidden,options, conditions, defaultFieldAnswer, null, supportText, qPosition);
                    sQ.add(calcEquationQuestion);
                    // The question is added before prepareEquation runs, so "#this#" and
                    // references to itself resolve against the list being built.
                    Object o[] = prepareEquation(sQ.size() - 1, fieldOptions.substring(startIndex),sQ);
                    calcEquationQuestion.equation = (String)o[0];
                    if(o[1]!=null)
                        calcEquationQuestion.calcInputs = (ArrayList<GroupedCalcInput>)o[1];
                    break;
                default:
                    itemID = items.get(questionCount).ItemID;
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    int fieldType = items.get(questionCount).FieldType;
                    sQ.add(new QuestionItem(reportItemID,itemID,fieldName,fieldType,hidden,options, conditions, supportText, qPosition));
            }
            //Remember where the questions of the next item start
            if(questionCount + 1 < items.size()){
                // Where ItemID changes, the next item's questions begin. fieldCount keeps the
                // first such index, so an item with six questions gives fieldCount 6.
                if(items.get(questionCount).ItemID != items.get(questionCount + 1).ItemID){
                    nextItemID = (short)(questionCount + 1);
                    itemCounter++;
                    if(fieldCount==-1)
                        fieldCount = nextItemID;
                }
            }
        }
        //Add a trailing placeholder item when there is more than one question
        if(items.size() > 1){
            // The placeholder marks the end for saveItem's loops and is shown as a spacer row.
            QuestionItem dummyQuestion = new QuestionItem();
            dummyQuestion.itemType = 150;
            sQ.add(dummyQuestion);
        }
        return sQ;
    }

	// Parses "[label][ItemID]" pairs from the parent's field options into the two lists, then
	// queues each ItemID whose label equals choice and is not queued yet. "[Yes][52][No][53]" with
	// choice "Yes" queues 52 and sets shouldReloadQuestions. The bracketed parts must come in
	// pairs with numeric IDs, and parent must not be null.
	public void initialiseSecondQuestion(String parent,String choice,ArrayList<String> str_AryList2,ArrayList<Integer> int_intList2)
	{
		String[] fieldOptions = fieldOptionsExtractor(parent, (byte)4, null);

		if(fieldOptions != null){

			// Even positions are labels and odd positions the ItemIDs they queue.
			for(int a=0; a<fieldOptions.length; a=a+2){
				str_AryList2.add(fieldOptions[a].toString());
				int_intList2.add(Integer.valueOf(fieldOptions[a+1]));
			}
		}

		// Compares choice with every label registered so far, so an answer equal to two labels
		// queues both IDs.
		for(int a=0;a<str_AryList2.size();a++){

			if(!SecondQuestionsToLoad.contains(int_intList2.get(a))){
				if(choice.equals(str_AryList2.get(a))){

					SecondQuestionsToLoad.add(int_intList2.get(a));
					shouldReloadQuestions = true;
				}
			}
		}
	}

	// Returns the text between the first two '#' characters, "3.1" for "#3.1#{...}", or "0" when
	// there is no such pair.
	public String getIdentifier(String expression){
		int start = expression.indexOf('#') + 1;
		int end = expression.indexOf('#', start);

		if(start > 0 && end > -1)
			return expression.substring(start, end);
		else
			return "0";
	}

	// Splits field options on delimiter pairs chosen by type: 4 uses '[' and ']', 5 uses '|' on
	// both sides, 6 uses '~' on both sides, and every other type, 3 included, uses '{' and '}'.
	// Consecutive delimiter positions form pairs, and the inner text of each pair is one result.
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

		// Opening and closing characters are collected together, so with '|' on both sides
		// "|x||y|" gives positions 0, 2, 3 and 5 and the results "x" and "y".
		for(int i=0;i<fieldDetails.length();i++)
			if(fieldDetails.charAt(i) == open || fieldDetails.charAt(i) == close)
				options.add(i);

		// type 3 carries an entry name ahead of its options
		if(type == 3){
			// For type 3 the first brace pair is the entry name, copied into entryNumber[0] and
			// skipped. "{Name}{A}{B}" gives ["A", "B"] with the name "Name"; with a "#id#" prefix
			// the name starts two characters after the second '#'.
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

		// A trailing unpaired delimiter would make options.get(i + 1) fail, so the delimiters must
		// come in pairs.
		for(int i=offset;i<options.size();i=i+2)
			content.add(fieldDetails.substring(options.get(i) + 1, options.get(i+1)));
	
		result = content.toArray(new String[content.size()]);

		return result;
	}

	// Applies one answer's visibility changes. opts holds blocks such as
	// "[Yes]i12=1,3=0[No]i12=0", and for state "Yes" the text after "Yes]" up to the next '[' is
	// split on commas. Entries "iN" change item N (0 hides, 1 shows), and bare numbers change
	// section N. Returns the concatenated error texts, which are empty on success.
	private String SetOptionals(String state, String opts){
	
		String result = "";
		// Only parentheses in state are escaped for the regex, and state must appear in opts
		// followed by ']', or index 1 does not exist.
		String[] states = opts.split(state.replace("(", "\\(").replace(")", "\\)") + "]")[1].split("\\[")[0].split("\\,");

		ArrayList<Integer> elementsToHide = new ArrayList<Integer>();
		ArrayList<Integer> elementsToShow = new ArrayList<Integer>();
		ArrayList<Integer> sectionsToHide = new ArrayList<Integer>();
		ArrayList<Integer> sectionsToShow = new ArrayList<Integer>();

		for(int j=0;j<states.length;j++){
			String[] s = states[j].split("\\=");	

			// An entry containing "i" addresses an item; its number is the text after the "i".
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

		// Updates run in order: items hidden, items shown, sections hidden, sections shown. An ID
		// listed as both hidden and shown therefore ends up shown.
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

	// Hiding an item means setting IsConditional to true on its header for this report.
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

	// Hiding a section sets its Hidden column for this report.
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

	// An empty category reads the general list, the entries whose ListName is null or empty; any
	// other category reads that list exactly. Errors are shown and give an empty list.
	private ArrayList<String> loadNotesDictionary(String category){

		ArrayList<String> inspectionNotesDictList = new ArrayList<String>();

		try{

			Dao<InspectionNotesDictionary, Object> daoInspectionDictionary = getHelper().getInspectionNotesDictionaryDao();
			QueryBuilder<InspectionNotesDictionary, Object> queryBuilderInspectionDictionary = daoInspectionDictionary.queryBuilder();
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

	// Accepts only numeric results, those starting with a digit or with '-' followed by a digit.
	// It stores the value, copies it into the Answer option and switches AutoCalc off so the
	// adapter does not recalculate again. It then runs the question's conditions when the question
	// is visible or force-processed.
	private void processCalcResult(int index, String result, boolean updateUI){

		// The result must have at least one character, and at least two when it starts with '-'.
		if(Character.isDigit(result.charAt(0)) || (result.charAt(0) == '-' && Character.isDigit(result.charAt(1)))){

			SubQuestionContents.set(index, result);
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

			// updateUI is passed on as justPrompts, so the same call runs the in-memory pass from
			// the adapter and the database pass from saveItem.
			if(makeVisible)
				processConditions(index, List.get(index).conditions, updateUI);
		}
	}

	// Queues the codes whose label matches the stored answer and dequeues the codes of every other
	// label, then reloads the section once the calling handler has returned.
	public void processSecondQuestion(String selection, short i)
	{
		// labels and codes stay null for other question types, so nothing happens for them.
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

				// Queues the codes whose label equals the current answer and dequeues the rest;
				// foundItem records that something new was queued.
				if(!SecondQuestionsToLoad.contains(codes.get(a)) && SubQuestionContents.get(i).equals(labels.get(a))){
					SecondQuestionsToLoad.add(codes.get(a));
					foundItem = true;
				}
				else if(!SubQuestionContents.get(i).equals(labels.get(a)))
					SecondQuestionsToLoad.remove(Integer.valueOf(codes.get(a)));
			}

			// Changing from a label that had queued an item to an answer that queues nothing
			// reloads through ReportEditItemReloadTask. An answer that queues a new item while the
			// previous answer was no label, such as "Empty", reloads through
			// ReportEditItemRepeatedReloadTask.
			if(!foundItem && labels.contains(selection)){

				// With exactly two answers, the second is cleared before the reload.
				if(SubQuestionContents.size() == 2)
					SubQuestionContents.set(1, "");

				// Once this handler has returned, the answers are saved, then List and
				// SubQuestionContents are rebuilt by initialiseSubQuestions and the adapter is notified.
				new ReportEditItemReloadTask(ReportEditItem.this, false).execute();
			}
			else if(!labels.contains(selection)){
				new ReportEditItemRepeatedReloadTask(ReportEditItem.this, false).execute();
			}
		}
	}

	// Signature capture. Clear paints the canvas white, and Delete stores an empty answer and
	// removes the image. Save scales the drawing to 390 by 200, compresses it as JPEG at quality
	// 95 and stores the Base64 text as the answer. Back leaves the answer unchanged.
	public void showSignatureDialog(String title, final int position, final ImageView signature){

			final Dialog dialog = new Dialog(ReportEditItem.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.signature_dial);
			TextView tv = (TextView) dialog.findViewById(R.id.tv_title);
			tv.setText(title);

			LinearLayout mSignContainer = (LinearLayout) dialog.findViewById(R.id.sgntre_main_layout);
			// Touching the dialog's main layout hands the view to the shared keyboard handler;
			// returning false lets the touch carry on to the drawing area.
			mSignContainer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN)
						InspectionActivity.ClickHandlerKeyboard(ReportEditItem.this, v);
					return false;
				}
			});

			LinearLayout mContent = (LinearLayout) dialog.findViewById(R.id.ll_s_signature);

			// The drawing area takes the width and height declared for its container in the
			// layout.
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
					// The drawing is scaled to exactly 390 by 200, whatever the container's size,
					// before it is encoded.
					Bitmap b = Bitmap.createScaledBitmap(signView.bmp_Signature, 390, 200, true);

					signature.setImageBitmap(b);

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.JPEG, 95, stream);

					encoded = Base64.encode(stream.toByteArray());

					SubQuestionContents.set(position, encoded);

					dialog.dismiss();
				}
			});

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface diaP) {

					// Relabels the row button from the stored answer; btn_CurrentOpenSig must
					// already point at that button, which the row's click handler ensures.
					if(SubQuestionContents.get(position) != null && !SubQuestionContents.get(position).equals(""))
						btn_CurrentOpenSig.setText("Edit Signature");
					else
						btn_CurrentOpenSig.setText("Add Signature");
				}
			});

			dialog.show();
	}

	// Starts free-form speech recognition for the row holding the pressed button, asking for at
	// most five results; onActivityResult handles request 29.
	public void voiceCapture(View v)
	{
		// Kept so the recognition result can be written into this field, the one in the pressed
		// button's row.
		View row = v;
		// Walks up from the button until an ancestor contains the row's text box, so the button
		// can sit at any depth inside the row.
		while (row.findViewById(R.id.actv_tb_content) == null)
			row = (View) row.getParent();
		VoiceCurrentAnswer = (AutoCompleteTextView) row.findViewById(R.id.actv_tb_content);

		Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
		voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.voice_message));
		voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		startActivityForResult(voiceIntent, 29);
	}

	public void btnAddToDict(View v)
	{
		// Relies on the row layout: the tag on the button's grandparent names the dictionary list,
		// and that grandparent's second child is the text box whose text is offered.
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

				// The general list is checked against its copy in memory, and that copy is
				// extended. An existing entry shows a toast and keeps the dialog open.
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
					// A named list is read from the database on each press, so entries added
					// earlier in the session are found too.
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

	// Inserts with plain SQLite into the private database file named INSPECTIONDATA.db. An empty
	// list name is stored as null, which is what the general-list query matches.
	private void addInspectionNotesDictionary(int inspectionCategoryID, String listName, String inspectionNote)
	{
		ContentValues  contentValues = new ContentValues();
		contentValues.put("InspectionCategoryID", inspectionCategoryID);

		if(listName.equals(""))
			listName = null; 

		contentValues.put("ListName", listName);
		contentValues.put("InspectionNote", inspectionNote);

		SQLiteDatabase  db = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);

		db.insert("InspectionNotesDictionary", null, contentValues);

		db.close();
	}

	// Runs each condition of one question. With justPrompts false, matching conditions change
	// questions in List and the prompt fields in memory, and the adapter is notified once at the
	// end. With justPrompts true they write database rows (headers and other items) or create and
	// delete generated questions. A null array does nothing.
	public void processConditions(int subquestionIndex, Condition[] conditions, boolean justPrompts)
	{
		if (conditions != null)
		{
			boolean fromEquality = false;
			for (int i = 0; i < conditions.length; i++)
			{
				String labelValue = null;

				// With an equation label the target value is computed; if it cannot be computed,
				// labelValue stays null and the condition cannot match.
				if (conditions[i].label != null && conditions[i].label.length() > 0)
				{
					Object[] calcEqu = prepareEquation(subquestionIndex, conditions[i].label, null);
					//CALCULATE THE TARGET VALUE
					if (calcEqu[0] != null && !((String)calcEqu[0]).equals("") && calcEqu[1] != null)
						labelValue = processEquation((String)calcEqu[0], (ArrayList<GroupedCalcInput>)calcEqu[1]);
				}
				//IF CALCULATED OR THE CURRENT SUBQUESTION'S VALUE MATCHES THE DESIRED LABEL OR LAST UPDATED VALUE
				if ((conditions[i].value.equals(SubQuestionContents.get(subquestionIndex)) && conditions[i].label == null) || (labelValue != null && conditions[i].value.equals(labelValue)) )
				{
					// A condition without an equation matches when its value equals this
					// question's answer; one with an equation matches when the computed value
					// equals it.
					for (int a = 0; a < conditions[i].groups.length; a++)
					{
						if (!justPrompts)
						{
							// "Relative" positions are absolute indexes into List;
							// "RelativeEmbeddedQuestion" positions are offsets within this
							// question's block.
							if (conditions[i].groups[a].position.first.equals("Relative") || conditions[i].groups[a].position.first.equals("RelativeEmbeddedQuestion"))
							{
								int position = Integer.parseInt(conditions[i].groups[a].position.second);
								// The position is taken within the block of fieldCount questions
								// that holds this one. With fieldCount 6, question 14 is in block
								// 2, so position 3 becomes 15.
								if (conditions[i].groups[a].position.first.equals("RelativeEmbeddedQuestion"))
								{
									short row = (short)(subquestionIndex / fieldCount);
									if (row > -1)
										position += fieldCount * row;
								}
								// A position outside the list is ignored.
								if (List.size() > position)
								{
									//FOR EACH OPTION
									for (int b = 0; b < conditions[i].groups[a].options.length; b++)
									{
										if (List.get(position).options != null)
										{
											for (int c = 0; c < List.get(position).options.length; c++)
											{
												// For each condition option, the first target option
												// with the same name is changed, then the search
												// moves to the next condition option.
												// "GeneratedCreated" is never copied this way, and a
												// name the target lacks is ignored.
												if (!conditions[i].groups[a].options[b].first.equals("GeneratedCreated") && List.get(position).options[c].first.equals(conditions[i].groups[a].options[b].first))
												{
													//MATCHED OPTION FOUND
													List.get(position).options[c].second = conditions[i].groups[a].options[b].second;

													// "Hidden" also sets the question's hidden flag,
													// which the adapter and saveItem read.
													if (conditions[i].groups[a].options[b].first.equals("Hidden"))
														List.get(position).hidden = conditions[i].groups[a].options[b].second.equals("true");
													else if (conditions[i].groups[a].options[b].first.equals("Answer"))
													{
														//PUWER CASE
														if (ReportTitle.equals("PUWER RISK ASSESSMENT V2") && (List.get(subquestionIndex).itemType == 31))
														{
															// In the second PUWER template a total row (type 31)
															// appends its band's guidance, as HTML after "<br>",
															// to the answer text. Scores of 1 to 3, 4 to 5, 6 to
															// 12, 15 to 16 and 20 to 25 each pick one text; any
															// other score leaves the answer unchanged.
															double answer = Float.parseFloat(SubQuestionContents.get(subquestionIndex));
															if (answer >= 1 && answer <= 3)//
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br>" +
																			"No additional control measures required. Current controls suitable and sufficient to reduce the risk to adequately controlled. Good practice would be to record the assessment and share findings with operators.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Risk level acceptable and no further action is required of the PUWER project assessors (NDC). The RM Project Manager will consider if any additional controls are necessary, for example visual aids.<br>");
															else if (answer >= 4 && answer <= 5)
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br><br>" +
																			"Some additional controls would be beneficial to further reduce the risk. Consideration may be given to a more cost-effective solution or improvement that imposes no additional cost burden. Monitoring is required to ensure that the controls are maintained.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Risk level tolerable and no further action is required of the PUWER project assessors (NDC). The RM Project Manager will consider if any additional controls are necessary, for example safe working instructions &/or visual aids<br>");
															else if (answer >= 6 && answer <= 12)
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br><br>" +
																			"Efforts should be made to reduce the risk, although the costs of prevention should be carefully measured within a cost/benefit analysis to ensure the control is appropriate. Risk reduction measures should be implemented within a defined time period. Where the risk level is associated with Serious and Significant Injuries consequences, further task assessment and/or task redesign may be necessary to achieve suitable control measures.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Further actions are required by the PUWER project assessors (NDC) to identify and implement (where applicable by risk assessment) appropriate work(s)/action(s) to reduce the risk to a tolerable level or below.<br>");
															else if (answer >= 15 && answer <= 16)
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br><br>" +
																			"Task should be prohibited until the risk has been reduced. Resources may have to be allocated to redesign the task in order to reduce the risk. Where the task is already in progress, it should be stopped when it is safe to do so.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Prevent task until appropriate remedial work(s)/action(s) are identified and implemented to reduce the risk to a tolerable level or below.<br>");
															else if (answer >= 20 && answer <= 25)
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br><br>" +
																			"Task should be prohibited. If it is not possible to reduce the risk, even with unlimited resources, the work has to remain prohibited. Alternative solutions should be found that avoid the need to complete the origional task.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Prevent task until appropriate remedial work(s)/action(s) are identified and implemented (including, where appropriate, replacement of equipment or the implementation of an alternative solution) to reduce the risk to a tolerable level or below.<br>");
														}
														else
														{
															// Placeholders: "#this#" copies this question's
															// answer, "#SectionNumber#" the item's section, and
															// "#Answer|5#" the answer at index 5 (with "Empty"
															// giving ""). "#(...)" evaluates an equation with
															// the target as "#this#", giving "0" when it has no
															// inputs, and "#DateTime#" gives the current time as
															// dd/MM/yyyy HH:mm:ss. Anything else is used
															// literally.
															String changeVal = conditions[i].groups[a].options[b].second;
															if (changeVal.equals("#this#"))
															{
																changeVal = SubQuestionContents.get(subquestionIndex);
															}
															else if (changeVal.equals("#SectionNumber#"))
															{
																changeVal = String.valueOf(sectionNumber);
															}
															else if (changeVal.contains("#Answer"))// RETRIEVE THE ANSWER OF ANOTHER SUBQUESTION
															{
																// "#Answer|5#" loses its outer characters to become
																// "Answer|5", and is split on '|' and then on ',' to
																// get "5". A list of several indexes is left as the
																// literal text.
																String[] tagCode = changeVal.substring(1, changeVal.length() - 1).split("[|]");
																if (tagCode.length > 1)
																{
																	String[] cmds = tagCode[1].split("[,]");
																	if (cmds.length == 1)//SINGLE VALUE
																	{
																		if (!SubQuestionContents.get(Integer.parseInt(cmds[0])).equals("Empty"))
																			changeVal = SubQuestionContents.get(Integer.parseInt(cmds[0]));
																		else changeVal = "";
																	}
																}
															}
															else if (changeVal.contains("#(")) // Perform calculations
															{
																// The target question stands in for "#this#" when
																// the equation is prepared.
																Object[] calcEqu = prepareEquation(position, changeVal.substring(1), null);
																if (calcEqu[0] != null && !((String)calcEqu[0]).equals("") && calcEqu[1] != null && ((ArrayList<GroupedCalcInput>)calcEqu[1]).size() > 0)
																	changeVal = processEquation((String)calcEqu[0], (ArrayList<GroupedCalcInput>)calcEqu[1]);
																else changeVal = "0";
															}
															else if (changeVal.equals("#DateTime#"))
															{
																changeVal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
															}
															//NORMAL CASES
															List.get(position).options[c].second = changeVal;
															// The value goes both into the target's Answer
															// option and into its answer.
															SubQuestionContents.set(position, changeVal);
														}
													}
													else if (conditions[i].groups[a].options[b].first.equals("MultiChoices"))
													{
														((MultiChoiceItem)List.get(position)).choices = fieldOptionsExtractor(conditions[i].groups[a].options[b].second, (byte)3, null);
													}
													else if (conditions[i].groups[a].options[b].first.equals("FieldOptions"))
													{
														// Only calculated questions accept a new
														// "FieldOptions" value this way.
														if (List.get(position) instanceof EquationItem)
														{
															// A value such as "#4.2#(#1.1#*2)" gives the
															// identifier "4.2" and re-prepares the equation
															// "(#1.1#*2)".
															String fieldOptions = conditions[i].groups[a].options[b].second;
															String answer = fieldOptions.substring(1, fieldOptions.indexOf("#", 1));
															((EquationItem)List.get(position)).answer = answer;
															fieldOptions = fieldOptions.substring(fieldOptions.indexOf("#", 1) + 1);
															Object[] calcEqu = prepareEquation(position, fieldOptions, null);
															((EquationItem)List.get(position)).equation = (String)calcEqu[0];
															if (calcEqu[1] != null)
																((EquationItem)List.get(position)).calcInputs = (ArrayList<GroupedCalcInput>)calcEqu[1];
														}
													}
													else if (conditions[i].groups[a].options[b].first.equals("IsManSQ"))
													{
														// "IsManSQ" set to true adds the target as a
														// one-member group unless a group already starts
														// there; otherwise it removes the groups keyed on
														// it.
														if (conditions[i].groups[a].options[b].second.toLowerCase().equals("true"))
														{
															//Is it already in the list?
															boolean shouldntAdd = false;
															for (int m = 0; m < MQSQs.size(); m++)
															{
																if (MQSQs.get(m)[0] == (short)position)
																{
																	shouldntAdd = true;
																	break;
																}
															}
															if (!shouldntAdd)
															{
																MQSQs.add(new short[]{(short)position});
															}
														}
														else
														{
															//Remove it from the list
															for (int m = 0; m < MQSQs.size(); m++)
															{
																if (MQSQs.get(m)[0] == (short)position)
																{
																	MQSQs.remove(m);
																}
															}
														}
													}
													else if (conditions[i].groups[a].options[b].first.equals("ActionLogPrompt"))
														aLPrompt = Byte.parseByte(conditions[i].groups[a].options[b].second);

													// Any applied option records that the list changed,
													// so the adapter is refreshed once after all
													// conditions.
													fromEquality = true;
													//ONLY ONE MATCHING OPTION IS NEEDED, BREAK THE OPTION LOOP
													break;
												}
											}
										}
									}
								}
							}
							else if (conditions[i].groups[a].position.first.equals("Question"))
							{
								// Conditions aimed at this item ("Question" with "#this#") change
								// the prompt and mandatory flags in memory; other positions of
								// this kind are handled only in the database pass.
								if (conditions[i].groups[a].position.second.equals("#this#"))
								{
									for (int b = 0; b < conditions[i].groups[a].options.length; b++)
									{
										if (conditions[i].groups[a].options[b].first.equals("PhotoPrompt"))
											photoPrompt = Byte.parseByte(conditions[i].groups[a].options[b].second);
										else if (conditions[i].groups[a].options[b].first.equals("ActionLogPrompt"))
											aLPrompt = Byte.parseByte(conditions[i].groups[a].options[b].second);
										else if (conditions[i].groups[a].options[b].first.equals("IsManQ"))
											isManQ = conditions[i].groups[a].options[b].second.toLowerCase().equals("true");
										else if (conditions[i].groups[a].options[b].first.equals("ManByQ"))
											manByQuestion = conditions[i].groups[a].options[b].second.toLowerCase().equals("true");
									}
								}
							}
						}
						else
						{
							// Database pass. "RelativeGlobal" updates a ReportItem row found by
							// category, section, item position and sub-question offset, while
							// "Question" updates a ReportItemHeader row. The values are collected
							// in one ContentValues and written in a single update.
							if (conditions[i].groups[a].position.first.equals("Question") || conditions[i].groups[a].position.first.equals("RelativeGlobal"))
							{
								String fromTable = "ReportItemHeader", whereClause = "";
								ArrayList<String> whereArgs = new ArrayList<String>();
								ContentValues cv = new ContentValues();
								SQLiteDatabase db;
								//DECONSTRUCT THE NAVIGATION
								String[] positionSteps = conditions[i].groups[a].position.second.split(",");
								// Options of a "RelativeGlobal" target: "Answer" sets the answer,
								// "FieldOptions" sets the row's options, and any other name edits
								// a property in that row's stored XML.
								if (conditions[i].groups[a].position.first.equals("RelativeGlobal"))
								{
									//CATEGORY, SECTION, POSITION, OFFSET

									//FOR EACH OPTION
									//STRING CHECK TO FIND 'ANSWER'
									Calendar cal = null;
									// One Calendar is shared by all options of this group, so date
									// changes accumulate across them.
									for (int b = 0; b < conditions[i].groups[a].options.length; b++)
									{
										if (conditions[i].groups[a].options[b].first.equals("Answer"))
										{
											// Same placeholders as in the in-memory pass, without
											// "#SectionNumber#"; "#(...)" uses question 0 as
											// "#this#".
											String changeVal = conditions[i].groups[a].options[b].second;
											if (changeVal.equals("#this#"))
											{
												changeVal = SubQuestionContents.get(subquestionIndex);
											}
											else if (changeVal.contains("#Answer"))// RETRIEVE THE ANSWER OF ANOTHER SUBQUESTION
											{
												String[] tagCode = changeVal.substring(1, changeVal.length() - 1).split("[|]");
												if (tagCode.length > 1)
												{
													String[] cmds = tagCode[1].split("[,]");
													if (cmds.length == 1)//SINGLE VALUE
													{
														if (!SubQuestionContents.get(Integer.parseInt(cmds[0])).equals("Empty"))
															changeVal = SubQuestionContents.get(Integer.parseInt(cmds[0]));
														else changeVal = "";
													}
												}
											}
											else if (changeVal.contains("#(")) // Perform calculations
											{
												Object[] calcEqu = prepareEquation(0, changeVal.substring(1), null);
												if (calcEqu[0] != null && !((String)calcEqu[0]).equals("") && calcEqu[1] != null && ((ArrayList<GroupedCalcInput>)calcEqu[1]).size() > 0)
													changeVal = processEquation((String)calcEqu[0], (ArrayList<GroupedCalcInput>)calcEqu[1]);
												else changeVal = "0";
											}
											else if (changeVal.equals("#DateTime#"))
											{
												changeVal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
											}
											cv.put("FieldAnswer", changeVal);
										}
										else if (conditions[i].groups[a].options[b].first.equals("FieldOptions"))
										{
											cv.put("FieldOptions", conditions[i].groups[a].options[b].second);
										}
										else
										{
											//LOAD THE RELEVANT REPORTITEM AND REPLACE THE MATCHING PROPERTY
											db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
											// The target row's XML is read using the address steps
											// as they are, before "#this#" and "#thisPosition#"
											// are resolved below.
											Cursor data = db.rawQuery("SELECT SubQuestionXML FROM ReportItem INNER JOIN ReportItemHeader ON ReportItem.ReportID = ReportItemHeader.ReportID AND ReportItem.ItemID = ReportItemHeader.ItemID WHERE ReportItem.ReportID = ? AND CategoryNumber = ? AND SectionNumber = ? AND ItemPosition = ? LIMIT 1 OFFSET ?",
													new String[]{String.valueOf(ReportID), positionSteps[0], positionSteps[1], positionSteps[2], positionSteps[3]});
											String xML = null;
											if (data.moveToFirst())
											{
												xML = data.getString(0);
											}
											data.close();
											db.close();
											if (xML != null)
											{
												try
												{
													DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
													factory.setExpandEntityReferences(false);
													DocumentBuilder builder = factory.newDocumentBuilder();
													Document doc = builder.parse(new ByteArrayInputStream(xML.getBytes()));
													NodeList properties;
													if (doc.getElementsByTagName("Properties").getLength() > 0)
													{
														if (doc.getElementsByTagName("Properties").item(0).getChildNodes().getLength() > 0)
															properties = doc.getElementsByTagName("Properties").item(0).getChildNodes();
														else properties = null;
													}
													else properties = null;

													if (properties != null)
													{
														//FIRST PASS TO ACQUIRE INITIAL DATE
														SimpleDateFormat format;
														// The target's StartDate property (dd/MM/yyyy)
														// becomes the base date, read once per group and
														// kept across this group's options. "AddDay" 30
														// followed by "AddYear" 1 therefore moves it 30 days
														// and then one year.
														format = new SimpleDateFormat("dd/MM/yyyy");
														for (int c = 0; c < properties.getLength(); c++)
														{
															if (cal == null && properties.item(c).getAttributes().item(0).getNodeValue().equals("StartDate") && properties.item(c).getTextContent().length() > 0)
															{
																cal = Calendar.getInstance();
																cal.setTime(format.parse(properties.item(c).getTextContent()));
																break;
															}
														}
														// "StartDate" sets that property, resolving "#this#"
														// and "#DateTime#" as elsewhere, and the XML is
														// stored only if it changed.
														if (conditions[i].groups[a].options[b].first.equals("StartDate"))
														{
															for (int c = 0; c < properties.getLength(); c++)
															{
																if (properties.item(c).getAttributes().item(0).getNodeValue().equals("StartDate"))
																{
																	String changeVal = conditions[i].groups[a].options[b].second;
																	if (changeVal.equals("#this#"))
																	{
																		changeVal = SubQuestionContents.get(subquestionIndex);
																	}
																	else if (changeVal.equals("#DateTime#"))
																	{
																		changeVal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
																	}
																	properties.item(c).setTextContent(changeVal);
																	// SERIALIZE THE DOCUMENT
																	TransformerFactory transformerFactory = TransformerFactory.newInstance();
																	Transformer transformer = transformerFactory.newTransformer();
																	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
																	StringWriter writer = new StringWriter();
																	transformer.transform(new DOMSource(doc), new StreamResult(writer));
																	String doc1toString = writer.toString();
																	if (doc1toString != null && !xML.equals(doc1toString))
																	{
																		//UPDATE THE REPORT
																		cv.put("SubQuestionXML", doc1toString);
																	}
																	break;
																}
															}
														}
														else if (conditions[i].groups[a].options[b].first.equals("AddDay") || conditions[i].groups[a].options[b].first.equals("AddYear"))
														{
															//SECOND PASS TO UPDATE DATE
															if (cal == null)
																cal = Calendar.getInstance();
															// Adds the given days or years to the base date
															// (today when there is none) and writes the result
															// as the row's answer in dd/MM/yyyy.
															if (conditions[i].groups[a].options[b].first.equals("AddDay"))
																cal.add(Calendar.DATE, Integer.parseInt(conditions[i].groups[a].options[b].second));
															else if (conditions[i].groups[a].options[b].first.equals("AddYear"))
																cal.add(Calendar.YEAR, Integer.parseInt(conditions[i].groups[a].options[b].second));
															cv.put("FieldAnswer", format.format(cal.getTime()));
														}
														else
														{
															// Any other option name replaces the text of the
															// property with that name; the XML is written back
															// only when it changed.
															for (int c = 0; c < properties.getLength(); c++)
															{
																if (properties.item(c).getAttributes().item(0).getNodeValue().equals(conditions[i].groups[a].options[b].first))
																{
																	properties.item(c).setTextContent(conditions[i].groups[a].options[b].second);
																	// SERIALIZE THE DOCUMENT
																	TransformerFactory transformerFactory = TransformerFactory.newInstance();
																	Transformer transformer = transformerFactory.newTransformer();
																	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
																	StringWriter writer = new StringWriter();
																	transformer.transform(new DOMSource(doc), new StreamResult(writer));
																	String doc1toString = writer.toString();
																	if (doc1toString != null && !xML.equals(doc1toString))
																	{
																		//UPDATE THE REPORT
																		cv.put("SubQuestionXML", doc1toString);
																	}
																	break;
																}
															}
														}
													}
												}
												catch (Exception ex)
												{
													ex.printStackTrace();
												}
											}
										}
									}
									int persSteps = positionSteps.length - 1;
									//CHECK FOR OTHER REFERENCING TYPES
									String offset = null, position = null, sectionNumber = null, categoryNumber = null;
									// The address is read from the end: offset, then position,
									// then section and category. For
									// "#this#,#this#,#thisPosition#+1,0" with section 4, category
									// 2 and item position 7, this gives offset 0, position 8,
									// section 4 and category 2.
									for (int b = persSteps; b > -1; b--)
									{
										if (offset == null)
											offset = positionSteps[b];
										else if (position == null)
										{
											// CHECK FOR RELATIVE POSITIONING
											if (positionSteps[b].startsWith("#thisPosition#"))
											{
												// "#thisPosition#+n" and "#thisPosition#-n" shift
												// this item's own position; the part after the sign
												// must be an integer.
												int thisPosition = questionItemPosition;
												if (positionSteps[b].contains("+"))
												{
													int startPosition = positionSteps[b].indexOf('+') + 1;
													thisPosition += Integer.parseInt(positionSteps[b].substring(startPosition, positionSteps[b].length()).trim());
												}
												else if (positionSteps[b].contains("-"))
												{
													int startPosition = positionSteps[b].indexOf('-') + 1;
													thisPosition -= Integer.parseInt(positionSteps[b].substring(startPosition, positionSteps[b].length()).trim());
												}
												position = String.valueOf(thisPosition);
											}
											else position = positionSteps[b];
										}
										else if (sectionNumber == null)
										{
											//IS THIS?
											if (positionSteps[b].equals("#this#"))
												positionSteps[b] = String.valueOf(this.sectionNumber);
											sectionNumber = positionSteps[b];
										}
										else if (categoryNumber == null)
										{
											//IS THIS?
											if (positionSteps[b].equals("#this#"))
												positionSteps[b] = String.valueOf(this.categoryNumber);
											categoryNumber = positionSteps[b];
										}
									}
									// Selects the ReportItemID of the offset-th sub-question of
									// the matching item and updates that row. The bound arguments
									// follow the same order as the clauses present.
									whereClause = "ReportItemID = ( SELECT ReportItemID FROM reportitemheader INNER JOIN reportitem ON reportitem.ReportID = reportitemheader.ReportID AND reportitem.ItemID = reportitemheader.ItemID " +
											"WHERE reportitemheader.ReportID = " + String.valueOf(ReportID) +
											" AND " + (categoryNumber != null ? "CategoryNumber = ?" : "") +
											(sectionNumber != null ? (categoryNumber != null ? " AND" : "") + " SectionNumber = ?" : "") +
											(position != null ? (sectionNumber != null ? " AND" : "") + " ItemPosition = ?" : "") +
											" LIMIT 1 OFFSET ?)";
									if (categoryNumber != null)
										whereArgs.add(categoryNumber);
									if (sectionNumber != null)
										whereArgs.add(sectionNumber);
									if (position != null)
										whereArgs.add(position);
									whereArgs.add(offset);
									fromTable = "ReportItem";
								}
								else if (conditions[i].groups[a].position.first.equals("Question"))
								{
									// For "Question" targets only PhotoPrompt and IsConditional
									// are stored, each as "1" or "0"; IsConditional also makes the
									// save report a section change.
									for (int b = 0; b < conditions[i].groups[a].options.length; b++)
									{
										if (conditions[i].groups[a].options[b].first.equals("PhotoPrompt"))
											cv.put("PhotoPrompt", conditions[i].groups[a].options[b].second.equals("true") ? "1" : "0");
										else if (conditions[i].groups[a].options[b].first.equals("IsConditional"))
										{
											HasSectionOptions = true;
											cv.put("IsConditional", conditions[i].groups[a].options[b].second.equals("true") ? "1" : "0");
										}
									}
									//POSITION, SECTION AND CATEGORY, READ FROM THE END
									String position = null, categoryNumber = null, sectionNumber = null;
									// Read from the end: position, then section, then category, so
									// "2,5,3" means category 2, section 5 and position 3.
									for (int b = positionSteps.length - 1; b > -1; b--)
									{
										if (position == null)
										{
											// CHECK FOR RELATIVE POSITIONING
											if (positionSteps[b].startsWith("#thisPosition#"))
											{
												int thisPosition = questionItemPosition;
												if (positionSteps[b].contains("+"))
												{
													int startPosition = positionSteps[b].indexOf('+') + 1;
													thisPosition += Integer.parseInt(positionSteps[b].substring(startPosition, positionSteps[b].length()).trim());
												}
												else if (positionSteps[b].contains("-"))
												{
													int startPosition = positionSteps[b].indexOf('-') + 1;
													thisPosition -= Integer.parseInt(positionSteps[b].substring(startPosition, positionSteps[b].length()).trim());
												}
												position = String.valueOf(thisPosition);
											}
											else position = positionSteps[b];
										}
										else if (sectionNumber == null)
										{
											//IS THIS?
											if (positionSteps[b].equals("#this#"))
												positionSteps[b] = String.valueOf(this.sectionNumber);
											sectionNumber = positionSteps[b];
										}
										else if (categoryNumber == null)
										{
											//IS THIS?
											if (positionSteps[b].equals("#this#"))
												positionSteps[b] = String.valueOf(this.categoryNumber);
											categoryNumber = positionSteps[b];
										}
									}
									// A position of "#this#" updates this item's own header
									// instead.
									if (!position.equals("#this#"))
									{
										whereClause = "ReportID = " + String.valueOf(ReportID) +
												(categoryNumber != null ? " AND CategoryNumber = ?" : "") +
												(sectionNumber != null ? " AND SectionNumber = ?" : "") +
												" AND ItemPosition = ?";
										if (categoryNumber != null)
											whereArgs.add(categoryNumber);
										if (sectionNumber != null)
											whereArgs.add(sectionNumber);
										whereArgs.add(position);
									}
									else whereClause = "ReportID = " + String.valueOf(ReportID) + " AND ItemID = " + ItemID;
								}
								// Nothing is written when no option applied to this target.
								if (cv.size() > 0)
								{
									//UPDATE THE DATABASE
									db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
									db.update(fromTable, cv, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
									db.close();
								}
							}
							else if (conditions[i].groups[a].position.first.equals("Relative"))
							{
								// Generated questions: the target must be a type 41 question with
								// more than one option, the first of which is "GeneratedCreated".
								int position = Integer.parseInt(conditions[i].groups[a].position.second);
								if (List.size() > position)
								{
									if (List.get(position).itemType == 41 && List.get(position).options.length > 1 && List.get(position).options[0].first.equals("GeneratedCreated"))
									{
										//FOR EACH OPTION
										for (int b = 0; b < conditions[i].groups[a].options.length; b++)
										{
											//CREATE THE GENERATED QUESTION
											if (conditions[i].groups[a].options[b].first.equals("GeneratedCreated") && conditions[i].groups[a].options[b].second.toLowerCase().equals("true"))
											{
												// The generated item's category and section are read
												// from the target's options, starting after index b,
												// until both are non-zero or the options run out.
												int n = b + 1;
												int catNo = 0, secNo = 0;
												boolean searching = true;
												while (searching)
												{
													if (catNo != 0 && secNo != 0)
														searching = false;
													else
													{
														if (n < List.get(position).options.length)
														{
															if (List.get(position).options[n].first.equals("GeneratedCategoryNumber"))
																catNo = Integer.parseInt(List.get(position).options[n].second);
															else if (List.get(position).options[n].first.equals("GeneratedSectionNumber"))
																secNo = Integer.parseInt(List.get(position).options[n].second);
															n++;
														}
														else searching = false;
													}
												}

												// The target's answer holds the generated ItemID. If
												// there is none yet, the report's highest ItemID
												// plus 1 is taken (1 for an empty report) and stored
												// as the answer; a failed query gives -1, which
												// generateQuestion rejects.
												int candidate;
												if (SubQuestionContents.get(position) != null && !SubQuestionContents.get(position).equals("Empty") && SubQuestionContents.get(position).length() > 0)
												{
													candidate = Integer.parseInt(SubQuestionContents.get(position));
												}
												else
												{
													List<ReportItemHeader> maxItemID = null;
													try
													{
														Dao<ReportItemHeader, Object> itemDao = getHelper().getReportItemHeaderDao();
														QueryBuilder<ReportItemHeader, Object> qb = itemDao.queryBuilder();
														Where<ReportItemHeader, Object> w = qb.where();
														w.eq("ReportID", ReportID);
														// Sorting ItemID descending with a limit of 1
														// returns the report's highest ItemID.
														qb.orderBy("ItemID", false);
														qb.limit(1);
														PreparedQuery<ReportItemHeader> pq = qb.prepare();
														maxItemID = itemDao.query(pq);
													}
													catch (SQLException ex)
													{
														ex.printStackTrace();
														new ErrorDialog(ReportEditItem.this, ex.toString());
													}
													catch (Exception ex)
													{
														ex.printStackTrace();
														new ErrorDialog(ReportEditItem.this, ex.toString());
													}
													if (maxItemID != null)
													{
														if (maxItemID.size() == 0)
															candidate = 1;
														else candidate = maxItemID.get(0).ItemID + 1;
														//Assign to value
														SubQuestionContents.set(position, String.valueOf(candidate));
													}
													else candidate = -1;
												}
												// The answers are copied, so "#Answer|n#" in the
												// template reads them as they are now.
												String[] answers = new String[SubQuestionContents.size()];
												SubQuestionContents.toArray(answers);
												List<ReportItemHeader> maxItemPosition;
												maxItemPosition = null;
												try
												{
													Dao<ReportItemHeader, Object> itemDao = getHelper().getReportItemHeaderDao();
													QueryBuilder<ReportItemHeader, Object> qb = itemDao.queryBuilder();
													Where<ReportItemHeader, Object> w = qb.where();
													// The position is looked up in the generated item's
													// own category and section, not in this item's.
													w.eq("ReportID", ReportID).and().eq("CategoryNumber", catNo).and().eq("SectionNumber", secNo);
													qb.orderBy("ItemPosition", false);
													qb.limit(1);
													PreparedQuery<ReportItemHeader> pq = qb.prepare();
													maxItemPosition = itemDao.query(pq);
												}
												catch (SQLException ex)
												{
													ex.printStackTrace();
													new ErrorDialog(ReportEditItem.this, ex.toString());
												}
												catch (Exception ex)
												{
													ex.printStackTrace();
													new ErrorDialog(ReportEditItem.this, ex.toString());
												}
												// The new item goes after the last item position in
												// its section, or at position 1 when the section is
												// empty.
												int mIP;
												if (maxItemPosition != null && maxItemPosition.size() > 0)
													mIP = maxItemPosition.get(0).ItemPosition;
												else mIP = 0;
												//spawn a question into this position
												generateQuestion(ReportEditItem.this, ReportID, sectionNumber, candidate, mIP + 1, ItemRef, List.get(position).options, answers);
												break;
											}
											else if (conditions[i].groups[a].options[b].first.equals("GeneratedCreated") && conditions[i].groups[a].options[b].second.toLowerCase().equals("false") && List.get(position).options[0].second.toLowerCase().equals("true"))
											{
												// A condition value of "false" on a created question
												// deletes its header and rows, using the ItemID held
												// in the answer, and marks it as not created.
												SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
												db.delete("ReportItemHeader", "ReportID = ? AND ItemID = ?", new String[]{String.valueOf(ReportID), SubQuestionContents.get(position)});
												db.delete("ReportItem", "ReportID = ? AND ItemID = ?", new String[]{String.valueOf(ReportID), SubQuestionContents.get(position)});
												db.close();
												//Update subquestion
												List.get(position).options[0].second = "false";
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// A single refresh after all conditions, and only in the in-memory pass when something
			// changed.
			if (!justPrompts && fromEquality)
			{
				// ONLY ONE NOTIFY, AFTER ALL CONDITIONS ARE EVALUATED
				((ReportEditItem.ItemAdapter)lv_mainItemList.getAdapter()).notifyDataSetChanged();
			}
		}
	}

    // Creates or updates the item described by GenQInfo, whose entry 0 is the "GeneratedCreated"
    // flag: "false" inserts a header and its sub-question rows, "true" updates them. Header fields
    // such as "GeneratedCategoryNumber" and "GeneratedItemName" come first, followed by
    // sub-question fields named "GeneratedFieldName|1", "GeneratedFieldType|1",
    // "GeneratedFieldName|2" and so on. A successful insert flips the flag to "true" in the array
    // passed in, and saveItem later saves it with the question's options.
    public static void generateQuestion(Context context, int ReportID, int CurrentSectionID, int NewItemID,
                                        int genQPos, String itemRef, TextPair[] GenQInfo, String[] UserEntries) {

        if (NewItemID > -1) {
            // Nine header fields are expected, or ten when GeneratedItemPosition is among them.
            final int HDRINFO_SIZE = 9, HDRINFO_AND_POS_SIZE = 10;
            byte numGenInfo = 0;
            ContentValues genHeaderRow;
            int i;
            boolean bInsertPos = false;

            genHeaderRow = new ContentValues();
            genHeaderRow.put("ReportID", ReportID);
            genHeaderRow.put("ItemID", NewItemID);
            // Reading header fields stops once that count is reached; i then marks the last header
            // entry.
            for (i = 1; i < GenQInfo.length; ++i) {
                if (GenQInfo[i].first.equals("GeneratedCategoryNumber")) {
                    genHeaderRow.put("CategoryNumber", GenQInfo[i].second);
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedSectionNumber")) {
                    genHeaderRow.put("SectionNumber", GenQInfo[i].second);
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedItemName")) {
                    // "#ItemRef#" in the name and the ref is replaced by the parent's ref, or by
                    // an empty string when it has none.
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
                    genHeaderRow.put("ItemRef", GenQInfo[i].second.replace("#ItemRef#", itemRef != null ? itemRef : ""));
                    ++numGenInfo;
                } else if (GenQInfo[i].first.equals("GeneratedGuidanceNotes")) {
                    genHeaderRow.put("GuidanceNotes", GenQInfo[i].second);
                    ++numGenInfo;
                }
                /* Stop once every header field has been read */
                if (numGenInfo == HDRINFO_SIZE && genHeaderRow.get("ItemPosition") == null || numGenInfo == HDRINFO_AND_POS_SIZE && genHeaderRow.get("ItemPosition") != null) {
                    // Sub-question fields must follow the header fields, since parsing them starts
                    // just after this point.
                    break;
                }
            }
            // Requires non-negative category and section numbers and a non-blank item name. If the
            // header loop ran to the end without stopping, sub-question parsing restarts just
            // after the flag.
            if ((genHeaderRow.getAsInteger("CategoryNumber") > -1) && (genHeaderRow.getAsInteger("SectionNumber") > -1) && genHeaderRow.getAsString("ItemName") != null && !genHeaderRow.getAsString("ItemName").trim().equals("")) {
                if (i == GenQInfo.length) {
                    i = 0;
                }
                // Without an explicit position the item goes at genQPos.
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
                        // Sub-question numbers start at 1 and must first appear in increasing
                        // order, because a new ContentValues is added only when the number is one
                        // past the current count.
                        int subIndex = Integer.parseInt(param[1]) - 1;
                        if (SubQValues.size() < subIndex + 1) {
                            SubQValues.add(new ContentValues());

                            SubQValues.get(subIndex).put("ReportID", ReportID);
                            SubQValues.get(subIndex).put("ItemID", NewItemID);
                            SubQValues.get(subIndex).put("SubQuestionPosition", subIndex + 1);
                        }
                        if (GenQInfo[j].first.equals("GeneratedFieldName|" + param[1])) {
                            SubQValues.get(subIndex).put("FieldName", GenQInfo[j].second);
                        } else if (GenQInfo[j].first.equals("GeneratedFieldAnswer|" + param[1])) {
                            // Answer placeholders: "#SectionNumber#" becomes the section passed
                            // in, and "#Answer|n#" takes UserEntries[n], with "Empty" giving "".
                            String modAnswer = GenQInfo[j].second;
                            if (modAnswer.equals("#SectionNumber#")) {
                                modAnswer = String.valueOf(CurrentSectionID);
                            } else if (modAnswer.contains("#Answer")) {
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
                            // When the question is first created, a leading "#id#" in its field
                            // options is renumbered from the section's CalcIDIncrementOptions and
                            // CalcIDMaxValues.
                            if (GenQInfo[0].second.equals("false")) {
                                if (GenQInfo[j].second.charAt(0) == '#') {
                                    String modValue;
                                    modValue = GenQInfo[j].second;
                                    SQLiteDatabase readData = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
                                    // The increment and maximum lists are read once per call, from
                                    // the first row that has them.
                                    Cursor calcIDCursor = readData.query("ReportSections", new String[]{"CalcIDIncrementOptions", "CalcIDMaxValues"}, "ReportID = ? AND SectionNumber = ?", new String[]{String.valueOf(ReportID), genHeaderRow.getAsString("SectionNumber")}, null, null, null);
                                    while (sectionIdIncrements == null && calcIDCursor.moveToNext()) {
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
                                        // Increments "1,0", maximums "7,3" and options
                                        // "#2.5#(...)" keep the group "2." and use 7, giving
                                        // "#2.7#(...)" and raising the first maximum to 8. A
                                        // second increment above 0 takes the group from the second
                                        // maximum instead. A first increment of 2 numbers this
                                        // item's calculated sub-questions 0, 1, 2 and so on.
                                        if (Integer.parseInt(sectionIdIncrements[0]) > -1) {
                                            if (sectionIdIncrements.length > 1 && Integer.parseInt(sectionIdIncrements[1]) > 0) {
                                                replaceID += Integer.parseInt(sectionIdMaxValues[1]) + ".";
                                            } else if (sectionIdIncrements.length > 1 && Integer.parseInt(sectionIdIncrements[1]) == 0) {
                                                String[] tempLayeredID = modValue.substring(1, modValue.indexOf("#", 1)).split("[.]");
                                                if (tempLayeredID.length > 1) replaceID += tempLayeredID[0] + ".";
                                            }
                                        }
                                        // The value used is read before any increase, so the first
                                        // renumbered question takes the current maximum.
                                        int currentMaxValue = Integer.parseInt(sectionIdMaxValues[0]);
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
                                        GenQInfo[j].second = replaceID + modValue.substring(modValue.indexOf("#", 1) + 1);
                                        SubQValues.get(subIndex).put("FieldOptions", replaceID + modValue.substring(modValue.indexOf("#", 1) + 1));
                                    } else {
                                        SubQValues.get(subIndex).put("FieldOptions", modValue);
                                    }
                                }
                            }
                            // Stores GenQInfo's text, which after renumbering holds the rewritten
                            // options and otherwise the template text.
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
                // A first increment of 3 raises the maximum once per generated item, and a second
                // increment of 3 raises the group maximum.
                if (sectionIdIncrements != null && (sectionIdIncrements.length > 0) && (Integer.parseInt(sectionIdIncrements[0]) > -1)) {
                    if (Integer.parseInt(sectionIdIncrements[0]) == 3) {
                        sectionIdMaxValues[0] = String.valueOf(Integer.parseInt(sectionIdMaxValues[0]) + 1);
                    }
                    if (sectionIdIncrements.length > 1) {
                        if (Integer.parseInt(sectionIdIncrements[1]) == 3) {
                            sectionIdMaxValues[1] = String.valueOf(Integer.parseInt(sectionIdMaxValues[1]) + 1);
                        }
                    }
                    // The maximums are written back comma-separated in their original order.
                    String insertString = "";
                    for (j = 0; j < sectionIdMaxValues.length; ++j) {
                        insertString += sectionIdMaxValues[j];
                        if (j < sectionIdMaxValues.length - 1) insertString += ",";
                    }
                    updateDatabase.execSQL("UPDATE reportsections SET CalcIDMaxValues = ? WHERE ReportID = ? AND SectionNumber = ?", new Object[]{insertString, ReportID, genHeaderRow.getAsString("SectionNumber")});
                }
                // A new header gets an empty SubText and IsConditional "0" when these are not
                // given, and each sub-question gets an empty answer.
                if (GenQInfo[0].second.toLowerCase().equals("false")) {
                    if (genHeaderRow.getAsString("SubText") == null) genHeaderRow.put("SubText", "");
                    if (genHeaderRow.getAsString("IsConditional") == null)
                        genHeaderRow.put("IsConditional", "0");
                    long headerRowID = updateDatabase.insert("ReportItemHeader", null, genHeaderRow);
                    if ((headerRowID == -1)) {
                        new ErrorDialog(context, "There was an error inserting the generated question");
                    }
                    rowID = 0;
                    for (j = 0; j < SubQValues.size(); ++j) {
                        if (SubQValues.get(j).get("FieldAnswer") == null)
                            SubQValues.get(j).put("FieldAnswer", "");
                        rowID = updateDatabase.insert("ReportItem", null, SubQValues.get(j));
                        if ((rowID == -1)) {
                            new ErrorDialog(context, "There was an error inserting the generated question's subquestion");
                        }
                    }
                    // The flag is set only when the header insert and the last sub-question insert
                    // both succeeded.
                    if (headerRowID > -1 && rowID > -1) {
                        GenQInfo[0].second = "true";
                    }
                } else if (GenQInfo[0].second.toLowerCase().equals("true")) {
                    // An existing item is updated in place.
                    rowID = updateDatabase.update("ReportItemHeader", genHeaderRow, "ReportID = ? AND ItemID = ?", new String[]{String.valueOf(ReportID), String.valueOf(NewItemID)});
                    if ((rowID == -1)) {
                        new ErrorDialog(context, "There was an error inserting the generated question");
                    }

                    for (j = 0; j < SubQValues.size(); j++) {
                        // Sub-questions are matched by position j + 1, the same numbering used
                        // when they were inserted.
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

    // Layout click handlers call this with their view; it delegates to the shared handler, which
    // is used elsewhere in this class to hide the keyboard.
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

        // The PUWER add path carries the insert position and then finishes as a normal save.
        if (strOperation.equals("PUWER RISK ASSESSMENT")) {
            b.putInt("insertItemParentPos", PosMainList);
            strOperation = "Save";
        }

        // On a PUWER save some items return their first answer: the asset type, the asset
        // reference, and, for ItemIDs 14 and 15, values under "originatorName" and "date".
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

        // Every result carries the operation, the item, the list positions and the answered state.
        b.putString("Operation", strOperation);
        b.putInt("ItemID", ItemID);
        b.putInt("PosMainList", PosMainList);
        b.putInt("CurrentSectionIndex", CurrentSectionIndex);
        b.putBoolean("bDataAnswer_checkBoxHeader", bQuestionAnswered);

        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }

    // Result for a delete: the caller receives the generated ItemIDs that were removed with the
    // item.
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

        // The camera request asks for two permissions, and both must be granted. A result with
        // fewer than two entries, as from an interrupted request, is ignored. The denial branch
        // also runs for other request codes.
        if (requestCode == 666 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (grantResults.length > 1 && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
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

        // Only successful results are handled; a cancelled one is only logged, in development
        // builds.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                /* Voice recognition */
                case 29:
                    // The recogniser's candidate texts, in its own order.
                    final ArrayList<String> speechResult = (ArrayList<String>) data.getExtras().get(RecognizerIntent.EXTRA_RESULTS);

                    if (speechResult != null) {
                        // The recognised text must not be empty, since its first character is
                        // read.
                        String firstLetter = String.valueOf(speechResult.get(0).charAt(0)).toUpperCase();
                        String restString = speechResult.get(0).substring(1);
                        String wordToAdd = "";
                        float[] scores = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);

                        // With confidence scores, the best of the first five results is chosen;
                        // its first letter is capitalised.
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
                            // The inserted result goes first, where the "Other Matches" list
                            // (ReportEditItemVoiceMatchesListener, matchIndex 0) takes the current one from.
                            java.util.Collections.swap(speechResult, 0, highestScoreIndex);
                        } else {
                            wordToAdd = firstLetter + restString;
                        }

                        // The result is appended to the existing text, followed by a space.
                        VoiceCurrentAnswer.setText(VoiceCurrentAnswer.getText() + wordToAdd + " ");

                        // When alternatives exist, a list button is added after the voice button
                        // to pick another match; each such recognition adds another button.
                        if (speechResult.size() > 1) {
                            View voiceRow = VoiceCurrentAnswer;
                            while (voiceRow.findViewById(R.id.voice_layout) == null)
                                voiceRow = (View) voiceRow.getParent();
                            ImageButton btn_voice = (ImageButton) voiceRow.findViewById(R.id.detect_voice);
                            LinearLayout voiceLayout = (LinearLayout) voiceRow.findViewById(R.id.voice_layout);
                            LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) btn_voice.getLayoutParams();
                            parms.rightMargin = 3;
                            btn_voice.setLayoutParams(parms);

                            ImageButton btn_voiceDict = new ImageButton(this);
                            int pixelDP = 1;    // DP
                            LinearLayout.LayoutParams buttonDimensions = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(pixelDP, 43, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(pixelDP, 37, getResources().getDisplayMetrics()));
                            buttonDimensions.rightMargin = 13;
                            btn_voiceDict.setLayoutParams(buttonDimensions);

                            btn_voiceDict.setImageResource(R.drawable.voice_list);
                            btn_voiceDict.setOnClickListener(new ReportEditItemVoiceMatchesListener(ReportEditItem.this, speechResult));
                            voiceLayout.addView(btn_voiceDict);
                        }

                        /* For the AutoCompleteTextView */
                        VoiceCurrentAnswer.requestFocus();
                        Selection.setSelection(VoiceCurrentAnswer.getEditableText(), VoiceCurrentAnswer.getText().length());
                    }
                    break;

                /* Photo camera */
                case 789:
                    ProcessPhoto.AsyncTask = new ReportEditItemPhotoTask(this, ProcessPhoto);
                    ProcessPhoto.AsyncTask.execute(true);

                    break;

                /* Take new photo */
                case 777:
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
            View v = getCurrentFocus();
            if (v != null) {
                InspectionActivity.ClickHandlerKeyboard(this, lv_mainItemList);
                v.clearFocus();
            }
        }
    }

    class MultiChoiceItem extends MultiOptionQuestion {
        String label;

        public MultiChoiceItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String[] choices, String label, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, 27, hidden, options, conditions, choices, guidanceNotes, sortOrder);
            this.label = label;
        }
    }

    private class DropdownChoiceItem extends MultiOptionQuestion {
        public DropdownChoiceItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String[] choices, String guidanceNotes, int sortOrder) {
            super(reportItemId, itemId, questionText, 28, hidden, options, conditions, choices, guidanceNotes, sortOrder);
        }
    }

	class ItemAdapter extends BaseAdapter {
		List<QuestionItem> items = new ArrayList<QuestionItem>();

		public ItemAdapter() {
			for (int a = 0; a < List.size(); a++) {
				if (!List.get(a).hidden) {
					if (List.get(a).itemType != 34 && List.get(a).itemType != 35) {
						items.add(List.get(a));
					}
				}
			}
		}

		@Override
		public int getCount() {
			items.clear();
			for (int a = 0; a < List.size(); a++) {
				if (!List.get(a).hidden && List.get(a).itemType != 34 && List.get(a).itemType != 35 && List.get(a).itemType != 41) {
					// section headers inserted at fixed positions of the PUWER templates
					if (ReportTitle.equals("PUWER RISK ASSESSMENT") && List.size() > 28) {
						if (a == 0) {
							items.add(new QuestionItem(ReportID, ItemID, "Initial Risk Assessment", 33, false, null, null, null, -1));
						} else if (a == 17) {
							items.add(new QuestionItem(ReportID, ItemID, "Remedial Works Assessment", 33, false, null, null, null, -1));
						} else if (a == 19) {
							items.add(new QuestionItem(ReportID, ItemID, "Forecast of risk based on completion of remedial works above", 40, false, null, null, null, -1));
						} else if (a == 30) {
							items.add(new QuestionItem(ReportID, ItemID, "Final Risk Assessment", 33, false, null, null, null, -1));
						}
					} else if (ReportTitle.equals("PUWER RISK ASSESSMENT V2") && List.size() > 20) {
						if (a == 0) {
							items.add(new QuestionItem(ReportID, ItemID, "Initial Risk Assessment", 33, false, null, null, null, -1));
						} else if (a == 13) {
							items.add(new QuestionItem(ReportID, ItemID, "Remedial Works Assessment", 33, false, null, null, null, -1));
						} else if (a == 15) {
							items.add(new QuestionItem(ReportID, ItemID, "Forecast of risk based on completion of remedial works above", 40, false, null, null, null, -1));
						} else if (a == 22) {
							items.add(new QuestionItem(ReportID, ItemID, "Final Risk Assessment", 33, false, null, null, null, -1));
						}
					}
					items.add(List.get(a));
				} else if (List.get(a).itemType == 34) {
					if (List.get(a).options != null) {
						for (int b = 0; b < List.get(a).options.length; b++) {
							String option = List.get(a).options[b].first;
							if (option.equals("Answer")) {
								SubQuestionContents.set(a, List.get(a).options[b].second);
							}
						}
					}
				} else if (List.get(a).itemType == 35 && List.get(a).options != null) {
					for (int b = 0; b < List.get(a).options.length; b++) {
						String option = List.get(a).options[b].first;

						if (List.get(a).options[b].first.equals("AutoCalc") && List.get(a).options[b].second.equals("true")) {
							String result = processEquation(((EquationItem) List.get(a)).equation, ((EquationItem) List.get(a)).calcInputs);
							processCalcResult(a, result, false);
						} else if (option.equals("Answer")) {
							SubQuestionContents.set(a, List.get(a).options[b].second);
						}
					}
				}
			}

			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // find this item's position in the full question list, falling back to the adapter position
            int startIndex = 0;
            int viewIndex = position;
            for (int i = startIndex; i < List.size(); i++) {
                if (List.get(i).equals(items.get(position))){
                    viewIndex = i;
                    break;
                }
            }

            final QuestionItem question = items.get(position);

            final int v_i = viewIndex;

            String content = (question.itemType != 33 && question.itemType != 150) ? SubQuestionContents.get(viewIndex) : null;

            if (question.itemType == 40) {
                // uneditable text
                v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_uneditable_text, null);
                showGuidanceButton(question.guidanceNotes, v);
                TextView tv_text = (TextView) v.findViewById(R.id.tv_content);

                if(question.questionText.equals("Forecast of risk based on completion of remedial works above")) {
                    tv_text.setText("");
                }
                else if (!ReportTitle.equals("PUWER RISK ASSESSMENT V2")){
                    tv_text.setText(SubQuestionContents.get(viewIndex));
                }
                else {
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
                            tv_text.setBackgroundColor(Color.parseColor(question.options[i].second));
                            if (ReportTitle.equals("PUWER RISK ASSESSMENT") || (ReportTitle.equals("PUWER RISK ASSESSMENT V2") && question.questionText.equals("Degree of Risk"))){
                                tv_text.setHeight(100);
                                TextView tv_title = (TextView) tv_text.findViewById(R.id.tv_content);
                                tv_title.setGravity(Gravity.CENTER);
                                tv_title.setTypeface(null, Typeface.BOLD);
                            }
                        }
                    }
                }

            } else if (question.itemType == 33) {
                if (ReportTitle.equals("NDC Compliance")) {
                    LinearLayout ll = new LinearLayout(ReportEditItem.this);
                    v = ll;
                    ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    ll.setOrientation(LinearLayout.VERTICAL);
                    TextView tv_title = new TextView(ReportEditItem.this);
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
                    iv_sig.setImageBitmap(BitmapFactory.decodeByteArray(sigImg, 0, sigImg.length));
                }
                ll.addView(iv_sig);


                Button btn_sig = new Button(ReportEditItem.this);
                btn_sig.setText(SubQuestionContents.get(viewIndex) != null && !SubQuestionContents.get(viewIndex).equals("") && !SubQuestionContents.get(viewIndex).equals("Empty") ? "Edit Signature" : "Add Signature");
                final int finalViewIndex = viewIndex;
                btn_sig.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        btn_CurrentOpenSig = btn_sig;
                        showSignatureDialog(question.questionText, finalViewIndex, iv_sig);
                    }
                });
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
                            if (question.options[j].first.equals("AddYear")) {
                                if (question.options[j].second.length() > 0)
                                    addYear = Integer.parseInt(question.options[j].second);
                            }
                        }
                    }
                    if (!content.equals("Empty")) {
                        _day = Integer.valueOf(content.substring(0, 2));
                        _month = Integer.valueOf(content.substring(3, 5)) - 1;
                        _year = Integer.valueOf(content.substring(6)) + addYear;
                    } else {
                        String day = String.valueOf(_day);
                        if (_day < 10)
                            day = "0" + day;
                        String month = String.valueOf(_month + 1);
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
                        SubQuestionContents.set(viewIndex, ("Empty"));
                    }
                    tpv.hourPicker.setValue(_hour);
                    tpv.minutePicker.setValue(_min);
                    final int finalViewIndex6 = viewIndex;
                    final DatePicker pickerDate = dp;
                    final Calendar calendar = date;
                    final TimePickerView hourMinutePicker = tpv;
                    tpv.hourPicker.setOnValueChangedListener(tpv.new PickerListener() {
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
                    tpv.minutePicker.setOnValueChangedListener(tpv.new PickerListener() {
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
                        SubQuestionContents.set(viewIndex, ((_hour < 10 ? "0" + _hour : "" + _hour) + ":" + (_min < 10 ? "0" + _min : _min) + " " + (_day < 10 ? "0" + _day : _day) + "/" + ((_month + 1) < 10 ? "0" + (_month + 1) : (_month + 1)) + "/" + String.valueOf(_year)));
                    }
                    final int finalViewIndex7 = viewIndex;
                    final TimePicker finalTp1 = tp;
                    final TimePickerView finalTpv = tpv;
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
                                            ("" + ((finalTpv.hourPicker.getValue() < 10) ?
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
                        if (question.itemType == 27 && radBtn.getText().equals(SubQuestionContents.get(finalViewIndex8)))
                        {
                            // re-check the stored answer
                            ((RadioButton) radiGroup.getChildAt(k)).setChecked(true);
                            radBtn.setTextColor(Color.BLACK);
                        } else if (question.itemType == 30) {
                            // expanded question
                            if (SubQuestionContents.get(finalViewIndex8).length() > 0 && !SubQuestionContents.get(finalViewIndex8).equals("Empty")) {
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
                                String lastSelected = SubQuestionContents.get(finalViewIndex8);
                                SubQuestionContents.set(finalViewIndex8, (question.itemType == 27) ? (String) choices :
                                        ((ExpandedQuestionItem) question).optionLabels[choiceIndex]);
                                if (!lastSelected.equals(SubQuestionContents.get(finalViewIndex8))) {

                                    // trigger condition
                                    processConditions(finalViewIndex8, question.conditions, false);

                                    processSecondQuestion(lastSelected, (short) finalViewIndex8);

                                    if (ReportTitle.equals("PUWER RISK ASSESSMENT")) {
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
                                            ls = reportDao.query(queryBuilder.prepare());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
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
                                        SubQuestionContents.set(SubQuestionContents.size() - 1, riskLEvel);
                                        ((ItemAdapter) lv_mainItemList.getAdapter()).notifyDataSetChanged();
                                    }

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
                    // when the row is first shown. Only a displayed item that differs from the
                    // stored answer is stored, for example "Yes" for an unanswered type 21 row,
                    // and runs conditions; rebuilt rows do not run them again.
                    // processSecondQuestion gets the answer from before the change.
                    sp.setOnItemSelectedListener(new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {
                            TextView tv = ((TextView) v);
                            if (tv.length() > 0 && !tv.getText().equals(SubQuestionContents.get(finalViewIndex9))) {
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
                        if (pm.queryIntentActivities(intent, 0).size() == 0) {
                            detcetButton.setVisibility(View.GONE);
                        }
                        ImageButton im_tb_addDictionary = (ImageButton) v.findViewById(R.id.im_tb_addDictionary);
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
                    if (!content.equals("Empty"))
                        et.setText(content);

                    if (question.itemType == 1) { // lineCount can't be set by options in this case we keep 12
                        et.setLines(12);
                    }
                    final int finalViewIndex11 = viewIndex;
                    final EditText input = et;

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
                            if (question.itemType == 23 && ReportTitle.equals("Legionella Risk Assessment")
                                    && sectionNumber == 21 && List.get(finalViewIndex11).questionText.equals("Temperature (\u00b0C)")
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
                                if (ReportTitle.equals("PUWER RISK ASSESSMENT")) {
                                    float finalScore = Float.parseFloat(result);
                                    if (finalScore < 51) {
                                        CantSaveRemedialWorkHigh_PRA = false;
                                    } else if (finalScore >= 51) {
                                        boolean Check = true;
                                        // check that the first 17 questions are answered
                                        for (int i = 0; i < 17; i++) {
                                            if (SubQuestionContents.get(i).equals("Empty") || SubQuestionContents.get(i).trim().equals("")) {
                                                Check = false;
                                                break;
                                            }
                                        }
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
                v = LayoutInflater.from(ReportEditItem.this).inflate(R.layout.ins_ed_it_button, null);

                Button btn = (Button) v.findViewById(R.id.button);
                final int finalViewIndex12 = viewIndex;

                final boolean[] SingleUse = {false};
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

            TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
            if (tv_title != null) {
                tv_title.setText(question.questionText);

                if ((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && (tv_title.getText().equals("Forecast of risk based on completion of remedial works above"))){
                    tv_title.setTextAppearance(ReportEditItem.this, R.style.boldText);
                    tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
                // process options
                if (question.options != null) {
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
            if (question.options != null) {
                for (int j = 0; j < question.options.length; j++) {
                    if (question.options[j].first.equals("Background")) {
                        v.setBackgroundColor(Color.parseColor(question.options[j].second));
                        break;
                    }
                }
            }
            final View vi = v;
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClickHandlerKeyboard(vi);
                }
            });

            return v;
        }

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


	class OptionsLoadTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progress;
		String primary, secondary;

		public OptionsLoadTask(String pick1, String pick2) {
			primary = pick1;
			secondary = pick2;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(ReportEditItem.this);
			progress.setMessage(getResources().getString(R.string.words_saving) + "...");
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			return SetOptionals(primary, secondary);
		}

		@Override
		protected void onPostExecute(String result) {
			finishSave(result);
		}

		protected void finishSave(String result) {
			if (progress.isShowing()) {
				progress.dismiss();
			}
			if (result.equals("")) {
				if (HasSectionOptions) {
					myFinish("SaveWithSectionChange");
				} else {
					myFinish("Save");
				}
			} else {
				new ErrorDialog(ReportEditItem.this, result);
			}
		}
	}

	abstract class SaveItemTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;
		boolean saving = true;
		String message = getResources().getString(R.string.words_saving) + "...";

		public SaveItemTask() {
		}

		public SaveItemTask(boolean saving) {
			this.saving = saving;
			if (!this.saving) {
				message = getResources().getString(R.string.words_loading____);
			}
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(ReportEditItem.this);
			progress.setMessage(message);
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return null;
		}

		/**
		 * saveItem shows dialogs and refreshes the list, so it runs here on the UI thread.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			result = saveItem(saving);
			if (progress.isShowing()) {
				progress.dismiss();
			}
			onSaveResult(result);
		}

		public abstract void onSaveResult(Boolean result);
	}
}
