package com.obleria.code;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportSections;
import com.obleria.database.Settings;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.TextPair;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen that opens, navigates and edits a report's categories, sections and items. It
 * dispatches on the results of the activities it starts.
 */
public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper>
		implements ViewSwitcher.ViewFactory 
{
	ArrayList<CategoryClass> ReportContent = null; 
		
	LinearLayout ll_menuList;
	LinearLayout ll_menuWelcome;
	LinearLayout ll_menuButtons1;
	LinearLayout ll_menuButtons2;
	
	Button btnAddItem;
	Button btnAddItemSave;
		
	ImageButton imgbtn_ra;
	ImageButton imgbtn_la;
	
	private int GlobalSectionPointer;
	int MAX_GlobalSelectionPointer;
	
	public static int ReportID;
	static String ReportReference;
	
	
	static String ReportTitle;
	public static String REPORT_STAGE_NAME;
	
	public static String ReviewTitle;
	public static String ActionLogTitle;
	public static String EditGroupTitle;
	
	public static boolean canDeleteCats;
	public static boolean canRenameCats;
	public static boolean canDuplicateQuestions;
	
	public static boolean USE_GPS;
	
	public static GpsSignalReceiver gps_signalReciver;
	TextView tv_ReportID;
	
	TextPair[] TemplateOptions;
	public static int insertItemParentPos;
	
	int CurrentCategory = -1;
	int CurrentSection = -1;
	
	/**
	 * Only RESULT_OK results are dispatched by request code. Unknown request codes fall through to
	 * default and do nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode)
		{
			case RESULT_OK:
				switch (requestCode)
				{
					// Request 29 opens template download in startup mode.
					case 29:
					{
						Intent intentDownTem = new Intent(this, DownloadTemplates.class);
						intentDownTem.putExtra("Startup", true);
						startActivity(intentDownTem);
					}
					break;
					case 20:
					case 22:
						// The titles are reset to the string resources before the report options
						// are read, so a report without these options does not keep the previous
						// report's titles. The three permission flags are only assigned when their
						// option row is present.
						ReviewTitle = getString(R.string.words_review);
						ActionLogTitle = getString(R.string.action_log);
						EditGroupTitle = getString(R.string.category_edit);
						
						Bundle bundle_SelectedQuestionsActivity = data.getExtras();
						if(bundle_SelectedQuestionsActivity!=null)
						{									
							ReportID = bundle_SelectedQuestionsActivity.getInt("ReportID");
							ReportTitle = bundle_SelectedQuestionsActivity.getString("ReportTitle");
							ReportReference = bundle_SelectedQuestionsActivity.getString("ReportReference");
							
							// A ReportID below 0 in the result closes the report instead of
							// opening it.
							if(ReportID>-1)
							{
								// The header shows, for example, "Report 12 - Survey Draft" on the
								// first line and the reference on the second line.
								tv_ReportID.setText("Report " + ReportID + " - " + ReportTitle + " " + REPORT_STAGE_NAME + "\n" + ReportReference);
								
								//Get the template options
								SQLiteDatabase tempDB = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
								
								// Only report-level options are read: rows with SystemContext 1 or
								// 3 and no category, section or item context.
								Cursor templateOptionsCursor = tempDB.rawQuery("SELECT OptionName, OptionValue FROM ReportOptions WHERE ReportID = ? AND ( SystemContext = 1 OR SystemContext = 3 ) AND CatContext IS NULL AND SecContext IS NULL AND ItemContext IS NULL", new String[]{String.valueOf(ReportID)});
									
								// The array is sized from the row count, and each slot is filled
								// only while moveToNext succeeds.
								TemplateOptions = new TextPair[templateOptionsCursor.getCount()];
									
								for(int i=0; i<TemplateOptions.length; i++)
								{
									if(templateOptionsCursor.moveToNext())
									{
										TemplateOptions[i] = new TextPair();									
										TemplateOptions[i].first = templateOptionsCursor.getString(0);
										TemplateOptions[i].second = templateOptionsCursor.getString(1);
										
										if(TemplateOptions[i].first.equals("ActionLogTitle"))
										{
											ActionLogTitle = TemplateOptions[i].second;
										}
										else if(TemplateOptions[i].first.equals("ReviewTitle"))
										{
											ReviewTitle = TemplateOptions[i].second;
										}
										else if(TemplateOptions[i].first.equals("EditGroupTitle"))
										{
											EditGroupTitle = TemplateOptions[i].second;
										}
										else if(TemplateOptions[i].first.equals("CanDeleteCats"))
										{
											// "1" and "0" are accepted as well as text booleans.
											// Any other value goes through Boolean.parseBoolean,
											// which gives true only for "true" in any case.
											if(TemplateOptions[i].second.equals("1"))
												canDeleteCats = true;
											else if(TemplateOptions[i].second.equals("0"))
												canDeleteCats = false;
											else
												canDeleteCats = Boolean.parseBoolean(TemplateOptions[i].second);
										}
										else if(TemplateOptions[i].first.equals("CanRenameCats"))
										{
											if(TemplateOptions[i].second.equals("1"))
												canRenameCats = true;
											else if(TemplateOptions[i].second.equals("0"))
												canRenameCats = false;
											else
												canRenameCats = Boolean.parseBoolean(TemplateOptions[i].second);
										}
										else if(TemplateOptions[i].first.equals("CanDuplicateQuestions"))
										{
											if(TemplateOptions[i].second.equals("1"))
												canDuplicateQuestions = true;
											else if(TemplateOptions[i].second.equals("0"))
												canDuplicateQuestions = false;
											else
												canDuplicateQuestions = Boolean.parseBoolean(TemplateOptions[i].second);
										}
										
									}
								}
								// The cursor and the read-only database are closed before
								// loadReportContent runs.
								templateOptionsCursor.close();
								tempDB.close();								
								
								loadReportContent();
								if(ReportContent.size()>0)
								{
									// A section is only loaded when the report has content,
									// starting at index 0.
									SectionLoader BT = new SectionLoader(0) { };
									BT.start(false);
								}
								
								ll_menuButtons1.setVisibility(View.GONE);
								ll_menuWelcome.setVisibility(View.GONE);								
								ll_menuButtons2.setVisibility(View.VISIBLE);
								ll_menuList.setVisibility(View.VISIBLE);
								
								// A GPS receiver is created only when GPS is enabled in the
								// settings and the device has GPS hardware.
								if(USE_GPS && getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
								{
									gps_signalReciver = new GpsSignalReceiver();
								}
							}
							else
							{
								closeReport();
							}
						}
						break;
					case 23:
						closeReport();
					break;
					case 24:
						Bundle bundle_ReportReference = data.getExtras();
						if(bundle_ReportReference!=null)
						{
							ReportReference = bundle_ReportReference.getString("ReportReference");
							tv_ReportID.setText("Report " + ReportID + " - " + ReportTitle + " " + REPORT_STAGE_NAME + "\n" + ReportReference);
						}
					break;
					case 21:
						Bundle bundle_EIH = data.getExtras();
						if(bundle_EIH!=null)
						{										
							String Operation = bundle_EIH.getString("Operation");
							
							if(Operation.equals("Save"))
							{
								String assetTypeText = bundle_EIH.getString("assetTypeValue");	
								
								String assetRefText = bundle_EIH.getString("assetReferenceValue");
								
								String SectionName = "";
								
								if(assetTypeText!=null)
								{
									int ItemID_assetTypeText = -1;
									
									// The asset type question is the item header directly after
									// the edited position (PosMainList + 1), and its stored answer
									// is appended to the type text.
									ItemID_assetTypeText = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(bundle_EIH.getInt("PosMainList")+1).getItemID();
									
									String answerTwo = "";
									
									try {
										Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
										QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
										queryBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID_assetTypeText);
													
										List<ReportItem> results = reportItemDao.query(queryBuilder.prepare());
										if(!results.isEmpty())
										{
											answerTwo = results.get(0).FieldAnswer;
										}
																	
										// The separator is added only for a non-empty answer, so
										// the name reads "Boiler" or "Boiler - Gas".
										if(!answerTwo.equals(""))
										{
											answerTwo = " - " + answerTwo;
										}
													
									} 
									catch (SQLException e) 
									{
										e.printStackTrace();
										new ErrorDialog(this, e.toString());
									}
									
									SectionName += (assetTypeText+answerTwo);
								}
								
								if(assetRefText!=null)
								{
									
									int ItemID_assetRefText = -1;
									
									// The asset reference question is the item header directly
									// before the edited position (PosMainList - 1).
									ItemID_assetRefText = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(bundle_EIH.getInt("PosMainList")-1).getItemID();
									
									String answerThree = "";
									
									try {
										Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
										QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
										queryBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID_assetRefText);
													
										List<ReportItem> results = reportItemDao.query(queryBuilder.prepare());
										if(!results.isEmpty())
										{
											answerThree = results.get(0).FieldAnswer;
										}
														
									} 
									catch (SQLException e) 
									{
										answerThree = "";
										e.printStackTrace();
										new ErrorDialog(this, e.toString());
									}
									
									// An empty or failed lookup falls back to the literal "ASSET".
									answerThree = answerThree.equals("") ? "ASSET": answerThree;
									
									// When a reference is present it replaces any name built from
									// the asset type, so the reference wins. For example, an empty
									// answer and reference "B12" give "ASSET - B12".
									SectionName = answerThree + " - " + assetRefText;									
								}
								
								if(!SectionName.equals(""))
								{
									try {
										
										Dao<ReportSections, Object> reportSectionDao = getHelper().getReportSectionsDao();
										UpdateBuilder<ReportSections, Object> updateBuilder = reportSectionDao.updateBuilder();
										updateBuilder.where().eq("ReportID", ReportID).and().eq("SectionNumber", ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber());
										updateBuilder.updateColumnValue("SectionName", SectionName);
										reportSectionDao.update(updateBuilder.prepare());
										
										updateBuilder = reportSectionDao.updateBuilder();
										// The section numbered one after the edited section is
										// renamed with the "Risk Assessment  - " prefix (two
										// spaces) and the same name.
										updateBuilder.where().eq("ReportID", ReportID).and().eq("SectionNumber", ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber()+1);
										updateBuilder.updateColumnValue("SectionName", "Risk Assessment  - " + SectionName);
										reportSectionDao.update(updateBuilder.prepare());
										
									} catch (SQLException e) {
										e.printStackTrace();
									}
									
									ReportContent.get(CurrentCategory).getSection(CurrentSection).setSectionName(SectionName);
									
									if(CurrentSection+1>ReportContent.get(CurrentCategory).getSectionCounter())
									{
										ReportContent.get(CurrentCategory).getSection(CurrentSection+1).setSectionName("Risk Assessment  - " + SectionName);
									}
								}
								
								////FORM REVIEW FIELD FILL
								String operatorName = bundle_EIH.getString("originatorName");
								
								String date = bundle_EIH.getString("date");
								
								// At most one form review field is written per result. If
								// originatorName is present, the date is not written, even when it
								// is also present.
								if(operatorName!=null)
								{
									try {
										Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
										UpdateBuilder<ReportItem, Object> updateBuilder = reportItemDao.updateBuilder();
										updateBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", 26);
										updateBuilder.updateColumnValue("FieldAnswer", operatorName);
										reportItemDao.update(updateBuilder.prepare());
										
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}																															
								else if(date!=null)
								{
									try {
										Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
										UpdateBuilder<ReportItem, Object> updateBuilder = reportItemDao.updateBuilder();
										updateBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", 27);
										updateBuilder.updateColumnValue("FieldAnswer", date);
										reportItemDao.update(updateBuilder.prepare());
										
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}

								boolean bSpreadSheet = bundle_EIH.getBoolean("bDataAnswer_checkBoxHeader");
								
								if(ReportContent.size()>0)
								{
									int posMainList = bundle_EIH.getInt("PosMainList");
									
									// For this report title the content is reloaded from the
									// database and CurrentSection is reset before the loader
									// starts. Other titles reuse the loaded content.
									if(ReportTitle.equals("Legionella Risk Assessment"))
									{
										loadReportContent();
										SectionLoader BackT = new SectionLoader(GlobalSectionPointer) { };
										CurrentSection = -1;				
										BackT.start(true);
									}
									else
									{
										
										SectionLoader BT = new SectionLoader(GlobalSectionPointer) { };
										BT.start(true);
									}
								}
								
								
							}
							else if(Operation.equals("Delete"))
							{
								int posMainList = bundle_EIH.getInt("PosMainList");
								ReportContent.get(CurrentCategory).getSection(CurrentSection).removeItemHeaderElement(posMainList);
								
								int[] GenQItemIDs = bundle_EIH.getIntArray("GenQItemIDs");
								if(GenQItemIDs!=null)
								{
									int j, i;
									// Generated question headers after the deleted position are
									// also removed. Each removal shifts later elements down, so i
									// is stepped back to recheck the same index.
									for(i = bundle_EIH.getInt("PosMainList"); i < ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter(); ++i)
									{
										for(j=0; j<GenQItemIDs.length; ++j)
										{
											if(ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(i).getItemID()==GenQItemIDs[j])
											{
												ReportContent.get(CurrentCategory).getSection(CurrentSection).removeItemHeaderElement(i);
												--i;
												break;
											}
										}
									}
								}
																								
								SectionLoader BackT = new SectionLoader(GlobalSectionPointer) { };
								BackT.start(false);
								
								
							}
							else if(Operation.equals("SaveWithSectionChange"))
							{
								loadReportContent();
								SectionLoader BackT = new SectionLoader(GlobalSectionPointer) { };
								CurrentSection = -1;				
								BackT.start(ReportTitle.equals("Site Audit Record"));
								
							}
						}
						
						// This runs for every result of request 21, whatever the Operation.
						// Clicking add and then save inserts an item under insertItemParentPos.
						if(data.getIntExtra("insertItemParentPos", -1)>-1)
						{
							insertItemParentPos = data.getIntExtra("insertItemParentPos", -1);
							btnAddItem.performClick();
							btnAddItemSave.performClick();
						}
					break;
					case 25:
								
						Bundle bundle_SelectedCategoryActivity = data.getExtras();
						GlobalSectionPointer = bundle_SelectedCategoryActivity.getInt("GlobalSectionPointer");
						
						CurrentCategory=-1;
						CurrentSection=-1;
						loadReportContent();															
						
						// The navigation arrows are disabled at either end of the range. For
						// example, with MAX_GlobalSelectionPointer 5, pointer 0 disables left and
						// pointer 4 disables right.
						if(GlobalSectionPointer==0)
						{
							imgbtn_la.setEnabled(false);
						}
						if(GlobalSectionPointer==(MAX_GlobalSelectionPointer-1))
						{
							imgbtn_ra.setEnabled(false);	
						}
						SectionLoader BackT = new SectionLoader(GlobalSectionPointer) { };
						BackT.start(false);
						break;
						
					case 7:
						initialiseActivity();
						break;
					default:
					break;
				}
				
				break;
			
			// A cancelled result only finishes the activity for request 7. Every other cancelled
			// request is ignored.
			case RESULT_CANCELED:
				
				if(requestCode == 7)
				{
					finish();
				}
				
				break;
			
			default:
				break;
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// An empty grantResults array leaves granted true, because the loop never runs.
		Boolean granted = true;
		
		for (int g : grantResults)
		{
			if(g!=PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
				break;
			}
		}
		
		if(requestCode == 1 && granted)
		{
			gps_signalReciver = new GpsSignalReceiver();
		}
		else if(requestCode == 1)
		{
			Dao<Settings,Object> settingDao;
			DeleteBuilder<Settings,Object> dbldr;
			gps_signalReciver = null;
			// On refusal, GPS is switched off in memory, and its stored settings rows are deleted
			// so the setting does not stay on.
			USE_GPS = false;
			
			try {
				 settingDao = getHelper().getSettingsDao();
				 dbldr = settingDao.deleteBuilder();
						
				dbldr.where().eq("Setting", "UseGPS");
				settingDao.delete(dbldr.prepare());
				
				dbldr.where().eq("Setting", "LocUnit");
				settingDao.delete(dbldr.prepare());
				
				dbldr.where().eq("Setting", "GPSAccuracy");
				settingDao.delete(dbldr.prepare());										
			} 
			catch (SQLException e) {
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}
			
			new ErrorDialog(this, "GPS Permissions were not accepted");
		}
	}
	
	/**
	 * If the package lookup fails, the version label is set to empty text.
	 */
	private void displayVersionName() 
	{
			String versionName = "";
			
			try {
				versionName = " Version: "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName+" ";
			} 
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}
			
			((TextView)findViewById(R.id.tv_version_no)).setText(versionName);
	}
	
	/**
	 * Hides the soft keyboard for the window that holds idView. Any failure is logged and shown in
	 * an ErrorDialog rather than thrown.
	 */
	public static void ClickHandlerKeyboard(Context context, View idView)
	{						
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(idView.getWindowToken(), 0);
		} 
		catch(Exception e){
			Log.e("ClickHandlerKeyboard", e.getMessage());
			e.printStackTrace();
			new ErrorDialog(context, e.toString());
		}						    
	}
	
	/**
	 * The work of doInBackground runs off the UI thread. onPostExecute passes the resulting string
	 * to finishRemoval on the UI thread.
	 */
	private class BackgroundTask extends AsyncTask 
	{    
		ProgressDialog progressDialog;		
		String firstValue;
		String answerOne;
		String answerTwo;
		
		public BackgroundTask(String firstValue, String answerOne, String answerTwo)
		{
			this.firstValue = firstValue;
			this.answerOne = answerOne;
			this.answerTwo = answerTwo;
		}
		
		@Override
		protected Object doInBackground(Object[] params) 
		{   
			return removeSection((Void[]) params);
	    } 		
		
		@Override
		protected void onPostExecute(Object result) 
	    { 
	        finishRemoval((String) result);	         
	    }
	}	
	
	
}
