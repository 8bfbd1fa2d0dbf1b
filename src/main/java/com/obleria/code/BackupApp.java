/*
 * Lets the user copy the app's SQLite database into a chosen folder as timestamped .tim files,
 * list those files newest first, restore or delete one, and pick or change the folder. The backup
 * limit and the folder path are read from the settings table when the screen opens, and a newly
 * picked folder is written back there. Each button or list tap first checks the write-storage
 * permission, then opens FolderPickerDialog or starts a BackupTask in one of four modes.
 * BackupTask does the file work through copyFile while a progress dialog shows, and ends by
 * calling refreshList so fl_Backups and the list view match the folder again. A successful restore
 * does not return: it schedules InspectionActivity and ends the process.
 */
package com.obleria.code;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class BackupApp extends Activity{
	
	/**
	 * Used as the context for each permission check and request in the listeners below, so it must
	 * be non-null before any of them is tapped.
	 */
	public static Backup ParentAct = null;
	
	Button btn_CDir;
	TextView tv_CurrentBackupDir;
	/**
	 * Root the folder picker starts from and the highest level its up button can reach; set in the
	 * FolderPickerDialog constructor.
	 */
	String StartingDir = "";
	/**
	 * Folder that holds the .tim backups; empty means none is chosen yet, which makes the backup
	 * button open the folder picker instead of backing up.
	 */
	String BackupDir = "";
	ListView lv_Backups;
	
	/**
	 * Most backups kept in the folder; replaced by the MaxBackups setting only when both settings
	 * rows are found.
	 */
	byte maxBackups = 2;
	/**
	 * Backup files as last listed by refreshList, in the same order as the names in lv_Backups;
	 * pruning and move mode both work from this array, so it still lists the old folder between a
	 * folder change and the next refreshList.
	 */
	File[] fl_Backups;
	
	/**
	 * Accepts plain files whose name contains .tim anywhere, not only at the end, so directories
	 * never appear as backups.
	 */
	FilenameFilter FileOnly = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return new File(dir, filename).isFile() && filename.contains(".tim");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_app);
		
		// The settings are read from the same database file that backups copy and restores
		// replace.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.query("settings", new String[]{ "Value" }, "Setting = 'MaxBackups' OR Setting = 'BackupDir'", null, null, null, null);
		// Both values are taken only when exactly two rows come back, the first row returned being
		// read as the limit and the second as the folder; with any other count the defaults of 2
		// and an empty folder remain.
		if(c.getCount() == 2){
			if(c.moveToNext()){
				maxBackups = (byte)c.getInt(0);
			}
			if(c.moveToNext()){
				BackupDir = c.getString(0);
			}
		}
		c.close();
		db.close();
		
		//This is the button that actually copies the database to backup in the selected folder.
		findViewById(R.id.btn_backup).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean proceed = true;
				
				// Without the permission only the request is made, and nothing else happens on
				// this tap; the user must tap again after granting it.
				boolean canWrite = ContextCompat.checkSelfPermission(ParentAct, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				
				if(!canWrite){
					ActivityCompat.requestPermissions(ParentAct, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				}
				else{
					if(BackupDir.equals("")){
						// With no folder yet, the picker opens with moveExisting false, so
						// confirming a folder there starts a backup right away.
						FolderPickerDialog fpd = new FolderPickerDialog(BackupApp.this, false);
						fpd.setTitle(getResources().getString(R.string.dialog_backup_directory));
						fpd.show();
					}
					else{
						// When the folder already holds maxBackups files or more, the oldest are
						// deleted before the new copy is written, so at most maxBackups remain. For
						// example, with a limit of 2 and two files, one is removed and one is
						// added. If a delete fails, no backup is taken.
						if(fl_Backups != null && fl_Backups.length >= maxBackups){
							// Sorts ascending by modification time so the oldest files sit at the
							// front, where the delete loop starts.
							Arrays.sort(fl_Backups, 0, fl_Backups.length, new Comparator() {
								public int compare(Object o2, Object o1) {
						            return compareOldestFirst((File)o2, (File)o1);
								}
								
								public int compareOldestFirst(File f2, File f1) {
						        	return f2.lastModified() < f1.lastModified() ? -1 : 1;
								}
							});
							
							boolean pass = true;
							// Deletes the first length - maxBackups + 1 files, so with 5 files and
							// a limit of 2, four go and one stays before the new copy is added;
							// the loop stops at the first failed delete.
							for(int k = 0; pass && k <= fl_Backups.length - maxBackups; k++)
								pass = fl_Backups[k].delete();
							if(!pass){
								new ErrorDialog(BackupApp.this, getResources().getString(R.string.error_backup_database_delete_oldest));
								proceed = false;
							}
						}
						
						if(proceed)
							new BackupTask().execute(new Integer[0]);
					}
				}
			}
		});
		
		btn_CDir = (Button)findViewById(R.id.btn_cdir);
		tv_CurrentBackupDir = (TextView)findViewById(R.id.tv_cdir);
		if(BackupDir.equals("")){
			tv_CurrentBackupDir.setText("<No Directory Set>");
			btn_CDir.setText("Set Directory");
		}
		else
			tv_CurrentBackupDir.setText(BackupDir);
		
		//This button either gets the directory the first time, or changes the set directory
		btn_CDir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean canWrite = ContextCompat.checkSelfPermission(ParentAct, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				
				if(!canWrite){
					ActivityCompat.requestPermissions(ParentAct, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				}
				else{
					// Opened with moveExisting true, so picking a different folder offers to move
					// the current backups instead of taking a new one.
					FolderPickerDialog fpd = new FolderPickerDialog(BackupApp.this, true);
					fpd.setTitle(getResources().getString(R.string.dialog_backup_directory));
					fpd.show();
				}
			}
		});
		
		//this list view shows the backups; tapping one shows the options for the selected backup
		lv_Backups = (ListView)findViewById(R.id.lv_backups);
		// Fills the list with the current folder's backups before the click handler below can be
		// used.
		refreshList();
		
		lv_Backups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				boolean canWrite = ContextCompat.checkSelfPermission(ParentAct, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				
				if(!canWrite){
					ActivityCompat.requestPermissions(ParentAct, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
				}
				else{
					AlertDialog.Builder ab = new AlertDialog.Builder(BackupApp.this);
					ab.setTitle(getResources().getString(R.string.dialog_backup_options));
					String[] options = { getResources().getString(R.string.words_restore), getResources().getString(R.string.words_delete) };
					ab.setItems(options, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The placeholder row shown when no backups exist is ignored for both
							// options.
							if(!lv_Backups.getAdapter().getItem(position).equals("<No Backups Found>")){
								switch(which){
								case 0:
									AlertDialog.Builder warnAB = new AlertDialog.Builder(BackupApp.this);
									warnAB.setIcon(android.R.drawable.ic_dialog_alert);
									warnAB.setTitle(getResources().getString(R.string.words_warning));
									warnAB.setMessage(getResources().getString(R.string.dialog_message_backup_restore));
									warnAB.setPositiveButton(getResources().getString(R.string.words_yes), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// selectedIndex is set before execute because
											// onPreExecute reads it to size the progress bar, and
											// that runs before performOperation copies the
											// position from params.
											BackupTask restoreTask = new BackupTask(BackupTask.MODE_RESTORE);
											restoreTask.selectedIndex = (byte)position;
											restoreTask.execute(new Integer[]{ position });
											dialog.dismiss();
										}
									});
									warnAB.setNegativeButton(getResources().getString(R.string.words_no), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									warnAB.create().show();
									
									break;
								case 1:
									// Delete passes the position only through params;
									// performOperation copies it into selectedIndex, which
									// handleResult later uses to name the deleted file.
									new BackupTask(BackupTask.MODE_DELETE).execute(new Integer[]{ position });
									
									break;
								}
							}
						}
					});
					ab.setNegativeButton(getResources().getString(R.string.words_cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					ab.create().show();
				}
			}
		});
	}
	
	/**
	 * Copies source to destination in chunks of bufferSize bytes and returns an empty string on
	 * success or a message otherwise. Progress goes to bu, which may be null for a silent copy. On
	 * an exception the trace is printed, both streams are closed with their own errors ignored,
	 * and the exception's message becomes the result.
	 */
	private String copyFile(String source, String destination, int bufferSize, BackupTask bu, int updateModulo){
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try{
            fi = new FileInputStream(source);
            
            fo = new FileOutputStream(destination);
            
            // The destination's free space must be larger than the source's length, or nothing is
            // copied and the space message is returned.
            if(new File(destination).getFreeSpace() > new File(source).length()){
	            int bytesRead = 0;
	            int totalBytesRead = 0;
	            byte[] buffer = new byte[bufferSize];
	            while((bytesRead = fi.read(buffer)) != -1){
	            	// Each read is copied into an array of exactly bytesRead bytes, so a short
	            	// final read writes no leftover bytes from the previous chunk.
	            	byte[] aBytes = new byte[bytesRead];
	            	System.arraycopy(buffer, 0, aBytes, 0, bytesRead);
	            	fo.write(aBytes);
	            	totalBytesRead += bytesRead;
	            	if(bu != null){
	            		// Progress is sent only when the running total lands on a multiple of
	            		// updateModulo, adding updateModulo in whole megabytes. With both set to 1
	            		// MB, as the callers do, and each read filling the buffer, a 3.5 MB file
	            		// reports after 1, 2 and 3 MB, and the last half megabyte adds nothing.
	            		if(totalBytesRead % updateModulo == 0)
	            			bu.onProgressUpdate(new ProgressMessage(false, updateModulo / (1024 * 1024)));
	            	}
	            }
	            
	            fi.close();
	            fo.close();
	            
	            return "";
            }
            else{
            	fi.close();
	            fo.close();
            	return "Not enough space at destination. Please free up space";
            }
        }
        catch (Exception e){
        	e.printStackTrace();
        	try{
        		if(fi != null)
        			fi.close();
        	} catch (Exception ce){ }
        	try{
        		if(fo != null)
        			fo.close();
        	} catch (Exception ce){ }
        	return e.getMessage();
        }
	}
	
	private void refreshList(){
		// listFiles gives null for a missing or unreadable folder, which is handled the same as an
		// empty one.
		fl_Backups = new File(BackupDir).listFiles(FileOnly);
		String[] names;
		if(fl_Backups != null && fl_Backups.length > 0){
			names = new String[fl_Backups.length];
			//this sorts the list by newest first
			Arrays.sort(fl_Backups, 0, fl_Backups.length, new Comparator() {
				public int compare(Object o2, Object o1) {
		            return compareNewestFirst((File)o2, (File)o1);
				}
				
				public int compareNewestFirst(File f2, File f1) {
		        	// Returns -1 when f2 is newer, so larger modification times come first.
		        	return f2.lastModified() > f1.lastModified() ? -1 : 1;
				}
			});
			// names keep the order of fl_Backups, so a list position also indexes fl_Backups.
			for(int i = 0; i < names.length; i++)
				names[i] = fl_Backups[i].getName();
		}
		else
			names = new String[]{ "<No Backups Found>" };
		lv_Backups.setAdapter(new ArrayAdapter(this, R.layout.list_item_textview, names));
		((BaseAdapter)lv_Backups.getAdapter()).notifyDataSetChanged();
	}
	
	//this is the background task that performs actual backup operations defined in the mode parameter
	class BackupTask extends AsyncTask{
		/**
		 * The mode picks both the progress dialog setup in onPreExecute and the branch taken in
		 * performOperation.
		 */
		final static byte MODE_BACKUP = 0;
		final static byte MODE_RESTORE = 1;
		final static byte MODE_MOVE = 2;
		final static byte MODE_DELETE = 3;
		
		ProgressDialog pd;
		PowerManager pm = null;
		PowerManager.WakeLock wl = null;
		
		public byte mode = MODE_BACKUP;
		/**
		 * Chunk size for copyFile, also passed as its progress interval, so the bar moves one
		 * megabyte per full chunk.
		 */
		int bufferSize = 1 * 1024 * 1024;
		int progressInterval = 10 * 1024 * 1024;
		
		//This is the number of the list item selected to perform an operation on
		byte selectedIndex = 0;
		
		public BackupTask(){ }
		public BackupTask(byte mode){
			this.mode = mode;
		}
		
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	pd = new ProgressDialog(BackupApp.this);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            
            // A partial wake lock keeps the CPU running through long copies with the screen off;
            // handleResult releases it.
            pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Power manager");
            wl.acquire();
            
            switch(mode){
            case MODE_BACKUP:
            	pd.setMessage(getResources().getString(R.string.dialog_progress_in_backup));
            	pd.setProgressNumberFormat("%1d/%2dMB");
            	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            	// The bar maximum is the size in whole megabytes, truncated: a 25.8 MB database
            	// gives 25, and anything under 1 MB gives 0.
            	pd.setMax((int)(new File(ConnectionsTable.DATABASE_LOCATION).length() / (1024 * 1024)));
            	break;
            case MODE_RESTORE:
            	pd.setMessage(getResources().getString(R.string.dialog_progress_in_restore));
            	pd.setProgressNumberFormat("%1d/%2dMB");
            	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            	// Reads the chosen backup's name from the adapter at selectedIndex, which the
            	// caller must set before execute.
            	pd.setMax((int)(new File(BackupDir + "/" + (String)lv_Backups.getAdapter().getItem(selectedIndex)).length() / (1024 * 1024)));
            	break;
            case MODE_MOVE:
            	pd.setMessage(getResources().getString(R.string.dialog_progress_in_moving));
            	pd.setProgressNumberFormat("%1d/%2dMB");
            	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            	long l = 0;
            	// Move sizes the bar from the total length of every file in fl_Backups, still the
            	// listing of the previous folder.
            	for(int i = 0; i < fl_Backups.length; i++)
            		l += fl_Backups[i].length();
            	pd.setMax((int)(l / (1024 * 1024)));
        		break;
        	// Delete shows only a message, with no bar.
        	case MODE_DELETE:
        		pd.setMessage(getResources().getString(R.string.dialog_progress_in_delete));
        		break;
            }
            pd.show();
        }
		
		@SuppressLint("SimpleDateFormat")
		protected String performOperation(Integer... params){
			// A passed position overrides selectedIndex; backup and move pass none.
			if(params.length > 0)
				selectedIndex = (byte)((int)params[0]);
			
			// Path in the app's own database folder, used as the staging file during a restore.
			String localDt = getDatabasePath("INSPECTIONDATA1.db").getPath();
			boolean delPass;
			switch(mode){
			case MODE_BACKUP:
				try{
					
					File fp = new File(localDt);
					if(fp.exists())
						fp.delete();
					
					// The new file name is built from the current date and time, the user name and
					// a .tim ending; the task itself receives the progress updates.
					String retMsg = copyFile(ConnectionsTable.DATABASE_LOCATION, BackupDir + "/" + new SimpleDateFormat("dd-MM-yyy - HH-mm-ss").format(new Date()) + " - " + InspectionActivity.USER_NAME + ".tim", bufferSize, this, bufferSize);
					
					if(!retMsg.equals("")){
						return retMsg;
					}
					
					try {
						// The pause keeps the progress dialog up for a moment after the copy ends,
						// before handleResult closes it.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				catch(Exception x){
					// An exception here is only printed, and the branch then falls through to the
					// empty result.
					x.printStackTrace();
				}
				break;
			case MODE_RESTORE:
				try{
					// The staging file is removed first so the copy starts from nothing.
					File fp = new File(localDt);
					if(fp.exists())
						fp.delete();
					
					String retMsg = copyFile(BackupDir + "/" + (String)lv_Backups.getAdapter().getItem(selectedIndex), localDt, bufferSize, this, bufferSize);
					if(!retMsg.equals("")){
						// A failed copy removes the partial staging file before the message is
						// returned.
						new File(localDt).delete();
						return retMsg;
					}
					// The live database and its journal must both be gone before the restored copy
					// is renamed into place. If either delete fails, the restored file stays at
					// the local path, the app does not restart and an error is shown.
					File dbJournal = new File(ConnectionsTable.DATABASE_LOCATION + "-journal");
					delPass = new File(ConnectionsTable.DATABASE_LOCATION).delete();
					if(delPass && (dbJournal.exists() ? dbJournal.delete() : true))
						delPass = new File(localDt).renameTo(new File(ConnectionsTable.DATABASE_LOCATION));
					else
						delPass = false;
					if(!delPass)
						return "Failed to restore backup";
					
					if(delPass){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// The value -1 tells onProgressUpdate to swap the progress bar for the
						// restart countdown; the values 2, 1 and 0 follow one second apart.
						publishProgress(new ProgressMessage(true, -1));
						for(int i = 2; i > -1; i--){
							try {
								Thread.sleep(1000);
								publishProgress(new ProgressMessage(true, i));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// The restart is handed to AlarmManager 16 ms ahead and the process then
						// exits, so the app comes back through InspectionActivity with the
						// restored file; handleResult never runs on this path.
						Intent mStartActivity = new Intent(BackupApp.this, InspectionActivity.class);
						int mPendingIntentId = 0;
						PendingIntent mPendingIntent = PendingIntent.getActivity(BackupApp.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager)BackupApp.this.getSystemService(BackupApp.this.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 16, mPendingIntent);
						System.exit(0);
					}
				}
				catch(Exception x){
					x.printStackTrace();
				}
				break;
			case MODE_MOVE:
				// Each file is copied under its own name into the new BackupDir, reading from
				// fl_Backups because refreshList has not run since the change; the first failed
				// copy ends the loop and its message is returned.
				for(int i = 0; i < fl_Backups.length; i++){
					String retMsg = copyFile(fl_Backups[i].getPath(), BackupDir + "/" + fl_Backups[i].getName(), bufferSize, this, bufferSize);
					if(!retMsg.equals("")){
						return retMsg;
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			case MODE_DELETE:
				// Uses params[0] directly, so delete must always be started with a position.
				delPass = new File(BackupDir + "/" + (String)lv_Backups.getAdapter().getItem(params[0])).delete();
				if(!delPass)
					return "Failed to delete backup " + (String)lv_Backups.getAdapter().getItem(params[0]);
				break;
			}
			return "";
		}
		
        @Override
        @SuppressLint("SimpleDateFormat")
        protected Object doInBackground(Object[] params) {
            // AsyncTask hands over an Object array; each execute call in this class passes an
            // Integer array, possibly empty, so the cast holds.
            return performOperation((Integer[])params);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            handleResult((String)result);
        }
        
        protected void handleResult(String retMsg){
        	// Runs on the main thread after every mode except a successful restore.
        	super.onPostExecute(retMsg);
        	if(pd.isShowing())
            	pd.dismiss();
        	
            //clean up the wake lock
            if(wl != null){
            	wl.release();
            	wl = null;
            }
            if(pm != null){
            	pm = null;
            }
            
            if(retMsg.equals("")){
            	// The deleted file's name is read from the adapter at selectedIndex before
            	// refreshList replaces the list, so the old row still holds it.
            	if(mode == MODE_DELETE){
            		AlertDialog.Builder ab = new AlertDialog.Builder(BackupApp.this);
            		ab.setTitle("Delete");
            		ab.setMessage("Backup " + (String)lv_Backups.getAdapter().getItem(selectedIndex) + " was successfully deleted.");
            		ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
            		AlertDialog ad = ab.create();
            		ad.show();
            	}
            }
            else{
            	// Any non-empty result, whether from copyFile or from the restore, move or delete
            	// branches, is shown as an error.
            	new ErrorDialog(BackupApp.this, retMsg);
            }
            // Refreshing last keeps fl_Backups and the list in step with the folder after every
            // mode, failures included.
            refreshList();
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {
        	super.onProgressUpdate(values);
        	ProgressMessage message = (ProgressMessage)values[0];
        	// A normal message adds countdownValue megabytes to the bar.
        	if(!message.restartFlag)
        		pd.incrementProgressBy(message.countdownValue);
        	else{
        		if(message.countdownValue == -1){
        			if(pd.isShowing())
        				pd.dismiss();
        			// A new plain dialog replaces the bar dialog, so the later countdown messages
        			// update this one.
        			pd = new ProgressDialog(BackupApp.this);
        			pd.setMessage("Restarting app in 3");
        			pd.show();
        		}
        		else if(message.countdownValue > 0)
        			pd.setMessage("Restarting app in " + message.countdownValue);
        		else
        			pd.setMessage("Restarting app now!");
        	}
        }
    }
	
	//this class tells the progress dialog how much progress to add for each topped out buffer, or the restart countdown
	class ProgressMessage{
		boolean restartFlag = false;
		/**
		 * Megabytes to add when restartFlag is false; otherwise -1 opens the countdown, and later
		 * values are the seconds left, with 0 meaning now.
		 */
		int countdownValue = 0;
		
		public ProgressMessage(boolean restartFlag, int countdownValue){
			this.restartFlag = restartFlag;
			this.countdownValue = countdownValue;
		}
	}
	
	//this is the dialog that the user uses to select a backup directory
	class FolderPickerDialog extends Dialog {
		/**
		 * Subfolders of the path shown in pathView, as last listed by refreshFolders.
		 */
		File[] folders;
		FilenameFilter directoryFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				// Only directories are offered, so the picker never lists files.
				return new File(dir, filename).isDirectory();
			}
		};
		ListView folderList;
		Context context;
		public TextView pathView;
		/**
		 * True when opened from the change-folder button; it decides whether confirming offers a
		 * move or starts a backup.
		 */
		boolean moveExisting = false;

		public FolderPickerDialog(Context context, boolean moveExisting) {
			super(context);
            this.context = context;
            this.moveExisting = moveExisting;
			setContentView(R.layout.dlg_file);
			
			HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.dirScroll);
			pathView = (TextView)findViewById(R.id.tv_cdir);

			// When the external storage root is not writable, the first fallback path that exists
			// is used; if neither exists, f still holds the last candidate, so StartingDir becomes
			// that path anyway.
			if(!Environment.getExternalStorageDirectory().canWrite()){
				//fallback storage paths, tried in order until one exists
				String[] possibles = new String[]{ 
						"/storage/emmc/",
						"/storage/emulated/0/"
						};
				boolean set = false;
				byte i = 0;
				File f = null;
				while(!set && i < possibles.length){
					f = new File(possibles[i]);
					if(f.exists())
						set = true;
					else
						i++;
				}
				if(f != null)
					StartingDir = f.getPath();
			}
			else
				StartingDir = Environment.getExternalStorageDirectory().getPath();
			
			// An existing backup folder is shown as the path before its first /TIM DB Backups
			// part, so browsing starts where it was created; for any other non-empty folder
			// pathView is not set here.
			if(BackupDir != null && !BackupDir.equals("") && BackupDir.contains("/TIM DB Backups"))
				pathView.setText(BackupDir.substring(0, BackupDir.indexOf("/TIM DB Backups")));
			else if(BackupDir == null || BackupDir.length() == 0)
				pathView.setText(StartingDir);
			
			if(pathView.getText() != null && !pathView.getText().equals(""))
				scrollView.postDelayed(new Runnable() {
	                public void run() {
	                	scrollView.scrollTo(pathView.getWidth(), 0);
				    }
				}, 16L);
			
			findViewById(R.id.btn_dup).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The up button does nothing at StartingDir; otherwise it cuts the path back
					// to its last slash.
					if(!pathView.getText().equals(StartingDir)){
						pathView.setText(pathView.getText().subSequence(0, pathView.getText().toString().lastIndexOf("/")));
						scrollView.postDelayed(new Runnable() {
		                    public void run() {
		                    	scrollView.scrollTo(pathView.getWidth(), 0);
						    }
						}, 16L);
						refreshFolders();
						// OK is enabled only when the new listing is enabled, that is when the
						// folder exists and has subfolders.
						findViewById(R.id.btn_ok).setEnabled(folderList.isEnabled());
					}
				}
			});
			
			folderList = (ListView)findViewById(R.id.lv_files);
			folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Appends the tapped name to the path; placeholder rows can't be tapped
					// because refreshFolders disables the list whenever it shows one.
					pathView.setText(pathView.getText() + "/" + folderList.getAdapter().getItem(position));
					scrollView.postDelayed(new Runnable() {
	                    public void run() {
	                    	scrollView.scrollTo(pathView.getWidth(), 0);
					    }
					}, 16L);
					refreshFolders();
					findViewById(R.id.btn_ok).setEnabled(folderList.isEnabled());
				}
			});
			
			refreshFolders();
			
			findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only a writable path is accepted; otherwise an error is shown, and the
					// picker closes in both cases.
					if(new File(pathView.getText().toString()).canWrite()){
						String oldBackupDirectory = BackupDir;
						// TIM DB Backups is appended unless the chosen folder already has that
						// name, so picking an existing backup folder does not nest another one
						// inside it.
						if(!new File(pathView.getText().toString()).getName().equals("TIM DB Backups"))
							BackupDir = pathView.getText().toString() + "/TIM DB Backups";
						else
							BackupDir = pathView.getText().toString();
						tv_CurrentBackupDir.setText(BackupDir);
						
						File f = new File(BackupDir);
						// Created with a single mkdir, so its parent must already exist.
						if(!f.exists())
							f.mkdir();
						
						// A move is offered only from the change button, for a different folder,
						// and when the old folder has backups.
						if(moveExisting && !oldBackupDirectory.equals(BackupDir) && fl_Backups != null && fl_Backups.length > 0){
							AlertDialog.Builder ab = new AlertDialog.Builder(BackupApp.this);
							ab.setTitle("Change Backup Folder");
							ab.setMessage("Do you want to move your backups to the new folder?");
							ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which){
									boolean canWrite = (ContextCompat.checkSelfPermission(BackupApp.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
									
									if(!canWrite){
										ActivityCompat.requestPermissions(BackupApp.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
									}
									else{
										// Move copies from fl_Backups, which at this point still
										// lists the old folder.
										new BackupTask(BackupTask.MODE_MOVE).execute(new Integer[0]);
									}
								}
							});
							ab.setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which){
									// Declining only lists the new folder; the old backups stay
									// where they are.
									refreshList();
									dialog.dismiss();
								}
							});
							ab.create().show();
						}
						else if(!moveExisting)
							new BackupTask().execute(new Integer[0]);
						else //nothing to move, just refresh the list for the selected directory
							refreshList();
						
						// The folder is saved to settings right away, before any answer to the
						// move question, because showing that dialog does not wait for the user.
						ContentValues cv = new ContentValues();
						cv.put("Value", BackupDir);
						SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
						db.update("settings", cv, "Setting = 'BackupDir'", null);
						db.close();
					}
					else
						new ErrorDialog(BackupApp.this, "Folder is read only.");
					
					dismiss();
				}
			});
			
			findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
		private void refreshFolders(){
			// The list starts enabled and is disabled only when it shows a placeholder, which
			// through the callers also disables OK.
			folderList.setEnabled(true);
			// listFiles gives null for a path that is missing or not a folder, shown as its own
			// placeholder.
			folders = new File(pathView.getText().toString()).listFiles(directoryFilter);
			String[] names;
			if(folders != null){
				names = new String[folders.length];
				for(int i = 0; i < names.length; i++)
					names[i] = folders[i].getName();
				
				if(names.length == 0){
					names = new String[]{ "<No Folders>" };
					folderList.setEnabled(false);
				}
			}
			else{
				names = new String[]{ "<Device/Folder does not exist>" };
				folderList.setEnabled(false);
			}
			folderList.setAdapter(new ArrayAdapter(context, R.layout.list_item_textview, names));
			((BaseAdapter)folderList.getAdapter()).notifyDataSetChanged();
		}
	}
}
