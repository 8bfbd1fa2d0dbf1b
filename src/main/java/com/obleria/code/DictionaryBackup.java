/*
 * A dictionary backup-and-restore screen with two tabs. It uploads both local dictionary tables to
 * a SOAP web service as JSON, fetches the list of saved dictionaries, and replaces the local
 * tables with a chosen saved copy. Each button first runs a ServerTest, and only its
 * onSuccessfulOperation callback starts the matching AsyncTask. Each task shows a ProgressDialog,
 * does its network and database work off the UI thread, and hands back "ok" or an error text,
 * which decides which panel or ErrorDialog is shown. The tasks and the activity share state
 * through fields: the fetched header list, the selected position and the HasSelection flag.
 */
package com.obleria.code;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.InspectionItemDictionary;
import com.obleria.database.InspectionNotesDictionary;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.DateDeserializer;
import com.obleria.utility.ServerTest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OpenHelperManager.SqliteOpenHelperFactory;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The base class supplies getHelper(), which the tasks call from background threads to reach the
 * dictionary DAOs and the writable database.
 */
public class DictionaryBackup extends OrmLiteBaseActivity<InspectionDatabaseHelper> {
	static {
		// This runs when the class loads, before any onCreate, so that getHelper() in
		// OrmLiteBaseActivity builds an InspectionDatabaseHelper for this screen.
		OpenHelperManager.setOpenHelperFactory(new SqliteOpenHelperFactory(){
		     @Override
		     public OrmLiteSqliteOpenHelper getHelper(Context context) {
		    	 return new InspectionDatabaseHelper(context);
		     }
		});
	}

	/**
	 * Headers of the saved dictionaries, in the order the server sent them. It is static, so every
	 * instance of this activity shares it. It is null until a list fetch succeeds, and it is set
	 * to null again at the start of each fetch.
	 */
	private static List<DictionaryHeader> objDictionaryHeaderList=null;
	/**
	 * These two lists are filled by GetDictionaryData for upload, or by the download task from the
	 * server reply before they are written to the database.
	 */
	List<InspectionItemDictionary> objInsItemDicList = null;
	List<InspectionNotesDictionary> objInsNotDicList = null;
	
	/**
	 * Display strings for the restore list, built in reverse order of objDictionaryHeaderList, so
	 * a row position must be mapped back before it is used as a header index.
	 */
	ArrayList<String> strDictionaryList=new ArrayList<String>();
	
	/**
	 * Becomes true only when a row of the restore list is clicked. Tab clicks and each new list
	 * fetch set it back to false, so a position from an older list is never used for a restore.
	 */
	boolean HasSelection = false;

	ImageButton ButtonTab1;
	ImageButton ButtonTab2;
	ListView l1;

	LinearLayout LayoutBackup;
	LinearLayout LayoutBackupComplete;
	LinearLayout LayoutRestore;
	LinearLayout LayoutRestore2;
	LinearLayout LayoutRestoreComplete;
	
	/**
	 * The task fields hold at most one live instance of each task. Before a new one starts, the
	 * old one is cancelled, and each task's onCancelled clears its field only if the field still
	 * points to that task.
	 */
	DictionaryUploadTask uploadTask;
	DictionaryListTask RecieveDictionaryList;
	DictionaryDownloadTask ReceiveDictionary;
	
	/**
	 * A single server check is shared by all three action buttons, so pressing any of them cancels
	 * a check that another button started.
	 */
	ServerTest ServerCheck;
	
