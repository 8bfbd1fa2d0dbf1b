/*
 * Activity that lists the report templates held on the server and downloads the one the user
 * picks. A tap on Show All, or a launch with the Startup extra, runs a ServerTest; its success
 * callback starts SearchOnlineTask. That task fetches report headers over SOAP, parses their JSON
 * with Gson, sorts them newest first and refills al_searchList, which ReportSearchAdapter
 * displays. Tapping a row stores its ID and title and flips the ViewFlipper to a confirmation
 * page, whose Continue button starts a ReportDownloadTask for that selection. Each task field
 * holds at most one running task: starting a new one cancels the old one, and onStop cancels all
 * of them while the screen is on.
 */
package com.obleria.code;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportActionLog;
import com.obleria.database.ReportCategories;
import com.obleria.database.ReportHeader;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportOptions;
import com.obleria.database.ReportPhoto;
import com.obleria.database.ReportSectionColumns;
import com.obleria.database.ReportSections;
import com.obleria.database.ReportSignatures;
import com.obleria.database.ReportTransfer;
import com.obleria.dia.ErrorDialog;
import com.obleria.str.SearchListStructure;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.DateDeserializer;
import com.obleria.utility.ReportDownloadTask;
import com.obleria.utility.ServerTest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

/**
 * Extends OrmLiteBaseActivity so getHelper() supplies the InspectionDatabaseHelper handed to
 * ReportDownloadTask; that helper comes from the factory registered in the static block below.
 */
public class DownloadTemplates extends OrmLiteBaseActivity<InspectionDatabaseHelper> {
	
	/**
	 * Each task field holds the most recently started task so it can be cancelled before a
	 * replacement starts or when the activity stops; a task's onCancelled clears the field only if
	 * it still points at that task.
	 */
	SearchOnlineTask Search;
	ServerTest ServerCheck;
	ReportDownloadTask ReportDownload;
	
	ViewFlipper vf;
	Button btn_showAll, btn_home1, btn_cancel, btn_continue, btn_home2;
	TextView tv_confirmation, tv_subTextConf;
	ListView lv;
	
