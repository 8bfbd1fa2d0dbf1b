package com.obleria.code;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.Settings;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.TextPair;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements
		ViewSwitcher.ViewFactory
{
	public static final int	MAX_ACCURACY_GPS = 100;
	public static final int	TIMEOUT = 60000;
	
	public static final int	OUTLINE_MODE = 1;
	public static final int	COPY_CATEGORY_MODE = 2;
	public static final int	COPY_SECTION_MODE = 3;
		
	private static final int	PREFERENCES_REQUEST = 89;
    public static final int	ACTIVATION_REQUEST = 7;
    public static final int LOGIN_REQUEST = 29;
	
	private static final int	SEARCH_REPORT = 22;
	private static final int	REPORT_EDIT_ITEM = 21;
	private static final int	CREATE_REPORT = 20;
	private static final int	EXPORT_REPORT = 23;
	private static final int	REPORT_DETAILS = 24;
	private static final int	REPORT_EDIT_SECTION = 25;
	
	public static String newAddItem;
	public static String newSubtext;
	public static String newDescription;
	
	public static int SelectedCat_Section;
	public static boolean isManQ;
	public static int ReportID;
	static String ReportTitle;
	static String ReportReference;
	public static String EditGroupTitle;
	public static String ActionLogTitle;
	public static String ReviewTitle;
	
	public static ListView lv_QuestionItems;
	
	static {
		// The factory is registered in a static block so it is in place before any instance calls
		// getHelper.
		OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
	        @Override
	        public OrmLiteSqliteOpenHelper getHelper(Context context) {
	            return new InspectionDatabaseHelper(context);
	        }
	    });
	}
	
	public static boolean IS_DEV = false;
	public static GpsSignalReceiver gps_signalReciver = null;
	
	public static String SECRET_KNOCK = "YOUR_SECRET_KNOCK";

	public static String LICENCE_DEVICE_ID = null;
	public static String LICENCE_DEVICE_NAME;
	public static String LICENCE_DEVICE_PLATFORM = "Android";

	public static String USER_NAME = "";
	public static String USER_PASSWORD = "";
	
	public static boolean USE_GPS = true;
	public static String LOC_UNIT = "Latitude & Longitude";
	public static byte GPS_ACCURACY = 10;
	public static int COMPRESS_PHOTOS_QUALITY = 0;
	public static boolean STORE_IN_LOCAL = false;
	
	public static int insertItemParentPos = -1;
	public static int REPORT_STAGE = 0;
	public static String REPORT_STAGE_NAME = "";
	public static byte SUB_LEVEL = -1;

	public static Calendar cal_CheckUpdate = Calendar.getInstance();

	TextPair[] TemplateOptions;

	ArrayList<CategoryClass> ReportContent = null;
	ArrayList<CategoryClass> ReportSubSections = null;
	
	private ArrayList<TextRange> HiddenTotals = null;
	private ArrayList<TextSubtext> CategorySectionList = null;
	
	int CurrentCategory = -1;
	int CurrentSection = -1;
	public static boolean isWA = false;
	public static boolean isA = false;
	
	public static boolean canDeleteCats = true;
	public static boolean canRenameCats = true;
	public static boolean canDuplicateQuestions = true;
	
	private int GlobalSectionPointer;
	int MAX_GlobalSelectionPointer;

	Button btnMenu;
	Button btnSettings;
	Button btnExport;
	Button btnSearch; 
	Button btnCreateReport;
	Button btnAddItem;
	Button btnAddItemSave;

	ImageView imGPS;

	TextView tv_ReportID;
	
	LinearLayout ll_menuList;
	LinearLayout ll_menuButtons1;
	LinearLayout ll_menuButtons2;
	LinearLayout ll_menuWelcome;
	
	ImageButton imgbtn_la;
	ImageButton imgbtn_ra;
	
	private TextSwitcher ts_section;
	private TextSwitcher ts_category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If there is no Bluetooth adapter, the device model name is used instead.
		BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
		if(myDevice == null) {
			LICENCE_DEVICE_NAME = Build.MODEL;
		} else {
			LICENCE_DEVICE_NAME = myDevice.getName();	
		}
		
		// Check if WA Version
		isWA = getApplication().getPackageName().equals("com.obleria.wa");
		
		isA = getApplication().getPackageName().equals("com.obleria.a");
		
		if( !isWA ){
			com.b.a.c.a(InspectionActivity.this, "YOUR_APP_ID");
		}
		else{
			com.b.a.c.a(InspectionActivity.this, "YOUR_WA_APP_ID");
		}

		// Check if first initialisation
		ConnectionsTable.DATABASE_LOCATION = this.getDatabasePath( "INSPECTIONDATA.db" ).getPath();

		IS_DEV = false;
		// check is true, so an existing INSPECTIONDATA.db is left untouched and only a first run
		// copies it from assets.
		writeDB( "INSPECTIONDATA.db", ConnectionsTable.DATABASE_LOCATION, true );	

		if(isWA){

			String myFile = getDatabasePath( "WATemplates.sqlite" ).getPath();
			writeDB( "WATemplates.sqlite", myFile, true );

			// Copy the bundled templates aside to read their version.
			String newFile = getDatabasePath( "NewWATemplates.sqlite" ).getPath();
			// With check false the copy always overwrites, so this temporary file holds the
			// bundled templates on every launch.
			writeDB( "WATemplates.sqlite", newFile, false );

			SQLiteDatabase waongoing = SQLiteDatabase.openDatabase( newFile, null, SQLiteDatabase.OPEN_READONLY );

			Cursor cur = waongoing.rawQuery("PRAGMA USER_VERSION", null);

			byte waongoingVersion = 0;

			if(cur.getCount() == 1 && cur.moveToNext()){
				// The version is narrowed to a byte, so values above 127 wrap negative; for
				// example, a user_version of 200 is read as -56. An empty result leaves 0.
				waongoingVersion = (byte) cur.getShort(0);
			}

			cur.close();	
			waongoing.close();

			// Now delete the copy taken of the original database.
			File f = new File(newFile);
			// The temporary copy is removed once its version has been read.
			f.delete();

			SQLiteDatabase wa = SQLiteDatabase.openDatabase( myFile, null, SQLiteDatabase.OPEN_READONLY );

			cur = wa.rawQuery("PRAGMA USER_VERSION", null);

			byte waVersion = 0;

			if(cur.getCount() == 1 && cur.moveToNext()){
				waVersion = (byte) cur.getShort(0);
			}

			cur.close();		
			wa.close();

			// Replace the installed templates when the bundled ones are newer.
			if(waongoingVersion > waVersion){	
				writeDB( "WATemplates.sqlite", myFile, false );
			}
		}

		// Any exception here is swallowed, and USER_NAME and USER_PASSWORD keep whatever values
		// they already hold.
		try {
			Dao<Settings, Object> settingsDao = getHelper().getSettingsDao();
			QueryBuilder<Settings, Object> settingsQb = settingsDao.queryBuilder();

			settingsQb.where().eq("Setting", "LoginDetails");
			settingsQb.prepare();
			PreparedQuery<Settings> pq = settingsQb.prepare();
			// The first matching row supplies both the name and the password.
			if(settingsDao.query(pq).size()>0) {
				USER_NAME = settingsDao.query(pq).get(0).Name;

				com.b.a.c.c(USER_NAME);

				USER_PASSWORD = settingsDao.query(pq).get(0).Value;
			}
		} catch (Exception e) {
		}

		// Both values must be non-empty. Otherwise initialiseActivity is not called here, and
		// Activation is started for a result under ACTIVATION_REQUEST.
		if(USER_NAME != null && USER_NAME.length() > 0 && USER_PASSWORD != null  && USER_PASSWORD.length() >0){
			initialiseActivity();
		}
		else{
			Intent activation = new Intent(this, Activation.class); 
			startActivityForResult( activation, ACTIVATION_REQUEST);
		}
	}

	/**
	 * With check true, the asset is copied only when DestDB does not exist yet. With check false,
	 * any existing DestDB is overwritten. An IOException is printed and shown in an ErrorDialog,
	 * and is not rethrown.
	 */
	private void writeDB( final String AssetsDB, final String DestDB, final boolean check ){
		
		File destDb = new File(DestDB);

		if( !check || !destDb.exists() ){

			try {
				InputStream is = getAssets().open(AssetsDB);

				// This always opens INSPECTIONDATA.db, whatever AssetsDB is, and sets it to DELETE
				// journal mode before the copy starts.
				SQLiteDatabase d = openOrCreateDatabase("INSPECTIONDATA.db", Context.MODE_PRIVATE, null);
				d.rawQuery("PRAGMA journal_mode=DELETE;", null);
				d.close();

				OutputStream os = new FileOutputStream(destDb);

				byte[] buffer = new byte[1024];
				int length;
				// The loop ends when read returns -1 at end of stream, and also on a 0-byte read.
				while ((length = is.read(buffer))>0) {
					os.write(buffer, 0, length);
				}
				os.flush();
				os.close();
				is.close();
			}
			catch (IOException e) {
				e.printStackTrace();
				new ErrorDialog(this, e.toString() );
			}
		}
	}

	/**
	 * This is the factory for TextSwitcher views. Each call builds a fresh TextView.
	 */
	@Override
	public View makeView() {
		// create new textView and set the properties like colour, size etc
        TextView myText = new TextView(this);
        myText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        myText.setTextSize(16);
        myText.setTextColor(Color.BLACK);
        return myText;
	}
}
