package com.obleria.code;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItemHeader;
import com.obleria.dia.ActionLogDial;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.PhotoProcessing;
import com.obleria.utility.TextPair;
import com.obleria.utility.ut_Dictionary;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"NewApi", "DefaultLocale"})
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements OnScrollListener
{
	int questionItemPosition;
	String EditMode, ItemName, ActionLogTitle;
	int ReportID, ItemID, PosMainList, CurrentSectionIndex;
	Button btn_CurrentOpenSig, btn_ActionLog;
	AutoCompleteTextView VoiceCurrentAnswer;
	public String ReportTitle, ReportReference;
	ListView lv_mainItemList;
	List<QuestionItem> List;
	boolean manByQuestion, isManQ;
	Button btn_Photo;
	
	public String ItemRef;
	public String ItemGuidanceNotes;
	public short sectionNumber, categoryNumber;
		
	static final int RR_CAMERA_UPDATE = 777, RR_CAMERA=789;
	static final int SPINNER_YES_ID = 0, SPINNER_NO_ID = 1, SPINNER_NA_ID = 2;
	static final byte ASSOCIATED_VALUES = 5, DICTIONARY = 6, MULTI_CHOICE = 3, CONDITIONAL = 4;
	final int RR_VOICE = 29;
	
	
	PhotoProcessing ProcessPhoto;
	
	ArrayList<short[]> MQSQs = new ArrayList<short[]>();
	int SelectedSecondQuestionItemID = 0;
	ArrayList<Integer> SecondQuestionsToLoad = new ArrayList<Integer>();
	String SelectedSecondQuestionCondition = null;
	boolean shouldReloadQuestions = false;
	ArrayList<String> SubQuestionContents = new ArrayList<String>();
	// Field initialisers run during construction, so this load happens before onCreate and before
	// any intent data is read.
	ArrayList<String> ContentDictionaryList = loadNotesDictionary("");
	boolean bQuestionAnswered = false;
	boolean HasSectionOptions = false;
	boolean CantSaveRemedialWorkHigh_PRA = false;
	byte photoPrompt = 0;
	byte aLPrompt = 0;
	short fieldCount = -1;
	String TAG = "my_edit_text";
	
	static {OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory()
													{
														@Override
														public OrmLiteSqliteOpenHelper getHelper(Context arg0) {return new InspectionDatabaseHelper(arg0);}});}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_edit_item);
		
		Bundle receivedData = getIntent().getExtras();
		ReportID = receivedData.getInt("ReportID");
		EditMode = receivedData.getString("EditMode");
		String CategoryName = receivedData.getString("CategoryName"), SectionName = receivedData.getString("SectionName");
		ItemID = receivedData.getInt("ItemID");
		ItemName = receivedData.getString("ItemName");
		
		questionItemPosition = receivedData.getInt("ItemPosition");
		String SubText = receivedData.getString("SubText");
		isManQ = receivedData.getBoolean("isManQ");
		manByQuestion = receivedData.getBoolean("ByQuestion", false);
		boolean canDelete = receivedData.getBoolean("canDelete", true);
		ActionLogTitle = receivedData.getString("ActionLogTitle", "Action Log");
		
		final String dictionaryListName = receivedData.getString("DictionaryListName");
		
		// Each short[] is copied element by element. Null entries are skipped, and a missing extra
		// leaves the empty default list.
		Object[] tmpMQSQsOBJ = (Object[]) receivedData.getSerializable("MQSQs");
		if (tmpMQSQsOBJ != null)
		{
			MQSQs = new ArrayList<short[]>(tmpMQSQsOBJ.length);
			for (int i = 0; i < tmpMQSQsOBJ.length; i++)
			{
				if (tmpMQSQsOBJ[i] != null)
				{
					MQSQs.add(new short[((short[])tmpMQSQsOBJ[i]).length]);
					for (int j = 0; j < MQSQs.get(i).length; j++)
						MQSQs.get(i)[j] = ((short[])tmpMQSQsOBJ[i])[j];
				}
			}
		}
		
		categoryNumber = receivedData.getShort("CategoryNumber");
		sectionNumber = receivedData.getShort("SectionNumber");
		ItemRef = receivedData.getString("ItemRef");
		ItemGuidanceNotes = receivedData.getString("GuidanceNotes");
		bQuestionAnswered = receivedData.getBoolean("bDataAnswer_checkBoxHeader", false);
		ReportTitle = receivedData.getString("ReportTitle");
		ReportReference = receivedData.getString("ReportReference");
		PosMainList = receivedData.getInt("PosMainList");
		CurrentSectionIndex = receivedData.getInt("CurrentSectionIndex");
				
		// Cleared to -1 each time this screen opens.
		InspectionActivity.insertItemParentPos = -1;
		
		final Button b_Save = (Button) findViewById(R.id.b_rei_save),
					 b_Delete = (Button) findViewById(R.id.b_rei_delete),
					 b_Close = (Button) findViewById(R.id.b_rei_home);
				
		btn_ActionLog = (Button) findViewById(R.id.b_rei_actionLog);
		ImageButton btnTakePhoto = (ImageButton) findViewById(R.id.b_rei_TakePhoto);
		btn_Photo = (Button) findViewById(R.id.b_rei_Photos);
		
		((TextView)findViewById(R.id.tv_rei_title)).setText(ItemName);				
		// getString returns null for an absent extra, so callers must always send SubText.
		if (SubText.length() == 0)
		{
			View layLSubText = findViewById(R.id.ll_rei_layoutSubtext);		// Hide the widget's layout if there's no subtext
			layLSubText.setVisibility(View.GONE);
		}
		else
			((TextView)findViewById(R.id.tv_displaySubText)).setText(SubText);
		
		// This repeats while shouldReloadQuestions stays true, so initialiseSubQuestions has to
		// clear that flag or onCreate never returns.
		do
		{
			List = initialiseSubQuestions();
		}while (shouldReloadQuestions || shouldReloadQuestions);
		
		lv_mainItemList = (ListView) findViewById(R.id.lv_rei_inspItem);
		lv_mainItemList.setAdapter(new ItemAdapter());
		lv_mainItemList.setOnScrollListener(this);
		
		// Questions 33 positions apart are paired in Legionella section 44. A question with empty
		// (non-null) text drives its partner's answer: "1" at report stage 1 when its own answer
		// is "No", otherwise "0". For example, index 2 answered "No" at stage 1 sets index 35 to
		// "1". The list must hold at least ct + 34 entries.
		for (int ct = 0; ct < List.size(); ct++)
		{
			// ReportTitle is dereferenced without a null check, so the caller must always supply
			// it.
			if (ReportTitle.equals("Legionella Risk Assessment") && sectionNumber == 44 && List.get(ct).questionText != null && List.get(ct).questionText.length() == 0)
			{
				String result = "0";
				
				if (InspectionActivity.REPORT_STAGE == 1 && SubQuestionContents.get(ct).equals("No"))
					result = "1";
				
				// SubQuestionContents is indexed in step with List; every write here and in the
				// reset code relies on that pairing.
				SubQuestionContents.set(ct + 33, result);
				
				// The loop stops at the first AutoCalc option, so an Answer option listed after it
				// is left unchanged.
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
			
			// Hidden questions skip condition processing unless they carry ForceProcess = "true".
			// Conditions run in list order.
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
				myFinish("Home");
			}
		});
		
		b_Save.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Either prompt returning true stops the save. Because of &&, the action log
				// prompt is only consulted when the photo prompt returned false.
				if (!processPhotoPrompt(EditMode) && !processActionLogPrompt(EditMode))
					save();
			}
		});
		
		
		boolean refHasParts = false;
		
		try
		{
			Dao<ReportItemHeader, Object> dao = getHelper().getReportItemHeaderDao();
			QueryBuilder<ReportItemHeader, Object> qb = dao.queryBuilder();
			qb.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID);
			List<ReportItemHeader> results = dao.query(qb.prepare());
			
			if (!results.isEmpty())
			{
				// A reference with more than two dot-separated parts counts as having parts.
				// "1.2.3" splits into 3 and gives true, while "1.2" gives false. Only the first
				// matching header is checked, and a query failure leaves this false.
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
		
		if ((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && InspectionActivity.REPORT_STAGE == 0 && List.size() > 28 && !refHasParts)
		{
			b_Delete.setCompoundDrawables(null, null, null, null);
			b_Delete.setText("Reset");			
		}
		// At stage 1 PUWER items can be neither deleted nor reset.
		if ((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && InspectionActivity.REPORT_STAGE == 1)
			b_Delete.setEnabled(false);		
		
		final boolean refHasPartsCopy = refHasParts;
		
		if (canDelete)
			b_Delete.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// This must match the test that relabels the button as Reset, or the label and
					// the action disagree.
					if ((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && InspectionActivity.REPORT_STAGE == 0 && List.size() > 28 && !refHasPartsCopy)
					{
						AlertDialog.Builder adb = new AlertDialog.Builder(ReportEditItem.this);
						adb.setCancelable(false);
						adb.setMessage("Are you sure you want to reset this item?");
						
						adb.setPositiveButton(getResources().getString(R.string.words_yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								if (ReportTitle.equals("PUWER RISK ASSESSMENT"))
								{
									// Reset touches indexes 3 to 29. It hides all of them except 3
									// and 16, sets 11 to 14 to "0" and the rest to "", whitens 16
									// and 29, and re-enables each one. Entries with null options
									// are left as they are.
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
									// The V2 layout is shorter: indexes 3 to 21, with 3 and 12
									// kept visible and 12 and 21 whitened.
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
						AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItem.this);
						builder.setIcon(R.drawable.warning).setTitle("Delete").setMessage(getResources().getString(R.string.dialog_confirmation_delete_item));
						builder.setPositiveButton(getResources().getString(R.string.words_yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// The parent item is deleted first, then each linked item. Their
								// IDs are handed back through myFinishDelete.
								deleteItem(ItemID);
								
								ArrayList<Integer> deletableSubIDs = new ArrayList<Integer>();
								
								// Type 41 questions hold a linked item ID as their answer text. A
								// blank or non-numeric answer makes parseInt throw. The byte
								// counter assumes fewer than 128 questions.
								for (byte i = 0; i < List.size(); i++)
								{
									if (List.get(i).itemType == 41)
									{
										deletableSubIDs.add(Integer.parseInt(SubQuestionContents.get(i)));
										deleteItem(Integer.parseInt(SubQuestionContents.get(i)));
									}
								}
								
								int[] deletableSubIDsFinal = new int[deletableSubIDs.size()];
								for (byte i = 0; i < deletableSubIDs.size(); i++)
									deletableSubIDsFinal[i] = deletableSubIDs.get(i);
								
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
					final ActionLogDial dial = new ActionLogDial(ReportEditItem.this, getHelper().getReportActionLogDao(), getHelper().getInspectionNotesDictionaryDao(), ReportID, ItemID, dictionaryListName);
					dial.setOnDismissListener(new OnDismissListener()
					{										
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// 1 clears the tick and 2 shows the green tick; any other value leaves
							// the icon as it is.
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
					// Back presses and outside touches cannot close the dialog, so onDismiss runs
					// only when it closes itself.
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
				Intent gotoCameraGallery = new Intent(v.getContext(), CameraGallery.class);
				
				Bundle b = new Bundle();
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
		
		// The photo count is read once here and is not refreshed by this line when photos change.
		btn_Photo.setText(getResources().getString(R.string.words_photos) + " (" +  String.valueOf(getPhotosAmt()) + ")");		
	}
	
	// The equation field keeps the calculation argument. The equation argument goes to the
	// superclass instead.
	private class EquationItem extends CalcItem
	{
		String equation;
		ArrayList<GroupedCalcInput> calcInputs;
		
		public EquationItem(int ID, int ItemID, String question, int itemType, boolean isHidden, TextPair[] parameters, Condition[] conditions, String equation, String calculation, String answer, int sortOrder)
		{
			super(ID, ItemID, question, itemType, isHidden, parameters, conditions, equation, answer, sortOrder);
			
			this.equation = calculation;			
		}
	}
	
	// Starts with the dictionary loaded for the empty name until setDictionary is called.
	private class DictionaryItem extends CalcItem
	{
		public ut_Dictionary dictionary = new ut_Dictionary(ReportEditItem.this);
		String dictionaryKey;
		String[] dictionaryValues;
		public boolean dictionaryEnabled = true;
		
		public DictionaryItem(int ID, int ItemID, String question, int itemType, boolean isHidden, TextPair[] parameters, Condition[] conditions, String dictionaryKey, String answer, int sortOrder)
		{
			super(ID, ItemID, question, itemType, isHidden, parameters, conditions, dictionaryKey, answer, sortOrder);
			
			dictionary.loadDictionary("");
		}
		
		public void setDictionary(String dictionaryName)
		{
			dictionary.loadDictionary(dictionaryName);
			if (dictionary.DictionaryName != null)
				dictionaryEnabled = !dictionary.DictionaryName.equals("#Specific#");
			else 
				dictionaryEnabled = true;
		}
	}
	
	// The no-argument constructor leaves sortOrder at -1 and hidden false.
	class QuestionItem
	{
		int reportItemId;
		int itemId;
		int itemType;
		public String questionText;
		
		int sortOrder = -1;
		boolean hidden = false;
		
		/** Key/value options of the question. */
		TextPair[] options;
		/** Conditions processed for this question.*/
		Condition[] conditions;
		String guidanceNotes;
		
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

	class Condition
	{		
		String label = null;
		String value = null;
		
		AffectedItem[] groups;
		
		/**
		 * The private constructor limits creation to code inside ReportEditItem.
		 */
		private Condition(){}
	}
	
	class AffectedItem
	{
		TextPair[] options;
		TextPair position = null;
	}
}