	/**
	 * Backing list for ReportSearchAdapter; it is only assigned in onCreate and afterwards
	 * refilled in place, so the adapter always reads this same object.
	 */
	ArrayList<SearchListStructure> al_searchList;
	/**
	 * -1 means no row is chosen; it is set together with selectedReportTitle when a row is tapped
	 * and read by the Continue button.
	 */
	int selectedReportID;
	String selectedReportTitle;
	
	
	static {
	    // Runs once when the class loads, before any onCreate, so OpenHelperManager builds an
	    // InspectionDatabaseHelper whenever this activity asks for its helper.
	    OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
	    	@Override
	    	public OrmLiteSqliteOpenHelper getHelper(Context context) {
	    		return new InspectionDatabaseHelper(context);
	    	}
	    });
	}
	
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.download_templates);
		
		al_searchList = new ArrayList<SearchListStructure>();
		selectedReportID = -1;
		
		// Child 1 holds the confirmation texts and the Cancel and Continue buttons; child 0 is
		// shown again after a cancel or a finished download.
		vf = (ViewFlipper) findViewById(R.id.vf_s);
		
		btn_showAll = (Button) findViewById(R.id.btn_s_showAll);
		btn_home1 = (Button) findViewById(R.id.btn_s_home1);
		
		tv_confirmation = (TextView) findViewById(R.id.tv_s_confirmation);
		tv_subTextConf = (TextView) findViewById(R.id.tv_s_subtext);
		btn_cancel = (Button) findViewById(R.id.btn_s_cancel);
		btn_continue = (Button) findViewById(R.id.btn_s_continue);
		
		lv = (ListView) findViewById(R.id.lv_s_list);
		
		btn_home2 = (Button) findViewById(R.id.btn_s_home2);
		
		// The adapter reads al_searchList directly, so the list starts empty and fills only after
		// a search.
		lv.setAdapter(new ReportSearchAdapter());
		
		btn_showAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAll();
			}
		});
		btn_home1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btn_home2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset to -1 so no stale selection is left behind when returning to the list
				// page.
				selectedReportID = -1;
				vf.setDisplayedChild(0);
			}
		});
		btn_continue.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				// Only one download runs at a time: any earlier one is cancelled and dropped
				// first.
				if (ReportDownload != null) {
					ReportDownload.cancel(true);
					ReportDownload = null;
				}
				// Downloads the chosen report using this activity's database helper; the success
				// override returns to the list page and confirms with a dialog.
				ReportDownload = new ReportDownloadTask(DownloadTemplates.this, getHelper(), 2, selectedReportID, selectedReportTitle) {
					@Override
					public void onDownloadSuccess() {
						vf.setDisplayedChild(0);
						AlertDialog.Builder ad2 = new AlertDialog.Builder(DownloadTemplates.this);
						ad2.setTitle(getResources().getString(R.string.templates_download));
						ad2.setMessage(getResources().getString(R.string.download_complete));
						ad2.setPositiveButton(getResources().getString(R.string.words_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
						    }
						});
						ad2.create().show();
					}
				};
				// From API 11, execute() runs tasks one at a time on a shared serial executor, so
				// the thread pool is used to let this task run alongside other tasks.
				if(android.os.Build.VERSION.SDK_INT >= 11) {
					ReportDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					ReportDownload.execute();
				}
			}
		});
		
		// An activity started with the boolean extra Startup set to true searches straight away
		// instead of waiting for Show All.
		Intent startIntent = getIntent();
		if (startIntent.getBooleanExtra("Startup", false)) {
			showAll();
		}
		
	}//end of onCreate
	
	
	
	@Override
	public void onStop() {
		super.onStop();
		// Tasks are cancelled only while the screen is on; when the activity stops because the
		// screen turned off, the server check, search and download keep running.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm.isScreenOn()) {
			if (ServerCheck != null) {
				ServerCheck.cancel(true);
				ServerCheck = null;
			}
			if (Search != null) {
				Search.cancel(true);
				Search = null;
			}
			if (ReportDownload != null) {
				ReportDownload.cancel(true);
				ReportDownload = null;
			}
		}
	}
	
	
	
	public void showAll() {
		// Every search begins with a new server check, and any check still running is cancelled
		// first.
		if (ServerCheck != null) {
			ServerCheck.cancel(true);
			ServerCheck = null;
		}
		ServerCheck = new ServerTest(DownloadTemplates.this, true) {
			@Override
			public void onSuccessfulOperation() {
				// Reached after the server check reports success; any search still running is
				// cancelled so only the newest one updates the list.
				if (Search != null) {
					Search.cancel(true);
					Search = null;
				}
				Search = new SearchOnlineTask();
				if(android.os.Build.VERSION.SDK_INT >= 11) {
					// The argument must be a String[]: passed as the whole varargs array it
					// reaches doInBackground unchanged, where it is cast to String[], and a plain
					// Object[] would throw ClassCastException there. doSearch ignores the values.
					Search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{(String) null});
				} else {
					Search.execute(new String[0]);
				}
			}
			@Override
			public void onRetry() {
				// A retry restarts the whole sequence, replacing this check with a new one.
				showAll();
			}
			@Override
			public void onCancelled() {
				if (InspectionActivity.IS_DEV) { Log.i("Testing", "ServerTest isCancelled is " + isCancelled()); }
				// Cleared only if no newer check has replaced this one, so a later check's
				// reference is not lost.
				if (ServerCheck == this) ServerCheck = null;
			}
		};
		if(android.os.Build.VERSION.SDK_INT >= 11) {
			ServerCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ServerCheck.execute();
		}
	}
	
	
	
	
	
	
	
	
	
	/**********  Online Database Search  **********/
	
	@SuppressWarnings("rawtypes")
	private class SearchOnlineTask extends AsyncTask {
		/**
		 * Created in onPreExecute, so it already exists when onPostExecute or onCancelled dismiss
		 * it.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Filled on the background thread and copied into al_searchList only on the UI thread, in
		 * showResult.
		 */
		private ArrayList<SearchListStructure> results = new ArrayList<SearchListStructure>();
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the UI thread; the returned status string becomes the argument of
			// onPostExecute.
			return doSearch((String[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(DownloadTemplates.this);
			progressDialog.setMessage(getResources().getString(R.string.words_searching) + "...");
			
			// Dismissing the dialog, for example with the back key, cancels this search through
			// the listener below.
			final AsyncTask task = this;
	        progressDialog.setOnDismissListener(new ProgressDialog.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (InspectionActivity.IS_DEV) { Log.i("Testing", "In DownloadTemplates SearchOnline onDismiss of ProgressDialog"); }
					if (task != null) { task.cancel(true); }
				}
			});
	        
			progressDialog.show();
		}
		
		protected String doSearch(String... params) {
			// Stays "ok" unless an exception replaces it with a message; showResult uses it to
			// choose between filling the list and showing an error.
			String returnVal = "ok";
			results.clear();
			
		    //The actual Search
			SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_GET_REPORT_HEADER_DATA);
			request.addProperty("UN", InspectionActivity.USER_NAME);
			request.addProperty("PW", InspectionActivity.USER_PASSWORD);
			request.addProperty("SearchType", "All");
			request.addProperty("SearchText", "");
			request.addProperty("IsTemplate", true);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 encode the request in the form that .NET ASMX services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            // A task cancelled before this point skips the network call and returns "ok" with no
            // results; a cancelled task's result never reaches showResult.
            if (!isCancelled()) {
	        	try {
	        		String connect = "ws1.reportservice.example";
	        		if (InspectionActivity.IS_DEV) { connect = "http://192.168.1.9:5000"; }
	                if (connect.startsWith("http://")) {
	                		HttpTransportSE androidHttpTransport = new HttpTransportSE(connect + "/Service.asmx");
	                		androidHttpTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_REPORT_HEADER_DATA, envelope);
	                } else {
	            			HttpsTransportSE androidHttpsTransport =  new HttpsTransportSE(connect, 443, "/Service.asmx", 60000);
		    				androidHttpsTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_REPORT_HEADER_DATA, envelope);
	                }
	                // Checked again because the call can take a long time; a search cancelled
	                // meanwhile parses nothing.
	                if (!isCancelled()) {
		                SoapObject response =(SoapObject) envelope.getResponse();
		                // The first property of the response carries the JSON array of report
		                // headers as text.
		                String jsonString = response.getProperty(0).toString();
		        		GsonBuilder gsonb = new GsonBuilder();
				        // DateDeserializer is used for the Date fields of ReportHeader during
				        // parsing.
				        gsonb.registerTypeAdapter(Date.class, new DateDeserializer());
				        Gson dateTime = gsonb.create();
		        		Type typeID = new TypeToken<List<ReportHeader>>(){}.getType();
		        		List<ReportHeader> RH = dateTime.fromJson(jsonString, typeID);
		                // Copied into an array for Arrays.sort; RH itself keeps the server's
		                // order.
		                ReportHeader[] sortedRH = new ReportHeader[RH.size()];
		                RH.toArray(sortedRH);
		                // The server's year-1 completed date means none, so it is cleared before the
		                // sort, which then compares each pair the same way in both orders.
		                for (ReportHeader header : sortedRH) if (header.CompletedDateTime != null && header.CompletedDateTime.getYear() == -1899) header.CompletedDateTime = null;
		                // Orders headers newest first by an effective date: the completed date if
		                // present, else an exported date with a year after 2009, else a local
		                // created date with a year after 2009. Headers with none of these go last
		                // and compare equal to each other. Each compareTo puts o2's date first,
		                // which makes the order descending. Example: o1 completed in 2015 and o2
		                // with only an exported date in 2014 gives 2014.compareTo(2015), a
		                // negative value, so o1 comes first.
		                Arrays.sort(sortedRH, 0, sortedRH.length, new Comparator<ReportHeader>() {
		                    public int compare(ReportHeader o1, ReportHeader o2) {
		                    		// After the clearing loop a completed date of year -1899 no
		                    		// longer occurs, so each test here reduces to a null check;
		                    		// this outer test fails only when o1 alone has a completed
		                    		// date.
		                    		if ((o2.CompletedDateTime != null && o2.CompletedDateTime.getYear() != -1899) || o1.CompletedDateTime == null) {
		                    			// Inside the outer test, this holds when both or neither
		                    			// header has a completed date; failing it means o2 alone
		                    			// has one.
		                    			if ((o1.CompletedDateTime != null && o1.CompletedDateTime.getYear() != -1899) || o2.CompletedDateTime == null) {
		                    				if ((o2.CompletedDateTime != null && o2.CompletedDateTime.getYear() != -1899) || (o1.CompletedDateTime != null && o1.CompletedDateTime.getYear() != -1899)) {
		                    					//Both have a Completed date - returns in order of Completed date time
		                    			        return o2.CompletedDateTime.compareTo(o1.CompletedDateTime);
		                    				}
		                    				//Completed Dates for both are null
		                    				if (o2.ExportedDateTime != null && o2.ExportedDateTime.getYear()+1900 > 2009) {
		                    					// getYear() counts from 1900, so adding 1900 gives
		                    					// the calendar year; only dates in 2010 or later
		                    					// count here.
		                    					if (o1.ExportedDateTime != null && o1.ExportedDateTime.getYear()+1900 > 2009) {
		                    				        return o2.ExportedDateTime.compareTo(o1.ExportedDateTime);
		                    					}
		                    					if (o1.LocalCreatedDateTime != null && o1.LocalCreatedDateTime.getYear()+1900 > 2009) {
		                    				        return o2.ExportedDateTime.compareTo(o1.LocalCreatedDateTime);
		                    					}
		                    					// o2 has a usable date and o1 has none, so o1 sorts
		                    					// after o2.
		                    					return 1;
		                    				}
		                    				if (o2.LocalCreatedDateTime != null && o2.LocalCreatedDateTime.getYear()+1900 > 2009) {
		                    					if (o1.ExportedDateTime != null && o1.ExportedDateTime.getYear()+1900 > 2009) {
		                    				        return o2.LocalCreatedDateTime.compareTo(o1.ExportedDateTime);
		                    					}
		                    					if (o1.LocalCreatedDateTime != null && o1.LocalCreatedDateTime.getYear()+1900 > 2009) {
		                    				        return o2.LocalCreatedDateTime.compareTo(o1.LocalCreatedDateTime);
		                    					}
		                    					return 1;
		                    				}
		                    				if ((o1.ExportedDateTime != null && o1.ExportedDateTime.getYear()+1900 > 2009) || (o1.LocalCreatedDateTime != null && o1.LocalCreatedDateTime.getYear()+1900 > 2009)) {
		                    					// o1 has a usable date and o2 has none, so o1 sorts
		                    					// first.
		                    					return -1;
		                    				}
		                    				// Neither header has a usable date; returning 0 keeps
		                    				// their server order, since Arrays.sort on objects is
		                    				// stable.
		                    				return 0;
		                    			}
		                    			//o2 has a Completed date, o1 is compared by its Exported or Local Created date time
		                    			if (o1.ExportedDateTime != null && o1.ExportedDateTime.getYear()+1900 > 2009) {
		                    		        return o2.CompletedDateTime.compareTo(o1.ExportedDateTime);
		                    			}
		                    			if (o1.LocalCreatedDateTime != null && o1.LocalCreatedDateTime.getYear()+1900 > 2009) {
		                    		        return o2.CompletedDateTime.compareTo(o1.LocalCreatedDateTime);
		                    			}
		                    			// o1 has no usable date, so it follows o2.
		                    			return 1;
		                    		}
		                    		//o1 has a Completed date, o2 is compared by its Exported or Local Created date time
		                    		if (o2.ExportedDateTime != null && o2.ExportedDateTime.getYear()+1900 > 2009) {
		                    	        return o2.ExportedDateTime.compareTo(o1.CompletedDateTime);
		                    		}
		                    		if (o2.LocalCreatedDateTime != null && o2.LocalCreatedDateTime.getYear()+1900 > 2009) {
		                    	        return o2.LocalCreatedDateTime.compareTo(o1.CompletedDateTime);
		                    		}
		                    		// o2 has no usable date, so o1 comes first.
		                    		return -1;
		                    }
		                });
		                // Builds one list entry per header in sorted order. The date line shows
		                // the first date in the same completed, exported, local created order,
		                // each needing a year after 2009 here, and stays just "Date: " when none
		                // qualifies.
		                for (int a = 0; a < RH.size(); a++) {
		                		String date = "Date: ";
		                		if (sortedRH[a].CompletedDateTime != null && sortedRH[a].CompletedDateTime.getYear()+1900 > 2009) {
		                			date += sortedRH[a].CompletedDateTime.toLocaleString();
		                		} else if (sortedRH[a].ExportedDateTime != null && sortedRH[a].ExportedDateTime.getYear()+1900 > 2009) {
		                			date += sortedRH[a].ExportedDateTime.toLocaleString();
		                		} else if (sortedRH[a].LocalCreatedDateTime != null && sortedRH[a].LocalCreatedDateTime.getYear()+1900 > 2009) {
		                			date += sortedRH[a].LocalCreatedDateTime.toLocaleString();
		                		}
		                		// The display line joins title and reference as "title - Ref:
		                		// reference"; the ID, title, reference, local created date, stage
		                		// and stage options travel with it.
		                		SearchListStructure SLS = new SearchListStructure(sortedRH[a].ReportID, sortedRH[a].ReportTitle, sortedRH[a].ReportReference, sortedRH[a].LocalCreatedDateTime, (byte) 0, null, sortedRH[a].ReportTitle + " - Ref: " + sortedRH[a].ReportReference, date, sortedRH[a].ReportStage, sortedRH[a].ReportStageOptions);
							results.add(SLS);
		                }
	                }
	            } catch(Exception e) {
	            	e.printStackTrace();
	    			returnVal = e.toString();
	    			// Only an exact UnknownHostException gets the localized message; any other
	    			// exception, including a subclass, reports its toString().
	    			if (e.getClass().equals(UnknownHostException.class)) {
	    				returnVal = getResources().getString(R.string.error_connection_unknown_host_exception);
	    			}
	            }
            }
            return returnVal;
		}//end of doSearch
		
		protected void showResult(String result) {
			// The dialog is dismissed whatever the outcome, so it never stays over the results or
			// the error.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!isCancelled()) {
				if (result.equals("ok")) {
					// Cleared and refilled rather than reassigned, because the adapter reads this
					// same list.
					al_searchList.clear();
					al_searchList.addAll(results);
					((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
				} else {
					// Any result other than "ok" is an error text from doSearch and is handed to
					// ErrorDialog.
					new ErrorDialog(DownloadTemplates.this, result);
				}
			}
		}// end of showResult
		
		@Override
		public void onCancelled() {
			if (InspectionActivity.IS_DEV) { Log.i("Testing", "SearchOnline isCancelled is " + isCancelled()); }
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Cleared only if showAll has not already started a newer search.
			if (Search == this) {
				Search = null;
			}
		}
	}//end of SearchOnlineTask
	


	
	
	
	
	
	/**********  List Adapter  **********/
	
	
	private class ReportSearchAdapter extends BaseAdapter {
		//Set the List Counts
		@Override
		public int getCount() {
			// The row count follows al_searchList, so notifyDataSetChanged after a refill redraws
			// all rows.
			return al_searchList.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the entry; rows read al_searchList by position
			// directly.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in the tag, which avoids repeating
			// findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(DownloadTemplates.this).inflate(R.layout.inspection_beg_section_row, null);
				
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.subtextView = (TextView) convertView.findViewById(R.id.tv_subtext);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String title = al_searchList.get(position).getText();
			String subtext = al_searchList.get(position).getSubtext();
			
			// The null checks let the row layout lack either text view.
			if (holder.titleView != null) {
				holder.titleView.setText(title);
			}
			if (holder.subtextView != null) {
				holder.subtextView.setText(subtext);
			}
			
			// The listener is set on every bind because a recycled row view can be bound to a
			// different position.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String confirmation = getResources().getString(R.string.templates_download) + ": " + al_searchList.get(position).getReportTitle();
					// A missing report date leaves the subtext as the date label followed by ": "
					// and nothing else.
					String subtext = getResources().getString(R.string.words_date) + ": " + (al_searchList.get(position).getReportDate() != null ? al_searchList.get(position).getReportDate().toLocaleString() : "");

					// The ID and title stored here are what Continue later downloads; switching to
					// child 1 shows the confirmation.
					selectedReportID = al_searchList.get(position).getReportID();
					selectedReportTitle = al_searchList.get(position).getReportTitle();

					tv_confirmation.setText(confirmation);
					tv_subTextConf.setText(subtext);
					vf.setDisplayedChild(1);
				}
			});
			
			return convertView;
		}
		
		class ViewHolder {
			public TextView titleView, subtextView;
		}
	}
	
	
	
	
	
	
	/*****************************  Delete Report Function  *****************************/
	
	//Deletes the local templates matching the given ReportID or ReportTitle, together with their related rows
	public static String deleteReport(InspectionDatabaseHelper dbHelper, int ReportID, String ReportTitle) {
		String returnVal = "";

		try {
			Dao<ReportHeader, Object> RHD = dbHelper.getReportHeaderDao();
			QueryBuilder<ReportHeader, Object> queryBuilder = RHD.queryBuilder();
			Where<ReportHeader, Object> where = queryBuilder.where();
			where.and(where.eq("IsTemplate", true), where.or(where.eq("ReportID", ReportID), where.eq("ReportTitle", ReportTitle)));
			PreparedQuery<ReportHeader> prepQ = queryBuilder.prepare();
			List<ReportHeader> HH = RHD.query(prepQ);
			// With no matching header the loop never runs and the method returns "ok".
			for (int a = 0; a < HH.size(); a++) {
				int IDtoDelete = HH.get(a).ReportID;

				// Each table is cleared by the matched header's own ReportID, header row first.
				// The first SQLException returns its text at once, and rows already deleted, for
				// this or earlier headers, stay deleted.
				try {
					DeleteBuilder<ReportHeader, Object> deleteBuilder = RHD.deleteBuilder();
					Where<ReportHeader, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportHeader> prepared = deleteBuilder.prepare();
					RHD.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportCategories, Object> ReportCat = dbHelper.getReportCategoriesDao();
					DeleteBuilder<ReportCategories, Object> deleteBuilder = ReportCat.deleteBuilder();
					Where<ReportCategories, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportCategories> prepared = deleteBuilder.prepare();
					ReportCat.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportItem, Object> ReportI = dbHelper.getReportItemDao();
					DeleteBuilder<ReportItem, Object> deleteBuilder = ReportI.deleteBuilder();
					Where<ReportItem, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportItem> prepared = deleteBuilder.prepare();
					ReportI.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportItemHeader, Object> ReportIH = dbHelper.getReportItemHeaderDao();
					DeleteBuilder<ReportItemHeader, Object> deleteBuilder = ReportIH.deleteBuilder();
					Where<ReportItemHeader, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportItemHeader> prepared = deleteBuilder.prepare();
					ReportIH.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportPhoto, Object> ReportP = dbHelper.getReportPhotoDao();
					DeleteBuilder<ReportPhoto, Object> deleteBuilder = ReportP.deleteBuilder();
					Where<ReportPhoto, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportPhoto> prepared = deleteBuilder.prepare();
					ReportP.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportSectionColumns, Object> ReportSC = dbHelper.getReportSectionColumnsDao();
					DeleteBuilder<ReportSectionColumns, Object> deleteBuilder = ReportSC.deleteBuilder();
					Where<ReportSectionColumns, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportSectionColumns> prepared = deleteBuilder.prepare();
					ReportSC.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportSections, Object> ReportSs = dbHelper.getReportSectionsDao();
					DeleteBuilder<ReportSections, Object> deleteBuilder = ReportSs.deleteBuilder();
					Where<ReportSections, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportSections> prepared = deleteBuilder.prepare();
					ReportSs.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportActionLog, Object> ReportAL = dbHelper.getReportActionLogDao();
					DeleteBuilder<ReportActionLog, Object> deleteBuilder = ReportAL.deleteBuilder();
					Where<ReportActionLog, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportActionLog> prepared = deleteBuilder.prepare();
					ReportAL.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportSignatures, Object> ReportSSig = dbHelper.getReportSignaturesDao();
					DeleteBuilder<ReportSignatures, Object> deleteBuilder = ReportSSig.deleteBuilder();
					Where<ReportSignatures, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportSignatures> prepared = deleteBuilder.prepare();
					ReportSSig.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportOptions, Object> ReportOps = dbHelper.getReportOptionsDao();
					DeleteBuilder<ReportOptions, Object> deleteBuilder = ReportOps.deleteBuilder();
					Where<ReportOptions, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportOptions> prepared = deleteBuilder.prepare();
					ReportOps.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
				try {
					Dao<ReportTransfer, Object> ReportTrans = dbHelper.getReportTransferDao();
					DeleteBuilder<ReportTransfer, Object> deleteBuilder = ReportTrans.deleteBuilder();
					Where<ReportTransfer, Object> whereDel = deleteBuilder.where();
					whereDel.eq("ReportID", IDtoDelete);
					PreparedDelete<ReportTransfer> prepared = deleteBuilder.prepare();
					ReportTrans.delete(prepared);
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					return sqle.toString();
				}
			}
		} catch (Exception e) {
			// Failures outside the per-table blocks, such as in the initial header query, end
			// here; the loop stops and the message is returned.
			e.printStackTrace();
			returnVal = e.toString();
		}
		
		// returnVal is still the empty literal only when no exception was caught, so success is
		// reported as "ok".
		if (returnVal == "") { returnVal = "ok"; }
		return returnVal;
	}
	
	
	
	
	
	
	//Passes keyboard button clicks on to InspectionActivity
    public void ClickHandlerKeyboard(View v) {
    	InspectionActivity.ClickHandlerKeyboard(DownloadTemplates.this, v);
   	}
	
}