    /**
     * Index into objDictionaryHeaderList, not into the displayed list. It is only meaningful while
     * HasSelection is true.
     */
    int currentSelectedPosition;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary_backup);
		
        l1=(ListView)findViewById(R.id.ListViewRestore);

		//display custom icons on tabs
		ButtonTab1 = (ImageButton) findViewById(R.id.ButtonBackupTab1);
		ButtonTab1.setBackgroundDrawable(getResources().getDrawable(R.drawable.backup1));
		// The panel fields used here are only assigned at the end of onCreate. This works because
		// a click can only arrive after onCreate has returned.
		ButtonTab1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ButtonTab1.setBackgroundDrawable(ButtonTab1.getResources().getDrawable(R.drawable.backup1));
				ButtonTab2.setBackgroundDrawable(ButtonTab2.getResources().getDrawable(R.drawable.restore1));
				LayoutBackup.setVisibility(View.VISIBLE);
				LayoutBackupComplete.setVisibility(View.GONE);
				LayoutRestore.setVisibility(View.GONE);
				LayoutRestore2.setVisibility(View.GONE);
				LayoutRestoreComplete.setVisibility(View.GONE);
				HasSelection=false;
			}
		});
		ButtonTab2 = (ImageButton) findViewById(R.id.ButtonBackupTab2);
		ButtonTab2.setBackgroundDrawable(getResources().getDrawable(R.drawable.restore1));
		ButtonTab2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ButtonTab1.setBackgroundDrawable(ButtonTab1.getResources().getDrawable(R.drawable.backup2));
				ButtonTab2.setBackgroundDrawable(ButtonTab2.getResources().getDrawable(R.drawable.restore2));
				LayoutBackup.setVisibility(View.GONE);
				LayoutBackupComplete.setVisibility(View.GONE);
				LayoutRestore2.setVisibility(View.GONE);
				LayoutRestoreComplete.setVisibility(View.GONE);
				LayoutRestore.setVisibility(View.VISIBLE);
				HasSelection=false;
			}
		});
		
        //backup now button
        final Button buttonBackupNow = (Button) findViewById(R.id.ButtonBackupNow);
        // Backup flow: cancel any running server check, start a new one, and only when it succeeds
        // replace any running upload with a fresh DictionaryUploadTask.
        buttonBackupNow.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				if (ServerCheck != null ){
					ServerCheck.cancel(true);
					ServerCheck = null;
				}
				ServerCheck = new ServerTest(DictionaryBackup.this, true) {
					public void onSuccessfulOperation() {
						if (uploadTask != null ){
				   			uploadTask.cancel(true);
				   			uploadTask = null;
						}
						uploadTask = new DictionaryUploadTask();
				   		// executeOnExecutor exists only from API 11. The thread-pool executor lets
				   		// this task run beside the other AsyncTasks instead of queuing behind
				   		// them; older devices use plain execute().
				   		if (android.os.Build.VERSION.SDK_INT >= 11){
				   			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
				   		} else {
				   			uploadTask.execute();
						}
					}
					@Override
					public void onRetry() {
						// A retry replays the whole button click, which cancels this check and
						// starts a new one.
						buttonBackupNow.performClick();		
					}
					@Override
                    public void onCancelled() {
						if (InspectionActivity.IS_DEV){Log.i("Testing", "ServerTest isCancelled is " + this.isCancelled());}
						// The field is cleared only if it still refers to this check, so a newer
						// check started by another click is kept.
						if (ServerCheck == this){
							ServerCheck = null;
						}
					}
				};
			  	if (android.os.Build.VERSION.SDK_INT >= 11){
			  		ServerCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
			  	} else {
			  		ServerCheck.execute();
				}
		    }
		});
        
        //get restore list button
        final Button button = (Button) findViewById(R.id.ButtonGetRestoreList);
        // The restore-list flow follows the same cancel-check-then-start pattern, ending in a
        // DictionaryListTask.
        button.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				if (ServerCheck != null ){
					ServerCheck.cancel(true);
					ServerCheck = null;
				}
				ServerCheck = new ServerTest(DictionaryBackup.this, true) {
					public void onSuccessfulOperation() {
						// A new list may hold different entries, so any earlier row selection is
						// dropped before the fetch.
						HasSelection=false;
						if (RecieveDictionaryList != null ){
							RecieveDictionaryList.cancel(true);
							RecieveDictionaryList = null;
						}
						RecieveDictionaryList = new DictionaryListTask();
				   		if (android.os.Build.VERSION.SDK_INT >= 11){
				   			RecieveDictionaryList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)null);
				   		} else {
				   			RecieveDictionaryList.execute();
						}
					}
					@Override
					public void onRetry() {
						button.performClick();		
					}
					@Override
                    public void onCancelled() {
						Log.i("Testing", "ServerTest isCancelled is " + this.isCancelled());
						if (ServerCheck == this) ServerCheck = null;
					}
				};
			  	if (android.os.Build.VERSION.SDK_INT >= 11){
			  		ServerCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
			  	} else {
			  		ServerCheck.execute();
				}
		    }
		});
        
        //restore button
        final Button button2 = (Button) findViewById(R.id.ButtonRestoreNow);
        // The restore flow runs the server check first and tests for a selection only afterwards.
        // With no selection, the check still runs and then only a toast is shown.
        button2.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				if (ServerCheck != null ){
					ServerCheck.cancel(true);
					ServerCheck = null;
				}
				ServerCheck = new ServerTest(DictionaryBackup.this, true) {
					public void onSuccessfulOperation() {

						// This guard keeps DictionaryDownloadTask from indexing
						// objDictionaryHeaderList with a position that was never chosen.
						if (HasSelection == true){
							if (ReceiveDictionary != null ){
								ReceiveDictionary.cancel(true);
								ReceiveDictionary = null;
							}
							ReceiveDictionary = new DictionaryDownloadTask();
					   		if (android.os.Build.VERSION.SDK_INT >= 11){
					   			ReceiveDictionary.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
					   		} else {
					   			ReceiveDictionary.execute();
							}
						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_dictionary_backup_select_dictionary) ,Toast.LENGTH_LONG).show();							
						}
						
					}
					@Override
					public void onRetry() {
						button2.performClick();		
					}
					@Override
                    public void onCancelled() {
						Log.i("Testing", "ServerTest isCancelled is " + this.isCancelled());
						if (ServerCheck == this) ServerCheck = null;
					}
				};
			  	if (android.os.Build.VERSION.SDK_INT >= 11){
			  		ServerCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
			  	} else {
			  		ServerCheck.execute();
				}
		    }
		});
        
        // The starting panel state matches what the first tab's click handler sets: backup visible
        // and the other four panels gone.
        LayoutBackup = (LinearLayout) findViewById(R.id.LayoutBackup);
        LayoutBackup.setVisibility(View.VISIBLE);
        
        LayoutBackupComplete = (LinearLayout) findViewById(R.id.LayoutBackupComplete);
        LayoutBackupComplete.setVisibility(View.GONE);
        
        LayoutRestore = (LinearLayout) findViewById(R.id.LayoutRestore);
        LayoutRestore.setVisibility(View.GONE);
        
        LayoutRestore2 = (LinearLayout) findViewById(R.id.LayoutRestore2);
        LayoutRestore2.setVisibility(View.GONE);
        
        LayoutRestoreComplete = (LinearLayout) findViewById(R.id.LayoutRestoreComplete);
        LayoutRestoreComplete.setVisibility(View.GONE);
    }
	
	@Override
    public void onStop(){
        super.onStop();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if(isScreenOn){
    		if (ServerCheck != null ){
    			ServerCheck.cancel(true);
    			ServerCheck = null;
    		}
    		if (uploadTask != null ){
    			uploadTask.cancel(true);
    			uploadTask = null;
    		}
    		if (RecieveDictionaryList != null ){
    			RecieveDictionaryList.cancel(true);
    			RecieveDictionaryList = null;
    		}
    		if (ReceiveDictionary != null ){
    			ReceiveDictionary.cancel(true);
    			ReceiveDictionary = null;
    		}
        }
    }
	
	/**
	 * Reads every row of both dictionary tables into the shared list fields. It returns "ok" on
	 * success, or the exception text, which the upload task then passes on as its error message.
	 */
	private String GetDictionaryData() {		
		try {
			objInsItemDicList=null;
			objInsNotDicList=null;
			objInsItemDicList = getHelper().getInspectionItemDictionaryDao().queryForAll();
			objInsNotDicList = getHelper().getInspectionNotesDictionaryDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			return e.toString();
		}
		return "ok";
	}
	
	/**
	 * Does nothing while objDictionaryHeaderList is null. Otherwise it swaps the restore panel for
	 * the list panel and binds strDictionaryList as a single-choice list.
	 */
	private void SetSearchResultsView(){
		if (objDictionaryHeaderList!=null){
			LayoutRestore2.setVisibility(View.VISIBLE);
			LayoutRestore.setVisibility(View.GONE);
		    l1.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice,strDictionaryList));
		    l1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		    // With row contents unfocusable, clicks go to the row, so the item click listener
		    // below receives them.
		    l1.setItemsCanFocus(false);
		    l1.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		            // This maps a displayed row back to a header index. Example: with 3 headers,
		            // rows show headers 2, 1, 0, and clicking row 0 gives 3 - 0 - 1 = 2.
		            currentSelectedPosition=strDictionaryList.size()-arg2-1;
		            HasSelection=true;
				}
		    });
		}
	}
	
	/**
	 * Shown after a successful restore, and it hides both restore panels.
	 */
	private void SetRestoreResultsView(){
		LayoutRestore.setVisibility(View.GONE);
		LayoutRestore2.setVisibility(View.GONE);
		LayoutRestoreComplete.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Background upload of both local dictionary tables. It returns "ok", "error1" when the server
	 * answers "1", or an error text.
	 */
	private class DictionaryUploadTask extends AsyncTask<String, Void, String> {  //Void is for variables published on progress update
		private ProgressDialog progressDialog;
	
		protected String doInBackground(String... params) {
			String resultOfReceive = GetDictionaryData();
			// A database read failure stops the upload before any request is built, and the
			// exception text becomes the result.
			if (resultOfReceive.equals("ok")){  //continue if GetDictionaryData returns ok
			 
				SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_BACKUP_DICTIONARY);
		        Gson gson = new GsonBuilder().create();  
		        
		        // A TypeToken keeps the generic element type, so Gson serializes each list as a
		        // JSON array of that entity type.
		        Type listTypeItem = new TypeToken<List<InspectionItemDictionary>>() {}.getType();
		        String strInsItem = gson.toJson(objInsItemDicList, listTypeItem);
		        
		        Type listTypeNote = new TypeToken<List<InspectionNotesDictionary>>() {}.getType();
		        String strInsNote = gson.toJson(objInsNotDicList, listTypeNote);

				request.addProperty("UN", InspectionActivity.USER_NAME);
		        request.addProperty("PW", InspectionActivity.USER_PASSWORD);
		        request.addProperty("InspectionItemDictionary", strInsItem);
		        request.addProperty("InspectionNotesDictionary", strInsNote);
		            		 
		        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		        // This setting makes ksoap2 build the envelope in the form .NET services expect.
		        envelope.dotNet = true;
		        envelope.setOutputSoapObject(request);
		        
		        // If the task is cancelled before the call, nothing is sent. The "ok" it returns
		        // is never shown, because a cancelled AsyncTask calls onCancelled instead of
		        // onPostExecute.
		        if (!isCancelled()){
				    try {
					    String strServer = ConnectionsTable.ServerAddress;
					    if (InspectionActivity.IS_DEV){strServer = "http://192.168.1.9:5000";}
					    if (!strServer.startsWith("http://")){
					        HttpsTransportSE androidHttpTransport = new HttpsTransportSE(strServer,443,"/Service.asmx", 60000);
					        androidHttpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_BACKUP_DICTIONARY, envelope);
					    } else {
					        HttpTransportSE androidHttpTransport = new HttpTransportSE( strServer + "/Service.asmx", 60000);
					        androidHttpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_BACKUP_DICTIONARY, envelope);
					    }
					    
					    // Only the reply "1" counts as a server-side failure. Any other reply
					    // value falls through to "ok".
					    SoapPrimitive resultFromServer = (SoapPrimitive) envelope.getResponse(); //this is a soapprimitive that should return an int
		
					    if (resultFromServer.toString().equals("1")){
					    	return "error1";
					    }
					   
				    } catch (XmlPullParserException e) {
				        e.printStackTrace();
				        // An unreadable XML reply gets a generic localized message, while every
				        // other exception is reported by its own text.
				        return getResources().getString(R.string.error_connection_server_response);
				    } catch (Exception e){
				    	e.printStackTrace();
				    	return e.toString(); 
				    }
		        }
		    	return "ok";
			} else {  //GetDictionaryData error
				return resultOfReceive;
			}
		 }
		/**
		 * This runs on the UI thread only when the task was not cancelled.
		 */
		protected void onPostExecute(String strResult) {
			showUploadResult(strResult);
		}
		protected void onPreExecute() {
	        progressDialog = new ProgressDialog(DictionaryBackup.this);
			progressDialog.setMessage(getResources().getString(R.string.words_uploading) + "...");  
			final DictionaryUploadTask task = this;
			// Dismissing the progress dialog, for example with the back key, cancels the task,
			// which then ends in onCancelled.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    @Override
			    public void onDismiss(DialogInterface dialog) {
			    	if (InspectionActivity.IS_DEV){Log.i("Testing", "In BackupData onDismiss of ProgressDialog");}
		    		if (task != null ){
		    			task.cancel(true);
		    		}
			    }
			});
			progressDialog.show();  
		}
		/**
		 * The dialog is closed first, and a result is shown only if the task was not cancelled.
		 * "ok" swaps in the backup-complete panel, "error1" shows a generic server error, and any
		 * other text is shown in an ErrorDialog as is.
		 */
		protected void showUploadResult(String strResult){
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
	        }
			if (!isCancelled()){
			   	if (strResult.equals("ok")) {
			   		LayoutBackup.setVisibility(View.GONE);
			   		LayoutBackupComplete.setVisibility(View.VISIBLE);
			   	} else if (strResult.equals("error1")) {
			   		new ErrorDialog(DictionaryBackup.this, getResources().getString(R.string.error_connection_server_general));   //server response returned an error
			   	} else {
					new ErrorDialog(DictionaryBackup.this, strResult);
			   	}
			}
		}
		/**
		 * This runs on the UI thread in place of onPostExecute when the task is cancelled. It
		 * closes the dialog and clears uploadTask only if no newer upload has replaced it.
		 */
		@Override
	    public void onCancelled() {
			if (InspectionActivity.IS_DEV){Log.i("Testing", "BackupData isCancelled is " + this.isCancelled());}
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
			}
	   		if (uploadTask == this) uploadTask=null;
	    }
	}

	/**
	 * Fetches the saved-dictionary headers for this user and builds the reversed display list. It
	 * returns "ok" or an exception text.
	 */
	private class DictionaryListTask extends AsyncTask<String, Void, String> {  //Void is for variables published on progress update
		private ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			// Clearing the shared list first means a failed or cancelled fetch leaves it null, so
			// SetSearchResultsView will not show stale headers.
			objDictionaryHeaderList=null;
	     	SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_GET_DICTIONARY_LIST);

	        request.addProperty("UN", InspectionActivity.USER_NAME);
	        request.addProperty("PW", InspectionActivity.USER_PASSWORD);
	        
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	 		envelope.setOutputSoapObject(request);
	
	 		if (!isCancelled()){
			    try {
				    String strServer = ConnectionsTable.ServerAddress;  
				    if (InspectionActivity.IS_DEV){strServer = "http://192.168.1.9:5000";} 
				    if (!strServer.startsWith("http://")){
				        HttpsTransportSE androidHttpTransport = new HttpsTransportSE(strServer,443,"/Service.asmx", 60000);
				        androidHttpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_DICTIONARY_LIST, envelope);
				    } else {
				        HttpTransportSE androidHttpTransport = new HttpTransportSE( strServer + "/Service.asmx", 60000);
				        androidHttpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_DICTIONARY_LIST, envelope);
				    }
				    if (!isCancelled()){
					    SoapObject resFromServer = (SoapObject) envelope.getResponse();
					    GsonBuilder gsonb = new GsonBuilder();  
					    // The headers hold dates, so a custom Date deserializer is registered
					    // before the reply's JSON is parsed.
					    gsonb.registerTypeAdapter(Date.class, new DateDeserializer());  
					    Gson gson = gsonb.create();  
					    Type listType1 = new TypeToken<List<DictionaryHeader>>() {}.getType();
					    // The reply's first property carries the header list as a JSON string.
					    objDictionaryHeaderList= gson.fromJson(resFromServer.getProperty(0).toString(), listType1);
					    strDictionaryList.clear();
					    // Filled from the last header to the first, so row 0 of the display shows
					    // the header with the highest index.
					    for (int i=objDictionaryHeaderList.size()-1; i>-1 ;i--){
					    	strDictionaryList.add(objDictionaryHeaderList.get(i).AddedDateTime.toString()); 
					    }
				    }
				    
			    } catch (Exception e){
			    	e.printStackTrace();
			    	return e.toString();
			    }
	 		}
	 		return "ok";
		 }
		protected void onPostExecute(String strResult) {
			showListResult(strResult);
		}
		protected void onPreExecute() {
	        progressDialog = new ProgressDialog(DictionaryBackup.this);
			progressDialog.setMessage( getResources().getString(R.string.words_searching) + "...");  
			final DictionaryListTask task = this;
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    @Override
			    public void onDismiss(DialogInterface dialog) {
			    	Log.i("Testing", "In GetDictionaryList onDismiss of ProgressDialog");
		    		if (task != null ){
		    			task.cancel(true);
		    		}
			    }
			});
			progressDialog.show(); 
		}
		/**
		 * "ok" shows the list panel and any other result opens an ErrorDialog, both only when the
		 * task was not cancelled.
		 */
		protected void showListResult(String strResult){
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
	        }
			if (!isCancelled()){
			   	if (strResult.equals("ok")) {
			   		SetSearchResultsView();
			   	} else {
					new ErrorDialog(DictionaryBackup.this, strResult);
			   	}
			}
		}
		@Override
	    public void onCancelled() {
			Log.i("Testing", "GetDictionaryList isCancelled is " + this.isCancelled());
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
			}
	   		// Only the task that is still current is cleared, so a newer list task keeps its
	   		// reference.
	   		if (RecieveDictionaryList == this) RecieveDictionaryList=null;
	    }
	}
	/**
	 * Downloads the selected saved dictionary and replaces both local dictionary tables with it.
	 * It returns "ok" or an exception text.
	 */
	private class DictionaryDownloadTask extends AsyncTask<String, Void, String> { 	//Void is for variables published on progress update
		private ProgressDialog progressDialog;
	
		@Override
		protected String doInBackground(String... params) {
			// Nulling both lists first means a reply property that is missing leaves its list
			// null, and that table is then emptied with nothing inserted into it.
			objInsItemDicList = null;   //clear then replace
			objInsNotDicList = null;
			SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_GET_DICTIONARY);
	        request.addProperty("UN", InspectionActivity.USER_NAME);
	        request.addProperty("PW", InspectionActivity.USER_PASSWORD);
	        // currentSelectedPosition was already mapped back from the reversed display, so it
	        // indexes the header list directly.
	        request.addProperty("DictionaryID", objDictionaryHeaderList.get(currentSelectedPosition).DictionaryID);
	        
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	 		envelope.setOutputSoapObject(request);
	 		
	 		if (!isCancelled()){
			    try {
				    String strServer = ConnectionsTable.ServerAddress;
				    if (InspectionActivity.IS_DEV){strServer = "http://192.168.1.9:5000";}
				    if (!strServer.startsWith("http://")){
				        HttpsTransportSE androidHttpTransport = new HttpsTransportSE(strServer,443,"/Service.asmx", 60000);
				        androidHttpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_DICTIONARY, envelope);
				    } else {
				        HttpTransportSE androidHttpTransport = new HttpTransportSE( strServer + "/Service.asmx", 60000);
				        androidHttpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_DICTIONARY, envelope);
				    }
				    if (!isCancelled()){
					    SoapObject resFromServer = (SoapObject) envelope.getResponse();
					    Gson gson = new GsonBuilder().create();  
		
				        // Property 0 holds the item dictionary and property 1 the notes
				        // dictionary, each as a JSON array string.
				        if (resFromServer.getProperty(0)!=null){
					        Type listType1 = new TypeToken<List<InspectionItemDictionary>>() {}.getType();
						    objInsItemDicList= gson.fromJson(resFromServer.getProperty(0).toString(), listType1);
				        }
					    
				        if (resFromServer.getProperty(1)!=null){
				        	Type listType2 = new TypeToken<List<InspectionNotesDictionary>>() {}.getType();
						    objInsNotDicList= gson.fromJson(resFromServer.getProperty(1).toString(), listType2);
				        }
				        
					    // The deletes and inserts run between beginTransaction and endTransaction.
					    // If an exception skips setTransactionSuccessful, endTransaction rolls the
					    // work back on this database.
					    SQLiteDatabase db = getHelper().getWritableDatabase();
					    db.beginTransaction();
					    try {
					    Dao<InspectionItemDictionary, Object> DaoItem = getHelper().getInspectionItemDictionaryDao();
					    // A delete with no where clause removes every row of the table before the
					    // downloaded rows are inserted.
					    DeleteBuilder<InspectionItemDictionary, Object> deleteBuilder = DaoItem.deleteBuilder();
					    PreparedDelete<InspectionItemDictionary> preparedDelete = deleteBuilder.prepare();
					    DaoItem.delete(preparedDelete);  
					    
					    Dao<InspectionNotesDictionary, Object> DaoNotes = getHelper().getInspectionNotesDictionaryDao();
					    DeleteBuilder<InspectionNotesDictionary, Object> deleteBuilder2 = DaoNotes.deleteBuilder();
					    PreparedDelete<InspectionNotesDictionary> preparedDelete2 = deleteBuilder2.prepare();
					    DaoNotes.delete(preparedDelete2);
		
					    // Each row is copied into a newly built entity with only the fields listed
					    // here. Any other field keeps the default of a freshly constructed object.
					    if (objInsItemDicList != null){
						    for (int i=0; i<objInsItemDicList.size(); i++){
						    	InspectionItemDictionary objTemp1 = new InspectionItemDictionary();
						    	objTemp1.ItemName = objInsItemDicList.get(i).ItemName;  			
						    	objTemp1.SubText = objInsItemDicList.get(i).SubText;
						    	objTemp1.ListName = objInsItemDicList.get(i).ListName;
						    	DaoItem.create(objTemp1);
						    }
					    }
					    if (objInsNotDicList != null){
						    for (int k=0; k<objInsNotDicList.size(); k++){
						    	InspectionNotesDictionary objTemp2 = new InspectionNotesDictionary();
						    	objTemp2.InspectionCategoryID = objInsNotDicList.get(k).InspectionCategoryID;
						    	// An empty or missing ListName is stored as null rather than as
						    	// an empty string.
						    	if (objInsNotDicList.get(k).ListName != null && !objInsNotDicList.get(k).ListName.equals("") ){
						    		objTemp2.ListName = objInsNotDicList.get(k).ListName;
						    	}else{
						    		objTemp2.ListName = null;
						    	}
						    	objTemp2.InspectionNote = objInsNotDicList.get(k).InspectionNote;
						    	DaoNotes.create(objTemp2);
						    }
					    }
					    // Marking success is the last step inside the try, so a failure on any
					    // insert leaves the transaction unmarked.
					    db.setTransactionSuccessful();
					    } finally {
					    	db.endTransaction();
					    }
				    }
			    } catch (Exception e){
			    	e.printStackTrace();
			    	return e.toString();
			    }
	 		}
	 		// Reached after a completed restore, and also when the task was cancelled before or
	 		// after the call. In the cancelled case onPostExecute does not run.
	 		return "ok";
		 }
		protected void onPostExecute(String strResult) {
			showDownloadResult(strResult);
		}
		protected void onPreExecute() {
	        progressDialog = new ProgressDialog(DictionaryBackup.this);
			progressDialog.setMessage( getResources().getString(R.string.words_downloading)  + "...");  
			final DictionaryDownloadTask task = this;
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    @Override
			    public void onDismiss(DialogInterface dialog) {
			    	Log.i("Testing", "In GetDictionary onDismiss of ProgressDialog");
		    		if (task != null ){
		    			task.cancel(true);
		    		}
			    }
			});
			progressDialog.show(); 
		}
		/**
		 * "ok" shows the restore-complete panel and any other result opens an ErrorDialog, both
		 * only when the task was not cancelled.
		 */
		protected void showDownloadResult(String strResult){
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
	        }
			if (!isCancelled()){
			   	if (strResult.equals("ok")) {
			   		SetRestoreResultsView();
			   	} else {
					new ErrorDialog(DictionaryBackup.this, strResult);
			   	}
			}
		}
		/**
		 * This closes the dialog and clears ReceiveDictionary only if it still refers to this
		 * task.
		 */
		@Override
	    public void onCancelled() {
			Log.i("Testing", "GetDictionary isCancelled is " + this.isCancelled());
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
			}
	   		if (ReceiveDictionary == this) ReceiveDictionary=null;
	    }
	}
}
