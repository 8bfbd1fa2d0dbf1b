package com.obleria.code;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.InspectionItemDictionary;
import com.obleria.database.ReportCategories;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportSectionColumns;
import com.obleria.database.ReportSections;
import com.obleria.database.Settings;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.Calculation;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.TextPair;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Main inspection screen. It shows the open report, lets the user move between its sections
 * and hosts most report tasks (menu options, adding items, export and settings).
 */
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
				Cursor journal = d.rawQuery("PRAGMA journal_mode=DELETE;", null);
				journal.moveToFirst();
				journal.close();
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

    /**
     * Builds the main screen and wires every button. It resets the open report to none (ReportID
     * -1) and loads the stored settings into the static fields that other screens read. Call it
     * before anything that uses those views or fields.
     */
    public void initialiseActivity() {

        setContentView(R.layout.main);

        ReportID = -1;
        ReportTitle = "";
        ReportContent = new ArrayList<CategoryClass>();
        ReportSubSections = new ArrayList<CategoryClass>();

        btnCreateReport = (Button) findViewById(R.id.btnReport);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnMenu = (Button) findViewById(R.id.btnMenu);
        btnAddItem = (Button) findViewById(R.id.btnAddItem);
        btnExport = (Button) findViewById(R.id.btnExport);
        btnSettings = (Button) findViewById(R.id.btn_Settings);

        Button btn_Templates = (Button) findViewById(R.id.btn_Templates);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InspectionActivity.this, DownloadTemplates.class);
                startActivity(intent);
            }
        };

        // Both branches open DownloadTemplates; isWA only adds the subtext view.
        if (isWA) {

            findViewById(R.id.tv_wa_subtext).setVisibility(View.VISIBLE);

            btn_Templates.setOnClickListener(onClickListener);

        } else {
            btn_Templates.setOnClickListener(onClickListener);
        }

        lv_QuestionItems = (ListView) findViewById(R.id.lv_mainList);
        tv_ReportID = (TextView) findViewById(R.id.tv_main_reportId);
        ts_category = (TextSwitcher) findViewById(R.id.ts_main_category);
        ts_section = (TextSwitcher) findViewById(R.id.ts_main_section);
        imGPS = (ImageView) findViewById(R.id.im_main_gps);

        ll_menuWelcome = (LinearLayout) findViewById(R.id.ll_m_wellcome);
        ll_menuButtons1 = (LinearLayout) findViewById(R.id.ll_m_buttons1);
        ll_menuButtons2 = (LinearLayout) findViewById(R.id.ll_m_buttons2);
        ll_menuList = (LinearLayout) findViewById(R.id.ll_m_list);

        lv_QuestionItems.setAdapter(new ItemAdapter());

        ts_category.setFactory(this);
        ts_section.setFactory(this);

        Animation mInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation mOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        ts_category.setInAnimation(mInAnimation);
        ts_category.setOutAnimation(mOutAnimation);

        ts_section.setInAnimation(mInAnimation);
        ts_section.setOutAnimation(mOutAnimation);

        ll_menuButtons1.setVisibility(View.VISIBLE);
        ll_menuWelcome.setVisibility(View.VISIBLE);
        ll_menuButtons2.setVisibility(View.GONE);
        ll_menuList.setVisibility(View.GONE);

        displayVersionName();

        try {
            // Each setting is read only when its row exists. Otherwise the static field keeps its
            // current value.
            Dao<Settings, Object> adapter_1 = getHelper().getSettingsDao();
            QueryBuilder<Settings, Object> qb_1 = adapter_1.queryBuilder();
            // Every where() call starts a new clause on the builder, so one builder is reused for
            // one key at a time.
            qb_1.where().eq("Setting", "DeviceID");
            PreparedQuery<Settings> query_1 = qb_1.prepare();
            List<Settings> list_1 = adapter_1.query(query_1);
            if (list_1.size() > 0)
                LICENCE_DEVICE_ID = list_1.get(0).Value;
            qb_1.where().eq("Setting", "ServerAddress");
            query_1 = qb_1.prepare();
            list_1 = adapter_1.query(query_1);
            if (list_1.size() > 0)
                ConnectionsTable.setServerAddress(list_1.get(0).Value);

            // The subscription level is read only for isWA builds, and only while SUB_LEVEL is
            // still -1.
            if (isWA) {
                if (SUB_LEVEL == -1) {
                    qb_1.where().eq("Setting", "SubscriptionLevel");
                    query_1 = qb_1.prepare();
                    list_1 = adapter_1.query(query_1);
                    if (list_1.size() > 0)
                        SUB_LEVEL = Byte.valueOf(list_1.get(0).Value);
                }
            }

            qb_1.where().eq("Setting", "UseGPS");
            query_1 = qb_1.prepare();
            list_1 = adapter_1.query(query_1);
            if (list_1.size() > 0)
                USE_GPS = list_1.get(0).Value.equals("1");
            // Location unit and GPS accuracy are read only when UseGPS is stored as "1".
            if (USE_GPS) {
                qb_1.where().eq("Setting", "LocUnit");
                query_1 = qb_1.prepare();
                list_1 = adapter_1.query(query_1);
                if (list_1.size() > 0)
                    LOC_UNIT = list_1.get(0).Value;

                qb_1.where().eq("Setting", "GPSAccuracy");
                query_1 = qb_1.prepare();
                list_1 = adapter_1.query(query_1);
                if (list_1.size() > 0)
                    GPS_ACCURACY = Byte.parseByte(list_1.get(0).Value);
            }

            qb_1.where().eq("Setting", "StoreInLocal");
            query_1 = qb_1.prepare();
            list_1 = adapter_1.query(query_1);
            if (list_1.size() > 0)
                STORE_IN_LOCAL = list_1.get(0).Value.equals("1") ? true : false;

            qb_1.where().eq("Setting", "ImageQuality");
            query_1 = qb_1.prepare();
            list_1 = adapter_1.query(query_1);
            if (list_1.size() > 0)
                COMPRESS_PHOTOS_QUALITY = Integer.parseInt(list_1.get(0).Value);
        } catch (SQLException e) {
            e.printStackTrace();
            new ErrorDialog(this, e.toString());
        }

        btnMenu.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                // name holds the fixed strings used to dispatch a choice, and showname the titles
                // displayed, some of them customisable. They must grow in step, because the chosen
                // index is looked up in name.
                ArrayList<String> name = new ArrayList<String>();
                ArrayList<String> showname = new ArrayList<String>();

                // One flag per standard menu entry, filled from the section, report and template
                // options. A true flag hides that entry.
                boolean[] dispVals = new boolean[7];
                TextPair[] ReportOptions = ReportContent.get(CurrentCategory).Options;
                TextPair[] SectionOptions = ReportContent.get(CurrentCategory).getSection(CurrentSection).Options;

                roGetHideMenuOptions(SectionOptions, dispVals);
                roGetHideMenuOptions(ReportOptions, dispVals);
                roGetHideMenuOptions(TemplateOptions, dispVals);

                if (!dispVals[0]) {
                    name.add(getString(R.string.report_details));
                    showname.add(getString(R.string.report_details));
                }
                if (!dispVals[1]) {
                    name.add(getString(R.string.words_review));
                    showname.add(ReviewTitle);
                }
                if (!dispVals[2]) {
                    name.add(getString(R.string.action_log));
                    showname.add(ActionLogTitle);
                }
                if (!dispVals[3]) {
                    name.add(getString(R.string.category_edit));
                    showname.add(EditGroupTitle);
                }
                if (!dispVals[4]) {
                    name.add(getString(R.string.section_edit));
                    showname.add(getString(R.string.section_edit));
                }
                if (!dispVals[5]) {
                    name.add(getString(R.string.category_copy));
                    showname.add(getString(R.string.category_copy));
                }
                if (!dispVals[6]) {
                    name.add(getString(R.string.section_copy));
                    showname.add(getString(R.string.section_copy));
                }
                //PUWER assessments get an extra option to add assets
                if (ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
                    name.add(getResources().getString(R.string.puwer_risk_assessment_add_asset));
                    showname.add(getResources().getString(R.string.puwer_risk_assessment_add_asset));
                }
                // Close report is always offered, as the last entry.
                name.add(getString(R.string.report_close));
                showname.add(getString(R.string.report_close));

                final CharSequence[] labels = new CharSequence[name.size()];
                name.toArray(labels);

                DialogInterface.OnClickListener OCL = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (labels[item].equals(getResources().getString(R.string.report_close))) {

                            // ReportID -1 means no report is open.
                            if (ReportID > -1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(InspectionActivity.this);
                                builder.setTitle(getResources().getString(R.string.report_close));
                                builder.setMessage(getResources().getString(R.string.dialog_confirmation_report_close))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(R.string.words_close), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                closeReport();
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.words_back), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();

                                // The buttons exist only once the dialog is shown, so the icons
                                // are set after show().
                                Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_cross), null, null, null);

                                btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                                btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.left_arrow), null, null, null);
                            } else {
                                Toast.makeText(InspectionActivity.this, getResources().getString(R.string.error_report_none_open), Toast.LENGTH_SHORT).show();
                            }
                        } else if (labels[item].equals(getResources().getString(R.string.category_copy))) {

                            ArrayList<TextSubtext> categories = new ArrayList<TextSubtext>();

                            // Each category is tagged "s" plus its index in ReportContent.
                            for (int i = 0; i < ReportContent.size(); i++) {
                                categories.add(new TextSubtext(ReportContent.get(i).getCategoryName(), "s" + i));
                            }

                            SelectedCat_Section = -1;
                            SelectCategorySection scs = new SelectCategorySection(InspectionActivity.this, categories, 2);
                            scs.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                    if (SelectedCat_Section != -1) {

                                        final Dialog ndialog = new Dialog(InspectionActivity.this);
                                        ndialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        ndialog.setContentView(R.layout.name_copy_section);

                                        TextView tv_title = (TextView) ndialog.findViewById(R.id.tv_title);
                                        tv_title.setText("Copy Category");

                                        TextView tv_name = (TextView) ndialog.findViewById(R.id.tv_name);
                                        tv_name.setText("Category Name:");

                                        final EditText nameEditText = (EditText) ndialog.findViewById(R.id.et_name);
                                        nameEditText.setText(ReportContent.get(SelectedCat_Section).getCategoryName());
                                        nameEditText.setSelection(nameEditText.length());

                                        EditText desEditText = (EditText) ndialog.findViewById(R.id.et_description);
                                        desEditText.setText(ReportContent.get(SelectedCat_Section).getCategoryDescription());

                                        LinearLayout ll = (LinearLayout) ndialog.findViewById(R.id.cpy_sctn_main_layout);
                                        ll.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {

                                                if (event.getAction() == MotionEvent.ACTION_DOWN)
                                                    ClickHandlerKeyboard(InspectionActivity.this, v);

                                                return false;
                                            }
                                        });

                                        Button ncancel = (Button) ndialog.findViewById(R.id.btn_cancel);
                                        ncancel.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                ClickHandlerKeyboard(InspectionActivity.this, v);
                                                ndialog.dismiss();
                                            }
                                        });

                                        Button nsave = (Button) ndialog.findViewById(R.id.btn_save);
                                        nsave.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                ClickHandlerKeyboard(InspectionActivity.this, v);

                                                if (nameEditText.length() > 0) {

                                                    CheckBox cb_inc_answers = (CheckBox) ndialog.findViewById(R.id.cb_inc_answers);
                                                    new CopyCategoryTask(nameEditText.getText().toString(), cb_inc_answers.isChecked()).execute();

                                                } else {
                                                    Toast.makeText(InspectionActivity.this, getString(R.string.error_category_name_empty), Toast.LENGTH_LONG).show();
                                                }
                                                ndialog.dismiss();
                                            }
                                        });

                                        ndialog.show();
                                    }
                                }
                            });

                            scs.show();
                        } else if (labels[item].equals(getResources().getString(R.string.section_copy))) {

                            int parent = 0;

                            if (CurrentCategory == -1)
                                return;

                            // The first entry is the category itself, tagged "c0". Only top-level
                            // sections, those with parent section number 0, follow, tagged "s"
                            // plus their index.
                            ArrayList<TextSubtext> sections = new ArrayList<TextSubtext>();
                            sections.add(new TextSubtext(ReportContent.get(CurrentCategory).getCategoryName(), "c" + parent));

                            for (int i = 0; i < ReportContent.get(CurrentCategory).getSectionCounter(); i++) {
                                if (ReportContent.get(CurrentCategory).getSection(i).getParentSectionNumber() == 0)
                                    sections.add(new TextSubtext(ReportContent.get(CurrentCategory).getSection(i).getSectionName() + " "
                                            + ReportContent.get(CurrentCategory).getSection(i).getSectionDescription(), "s" + i));
                            }

                            if (sections.size() > 1) {

                                // Reset so closing the picker without a choice leaves -1 and
                                // nothing is copied.
                                SelectedCat_Section = -1;

                                SelectCategorySection scs = new SelectCategorySection(InspectionActivity.this, sections, 3);
                                scs.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        if (SelectedCat_Section != -1) {

                                            final int SN = ReportContent.get(CurrentCategory).getSection(SelectedCat_Section).getSectionNumber();

                                            String Name = ReportContent.get(CurrentCategory).getSection(SelectedCat_Section).getSectionName();
                                            String Description = ReportContent.get(CurrentCategory).getSection(SelectedCat_Section).getSectionDescription();

                                            final Dialog ndialog = new Dialog(InspectionActivity.this);
                                            ndialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            ndialog.setContentView(R.layout.name_copy_section);

                                            final EditText nameEditText = (EditText) ndialog.findViewById(R.id.et_name);
                                            nameEditText.setText(Name);

                                            final EditText desEditText = (EditText) ndialog.findViewById(R.id.et_description);
                                            desEditText.setText(Description);

                                            LinearLayout ll = (LinearLayout) ndialog.findViewById(R.id.cpy_sctn_main_layout);
                                            ll.setOnTouchListener(new View.OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {

                                                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                                                        ClickHandlerKeyboard(InspectionActivity.this, v);

                                                    return false;
                                                }
                                            });

                                            Button ncancel = (Button) ndialog.findViewById(R.id.btn_cancel);
                                            ncancel.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    ClickHandlerKeyboard(InspectionActivity.this, v);
                                                    ndialog.dismiss();
                                                }
                                            });

                                            Button nsave = (Button) ndialog.findViewById(R.id.btn_save);
                                            nsave.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    ClickHandlerKeyboard(InspectionActivity.this, v);

                                                    if (nameEditText.length() > 0) {

                                                        // Source and target are the same category, so the
                                                        // copy stays in the current category.
                                                        copySection(ReportContent.get(CurrentCategory).getCategoryNumber() - 1,
                                                                ReportContent.get(CurrentCategory).getCategoryNumber() - 1,
                                                                ReportContent.get(CurrentCategory).getCategoryNumber() - 1, SN, 0,
                                                                nameEditText.getText().toString(), desEditText.getText().toString(),
                                                                ((CheckBox) ndialog.findViewById(R.id.cb_inc_answers)).isChecked(), false, CurrentCategory + 1);

                                                    } else {
                                                        Toast.makeText(InspectionActivity.this, getResources().getString(R.string.error_section_name_empty), Toast.LENGTH_LONG).show();
                                                    }
                                                    ndialog.dismiss();
                                                }
                                            });
                                            ndialog.show();
                                        }
                                    }
                                });
                                scs.show();
                            } else {
                                Toast.makeText(InspectionActivity.this, getResources().getString(R.string.error_category_current_sections_none), Toast.LENGTH_SHORT).show();
                            }

                        } //PUWER assets
                        else if (labels[item].equals(getResources().getString(R.string.puwer_risk_assessment_add_asset))) {

                            final Dialog addAsset = new Dialog(InspectionActivity.this);
                            addAsset.setTitle(getResources().getString(R.string.puwer_risk_assessment_add_asset));
                            LinearLayout assetLayout = new LinearLayout(InspectionActivity.this);
                            assetLayout.setOrientation(LinearLayout.VERTICAL);
                            assetLayout.setPadding(10, 0, 10, 10);
                            TextView assetTypeTitle = new TextView(InspectionActivity.this);
                            assetTypeTitle.setText("Asset Type");
                            assetTypeTitle.setTextColor(Color.WHITE);

                            //db stuff
                            SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);

                            //get all asset types
                            String[] spinnerOptions;

                            // Asset types are the item names of section number 5 of the open
                            // report, in item order.
                            Cursor cursor = db.rawQuery("SELECT ItemName FROM ReportItemHeader WHERE ReportID = ?" +
                                    " AND SectionNumber = ? ORDER BY ItemPosition", new String[]{String.valueOf(ReportID), "5"});
                            spinnerOptions = new String[cursor.getCount()];

                            byte i = 0;
                            while (cursor.moveToNext() && i < cursor.getCount()) {
                                //add all possible choices to the array
                                spinnerOptions[i] = cursor.getString(0);
                                i++;
                            }

                            cursor.close();
                            db.close();
                            //end of db stuff

                            //populate spinner with the results
                            final Spinner assetType = new Spinner(InspectionActivity.this);
                            ArrayAdapter<String> assetArray = new ArrayAdapter<String>(InspectionActivity.this, android.R.layout.simple_spinner_item, spinnerOptions);
                            assetArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assetType.setAdapter(assetArray);

                            TextView assetReferenceTitle = new TextView(InspectionActivity.this);
                            assetReferenceTitle.setText("Asset Reference For Survey");
                            assetReferenceTitle.setTextColor(Color.WHITE);

                            final EditText assetReference = new EditText(InspectionActivity.this);

                            LinearLayout addCancel = new LinearLayout(InspectionActivity.this);
                            addCancel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            addCancel.setOrientation(LinearLayout.HORIZONTAL);

                            Button addButton = new Button(InspectionActivity.this);
                            addButton.setText("Add");
                            addButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                            addButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    //when the save button is clicked, do the following:
                                    // - check a reference has been entered
                                    // - get the new asset reference
                                    // - open background task to write to db
                                    if (TextUtils.isEmpty(assetReference.getText().toString())) {
                                        Toast.makeText(InspectionActivity.this, "Please insert an asset reference", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Example: type "Lathe" and reference "A12" give item name
                                        // "Lathe - A12".
                                        String newItemName = assetType.getSelectedItem() + " - " + assetReference.getText().toString();
                                        String newItemType = (String) assetType.getSelectedItem();
                                        String newItemRef = assetReference.getText().toString();
                                        new BackgroundTask(newItemName, newItemType, newItemRef).execute();
                                        addAsset.dismiss();
                                    }
                                }
                            });

                            Button cancelButton = new Button(InspectionActivity.this);
                            cancelButton.setText("Cancel");
                            cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    addAsset.dismiss();
                                }
                            });

                            addCancel.addView(addButton);
                            addCancel.addView(cancelButton);

                            assetLayout.addView(assetTypeTitle);
                            assetLayout.addView(assetType);
                            assetLayout.addView(assetReferenceTitle);
                            assetLayout.addView(assetReference);
                            assetLayout.addView(addCancel);

                            addAsset.setContentView(assetLayout);

                            addAsset.show();

                        } else if (labels[item].equals(getString(R.string.category_edit)) || labels[item].equals(getString(R.string.section_edit))) {
                            Intent intent = new Intent(InspectionActivity.this, EditSectionCat.class);
                            Bundle b = new Bundle();
                            b.putInt("ReportID", ReportID);
                            b.putInt("GlobalSectionPointer", GlobalSectionPointer);
                            b.putInt("CurrentSectionPosition", ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionPosition());
                            b.putBoolean("isCategory", labels[item].equals(getString(R.string.category_edit)));
                            intent.putExtras(b);
                            startActivityForResult(intent, 25);
                        } else if (labels[item].equals(getResources().getString(R.string.words_review))) {
                            Intent intent = new Intent(InspectionActivity.this, Review.class);
                            Bundle b = new Bundle();
                            b.putInt("ReportID", ReportID);
                            b.putString("ReportTitle", ReportTitle);
                            b.putInt("ReportStage", REPORT_STAGE);

                            // Fills CategorySectionList before it is passed to Review.
                            generateCategorySectionList();
                            intent.putExtra("CategorySectionList", CategorySectionList);

                            intent.putExtras(b);
                            startActivity(intent);
                        } else if (labels[item].equals(getResources().getString(R.string.report_details))) {
                            Intent intent = new Intent(InspectionActivity.this, ReportDetails.class);
                            Bundle b = new Bundle();
                            b.putInt("ReportID", ReportID);
                            intent.putExtras(b);
                            startActivityForResult(intent, 24);
                        } else if (labels[item].equals(getResources().getString(R.string.action_log))) {
                            Intent intent = new Intent(InspectionActivity.this, ActionLog.class);
                            Bundle b = new Bundle();
                            b.putInt("ReportID", ReportID);
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                    }
                };

                CharSequence[] showlabels = new CharSequence[showname.size()];
                showname.toArray(showlabels);

                LaunchDialog(showlabels, getResources().getString(R.string.menu_options), OCL);
            }
        });

        btnCreateReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InspectionActivity.this, CreateReport.class);
                startActivityForResult(intent, 20);
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InspectionActivity.this, Search.class);
                startActivityForResult(intent, 22);
            }
        });

        btnAddItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cleared so the dismiss listener only sees a name saved in this dialog. An empty
                // name there means the dialog was closed without saving.
                newAddItem = "";
                newSubtext = "";

                List<ReportSections> report_SectionsList = null;
                try {
                    Dao<ReportSections, Object> adapter_1 = getHelper().getReportSectionsDao();
                    QueryBuilder<ReportSections, Object> qb_1 = adapter_1.queryBuilder();
                    Where<ReportSections, Object> where_1 = qb_1.where();
                    where_1.eq("ReportID", ReportID);
                    where_1.and();
                    where_1.eq("SectionNumber", ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber());

                    PreparedQuery<ReportSections> query_1 = qb_1.prepare();
                    report_SectionsList = adapter_1.query(query_1);
                } catch (SQLException e) {
                    e.printStackTrace();
                    new ErrorDialog(InspectionActivity.this, e.toString());
                    return;
                }

                List<InspectionItemDictionary> inspectionItemList = null;

                // On PUWER reports, sections with more than 28 fields that sit under a parent
                // section refuse new items. The check applies only outside insert mode.
                if (report_SectionsList != null && report_SectionsList.size() > 0 && insertItemParentPos <= -1
                        && (ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2"))
                        && report_SectionsList.get(0).FieldCount > 28
                        && report_SectionsList.get(0).ParentSectionNumber > 0) {
                    //items cannot be added to this section
                    AlertDialog.Builder builder = new AlertDialog.Builder(InspectionActivity.this);
                    builder.setMessage("Items cannot be added in this section.");
                    builder.setNegativeButton(R.string.words_close, null);

                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }

                //here the add dialog options are set per report
                boolean canAdd = true;
                String DictionaryList = ReportContent.get(CurrentCategory).getSection(CurrentSection).getDictionaryListName();
                final ArrayList<TextSubtext> ItemArr = new ArrayList<TextSubtext>();

                if (DictionaryList != null && DictionaryList.length() > 0) {
                    // DictionaryList has three forms. Text starting with '<' is an XML element
                    // naming a dictionary and carrying inline entries. Text starting with '~' is
                    // an inline list. Anything else is a dictionary name looked up in the
                    // database.
                    if (DictionaryList.charAt(0) == '<') {
                        String DictName = null;
                        String DictData = null;
                        boolean DictEditOk = true;
                        StringReader sr = new StringReader(DictionaryList);
                        try {
                            XmlPullParser Xml_PP = Xml.newPullParser();
                            Xml_PP.setInput(sr);

                            Xml_PP.nextTag();

                            // A first attribute named "dictionary" gives the list name. Any other
                            // first attribute is read as the can-add flag. A second attribute
                            // enables adding only when its value is "canadd".
                            if (Xml_PP.getAttributeCount() > 0) {
                                if (Xml_PP.getAttributeName(0).toLowerCase().equals("dictionary")) {
                                    DictName = Xml_PP.getAttributeValue(0);
                                } else {
                                    DictEditOk = Boolean.valueOf(Xml_PP.getAttributeValue(0));
                                }
                                if (Xml_PP.getAttributeCount() > 1)
                                    DictEditOk = Xml_PP.getAttributeValue(1).toLowerCase().equals("canadd");
                            }
                            DictData = Xml_PP.nextText();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            sr.close();
                        }
                        canAdd = DictEditOk;
                        DictionaryList = DictName;

                        // The first and last characters of the element text are dropped. Entries
                        // are split on "~~", then text and subtext on ",,". Example: "~A,,a~~B~"
                        // gives ("A","a") and ("B",""). Empty or unreadable text gives none.
                        String[] AddItemOptions = DictData == null || DictData.length() < 2 ? new String[0] : DictData.substring(1, DictData.length() - 1).split("~~");
                        for (int i = 0; i < AddItemOptions.length; i++) {
                            String[] option = AddItemOptions[i].split(",,");
                            String optionSubtext = "";
                            if (option.length > 1)
                                optionSubtext = option[1];
                            ItemArr.add(new TextSubtext(option[0], optionSubtext));
                        }

                        try {
                            Dao<InspectionItemDictionary, Object> adapter_1 = getHelper().getInspectionItemDictionaryDao();
                            QueryBuilder<InspectionItemDictionary, Object> qb_1 = adapter_1.queryBuilder();
                            // Without a dictionary attribute, the entries of the unnamed list,
                            // where ListName is empty or NULL, are offered after the inline ones.
                            if (DictionaryList == null)
                                qb_1.where().eq("ListName", "").or().isNull("ListName");
                            else
                                qb_1.where().eq("ListName", DictionaryList);
                            inspectionItemList = adapter_1.query(qb_1.prepare());
                        } catch (SQLException e) {
                            e.printStackTrace();
                            new ErrorDialog(InspectionActivity.this, e.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ErrorDialog(InspectionActivity.this, e.toString());
                        }

                        if (inspectionItemList != null) {
                            for (int i = 0; i < inspectionItemList.size(); i++) {
                                ItemArr.add(new TextSubtext(inspectionItemList.get(i).ItemName, inspectionItemList.get(i).SubText));
                            }
                        }
                    } else {
                        if (DictionaryList.charAt(0) != '~') {
                            try {
                                Dao<InspectionItemDictionary, Object> adapter_1 = getHelper().getInspectionItemDictionaryDao();
                                QueryBuilder<InspectionItemDictionary, Object> qb_1 = adapter_1.queryBuilder();
                                if (DictionaryList != null && !DictionaryList.equals(""))
                                    qb_1.where().eq("ListName", DictionaryList);
                                else
                                    qb_1.where().eq("ListName", "").or().isNull("ListName");
                                inspectionItemList = adapter_1.query(qb_1.prepare());
                            } catch (SQLException e) {
                                e.printStackTrace();
                                new ErrorDialog(InspectionActivity.this, e.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                new ErrorDialog(InspectionActivity.this, e.toString());
                            }

                            if (inspectionItemList != null) {
                                for (int i = 0; i < inspectionItemList.size(); i++) {
                                    ItemArr.add(new TextSubtext(inspectionItemList.get(i).ItemName, inspectionItemList.get(i).SubText));
                                }
                            }
                        } else if (DictionaryList.charAt(0) != '|') {
                            // Same inline format as above. Example: "~Door,,Front~~Window~" gives
                            // ("Door","Front") and ("Window","").
                            String[] AddItemOptions = DictionaryList.substring(1, DictionaryList.length() - 1).split("~~");
                            for (int i = 0; i < AddItemOptions.length; i++) {
                                String[] option = AddItemOptions[i].split(",,");
                                String optionSubtext = "";
                                if (option.length > 1)
                                    optionSubtext = option[1];
                                ItemArr.add(new TextSubtext(option[0], optionSubtext));
                            }
                        }
                    }
                }

                final Dialog addItemDialog = new Dialog(InspectionActivity.this);
                // A blank first entry lets the spinner start with no choice. list and ssa are
                // built from ItemArr afterwards, so all three share the same indices.
                ItemArr.add(0, new TextSubtext("", ""));

                addItemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                addItemDialog.setContentView(R.layout.add_item_dial);

                if (ReportTitle.equals("Legionella Risk Assessment"))
                    addItemDialog.findViewById(R.id.ll_subtext).setVisibility(View.GONE);

                // In insert mode the dialog cannot be cancelled, and Cancel is disabled below.
                // Only Save with a non-empty name closes it, so an insert always goes ahead.
                if (insertItemParentPos > -1) {
                    addItemDialog.setCanceledOnTouchOutside(false);
                    addItemDialog.setCancelable(false);
                    ((TextView) addItemDialog.findViewById(R.id.tv_title)).setText("Insert Item");
                }

                if (report_SectionsList.get(0).ItemTitle.length() > 0) {
                    ((TextView) addItemDialog.findViewById(R.id.tv_item_name)).setText(report_SectionsList.get(0).ItemTitle);
                }

                LinearLayout llAI_Main = (LinearLayout) addItemDialog.findViewById(R.id.add_item_MainLayout);
                llAI_Main.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                            ClickHandlerKeyboard(InspectionActivity.this, v);

                        return false;
                    }
                });

                final AutoCompleteTextView et_ItemName = (AutoCompleteTextView) addItemDialog.findViewById(R.id.et_ai_ItemName);
                final EditText et_SubText = (EditText) addItemDialog.findViewById(R.id.et_ai_Subtext);

                final List<String> list = new ArrayList<String>();
                for (int i = 0; i < ItemArr.size(); i++) {
                    list.add(ItemArr.get(i).text);
                }

                ArrayAdapter<String> aea = new ArrayAdapter<String>(InspectionActivity.this, android.R.layout.simple_dropdown_item_1line, list);
                et_ItemName.setAdapter(aea);

                et_ItemName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // Relies on list and ItemArr sharing indices to find the subtext for the
                        // chosen name.
                        int pos = list.indexOf(arg0.getItemAtPosition(arg2).toString());
                        if (pos != -1) {
                            et_SubText.setText(ItemArr.get(pos).getSubtext());
                        }
                    }
                });

                if (insertItemParentPos > -1) {
                    et_ItemName.setText(ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(insertItemParentPos).getItemName());
                }

                final ArrayAdapter<String> ssa = new ArrayAdapter<String>(InspectionActivity.this, R.layout.spinner);
                ssa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                for (int i = 0; i < ItemArr.size(); i++) {
                    ssa.add(ItemArr.get(i).text);
                }

                final Spinner spItems = (Spinner) addItemDialog.findViewById(R.id.sp_Items);
                spItems.setAdapter(ssa);

                spItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Spinner reports a selection when it is first laid out. Skipping that first
                    // call keeps any name already filled in, such as the parent's name in insert
                    // mode.
                    int time = 1;

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (time == 1)
                            time = 0;
                        else {
                            et_ItemName.setText(ItemArr.get(position).text);
                            et_SubText.setText(ItemArr.get(position).subtext);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                Button CancelButton = (Button) addItemDialog.findViewById(R.id.btn_ai_cancel);
                if (insertItemParentPos == -1) {
                    CancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ClickHandlerKeyboard(InspectionActivity.this, v);

                            addItemDialog.dismiss();
                        }
                    });
                } else {
                    CancelButton.setEnabled(false);
                }

                btnAddItemSave = (Button) addItemDialog.findViewById(R.id.btn_ai_save);
                btnAddItemSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ClickHandlerKeyboard(InspectionActivity.this, v);

                        // Reveals the list if the empty-section placeholder was showing, before
                        // the name is checked.
                        if (lv_QuestionItems.getVisibility() == View.INVISIBLE) {
                            findViewById(R.id.layout_no_records).setVisibility(View.INVISIBLE);
                            lv_QuestionItems.setVisibility(View.VISIBLE);
                        }

                        if (et_ItemName.getText().toString().equals("")) {
                            Toast.makeText(InspectionActivity.this, getResources().getString(R.string.error_add_item_item_name_empty), Toast.LENGTH_LONG).show();
                        } else {

                            newAddItem = et_ItemName.getText().toString();
                            newSubtext = et_SubText.getText().toString();
                            addItemDialog.dismiss();
                        }
                    }
                });

                ImageButton btnList = (ImageButton) addItemDialog.findViewById(R.id.btnList);
                btnList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ClickHandlerKeyboard(InspectionActivity.this, v);

                        spItems.performClick();
                    }
                });

                ImageButton btnAdd = (ImageButton) addItemDialog.findViewById(R.id.btnAdd);
                // The add-to-dictionary button shows only when the list allows adding. With no
                // dictionary setting, canAdd stays true.
                btnAdd.setVisibility(canAdd ? View.VISIBLE : View.GONE);
                // New entries go to the resolved list name. This may be null when an XML setting
                // named no dictionary.
                final String listName = DictionaryList;
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ClickHandlerKeyboard(InspectionActivity.this, v);

                        AlertDialog.Builder builder = new AlertDialog.Builder(InspectionActivity.this);
                        builder.setTitle(getResources().getString(R.string.dictionary_add));
                        builder.setMessage(getResources().getString(R.string.dialog_confirmation_dictionary_add))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.words_yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Skips names already offered in the spinner.
                                                if (ssa.getPosition(et_ItemName.getText().toString()) == -1) {
                                                    try {
                                                        Dao<InspectionItemDictionary, Object> adapter_1 = getHelper().getInspectionItemDictionaryDao();

                                                        InspectionItemDictionary item = new InspectionItemDictionary();
                                                        item.ItemName = et_ItemName.getText().toString();
                                                        item.SubText = et_SubText.getText().toString();
                                                        item.ListName = listName;
                                                        adapter_1.create(item);

                                                        // Appends to ssa, ItemArr and list together so their
                                                        // indices stay aligned.
                                                        ssa.add(et_ItemName.getText().toString());
                                                        ItemArr.add(new TextSubtext(et_ItemName.getText().toString(), et_SubText.getText().toString()));

                                                        list.add(et_ItemName.getText().toString());
                                                        et_ItemName.setAdapter(new ArrayAdapter<String>(InspectionActivity.this, android.R.layout.simple_dropdown_item_1line, list));
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                        new ErrorDialog(InspectionActivity.this, e.toString());
                                                    }
                                                } else {
                                                    Toast.makeText(InspectionActivity.this, getResources().getString(R.string.error_dictionary_entry_exists), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.words_no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                addItemDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int ItemID, NewItemPos;

                        // Dismissed without saving: leave insert mode and write nothing.
                        if (!(newAddItem.length() > 0)) {
                            insertItemParentPos = -1;
                            return;
                        }

                        if (CurrentCategory == -1)
                            return;

                        int SectionNumber = ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber();
                        // When the section already has items, the new item goes into the section
                        // of the last item. That may be a subsection rather than the section
                        // shown.
                        if (ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() > 0) {
                            SectionNumber = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() - 1).getSectionNumber();
                        }

                        // For these report titles, items aimed at section 5 are stored under
                        // section 6 instead.
                        if (((ReportTitle.equals("Annual Property Inspection") && SectionNumber == 5) ||
                                (ReportTitle.contains("Annual Property Inspection V2") && SectionNumber == 5) ||
                                (ReportTitle.contains("Property Inspection V3") && SectionNumber == 5)))
                            SectionNumber = 6;

                        try {
                            Dao<ReportSections, Object> adapter_1 = getHelper().getReportSectionsDao();
                            QueryBuilder<ReportSections, Object> qb_1 = adapter_1.queryBuilder();
                            Where<ReportSections, Object> where_1 = qb_1.where();
                            where_1.eq("ReportID", ReportID);
                            where_1.and();
                            where_1.eq("SectionNumber", SectionNumber);
                            PreparedQuery<ReportSections> query_1 = qb_1.prepare();
                            adapter_1.query(query_1);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            new ErrorDialog(InspectionActivity.this, e.toString());
                        }

                        List<ReportSectionColumns> col_list = null;
                        try {
                            Dao<ReportSectionColumns, Object> adapter_1 = getHelper().getReportSectionColumnsDao();
                            QueryBuilder<ReportSectionColumns, Object> qb_1 = adapter_1.queryBuilder();
                            Where<ReportSectionColumns, Object> where_1 = qb_1.where();
                            where_1.eq("ReportID", ReportID);
                            where_1.and();
                            where_1.eq("SectionNumber", SectionNumber);
                            PreparedQuery<ReportSectionColumns> query_1 = qb_1.prepare();
                            col_list = adapter_1.query(query_1);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            new ErrorDialog(InspectionActivity.this, e.toString());
                        }

                        List<ReportItemHeader> header_list = null;
                        try {
                            Dao<ReportItemHeader, Object> adapter_1 = getHelper().getReportItemHeaderDao();
                            QueryBuilder<ReportItemHeader, Object> qb_1 = adapter_1.queryBuilder();
                            Where<ReportItemHeader, Object> where_1 = qb_1.where();
                            where_1.eq("ReportID", ReportID);
                            // Highest ItemID across the whole report, not just this section. The
                            // new item takes that value + 1, or 1 when the report has no items.
                            qb_1.orderBy("ItemID", false);
                            qb_1.limit(1);
                            PreparedQuery<ReportItemHeader> query_1 = qb_1.prepare();
                            header_list = adapter_1.query(query_1);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            new ErrorDialog(InspectionActivity.this, e.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ErrorDialog(InspectionActivity.this, e.toString());
                        }

                        // ItemID -1 marks a failed lookup. The insert below is then skipped
                        // entirely.
                        if (header_list != null) {
                            if (header_list.size() == 0)
                                ItemID = 1;
                            else ItemID = header_list.get(0).ItemID + 1;
                        } else
                            ItemID = -1;

                        // The insert also requires a position above -1.
                        NewItemPos = getNextItemPos(SectionNumber);

                        // With no column templates for the section, nothing is written at all, not
                        // even the item header.
                        if ((col_list != null && col_list.size() > 0)) {
                            if (ItemID > -1 && NewItemPos > -1) {

                                //here we do an insert.
                                SQLiteDatabase db = null;
                                db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);

                                boolean ManOnWarn = false;
                                boolean MQBQ = false;
                                String[] CalcIDIncremI = null;
                                String[] SCalcIDIncremM = null;
                                ArrayList<short[]> ManQSubQs = new ArrayList<short[]>();

                                // Two paths. A plain add creates blank answer rows from the
                                // section's column templates. An insert copies the rows of the
                                // item at insertItemParentPos.
                                if (insertItemParentPos == -1) {
                                    //here we can handle incrementing and ids.
                                    int QX = 0;

                                    // The target section may be a subsection when the last item
                                    // belongs to one. In that case the increment settings come
                                    // from ReportSubSections with the same category number.
                                    if (ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber() == SectionNumber) {
                                        CalcIDIncremI = ReportContent.get(CurrentCategory).getSection(CurrentSection).getCalcIncrementOptions();
                                        SCalcIDIncremM = ReportContent.get(CurrentCategory).getSection(CurrentSection).getCalcMaxValues();
                                    } else {
                                        for (int s = 0; s < ReportSubSections.size(); s++) {
                                            if (ReportSubSections.get(s).getCategoryNumber() == ReportContent.get(CurrentCategory).getCategoryNumber()) {
                                                for (int x = 0; x < ReportSubSections.get(s).getSectionCounter(); x++) {
                                                    if (ReportSubSections.get(s).getSection(x).getSectionNumber() == SectionNumber) {
                                                        CalcIDIncremI = ReportSubSections.get(s).getSection(x).getCalcIncrementOptions();
                                                        SCalcIDIncremM = ReportSubSections.get(s).getSection(x).getCalcMaxValues();
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    for (int j = 0; j < col_list.size(); j++) {

                                        ContentValues cv = new ContentValues();
                                        cv.put("ReportID", ReportID);
                                        cv.put("ItemID", ItemID);
                                        cv.put("FieldName", col_list.get(j).FieldName);
                                        cv.put("FieldAnswer", "");
                                        cv.put("FieldType", col_list.get(j).FieldType);
                                        cv.put("SubQuestionPosition", col_list.get(j).FieldPosition);

                                        if (col_list.get(j).FieldOptions != null) {
                                            // Only columns whose options start with '#' get a
                                            // calculated ID, and only when the section defines
                                            // increment options. The result has the form
                                            // "#[prefix.]value#" followed by the rest of the
                                            // original options after the second '#'. Example:
                                            // modes {"1","1"}, max values {"4","2"} and options
                                            // "#0.5#x" give "#2.4#x".
                                            if (CalcIDIncremI != null && CalcIDIncremI.length > 0 && col_list.get(j).FieldOptions.startsWith("#")) {
                                                String IDPrefix = "#";

                                                // The second mode controls the dotted prefix. Above
                                                // 0, the stored second maximum is used. At 0, the
                                                // first part of the original ID is kept. Example:
                                                // "#3.7#x" keeps "3.". A first mode of -1 drops the
                                                // prefix, but the value is still taken from the
                                                // first maximum.
                                                if (Integer.parseInt(CalcIDIncremI[0]) > -1) {
                                                    if (CalcIDIncremI.length > 1 && Integer.parseInt(CalcIDIncremI[1]) > 0) {
                                                        IDPrefix += (Integer.parseInt(SCalcIDIncremM[1])) + ".";
                                                    } else if (CalcIDIncremI.length > 1 && Integer.parseInt(CalcIDIncremI[1]) == 0) {
                                                        // Takes the text between the first two '#'
                                                        // characters and splits it on dots.
                                                        String[] tid = col_list.get(j).FieldOptions.substring(1, col_list.get(j).FieldOptions.indexOf("#", 1)).split("[.]");
                                                        if (tid.length > 1)
                                                            IDPrefix += tid[0] + ".";
                                                    }
                                                }

                                                // Mode 1 reads the current maximum and then bumps
                                                // it, so successive '#' columns of one item get 4,
                                                // 5, 6. Mode 3 keeps one value for the whole item
                                                // and bumps it once after the loop. Any other mode
                                                // reuses the stored value unchanged.
                                                int value = Integer.parseInt(SCalcIDIncremM[0]);

                                                // mode 2 numbers the subquestions of this item, otherwise the section maximum is used
                                                if (Integer.parseInt(CalcIDIncremI[0]) == 2)
                                                    value = QX++;
                                                else if (Integer.parseInt(CalcIDIncremI[0]) == 1)
                                                    SCalcIDIncremM[0] = String.valueOf((Integer.parseInt(SCalcIDIncremM[0]) + 1));

                                                IDPrefix += value + "#";

                                                cv.put("FieldOptions", IDPrefix + col_list.get(j).FieldOptions.substring(col_list.get(j).FieldOptions.indexOf("#", 1) + 1));

                                            } else {
                                                cv.put("FieldOptions", col_list.get(j).FieldOptions);
                                            }

                                        }

                                        if (col_list.get(j).SubQuestionXML != null) {

                                            cv.put("SubQuestionXML", col_list.get(j).SubQuestionXML);

                                            try {
                                                XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                                                xpp.setInput(new StringReader(col_list.get(j).SubQuestionXML));
                                                // Expected layout is <XML><Properties><Property
                                                // name="...">value</Property>...</Properties></XML>.
                                                // IsManQ and ManByQ set item-wide flags. Each
                                                // IsManSQ that is true records this column's index
                                                // j.
                                                if (xpp.next() != XmlPullParser.END_DOCUMENT && xpp.getName().equals("XML")
                                                        && xpp.next() != XmlPullParser.END_DOCUMENT && xpp.getName().equals("Properties")) {
                                                    while (xpp.next() != XmlPullParser.END_TAG
                                                            || xpp.getName() != null && !xpp.getName().equals("Properties")) {

                                                        if (xpp.getEventType() == XmlPullParser.START_TAG) {
                                                            if (xpp.getName().equals("Property")) {
                                                                String content;
                                                                if ((content = xpp.getAttributeValue(null, "name")) != null) {
                                                                    if (content.equals("IsManQ")) {
                                                                        ManOnWarn = xpp.nextText().toLowerCase().equals("true");
                                                                    } else if (content.equals("ManByQ")) {
                                                                        MQBQ = xpp.nextText().toLowerCase().equals("true");
                                                                    } else if (content.equals("IsManSQ")) {
                                                                        if (xpp.nextText().toLowerCase().equals("true")) {
                                                                            // Stores the column index, which later becomes a
                                                                            // CellPos in the ManQ XML.
                                                                            ManQSubQs.add(new short[]{(short) j});
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (XmlPullParserException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (col_list.get(j).GuidanceNotes != null) {
                                            cv.put("GuidanceNotes", col_list.get(j).GuidanceNotes);
                                        }

                                        cv.put("ParentSubQPos", col_list.get(j).ParentSubQPos);

                                        db.insert("ReportItem", null, cv);
                                    }

                                    // Mode 3 counters advance once per added item, after all its
                                    // columns are written. The updated maxima are then saved so
                                    // the next item continues from them.
                                    if (CalcIDIncremI != null && CalcIDIncremI.length > 0 && Integer.parseInt(CalcIDIncremI[0]) > -1) {
                                        if (Integer.parseInt(CalcIDIncremI[0]) == 3)
                                            SCalcIDIncremM[0] = String.valueOf((Integer.parseInt(SCalcIDIncremM[0]) + 1));

                                        if (CalcIDIncremI.length > 1 && Integer.parseInt(CalcIDIncremI[1]) == 3)
                                            SCalcIDIncremM[1] = String.valueOf((Integer.parseInt(SCalcIDIncremM[1]) + 1));

                                        // Stored as a comma-joined list in the same order as read.
                                        // Example: {"5","2"} becomes "5,2".
                                        String MaxVals = "";
                                        for (int x = 0; x < SCalcIDIncremM.length; x++) {
                                            MaxVals += SCalcIDIncremM[x];
                                            if (x < SCalcIDIncremM.length - 1)
                                                MaxVals += ",";
                                        }

                                        // Writes back to the same section row the maxima were read
                                        // from: the current section, or the matching subsection of
                                        // the same category.
                                        if (ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber() == SectionNumber) {
                                            db.execSQL("UPDATE reportsections SET CalcIDMaxValues = ? WHERE ReportID = ? AND CategoryNumber = ? AND SectionNumber = ?", new Object[]{MaxVals,
                                                    ReportID, ReportContent.get(CurrentCategory).getCategoryNumber(), ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber()});
                                        } else {
                                            for (int s = 0; s < ReportSubSections.size(); s++) {
                                                if (ReportSubSections.get(s).getCategoryNumber() == ReportContent.get(CurrentCategory).getCategoryNumber()) {
                                                    for (int x = 0; x < ReportSubSections.get(s).getSectionCounter(); x++) {
                                                        if (ReportSubSections.get(s).getSection(x).getSectionNumber() == SectionNumber) {
                                                            db.execSQL("UPDATE reportsections SET CalcIDMaxValues = ? WHERE ReportID = ? AND CategoryNumber = ? AND SectionNumber = ?", new Object[]{MaxVals,
                                                                    ReportID, ReportContent.get(CurrentCategory).getCategoryNumber(), ReportSubSections.get(s).getSection(x).getSectionNumber()});
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                } else {

                                    //here we will copy the information from inserter to this new inserted item.
                                    List<ReportItem> iitems_list = null;
                                    try {
                                        Dao<ReportItem, Object> adapter_1 = getHelper().getReportItemDao();
                                        QueryBuilder<ReportItem, Object> qb_1 = adapter_1.queryBuilder();
                                        Where<ReportItem, Object> where_1 = qb_1.where();
                                        where_1.eq("ReportID", ReportID);
                                        where_1.and();
                                        where_1.eq("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(insertItemParentPos).getItemID());
                                        PreparedQuery<ReportItem> query_1 = qb_1.prepare();
                                        iitems_list = adapter_1.query(query_1);

                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }

                                    if (iitems_list != null) {
                                        // Both counters start from the number of items already in
                                        // the section; the new item is not added until later.
                                        // Example: 3 existing items give ThisItem 36 and AOM 9.
                                        int ThisItem = ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() * 12;
                                        int AOM = ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() * 3;
                                        for (int j = 0; j < iitems_list.size(); j++) {

                                            ContentValues cv = new ContentValues();
                                            // Only answers of FieldType 40 columns, other than
                                            // "Degree of Risk", carry over to the inserted item.
                                            // Every other answer starts empty.
                                            if (iitems_list.get(j).FieldType == 40 && !iitems_list.get(j).FieldName.equals("Degree of Risk"))
                                                cv.put("FieldAnswer", iitems_list.get(j).FieldAnswer != null ? iitems_list.get(j).FieldAnswer : "");
                                            else
                                                cv.put("FieldAnswer", "");

                                            cv.put("FieldName", (iitems_list.get(j).FieldName));
                                            cv.put("FieldType", (iitems_list.get(j).FieldType));
                                            cv.put("FieldOptions", iitems_list.get(j).FieldOptions);
                                            cv.put("ItemID", (ItemID));
                                            cv.put("ReportID", (ReportID));

                                            if (iitems_list.get(j).FieldOptions != null) {

                                                if (insertItemParentPos > -1) {
                                                    String BEF = iitems_list.get(j).FieldOptions;
                                                    // Rewrites a "#1.n#(mul(#0.a#,#0.b#,#0.c#,#0.d#))"
                                                    // expression to point at this item's own numbers.
                                                    // With ThisItem 36 and AOM 9 it becomes
                                                    // "#1.9#(mul(#0.32#,#0.33#,#0.34#,#0.35#))".
                                                    iitems_list.get(j).FieldOptions = iitems_list.get(j).FieldOptions.replaceAll("#1\\.\\d+#\\(mul\\(#0\\.\\d+#,#0\\.\\d+#,#0\\.\\d+#,#0\\.\\d+#\\)\\)", "#1." + String.valueOf(AOM) + "#(mul(#0." + (ThisItem - 4) + "#,#0." + (ThisItem - 3) + "#,#0." + (ThisItem - 2) + "#,#0." + (ThisItem - 1) + "#))");

                                                    if (!iitems_list.get(j).FieldOptions.equals(BEF))
                                                        AOM++;
                                                    else {
                                                        // Replaces every "#0.n#" with "#0.<ThisItem>#".
                                                        // ThisItem advances only when this changed the text,
                                                        // so each rewritten column gets the next number.
                                                        iitems_list.get(j).FieldOptions = iitems_list.get(j).FieldOptions.replaceAll("#0\\.\\d+#", "#0." + String.valueOf(ThisItem) + "#");

                                                        if (!iitems_list.get(j).FieldOptions.equals(BEF))
                                                            ThisItem++;
                                                    }
                                                }

                                                cv.put("FieldOptions", iitems_list.get(j).FieldOptions);

                                            }

                                            if (iitems_list.get(j).SubQuestionXML != null) {

                                                // The column checked is 12 for the V2 title and 16
                                                // otherwise. When that column is named "Degree of
                                                // Risk", its sub-question XML is replaced with a
                                                // fixed blank-answer block instead of being
                                                // rewritten.
                                                if ((ReportTitle.equals("PUWER RISK ASSESSMENT V2") ? j == 12 : j == 16) && iitems_list.get(j).FieldName.equals("Degree of Risk")) {

                                                    iitems_list.get(j).SubQuestionXML = "<XML><Properties><Property name=\"Answer\"> </Property><Property name=\"SubQBackColour\">#FFFFFF</Property><Property name=\"TitleIsBold\">true</Property></Properties></XML>";
                                                } else {
                                                    try {

                                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                                        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                                                        Document doc = docBuilder.parse(new ByteArrayInputStream(iitems_list.get(j).SubQuestionXML.getBytes()));

                                                        if (doc.getElementsByTagName("Properties").getLength() > 0) {
                                                            NodeList nl = doc.getElementsByTagName("Properties").item(0).getChildNodes();

                                                            for (int i = 0; i < nl.getLength(); i++) {
                                                                // Enabled is forced on for every column. Hidden is
                                                                // forced on only for columns after the fourth (j >
                                                                // 3). Answer is reset except on carried-over type 40
                                                                // columns.
                                                                if (nl.item(i).getAttributes().item(0).getNodeValue().equals("Enabled"))
                                                                    nl.item(i).setTextContent("true");
                                                                else if (nl.item(i).getAttributes().item(0).getNodeValue().equals("Hidden") && j > 3)
                                                                    nl.item(i).setTextContent("true");
                                                                else if (nl.item(i).getAttributes().item(0).getNodeValue().equals("Answer")
                                                                        && (iitems_list.get(j).FieldType != 40 || iitems_list.get(j).FieldName.equals("Degree of Risk"))) {

                                                                    try {
                                                                        /* in some cases the answer may not be a number or be cleared
                                                                         * this code will attempt to handle gracefully
                                                                         */
                                                                        Float.parseFloat(nl.item(i).getTextContent());
                                                                        // Any numeric answer becomes "0". Anything that does
                                                                        // not parse as a number, including an empty string,
                                                                        // becomes "".
                                                                        nl.item(i).setTextContent("0");
                                                                    } catch (NumberFormatException e) {
                                                                        nl.item(i).setTextContent("");
                                                                    }
                                                                }
                                                            }

                                                            DOMSource domSource = new DOMSource(doc);
                                                            StreamResult result = new StreamResult(new ByteArrayOutputStream());
                                                            try {
                                                                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                                                                // Leaves the "<?xml ...?>" header out of the stored
                                                                // sub-question XML.
                                                                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                                                                try {
                                                                    transformer.transform(domSource, result);
                                                                    iitems_list.get(j).SubQuestionXML = new String(((ByteArrayOutputStream) result.getOutputStream()).toByteArray());
                                                                } catch (TransformerException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } catch (TransformerConfigurationException e1) {
                                                                e1.printStackTrace();
                                                            } catch (TransformerFactoryConfigurationError e1) {
                                                                e1.printStackTrace();
                                                            }
                                                        }
                                                    } catch (ParserConfigurationException e) {
                                                        e.printStackTrace();
                                                    } catch (SAXException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                cv.put("SubQuestionXML", iitems_list.get(j).SubQuestionXML);

                                                try {

                                                    XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                                                    xpp.setInput(new StringReader(iitems_list.get(j).SubQuestionXML));
                                                    if (xpp.next() != XmlPullParser.END_DOCUMENT && xpp.getName().equals("XML")
                                                            && xpp.next() != XmlPullParser.END_DOCUMENT && xpp.getName().equals("Properties")) {
                                                        while (xpp.next() != XmlPullParser.END_TAG
                                                                || xpp.getName() != null && !xpp.getName().equals("Properties")) {

                                                            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                                                                if (xpp.getName().equals("Property")) {
                                                                    String content;
                                                                    if ((content = xpp.getAttributeValue(null, "name")) != null) {
                                                                        if (content.equals("IsManQ")) {
                                                                            ManOnWarn = xpp.nextText().toLowerCase().equals("true");
                                                                        } else if (content.equals("ManByQ")) {
                                                                            MQBQ = xpp.nextText().toLowerCase().equals("true");
                                                                        } else if (content.equals("IsManSQ")) {
                                                                            if (xpp.nextText().toLowerCase().equals("true")) {
                                                                                ManQSubQs.add(new short[]{(short) j});
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                } catch (XmlPullParserException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (iitems_list.get(j).GuidanceNotes != null) {
                                                cv.put("GuidanceNotes", iitems_list.get(j).GuidanceNotes);
                                            }

                                            db.insert("ReportItem", null, cv);
                                        }
                                    }

                                }

                                ContentValues cv = new ContentValues();

                                cv.put("SubText", newSubtext);

                                cv.put("ItemID", ItemID);
                                cv.put("ItemPosition", NewItemPos);
                                cv.put("ReportID", ReportID);
                                // An inserted item stays in the section shown. A plain add uses
                                // the possibly redirected SectionNumber.
                                cv.put("SectionNumber", insertItemParentPos > -1 ? ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber() : SectionNumber);
                                cv.put("CategoryNumber", ReportContent.get(CurrentCategory).getCategoryNumber());
                                cv.put("IsConditional", false);
                                // Built only when some column flagged IsManQ, so Enabled is always
                                // "True" here. Example: ByQuestion off and flagged columns 2 and 5
                                // give <ManQ Enabled="True" Answered="False"
                                // ByQuestion="False"><ManQSubQs><ManQSubQ CellPos="2"/><ManQSubQ
                                // CellPos="5"/></ManQSubQs></ManQ>.
                                if (ManOnWarn) {
                                    try {
                                        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
                                        DocumentBuilder builder = dbfactory.newDocumentBuilder();
                                        Document doc = builder.newDocument();

                                        Element ManQSettings = doc.createElement("ManQ");

                                        ManQSettings.setAttribute("Enabled", ManOnWarn ? "True" : "False");
                                        ManQSettings.setAttribute("Answered", "False");
                                        ManQSettings.setAttribute("ByQuestion", MQBQ ? "True" : "False");

                                        doc.appendChild(ManQSettings);

                                        Element SubQsElement = doc.createElement("ManQSubQs");

                                        ArrayList<Element> SubQEls = new ArrayList<Element>();

                                        for (short sQ = 0; sQ < ManQSubQs.size(); sQ++) {
                                            SubQEls.add(doc.createElement("ManQSubQ"));

                                            SubQEls.get(SubQEls.size() - 1).setAttribute("CellPos", Short.toString(ManQSubQs.get(sQ)[0]));

                                            SubQsElement.appendChild(SubQEls.get(SubQEls.size() - 1));
                                        }

                                        ManQSettings.appendChild(SubQsElement);

                                        try {
                                            DOMSource domSource = new DOMSource(doc);
                                            StreamResult result = new StreamResult(new ByteArrayOutputStream());
                                            Transformer transformer = TransformerFactory.newInstance().newTransformer();
                                            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                                            try {
                                                transformer.transform(domSource, result);
                                                cv.put("ManQOptions", new String(((ByteArrayOutputStream) result.getOutputStream()).toByteArray()));
                                            } catch (TransformerException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (TransformerConfigurationException e2) {
                                            e2.printStackTrace();
                                        } catch (TransformerFactoryConfigurationError e2) {
                                            e2.printStackTrace();
                                        }
                                    } catch (ParserConfigurationException e) {
                                        e.printStackTrace();
                                    }
                                }

                                String curr_ItemRef = null;
                                String GuidanceNotes = null;
                                if (insertItemParentPos == -1) {
                                    cv.put("ItemName", (newAddItem));

                                    curr_ItemRef = getNextItenRef(NewItemPos, SectionNumber);
                                    cv.put("ItemRef", curr_ItemRef);
                                } else {

                                    try {
                                        // The parent's reference is split on dots and its first
                                        // two parts form the prefix. Example: "3.2.07" gives
                                        // "3.2". The highest reference starting with that prefix
                                        // in this section is then incremented.
                                        String ItemRefString2 = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(insertItemParentPos).getItemRef();
                                        String[] ItemRefStrArr2 = ItemRefString2.split("\\.");
                                        String sectionref = ItemRefStrArr2[0] + "." + ItemRefStrArr2[1];

                                        Dao<ReportItemHeader, Object> adapter_1 = getHelper().getReportItemHeaderDao();

                                        String query = "SELECT ItemRef FROM ReportItemHeader WHERE ReportID = " + ReportID
                                                + " AND CategoryNumber = " + ReportContent.get(CurrentCategory).getCategoryNumber()
                                                + " AND SectionNumber = " + ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber()
                                                + " AND ItemRef LIKE ? ORDER BY ItemRef DESC LIMIT 1;";

                                        GenericRawResults<String[]> rawResults = adapter_1.queryRaw(query, sectionref + "%");
                                        List<String[]> results = rawResults.getResults();

                                        // No match, or a match without a third part, starts the
                                        // numbering at ".01".
                                        if (results.isEmpty()) {
                                            curr_ItemRef = sectionref + ".01";
                                        } else {
                                            String[] curr_ItemRefStrArr = results.get(0)[0].split("\\.");
                                            if (curr_ItemRefStrArr.length > 2) {

                                                // the last part holds two digits; carry into the first one, wrapping to 00 after 99
                                                int r1 = Integer.parseInt(curr_ItemRefStrArr[2].charAt(0) + "");
                                                // Example: "3.2.09" gives r1 0 and r2 10, which
                                                // carries to "3.2.10". "3.2.99" wraps to "3.2.00".
                                                int r2 = Integer.parseInt(curr_ItemRefStrArr[2].charAt(1) + "") + 1;

                                                if (r2 == 10) {
                                                    r1++;
                                                    if (r1 == 10) {
                                                        r1 = 0;
                                                    }
                                                    r2 = 0;
                                                }

                                                curr_ItemRef = sectionref + "." + r1 + r2;
                                            } else
                                                curr_ItemRef = sectionref + ".01";
                                        }

                                        cv.put("ItemRef", curr_ItemRef);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }

                                    cv.put("ItemName", (newAddItem));

                                    if (ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(insertItemParentPos).getGuidanceNotes() != null) {

                                        GuidanceNotes = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(insertItemParentPos).getGuidanceNotes();
                                        cv.put("GuidanceNotes", GuidanceNotes);
                                    }
                                }

                                // The returned row id becomes the in-memory item's first value.
                                // SQLiteDatabase.insert returns -1 when the row could not be
                                // written.
                                long InsertID = db.insert("ReportItemHeader", null, cv);
                                db.close();
                                short[][] ManQSubQsArr = null;

                                // Stays null when no column was flagged, so the item holds no
                                // sub-question list.
                                if (ManQSubQs.size() > 0) {
                                    ManQSubQsArr = new short[ManQSubQs.size()][1];
                                    ManQSubQs.toArray(ManQSubQsArr);
                                }

                                ItemHeaderClass NewItemClass;
                                NewItemClass = new ItemHeaderClass((int) InsertID, ItemID, newAddItem, newSubtext, false, SectionNumber,
                                        ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionType(), "", ManOnWarn, MQBQ, ManQSubQsArr, curr_ItemRef, GuidanceNotes, NewItemPos,
                                        ReportContent.get(CurrentCategory).getSection(CurrentSection));
                                ReportContent.get(CurrentCategory).getSection(CurrentSection).addItemHeader(NewItemClass);


                                // Insert mode only. addItemHeader appended the new item at the end
                                // of the list, so it is moved to the 1-based NewItemPos by
                                // shifting each later item up one slot. Example: five items plus
                                // the new one give indices 0..5, and NewItemPos 3 yields 5←4, 4←3,
                                // 3←2, then 2←new item.
                                if (insertItemParentPos > -1) {
                                    // move the new item from the end of the list to its insert position
                                    ItemHeaderClass item = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() - 1);

                                    // Runs downward so each item is read from i - 1 before that
                                    // slot is overwritten. Going upward would repeat one item over
                                    // the whole range.
                                    for (int i = ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() - 1; i > NewItemPos - 2; i--) {
                                        if (i == NewItemPos - 1) {
                                            ReportContent.get(CurrentCategory).getSection(CurrentSection).setItemHeaderClass(i, item);
                                        } else {
                                            ReportContent.get(CurrentCategory).getSection(CurrentSection).setItemHeaderClass(i, ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(i - 1));
                                        }
                                    }

                                    ((BaseAdapter) lv_QuestionItems.getAdapter()).notifyDataSetChanged();
                                }

                                // After an insert, the editor for the new item opens at once. The
                                // request code is 21.
                                if (insertItemParentPos > -1) {

                                    CategoryClass ic = ReportContent.get(CurrentCategory);
                                    SectionClass isc = ic.getSection(CurrentSection);
                                    int pos = NewItemPos - 1;
                                    ItemHeaderClass ihc = isc.getItemHeaderClass(pos);

                                    final Bundle bundle = new Bundle();

                                    bundle.putInt("ReportID", ReportID);
                                    bundle.putString("ReportTitle", ReportTitle);
                                    bundle.putString("EditMode", "");

                                    bundle.putInt("ItemID", ihc.getItemID());
                                    bundle.putShort("SectionNumber", (short) isc.getSectionNumber());
                                    bundle.putString("ItemRef", ihc.getItemRef());

                                    bundle.putString("CategoryName", ic.getCategoryName());
                                    bundle.putString("SectionName", isc.getSectionName());
                                    bundle.putString("ItemName", ihc.getItemName());

                                    bundle.putString("SubText", ihc.getSubText());

                                    bundle.putBoolean("isManQ", ihc.isManQ());
                                    bundle.putBoolean("ByQuestion", ihc.byQuestion());
                                    bundle.putSerializable("MQSQs", ihc.getManQs());

                                    bundle.putString("GuidanceNotes", ihc.getGuidanceNotes());
                                    bundle.putInt("PosMainList", pos);
                                    bundle.putInt("CurrentSectionIndex", GlobalSectionPointer);

                                    List<ReportItem> it_list = null;
                                    try {
                                        Dao<ReportItem, Object> adapter_1 = getHelper().getReportItemDao();
                                        QueryBuilder<ReportItem, Object> qb_1 = adapter_1.queryBuilder();

                                        Where<ReportItem, Object> where_1 = qb_1.where();
                                        // Looks for any row of this item with FieldType 29 or 39.
                                        where_1.and(where_1.eq("ReportID", ReportID), where_1.and(where_1.eq("ItemID",
                                                ihc.getItemID()), where_1.or(where_1.eq("FieldType", 29), where_1.eq("FieldType", 39))));
                                        qb_1.limit(1);
                                        PreparedQuery<ReportItem> query_1 = qb_1.prepare();
                                        it_list = adapter_1.query(query_1);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        new ErrorDialog(InspectionActivity.this, e.toString());
                                    }

                                    Intent intent;

                                    // Items with such a row open the drawing editor, and FieldType
                                    // 39 also sets isDocPhoto. All other items use the plain
                                    // editor.
                                    if (it_list == null || it_list.size() == 0) {
                                        intent = new Intent(InspectionActivity.this, ReportEditItem.class);
                                    } else {
                                        if (it_list.get(0).FieldType == 39) {
                                            bundle.putBoolean("isDocPhoto", true);
                                        }
                                        intent = new Intent(InspectionActivity.this, ReportEditItemDrawing.class);
                                    }

                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 21);
                                } else {

                                    //lets also check if we need to add a subquestion to this item.
                                    int tid = ItemID;

                                    boolean generate = false;
                                    TextPair[] Values;

                                    for (int x = 0; x < col_list.size(); x++) {
                                        generate = false;
                                        Values = null;

                                        if (!TextUtils.isEmpty(col_list.get(x).SubQuestionXML)) {

                                            try {
                                                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                                DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                                                Document doc = docBuilder.parse(new ByteArrayInputStream(col_list.get(x).SubQuestionXML.getBytes()));

                                                if (doc.getElementsByTagName("Properties").getLength() > 0) {
                                                    NodeList nl = doc.getElementsByTagName("Properties").item(0).getChildNodes();

                                                    Values = new TextPair[nl.getLength()];

                                                    for (int i = 0; i < nl.getLength(); i++) {
                                                        Values[i] = new TextPair();
                                                        Values[i].first = nl.item(i).getAttributes().item(0).getNodeValue();
                                                        Values[i].second = nl.item(i).getTextContent();
                                                        // A false GenerateOnAddItem stops the scan with
                                                        // generate false. Values may then hold nulls, but it
                                                        // is not used.
                                                        if (Values[i].first.equals("GenerateOnAddItem")) {
                                                            generate = Values[i].second.toLowerCase().equals("true");
                                                            if (!generate)
                                                                break;
                                                        }
                                                    }
                                                }
                                            } catch (ParserConfigurationException e) {
                                                e.printStackTrace();
                                            } catch (SAXException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        // Only FieldType 41 columns can generate a question.
                                        if (col_list.get(x).FieldType == 41 && generate) {
                                            ReportEditItem.generateQuestion(InspectionActivity.this, ReportID, SectionNumber, ++tid, ++NewItemPos, curr_ItemRef, Values, null);

                                            SQLiteDatabase itemDb;
                                            itemDb = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
                                            ContentValues values = new ContentValues(1);
                                            // The generating column's answer is set to the
                                            // generated item's ItemID, which links the two.
                                            values.put("FieldAnswer", tid);
                                            itemDb.update("ReportItem", values, "ReportID = ? AND ItemID = ? AND SubQuestionPosition = ?", new String[]{String.valueOf(ReportID), String.valueOf(ItemID), String.valueOf(col_list.get(x).FieldPosition)});
                                            itemDb.close();
                                        }
                                    }
                                    // Reloads the current section so the new item and any
                                    // generated questions appear.
                                    new SectionCallback(GlobalSectionPointer) {
                                        @Override
                                        public void onSectionSelected() {

                                        }
                                    }.selectSection(true);
                                }

                            }
                        }
                        // Clears insert mode after every completed attempt, whether or not a row
                        // was written.
                        insertItemParentPos = -1;
                    }
                });

                addItemDialog.show();
            }

        });

        btnSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final CharSequence[] items = {getResources().getString(R.string.inspection_atvy_settings_menu_login),
                        getResources().getString(R.string.words_dictionary),
                        getResources().getString(R.string.words_backup_restore),
                        getResources().getString(R.string.words_preferences)};
                DialogInterface.OnClickListener OCL = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent;
                        switch (which) {
                            case 0:
                                intent = new Intent(InspectionActivity.this, LoginDetails.class);
                                startActivity(intent);
                                break;

                            case 1:
                                intent = new Intent(InspectionActivity.this, Dictionaries.class);
                                startActivity(intent);
                                break;

                            case 2:
                                intent = new Intent(InspectionActivity.this, Backup.class);
                                startActivity(intent);
                                break;

                            case 3:
                                intent = new Intent(InspectionActivity.this, Preferences.class);
                                startActivityForResult(intent, 89);
                                break;

                            default:
                                break;
                        }

                    }
                };
                LaunchDialog(items, getResources().getString(R.string.words_settings), OCL);
            }
        });

        //arrows
        imgbtn_la = (ImageButton) findViewById(R.id.im_mainLA);
        imgbtn_ra = (ImageButton) findViewById(R.id.im_mainRA);

        imgbtn_la.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pointer runs from 0 to MAX_GlobalSelectionPointer - 1. Each arrow disables
                // itself once its end is reached.
                if (GlobalSectionPointer > 0) {
                    new SectionCallback(GlobalSectionPointer - 1) {
                        @Override
                        public void onSectionSelected() {
                            if (GlobalSectionPointer == 0) {
                                imgbtn_la.setEnabled(false);
                            }
                        }
                    }.selectSection(false);
                }
                // After moving left there is always a section to the right.
                imgbtn_ra.setEnabled(true);
            }
        });

        imgbtn_ra.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (GlobalSectionPointer < MAX_GlobalSelectionPointer - 1) {
                    new SectionCallback(GlobalSectionPointer + 1) {
                        @Override
                        public void onSectionSelected() {
                            if (GlobalSectionPointer == MAX_GlobalSelectionPointer - 1) {
                                imgbtn_ra.setEnabled(false);
                            }
                        }
                    }.selectSection(false);
                }
                imgbtn_la.setEnabled(true);
            }
        });

        // Both arrows stay off until a report is loaded.
        imgbtn_la.setEnabled(false);
        imgbtn_ra.setEnabled(false);

        btnExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //PUWER assessments ask whether further assets should be assessed before exporting
                if (ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
                    // On PUWER reports, answering Yes opens the add-asset dialog and does not
                    // start the export. Only No goes on to export.
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(InspectionActivity.this);
                    alertBox.setTitle("Export");
                    alertBox.setMessage("Are there any other assets to be assessed as a part of this risk assessment?");
                    alertBox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // same add asset dialog as in the menu
                            final Dialog addAsset = new Dialog(InspectionActivity.this);
                            addAsset.setTitle(getResources().getString(R.string.puwer_risk_assessment_add_asset));
                            LinearLayout assetLayout = new LinearLayout(InspectionActivity.this);
                            assetLayout.setOrientation(LinearLayout.VERTICAL);
                            assetLayout.setPadding(10, 0, 10, 10);
                            TextView assetTypeTitle = new TextView(InspectionActivity.this);
                            assetTypeTitle.setText("Asset Type");
                            assetTypeTitle.setTextColor(Color.WHITE);

                            //db stuff
                            SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);

                            String[] spinnerOptions;

                            // Same asset-type list as in the menu: item names of section number 5,
                            // in item order.
                            Cursor cursor = db.rawQuery("SELECT ItemName FROM ReportItemHeader WHERE ReportID = ?" +
                                    " AND SectionNumber = ? ORDER BY ItemPosition", new String[]{String.valueOf(ReportID), "5"});
                            spinnerOptions = new String[cursor.getCount()];

                            byte i = 0;
                            while (cursor.moveToNext() && i < cursor.getCount()) {
                                //add all possible choices to the array
                                spinnerOptions[i] = cursor.getString(0);
                                i++;
                            }

                            cursor.close();
                            db.close();
                            //end of db stuff

                            //populate spinner with the results
                            final Spinner assetType = new Spinner(InspectionActivity.this);
                            ArrayAdapter<String> assetArray = new ArrayAdapter<String>(InspectionActivity.this, android.R.layout.simple_spinner_item, spinnerOptions);
                            assetArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assetType.setAdapter(assetArray);

                            TextView assetReferenceTitle = new TextView(InspectionActivity.this);
                            assetReferenceTitle.setText("Asset Reference For Survey");
                            assetReferenceTitle.setTextColor(Color.WHITE);

                            final EditText assetReference = new EditText(InspectionActivity.this);

                            LinearLayout addCancel = new LinearLayout(InspectionActivity.this);
                            addCancel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            addCancel.setOrientation(LinearLayout.HORIZONTAL);

                            Button addButton = new Button(InspectionActivity.this);
                            addButton.setText("Add");
                            addButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                            addButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    //when the save button is clicked, do the following:
                                    // - check a reference has been entered
                                    // - get the new asset reference
                                    // - open background task to write to db
                                    if (TextUtils.isEmpty(assetReference.getText().toString())) {
                                        Toast.makeText(InspectionActivity.this, "Please insert an asset reference", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String newItemName = assetType.getSelectedItem() + " - " + assetReference.getText().toString();
                                        String newItemType = (String) assetType.getSelectedItem();
                                        String newItemRef = assetReference.getText().toString();
                                        new BackgroundTask(newItemName, newItemType, newItemRef).execute();
                                        addAsset.dismiss();
                                    }
                                }
                            });

                            Button cancelButton = new Button(InspectionActivity.this);
                            cancelButton.setText("Cancel");
                            cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    addAsset.dismiss();
                                }
                            });

                            addCancel.addView(addButton);
                            addCancel.addView(cancelButton);

                            assetLayout.addView(assetTypeTitle);
                            assetLayout.addView(assetType);
                            assetLayout.addView(assetReferenceTitle);
                            assetLayout.addView(assetReference);
                            assetLayout.addView(addCancel);

                            addAsset.setContentView(assetLayout);

                            addAsset.show();
                        }
                    });
                    alertBox.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(InspectionActivity.this, Export.class);
                            Bundle b = new Bundle();
                            b.putString("EditMode", "");
                            b.putInt("ReportID", ReportID);
                            intent.putExtras(b);
                            startActivityForResult(intent, 23);
                        }
                    });

                    AlertDialog dialog = alertBox.create();
                    dialog.show();
                } else {
                    Intent intent = new Intent(InspectionActivity.this, Export.class);
                    Bundle b = new Bundle();
                    b.putString("EditMode", "");
                    b.putInt("ReportID", ReportID);
                    intent.putExtras(b);
                    startActivityForResult(intent, 23);
                }
            }
        });

    }

	/**
	 * bHideMenuOption needs at least seven slots. Entries are only ever set to true, and unknown
	 * option names are ignored.
	 */
	private void roGetHideMenuOptions(TextPair[] sHideMenuOption, boolean[] bHideMenuOption){
		for (int i=0; i<sHideMenuOption.length;i++){
			if (sHideMenuOption[i].first.equals("HideMenuOption") == true) {
				if (sHideMenuOption[i].second.equals("Report Details") == true) {
					bHideMenuOption[0] = true;
				} else if (sHideMenuOption[i].second.equals("Review") == true) {
					bHideMenuOption[1] = true;
				} else if (sHideMenuOption[i].second.equals("Action Log") == true) {
					bHideMenuOption[2] = true;
				} else if (sHideMenuOption[i].second.equals("Edit Group") == true) {
					bHideMenuOption[3] = true;
				} else if (sHideMenuOption[i].second.equals("Edit Section") == true) {
					bHideMenuOption[4] = true;
				} else if (sHideMenuOption[i].second.equals("Copy Group") == true) {
					bHideMenuOption[5] = true;
				} else if (sHideMenuOption[i].second.equals("Copy Section") == true) {
					bHideMenuOption[6] = true;
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (imGPS != null) {
			// When ReportID is zero or less, the GPS icon keeps its current visibility.
			if ( ReportID > 0){
				if (USE_GPS == true && getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)){
					if (USE_GPS == true) {
						imGPS.setVisibility(View.VISIBLE);
					}
				} else {
					imGPS.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// cal_CheckUpdate must be set before the first resume, and it matches only on the day of
		// the month.
		if (cal_CheckUpdate.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
			boolean bNewVersion = false;
			// Rolling before the query means a failed or empty lookup is not retried until the
			// next day. roll only changes the day field and wraps within the month, so the 31st
			// becomes the 1st of the same month.
			cal_CheckUpdate.roll(Calendar.DAY_OF_MONTH, true);
			try {
				Dao<Settings, Object> daoSetting = this.getHelper().getSettingsDao();

				QueryBuilder<Settings, Object> qbSetting = daoSetting.queryBuilder();
				qbSetting.where().eq("Setting","Ver");

				List<Settings> lstSetting = daoSetting.query(qbSetting.prepare());
				if(lstSetting.size() > 0){
					byte bCounter = 0;
					String s = lstSetting.get(0).Value;
					String[] sVerServer = s.split("\\.");
					String myVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
					String[] sVerLocal = myVersion.split("\\.");
					// Starts at the index of the last part of the longer version, e.g. "2.10"
					// against "2.9.1" gives 3, so the loop begins at index 2.
					bCounter = (byte)(sVerServer.length > sVerLocal.length ? sVerServer.length : sVerLocal.length);
					// walk the version parts from the last one down, comparing the stored version with the installed one
					for (bCounter -= 1; bCounter > -1; bCounter--){
						// A missing part counts as 0, and the first part that differs decides, so
						// "2.10" is newer than "2.9.1".
						int server = bCounter < sVerServer.length ? Integer.parseInt(sVerServer[bCounter]) : 0;
						int local = bCounter < sVerLocal.length ? Integer.parseInt(sVerLocal[bCounter]) : 0;
						if (server != local){
							bNewVersion = server > local;
						}
					}
					if (bNewVersion == true){
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setTitle(this.getString(R.string.dialog_update_new));
						dialog.setMessage(this.getString(R.string.dialog_message_update_new) + " ("+ s.toString() + ")");
						// The dialog can only be closed with its two buttons.
						dialog.setCancelable(false);
						dialog.setPositiveButton(this.getString(R.string.words_update), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								final Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obleria"));
								InspectionActivity.this.startActivity(intent);
								dialog.dismiss();
						}});
						dialog.setNegativeButton(getResources().getString(R.string.words_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}});
						AlertDialog alert = dialog.create();
						alert.show();
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void LaunchDialog(CharSequence[] items, String title, DialogInterface.OnClickListener arrChoice){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle(title);
		alt_bld.setItems(items, arrChoice);
		alt_bld.setNegativeButton(this.getResources().getString(R.string.words_cancel), null);
		AlertDialog alert = alt_bld.create();
		alert.show();

		Drawable d = getResources().getDrawable(R.drawable.red_cross);
		// setCompoundDrawables draws using the drawable's own bounds, so without this 28x28 pixel
		// box the icon would not appear.
		d.setBounds(new Rect(0, 0, 28, 28));
		// getButton returns the button only after show() has run, so this must stay after
		// alert.show().
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawables(d, null, null, null);
	}

	// Used to copy Sections
	final void copySection(int srcCategoryIndex, int categoryNumber, int categoryPosition, int srcSectionNumber, int newParentSectionNumber, String copySectionName, String copySectionDescription, boolean copyMode1, boolean nextPosition, int parentCategoryPosition)
	{
		// Copies one section of the current report into category categoryNumber (zero-based;
		// stored as categoryNumber + 1). It copies the section's columns, item headers, options,
		// photos and item rows, then its direct child sections. copyMode1 keeps the answers.
		// nextPosition keeps the source's position instead of appending. A newParentSectionNumber
		// above 0 makes the copy a child of that section.
		try
		{
			int originalCategoryIndex = 0;
			int originalCategoryPosition = 0;

			// This looks up the source category by its 1-based number. If none matches, index 0
			// and position 0 are used.
			for (short i = 0; i < ReportContent.size(); i += 1)
			{
				if (ReportContent.get(i).getCategoryNumber() == srcCategoryIndex+1)
				{
					originalCategoryIndex = i;
					originalCategoryPosition = ReportContent.get(i).getCategoryPosition();

					break;
				}
			}

			// Find the next SectionNumber
			int newSectionNumber = -1;
			try
			{
				Dao<ReportSections, Object> sectionsDao = getHelper().getReportSectionsDao();
				QueryBuilder<ReportSections, Object> qbTableRS = sectionsDao.queryBuilder();
				qbTableRS.where().eq("ReportID", ReportID);
				// Descending order with a limit of 1 returns the highest SectionNumber in the
				// report. The copy uses the next one, for example 12 gives 13.
				qbTableRS.orderBy("SectionNumber", false);
				qbTableRS.limit(1);
				
				List<ReportSections> convList = sectionsDao.query(qbTableRS.prepare());
				if (convList == null)
					newSectionNumber = -1;
				else
					newSectionNumber = convList.get(0).SectionNumber + 1;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			// Find the next SectionPosition
			int newSectionPosition = 1;
			Dao<ReportSections, Object> convoDao1 = getHelper().getReportSectionsDao();

			if (!nextPosition)
			{
				// Sections are filtered here by categoryPosition + 1. The copy goes after the last
				// section, for example after 7, so it gets 8.
				GenericRawResults<String[]> rawResults1 = convoDao1.queryRaw("SELECT SectionPosition FROM reportsections WHERE ReportID = '"+ReportID+"' AND CategoryNumber = '"+(categoryPosition+1)+"' ORDER BY " +
						"SectionPosition DESC LIMIT 1");

				 newSectionPosition = Integer.parseInt(rawResults1.getResults().get(0)[0]) + 1;
			}

			// This opens a gap by moving every section of the report at or after the new position
			// down by one. It must run before the new section is inserted, or the copy would be
			// shifted too. With nextPosition set, newSectionPosition is 1, so every position is
			// moved.
			String sql2 = "UPDATE reportsections SET SectionPosition = SectionPosition + 1 WHERE ReportID = '"+ReportID+"' AND SectionPosition >= '"+newSectionPosition+"'";

			// If the section is copied to a different category then leave the positions of that category alone
			if (srcCategoryIndex != categoryNumber)
				sql2 += " AND CategoryNumber <> '"+(categoryNumber+1)+"'";

			convoDao1.queryForAllRaw(sql2);

			// get items that match the selection criteria as specififed above
			List<ReportSectionColumns> reportSColRecords = null;
			try
			{
				Dao<ReportSectionColumns, Object> columnsDao = getHelper().getReportSectionColumnsDao();
				QueryBuilder<ReportSectionColumns, Object> qbTable = columnsDao.queryBuilder();
				qbTable.where().eq("ReportID", ReportID).and().eq("SectionNumber", srcSectionNumber);
				reportSColRecords = columnsDao.query(qbTable.prepare());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			// Copy the database records to the new names
			SQLiteDatabase mydatabase = this.openOrCreateDatabase("INSPECTIONDATA.db",MODE_PRIVATE,null);
			if ((reportSColRecords != null) && (reportSColRecords.size() > 0))
			{
				// One column definition is inserted per source column, under the new
				// SectionNumber.
				for (int columnCounter = 0; columnCounter < reportSColRecords.size(); columnCounter += 1)
				{
					ContentValues values = new ContentValues();
					values.put("ReportID", ReportID);
					values.put("SectionNumber", newSectionNumber);
					values.put("LayoutTitle", reportSColRecords.get(columnCounter).LayoutTitle);
					values.put("FieldName", reportSColRecords.get(columnCounter).FieldName);
					values.put("FieldType", reportSColRecords.get(columnCounter).FieldType);
					values.put("FieldPosition", reportSColRecords.get(columnCounter).FieldPosition);
					values.put("FieldOptions", reportSColRecords.get(columnCounter).FieldOptions);
					values.put("SubQuestionXML", reportSColRecords.get(columnCounter).SubQuestionXML);
					values.put("GuidanceNotes", reportSColRecords.get(columnCounter).GuidanceNotes);
					values.put("ParentSubQPos", reportSColRecords.get(columnCounter).ParentSubQPos);

					mydatabase.insert("ReportSectionColumns", null, values);
				}
			}

			// Find the next ItemID
			int newItemID = -1;
			try
			{
				Dao<ReportItemHeader, Object> headerDao = getHelper().getReportItemHeaderDao();
				QueryBuilder<ReportItemHeader, Object> qbTableTI = headerDao.queryBuilder();
				qbTableTI.where().eq("ReportID", ReportID);
				// The highest ItemID in the report plus one, or 1 when there are no headers.
				// Copied headers take consecutive IDs from here: with a highest ID of 40 and three
				// headers, the new IDs are 41, 42 and 43.
				qbTableTI.orderBy("ItemID", false);
				qbTableTI.limit(1);

				List<ReportItemHeader> convListTI = headerDao.query(qbTableTI.prepare());
				if (convListTI.size() <= 0)
					newItemID = 1;
				else
					newItemID = convListTI.get(0).ItemID + 1;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			// Also want to copy the items mapped to this section, and any photos and ref numbers etc attached to those items
			// Dictionary to map old and new ItemIDs
			Dictionary itemMapping = new Hashtable();
			// Keep track of the newly created ItemHeaders for copying any sections under this one later
			ArrayList<ItemHeaderClass> newItemHeaderList = new ArrayList<ItemHeaderClass>();

			// get items that match the selection criteria as specififed above
			List<ReportItemHeader> reportItemRecords = null;
			try
			{
				Dao<ReportItemHeader, Object> headerDao = getHelper().getReportItemHeaderDao();
				QueryBuilder<ReportItemHeader, Object> qbTableTI = headerDao.queryBuilder();
				qbTableTI.where().eq("ReportID", ReportID).and().eq("SectionNumber", srcSectionNumber);
				reportItemRecords = headerDao.query(qbTableTI.prepare());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			// Get the record of the source section
			List<ReportSections> reportSRecords = null;
			try
			{
				// The source row is read after the shift at line 121, so with nextPosition set the
				// copy takes the source's already shifted SectionPosition.
				QueryBuilder<ReportSections, Object> qbTable1 = convoDao1.queryBuilder();
				qbTable1.where().eq("ReportID", ReportID).and().eq("SectionNumber", srcSectionNumber);
				qbTable1.limit(1);
				reportSRecords = convoDao1.query(qbTable1.prepare());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			SectionClass newSection = null;

			if ((reportSRecords != null) && (reportSRecords.size() > 0))
			{
				ContentValues values = new ContentValues();
				values.put("ReportID", ReportID);
				values.put("CategoryNumber", categoryNumber + 1);
				values.put("SectionNumber", newSectionNumber);
				values.put("SectionName", copySectionName);
				values.put("OnNewPage", reportSRecords.get(0).OnNewPage);
				values.put("ShowColumnHeadings", reportSRecords.get(0).ShowColumnHeadings);
				values.put("FieldCount", reportSRecords.get(0).FieldCount);
				values.put("ItemTitle", reportSRecords.get(0).ItemTitle);
				values.put("ShowGridLines", reportSRecords.get(0).ShowGridLines);
				values.put("ShowSectionTitle", reportSRecords.get(0).ShowSectionTitle);
				values.put("ShowRefColumn", reportSRecords.get(0).ShowRefColumn);
				values.put("ShowPhotoRefColumn", reportSRecords.get(0).ShowPhotoRefColumn);
				values.put("SectionDescription", copySectionDescription);
				values.put("SectionType", reportSRecords.get(0).SectionType);
				
				// If they are copying the same screen then dont change the position, otherwise shift the SectionPosition's below the current position
				if (!nextPosition)
					values.put("SectionPosition", newSectionPosition);
				else
					values.put("SectionPosition", reportSRecords.get(0).SectionPosition);

				values.put("ColumnLayoutDownThenAcross", reportSRecords.get(0).ColumnLayoutDownThenAcross);
				values.put("ColumnHeadingsVertical", reportSRecords.get(0).ColumnHeadingsVertical);
				values.put("LargeColumnIndex", reportSRecords.get(0).LargeColumnIndex);
				values.put("MinDataHeight", reportSRecords.get(0).MinDataHeight);
				values.put("DictionaryListName", reportSRecords.get(0).DictionaryListName);
				values.put("Hidden", reportSRecords.get(0).Hidden);
				values.put("ItemRefOptions", reportSRecords.get(0).ItemRefOptions);

				// A value of 0 or less stores NULL, which marks a top-level section.
				if (newParentSectionNumber > 0)
					values.put("ParentSectionNumber", newParentSectionNumber);
				else
					values.putNull("ParentSectionNumber");

				mydatabase.insert("ReportSections", null, values);

				//Reference any copied options
				Cursor newCursor = mydatabase.query("ReportOptions",
						new String[] {
						"ReportID",
						"SystemContext",
						"CatContext",
						"CatValue",
						"SecContext",
						"SecValue",
						"ItemContext",
						"ItemValue",
						"OptionName",
						"OptionValue"
						},
						"ReportID = ? AND ( SecContext = 1 AND SecValue = ? OR SecContext = 2 AND SecValue = ?) AND ItemContext IS NULL",
						new String[]
						{ String.valueOf(ReportID), String.valueOf(reportSRecords.get(0).SectionNumber), String.valueOf(reportSRecords.get(0).SectionPosition) },
						null,
						null,
						"ReportOptionsID ASC");

				if (newCursor != null)
				{
					while (newCursor.moveToNext())
					{
						ContentValues reportOptionCV = new ContentValues();
						reportOptionCV.put("ReportID", ReportID);
						reportOptionCV.put("SystemContext", newCursor.getShort(1));
						// With nextPosition set, CatContext 1 is rewritten to the target category
						// number and CatContext 2 to parentCategoryPosition. Otherwise the stored
						// CatValue is kept.
						byte catContext = (byte)newCursor.getShort(2);
						if (catContext > 0)
						{
							reportOptionCV.put("CatContext", catContext);
							if (nextPosition)
							{
								if (catContext == 1)
								{
									reportOptionCV.put("CatValue", categoryNumber + 1);
								}
								else
								{
									if (catContext == 2)
										reportOptionCV.put("CatValue", parentCategoryPosition);
								}
							}
							else
								reportOptionCV.put("CatValue", newCursor.getString(3));
						}
						byte secContext = (byte)newCursor.getShort(4);
						if (secContext > 0)
						{
							reportOptionCV.put("SecContext", secContext);
							// SecContext 1 always points at the new SectionNumber. SecContext 2
							// points at the new position only when the copy was appended;
							// otherwise it keeps the stored value.
							if (secContext == 1)
							{
								reportOptionCV.put("SecValue", newSectionNumber);
							}
							else
							{
								if ((secContext == 2) && (!nextPosition))
									reportOptionCV.put("SecValue", newSectionPosition);
								else
								{
									if (secContext == 2)
										reportOptionCV.put("SecValue", newCursor.getString(5));
								}
							}
						}
						byte itemContext = (byte)newCursor.getShort(6);
						if (itemContext > 0)
						{
							reportOptionCV.put("ItemContext", itemContext);
							reportOptionCV.put("ItemValue", newCursor.getString(7));
						}
						reportOptionCV.put("OptionName", newCursor.getString(8));
						reportOptionCV.put("OptionValue", newCursor.getString(9));

						mydatabase.insert("ReportOptions", null, reportOptionCV);
					}
				}
				newCursor.close();

				// Also need to create a new section and add to the ReportContent for this category
				newSection = new SectionClass(newSectionNumber,
											  newSectionPosition,
											  copySectionName,
											  copySectionDescription,
											  reportSRecords.get(0).SectionType,
											  reportSRecords.get(0).ItemRefOptions,
											  newParentSectionNumber,
											  reportSRecords.get(0).CalcIDIncrementOptions,
											  reportSRecords.get(0).CalcIDMaxValues,
											  reportSRecords.get(0).DictionaryListName,
											  ReportContent.get(originalCategoryIndex));

				// Add the list of headers to the section header
				newSection.addItemHeaderList(newItemHeaderList);

				// Top-level copies are added to their category in ReportContent. Child copies go
				// into the matching ReportSubSections category, and their headers are also
				// appended to the parent section in the source category.
				for (int categoryIndex = 0; categoryIndex < ReportContent.size(); categoryIndex += 1)
				{
					if (ReportContent.get(categoryIndex).getCategoryNumber() == categoryNumber + 1)
					{
						if (newParentSectionNumber == 0)
						{
							ReportContent.get(categoryIndex).addSection(newSection);
							// This is the last index after adding. For example, a category holding
							// 5 sections gives 4.
							newSectionPosition = ReportContent.get(categoryIndex).getSectionCounter() - 1;
							break;
						}
						else
						{
							if (newParentSectionNumber > 0)
							{
								for (int sectionIndex = 0; sectionIndex < ReportSubSections.size(); sectionIndex += 1)
								{
									if (ReportSubSections.get(sectionIndex).getCategoryNumber() == ReportContent.get(categoryIndex).getCategoryNumber())
									{
										ReportSubSections.get(sectionIndex).addSection(newSection);
										break;
									}
								}
								for (int sectionIndex = 0; sectionIndex < ReportContent.get(originalCategoryIndex).getSectionCounter(); sectionIndex += 1)
								{
									if (ReportContent.get(originalCategoryIndex).getSection(sectionIndex).getSectionNumber() == newParentSectionNumber)
									{
										for (int headerIndex = 0; headerIndex < newItemHeaderList.size(); headerIndex += 1)
											ReportContent.get(originalCategoryIndex).getSection(sectionIndex).addItemHeader(newItemHeaderList.get(headerIndex));
										newSectionPosition = sectionIndex;
									}
								}
							}
						}
					}
				}
			}

			if ((reportItemRecords != null) && (reportItemRecords.size() > 0))
			{
				for (int headerCounter = 0; headerCounter < reportItemRecords.size(); headerCounter += 1)
				{
					ContentValues value = new ContentValues();
					value.put("ItemName", reportItemRecords.get(headerCounter).ItemName);
					value.put("SubText", reportItemRecords.get(headerCounter).SubText);
					value.put("ItemID", newItemID + headerCounter);
					value.put("ItemPosition", reportItemRecords.get(headerCounter).ItemPosition);
					value.put("ReportID", ReportID);
					value.put("SectionNumber", newSectionNumber);
					value.put("CategoryNumber", categoryNumber + 1);
					value.put("IsConditional", reportItemRecords.get(headerCounter).IsConditional);
					value.put("PhotoPrompt", reportItemRecords.get(headerCounter).PhotoPrompt);
					// This records the old-to-new ItemID pair for the item rows copied below.
					itemMapping.put(reportItemRecords.get(headerCounter).ItemID, newItemID + headerCounter);

					// Copy the ManQOptions and get the data back
					boolean copyItemChecked = false;
					boolean itemCheckedByQ = false;
					short[][] copyItemManQArray = null;
					// ManQOptions is XML whose ManQ element carries Enabled, optional ByQuestion
					// and Answered attributes. Its ManQSubQs children each have a CellPos and an
					// optional GroupID. An empty or null value is copied unchanged with no cells.
					if ((reportItemRecords.get(headerCounter).ManQOptions != null) && (!reportItemRecords.get(headerCounter).ManQOptions.equals("")))
					{
						Document doc;
				        NodeList nl, nodes;
				        Node currentItem, ManQNode;

				        // get the ManQOptions data
						String tempOptionsData = reportItemRecords.get(headerCounter).ManQOptions.toString();
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = factory.newDocumentBuilder();
						doc = dBuilder.parse(new ByteArrayInputStream(tempOptionsData.getBytes()));

						ManQNode = doc.getElementsByTagName("ManQ").item(0);

						copyItemChecked = ManQNode.getAttributes().getNamedItem("Enabled").getNodeValue().equals("True");

						if (copyItemChecked)
						{
							nl = ManQNode.getChildNodes();

							for (int i = 0; i < nl.getLength(); i ++)
							{
								if (nl.item(i).getNodeName().equals("ManQSubQs"))
								{
									// A missing ByQuestion attribute counts as false.
									if (ManQNode.getAttributes().getNamedItem("ByQuestion") != null)
										itemCheckedByQ = ManQNode.getAttributes().getNamedItem("ByQuestion").getNodeValue().equals("True");
									else
										itemCheckedByQ = false;

									nodes = nl.item(i).getChildNodes();
									// Each cell that has a GroupID subtracts one when a later cell
									// has the same GroupID, so each group counts once. For example,
									// cells at CellPos 1 and 2 share GroupID 5 and cell 3 has none:
									// 3 - 1 = 2 entries, {1,2} and {3}.
									int countCells = nodes.getLength();
									// Calculate how big the array needs to be
									for (int j1 = 0; j1 < nodes.getLength(); j1 ++)
									{
										currentItem = nodes.item(j1);
										if (currentItem.getAttributes().getNamedItem("GroupID") != null)
										{
											short currentGroupID = Short.parseShort(currentItem.getAttributes().getNamedItem("GroupID").getNodeValue());
											for (int j2 = j1 + 1; j2 < nodes.getLength(); j2 ++)
											{
												if ((nodes.item(j2).getAttributes().getNamedItem("GroupID") != null) && 
														(Short.parseShort(nodes.item(j2).getAttributes().getNamedItem("GroupID").getNodeValue()) == currentGroupID))
												{
													countCells -= 1;
													break;
												}
											}
										}
									}
									copyItemManQArray = new short[countCells][];
									int countCellCounter = 0;
									for (int j = 0; j < nodes.getLength(); j ++)
									{
										// If its not a Grouped cell then add as normal
										if (nodes.item(j).getAttributes().getNamedItem("GroupID") == null)
										{
											copyItemManQArray[countCellCounter] = new short[1];
											copyItemManQArray[countCellCounter][0] = Short.parseShort(nodes.item(j).getAttributes().getNamedItem("CellPos").getNodeValue());
											countCellCounter += 1;
										}
										else
										{
											short currentGroupID = Short.parseShort(nodes.item(j).getAttributes().getNamedItem("GroupID").getNodeValue());
											ArrayList<Short> tempArray = new ArrayList<Short>();
											tempArray.add(Short.parseShort(nodes.item(j).getAttributes().getNamedItem("CellPos").getNodeValue()));
											for (int k = j + 1; k < nodes.getLength(); k ++)
											{
												if ((nodes.item(k).getAttributes().getNamedItem("GroupID") != null) && 
														(Short.parseShort(nodes.item(k).getAttributes().getNamedItem("GroupID").getNodeValue()) == currentGroupID))
												{
													tempArray.add(Short.parseShort(nodes.item(k).getAttributes().getNamedItem("CellPos").getNodeValue()));
												}
											}
											copyItemManQArray[countCellCounter] = new short[tempArray.size()];
											for (int k = 0; k < tempArray.size(); k ++)
												copyItemManQArray[countCellCounter][k] = tempArray.get(k);
											countCellCounter += 1;
											// increase j by the size of the tempArray -1
											j += tempArray.size() - 1;
										}
									}
									break;
								}
							}

							// If we arent copying answers then mark the ManQ as not answered
							if (!copyMode1)
							{
								// set the ManQNode answered attribute back to false
								ManQNode.getAttributes().getNamedItem("Answered").setNodeValue("False");
								// Produce the updated ManQNode to a new XML Document
				                TransformerFactory transfac = TransformerFactory.newInstance();
				                Transformer trans = transfac.newTransformer();
				                // The rewritten XML is stored without an XML declaration.
				                trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				                DOMSource source = new DOMSource(doc);
				                StreamResult Str = new StreamResult(new ByteArrayOutputStream());
				                trans.transform(source, Str);

				                // Convert new XML Document into a byte array
				                byte[] serializedXML = ((ByteArrayOutputStream)Str.getOutputStream()).toByteArray();

				                // Update reportItem record with new XML data
					            reportItemRecords.get(headerCounter).ManQOptions = new String(serializedXML);
							}
						}
					}

					value.put("ManQOptions", reportItemRecords.get(headerCounter).ManQOptions);
					value.put("ItemRef", reportItemRecords.get(headerCounter).ItemRef);
					value.put("GuidanceNotes", reportItemRecords.get(headerCounter).GuidanceNotes);

					long tempID = mydatabase.insert("ReportItemHeader", null, value);

					// The column list here leaves out ItemValue, so OptionName and OptionValue sit
					// at indexes 7 and 8, one lower than in the section-option query above.
					Cursor newCursor = mydatabase.query("ReportOptions",
							new String[]
							{
							"ReportID",
							"SystemContext",
							"CatContext",
							"CatValue",
							"SecContext",
							"SecValue",
							"ItemContext",
							"OptionName",
							"OptionValue"
							},
							"ReportID = ? AND ItemContext = 1 AND ItemValue = ?",
							new String[]
							{ String.valueOf(ReportID), String.valueOf(reportItemRecords.get(headerCounter).ItemID) },
							null,
							null,
							"ReportOptionsID ASC");

					if (newCursor != null)
					{
						while (newCursor.moveToNext())
						{
							ContentValues reportOptionCV = new ContentValues();
							reportOptionCV.put("ReportID", ReportID);
							reportOptionCV.put("SystemContext", newCursor.getShort(1));
							byte catContext = (byte)newCursor.getShort(2);
							if (catContext > 0)
							{
								reportOptionCV.put("CatContext", catContext);
								if (nextPosition)
								{
									if (catContext == 1)
									{
										reportOptionCV.put("CatValue", categoryNumber + 1);
									}
									else
									{
										if (catContext == 2)
											reportOptionCV.put("CatValue", parentCategoryPosition);
									}
								}
								else
									reportOptionCV.put("CatValue", newCursor.getString(3));
							}
							byte secContext = (byte)newCursor.getShort(4);
							if (secContext > 0)
							{
								reportOptionCV.put("SecContext", secContext);
								if (secContext == 1)
								{
									reportOptionCV.put("SecValue", newSectionNumber);
								}
								else
								{
									if ((secContext == 2) && (!nextPosition))
										reportOptionCV.put("SecValue", newSectionPosition);
									else
									{
										if (secContext == 2)
											reportOptionCV.put("SecValue", newCursor.getString(5));
									}
								}
							}
							byte itemContext = (byte)newCursor.getShort(6);
							if (itemContext > 0)
							{
								reportOptionCV.put("ItemContext", itemContext);
								// Only ItemContext 1 options are selected, so ItemValue is always
								// re-pointed to the copied header's ItemID.
								if (itemContext == 1)
								{
									reportOptionCV.put("ItemValue", newItemID + headerCounter);
								}
							}
							reportOptionCV.put("OptionName", newCursor.getString(7));
							reportOptionCV.put("OptionValue", newCursor.getString(8));

							mydatabase.insert("ReportOptions", null, reportOptionCV);
						}
					}
					newCursor.close();

					// Keep an array of copied Item Headers in case any sections lie beneath them and need to be copied also
					ItemHeaderClass tempItem = new ItemHeaderClass(
																	(int)tempID,
																	newItemID + headerCounter,
																	reportItemRecords.get(headerCounter).ItemName,
																	reportItemRecords.get(headerCounter).SubText,
																	false,
																	reportItemRecords.get(headerCounter).SectionNumber,
																	reportSRecords.get(0).SectionType,
																	"",
																	copyItemChecked,
																	itemCheckedByQ,
																	copyItemManQArray,
																	reportItemRecords.get(headerCounter).ItemRef,
																	reportItemRecords.get(headerCounter).GuidanceNotes,
																	reportItemRecords.get(headerCounter).ItemPosition,
																	newSection
																	);
					newItemHeaderList.add(tempItem);

					// Finally need to also copy any photos associated to this Item Header
					Cursor srcPhotoCursor = mydatabase.query("ReportPhoto", null, "ReportID = ? AND ItemID = ?",
							new String[]
							{
							String.valueOf(ReportID),
							String.valueOf(reportItemRecords.get(headerCounter).ItemID)
							},
							null,
							null,
							null);
					while (srcPhotoCursor.moveToNext())
					{
						ContentValues values = new ContentValues();
						values.put("ReportID", srcPhotoCursor.getInt(srcPhotoCursor.getColumnIndex("ReportID")));
						values.put("ItemID", newItemID + headerCounter);
						values.put("ItemPhoto", srcPhotoCursor.getBlob(srcPhotoCursor.getColumnIndex("ItemPhoto")));
						values.put("PhotoCaption", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("PhotoCaption")));
						values.put("Latitude", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("Latitude")));
						values.put("Longitude", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("Longitude")));
						values.put("Northing", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("Northing")));
						values.put("Easting", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("Easting")));

						mydatabase.insert("ReportPhoto", null, values);
					}
					srcPhotoCursor.close();
				}
			}

			// Get the report items and loop through them
			List<ReportItem> reportItemNRecords = null;
			try
			{
				Dao<ReportItem, Object> itemDao = getHelper().getReportItemDao();
				QueryBuilder<ReportItem, Object> qbTableN = itemDao.queryBuilder();
				// This reads every item row of the report. Rows whose ItemID is not in itemMapping
				// belong to other sections and are skipped.
				qbTableN.where().eq("ReportID", ReportID);
				qbTableN.orderBy("ItemID", true);
				reportItemNRecords = itemDao.query(qbTableN.prepare());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			if ((reportItemNRecords != null) && (reportItemNRecords.size() > 0))
			{
				for (int recordCounterN = 0; recordCounterN < reportItemNRecords.size(); recordCounterN += 1)
				{
					Integer nRecordID = (Integer) itemMapping.get(reportItemNRecords.get(recordCounterN).ItemID);

					if (nRecordID != null)
					{
						ContentValues values4 = new ContentValues();
						values4.put("ReportID", ReportID);
						values4.put("ItemID", nRecordID);
						values4.put("FieldType", reportItemNRecords.get(recordCounterN).FieldType);
						values4.put("FieldName", reportItemNRecords.get(recordCounterN).FieldName);
						values4.put("FieldOptions", reportItemNRecords.get(recordCounterN).FieldOptions);
						
						// When answers are not copied, they are cleared for all field types except
						// 34 and 40, which keep theirs.
						if ((!copyMode1) && (reportItemNRecords.get(recordCounterN).FieldType != 34) && (reportItemNRecords.get(recordCounterN).FieldType != 40))
							values4.put("FieldAnswer", "");
						else
							values4.put("FieldAnswer", reportItemNRecords.get(recordCounterN).FieldAnswer);
						
						if (reportItemNRecords.get(recordCounterN).SectionOptions != null)
							values4.put("SectionOptions", reportItemNRecords.get(recordCounterN).SectionOptions);
						values4.put("SubQuestionXML", reportItemNRecords.get(recordCounterN).SubQuestionXML);
						values4.put("GuidanceNotes", reportItemNRecords.get(recordCounterN).GuidanceNotes);

						mydatabase.insert("ReportItem", null, values4);
					}
				}
			}

			mydatabase.close();

			// Only top level sections add a new page
			if (newParentSectionNumber == 0)
				MAX_GlobalSelectionPointer = MAX_GlobalSelectionPointer + 1;

			// Copying within the same category
			if (srcCategoryIndex == categoryNumber)
			{
				// If its not the same position
				if (!nextPosition)
				{
					imgbtn_la.setEnabled(true);
					// When the copy lands on or after the last page, there is nothing further to
					// move right to.
					if (newSectionPosition >= MAX_GlobalSelectionPointer - 1)
					{
						imgbtn_ra.setEnabled(false);
					}
				}

				if (newParentSectionNumber == 0)
				{
					// Reports with other titles copy the child sections once the copy is shown and
					// return. The two titles listed here skip the child copy and move on to the
					// next section instead.
					if (!ReportTitle.equals("PUWER RISK ASSESSMENT") && !ReportTitle.equals("PUWER RISK ASSESSMENT V2"))
					{
						int tempSectionPos;
						if (newSectionPosition > 0)
							tempSectionPos = GlobalSectionPointer - CurrentSection + newSectionPosition;
						else
							tempSectionPos = 0;

						// The anonymous task can only read effectively final locals, so these
						// values are copied here.
						final int sourceCategoryIndex = originalCategoryIndex;
						final int copiedSectionNumber = newSectionNumber;

						// Copy the sections that lie under the source section
						new SectionCallback(tempSectionPos)
						{
							@Override
							public void onSectionSelected()
							{
								try
								{
									for (int i1 = 0; i1 < ReportSubSections.size(); i1 += 1)
									{
										if (ReportSubSections.get(i1).getCategoryNumber() == ReportContent.get(sourceCategoryIndex).getCategoryNumber())
										{
											// Then we loop through the sections of the current category to see what arrays are currently added under the src Section
											for (int i2 = 0; i2 < ReportSubSections.get(i1).getSectionCounter(); i2 += 1)
											{
												if (ReportSubSections.get(i1).getSection(i2).getParentSectionNumber() == srcSectionNumber)
												{
													// The nested copy gets copiedSectionNumber as its
													// parent, so it attaches to the new section. Because
													// that parent is nonzero, the nested call skips this
													// block and returns, so only direct children of the
													// source are copied.
													copySection(ReportSubSections.get(i1).getCategoryNumber() -1, ReportContent.get(sourceCategoryIndex).getCategoryNumber() -1, ReportContent.get(sourceCategoryIndex).getCategoryNumber() -1, ReportSubSections.get(i1).getSection(i2).getSectionNumber(), copiedSectionNumber, ReportSubSections.get(i1).getSection(i2).getSectionName(), ReportSubSections.get(i1).getSection(i2).getSectionDescription(), copyMode1, nextPosition, ReportSubSections.get(i1).getCategoryPosition());
												}
											}
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}.selectSection(false);
						// Returning here keeps the task below from also running.
						return;
					}

					// PUWER reports move on to the next section
					new SectionCallback(GlobalSectionPointer + 1)
					{
						@Override
						public void onSectionSelected()
						{
						}
					}.selectSection(false);
				}
				return;
			}
			else
			{
				// Exit now if this is a copied sub array
				if (newParentSectionNumber != 0)
					return;

				for (int j = 0; j < ReportSubSections.size(); j += 1)
				{
					if (ReportSubSections.get(j).getCategoryNumber() == ReportContent.get(originalCategoryIndex).getCategoryNumber())
					{
						// Then we loop through the categories and sections of the current category to see what arrays are currently added under the src Section
						for (int k = 0; k < ReportSubSections.get(j).getSectionCounter(); k += 1)
						{
							if (ReportSubSections.get(j).getSection(k).getParentSectionNumber() == srcSectionNumber)
							{
								// Following this we are going to copy any sections that are underneath it one by one, but pass onto a Copy Section method for relooping this feed
								copySection(ReportSubSections.get(j).getCategoryNumber() -1, categoryNumber, categoryPosition, ReportSubSections.get(j).getSection(k).getSectionNumber(), newSectionNumber, ReportSubSections.get(j).getSection(k).getSectionName(), ReportSubSections.get(j).getSection(k).getSectionDescription(), copyMode1, nextPosition, ReportSubSections.get(j).getCategoryPosition());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure not caught above ends the copy here. Rows inserted before the failure
			// stay, because none of these writes run in a transaction.
			e.printStackTrace();
			new ErrorDialog(InspectionActivity.this, e.toString());
		}
	}

    /**
     * Returns the ItemPosition for a new item in the given section, or -1 when the top-level
     * lookup fails. Top-level items go after the highest stored position. When insertItemParentPos
     * is not -1, the item goes after the parent's last child, and later rows are shifted down to
     * make room.
     */
    private int getNextItemPos(Integer sectionNumber) {
        int nextItemPos = -1;
        List<ReportItemHeader> queryResult = null;

        boolean isChildItem = (insertItemParentPos != -1);
        if (!isChildItem) {
            try {
                // get a reference to the database
                InspectionDatabaseHelper dbHelper = getHelper();
                Dao<ReportItemHeader, Object> dao = dbHelper.getReportItemHeaderDao();
                QueryBuilder<ReportItemHeader, Object> queryBuilder = dao.queryBuilder();

                // build and run the query
                queryBuilder.where()
                        .eq("ReportID", ReportID).and()
                        .eq("CategoryNumber", ReportContent.get(CurrentCategory).getCategoryNumber()).and()
                        .eq("SectionNumber", sectionNumber);
                // Sorting descending with a limit of 1 returns only the highest position. If the
                // highest is 7, the new item gets 8.
                queryBuilder.orderBy("ItemPosition", false);
                queryBuilder.limit(1);
                queryResult = dao.query(queryBuilder.prepare());

            } catch (SQLException e) {
                e.printStackTrace();
                new ErrorDialog(this, e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                new ErrorDialog(this, e.toString());
            }

            // queryResult stays null only when the query threw, so nextItemPos keeps -1.
            if (queryResult != null) {
                if (queryResult.size() == 0) {
                    // this is the first item for the section create and return 1
                    nextItemPos = 1;
                } else {
                    nextItemPos = queryResult.get(0).ItemPosition + 1;
                }
            }
        } else {
            // child items are placed two positions after the parent's stored position
            int parentItemPos = insertItemParentPos + 2;

            Dao<ReportItemHeader, Object> dao;
            try {
                // get a reference to the database
                InspectionDatabaseHelper dbHelper = getHelper();
                dao = dbHelper.getReportItemHeaderDao();

                // retrieve the ItemNRef for the item being inserted after
                String[] itemRef = ReportContent.get(CurrentCategory)
                        .getSection(CurrentSection)
                        .getItemHeaderClass(insertItemParentPos).getItemRef()
                        .split("\\.");
                // The first two dot-separated parts of the parent's ItemRef form the prefix for
                // its children. For example, "3.2.1" gives "3.2". The ItemRef must contain at
                // least one dot.
                String SearchString = itemRef[0] + "." + itemRef[1];

                // build a query to find the last item under the Parent
                StringBuffer query = new StringBuffer();
                query.append("SELECT ItemPosition FROM ReportItemHeader ");
                query.append("WHERE ReportID = ");
                query.append(InspectionActivity.ReportID);
                query.append(" AND CategoryNumber = ");
                query.append(ReportContent.get(CurrentCategory).getCategoryNumber());
                query.append(" AND SectionNumber = ");
                query.append(ReportContent.get(CurrentCategory).getSection(
                        CurrentSection).getSectionNumber());
                query.append(" AND ItemRef LIKE ? ");
                query.append("ORDER BY ItemPosition DESC;");

                // get details of the last child item in the Parent
                GenericRawResults<String[]> rc;
                // The trailing % turns the bound parameter into a prefix match on ItemRef.
                rc = dao.queryRaw(query.toString(), SearchString + "%");
                List<String[]> result = rc.getResults();

                if (result.size() > 0) {
                    // there are other child items
                    // use the returned value +1
                    nextItemPos = Integer.parseInt(result.get(0)[0]) + 1;
                } else {
                    // there are no child items -
                    // use the Parent Value
                    nextItemPos = parentItemPos;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                // If the lookup fails, the parent-based position is returned and no rows are
                // shifted.
                return parentItemPos;
            }

            // This must run after nextItemPos is known. "gt nextItemPos - 1" matches every row at
            // or after the new slot. With nextItemPos 5, rows at 5 and 6 move to 6 and 7, which
            // leaves 5 free. If the update fails, the position is still returned.
            try {
                // move all indexes under the selected item down by one
                UpdateBuilder<ReportItemHeader, Object> updateBuilder = dao
                        .updateBuilder();

                // build and run the query
                updateBuilder.where()
                        .eq("ReportID", ReportID).and()
                        .eq("CategoryNumber", ReportContent.get(CurrentCategory).getCategoryNumber()).and()
                        .eq("SectionNumber",ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber()).and()
                        .gt("ItemPosition", nextItemPos - 1);
                // The increment is evaluated by the database for each matched row, not from values
                // read into memory.
                updateBuilder.updateColumnExpression("ItemPosition", "ItemPosition+1");
                dao.update(updateBuilder.prepare());

            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return nextItemPos;
    }

    // get the next Item Reference for the next item
    private String getNextItenRef(Integer ItemNNum, Integer sectionNumber) {
        String ItemRefOptions = ReportContent.get(CurrentCategory)
                .getSection(CurrentSection).getItemRefOptions();

        String n_ItemRef = null;
        int offset = 0;
        Document dom = null;
        // check for template options in the section that contain information
        // about the item
        if (!TextUtils.isEmpty(ItemRefOptions)) {
            // if the options can not be parsed they are used as the reference pattern
            n_ItemRef = ItemRefOptions;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                String xmlRecords = ItemRefOptions;
                // Both this getBytes and the String built from the output use the platform default
                // charset, so the round trip keeps the same text.
                InputStream is = new ByteArrayInputStream(xmlRecords.getBytes());
                dom = db.parse(is);

                Node template = dom.getElementsByTagName("Template").item(0);
                // Without an Offset attribute, dom is cleared so the #OffsetIncrement# write-back
                // below is skipped.
                if (template.getAttributes().getNamedItem("Offset") != null) {
                    offset = Integer.parseInt(template.getAttributes()
                            .getNamedItem("Offset").getNodeValue());
                } else {
                    dom = null;
                }
                // The Template element's text is the reference pattern that the tokens are
                // replaced in.
                n_ItemRef = template.getTextContent();

            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                n_ItemRef = null;
                dom = null;
            }
            if (n_ItemRef.contains("CN")) {
                n_ItemRef = n_ItemRef.replace("CN", String
                        .valueOf(ReportContent.get(CurrentCategory)
                                .getCategoryNumber()));
            }
            if (n_ItemRef.contains("CP")) {
                // CP is the list index plus one. Category index 0 gives "1".
                n_ItemRef = n_ItemRef.replace("CP",
                        String.valueOf(CurrentCategory + 1));
            }
            if (n_ItemRef.contains("SN")) {
                n_ItemRef = n_ItemRef.replace("SN", String
                        .valueOf(ReportContent.get(CurrentCategory)
                                .getSection(CurrentSection)
                                .getSectionNumber()));
            }
            if (n_ItemRef.contains("SP")) {
                n_ItemRef = n_ItemRef.replace("SP", String
                        .valueOf(ReportContent.get(CurrentCategory)
                                .getSection(CurrentSection)
                                .getSectionPosition() + 1));
            }
            // Reads the last item in the section, so the section must already hold at least one
            // item.
            if (n_ItemRef.contains("II")) {
                n_ItemRef = n_ItemRef.replace("II",
                        String.valueOf(ReportContent.get(CurrentCategory)
                                .getSection(CurrentSection)
                                .getItemHeaderClass(ReportContent.get(CurrentCategory)
                                        .getSection(CurrentSection)
                                        .itemHeaderCounter() - 1)
                                .getItemID() + 1));
            }
            // IPE is tested before IP because "IP" also occurs inside "IPE". The else-if makes
            // sure only one of them is applied.
            if (n_ItemRef.contains("IPE")) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                        ConnectionsTable.DATABASE_LOCATION, null,
                        SQLiteDatabase.OPEN_READONLY);

                // Counts distinct non-conditional item names in the section, excluding field types
                // 37 and 38, and adds one. With 4 names the first candidate is 5.
                String sql_UnConditionedElements = "SELECT COUNT(DISTINCT ItemName) + 1 "
                        + "FROM ReportItemHeader AS RIH "
                        + "INNER JOIN ReportItem AS RI "
                        + "ON RIH.ReportID = ? AND RIH.SectionNumber = ? "
                        + "AND IsConditional = 0 AND RI.ReportID = RIH.ReportID "
                        + "AND RI.ItemID = RIH.ItemID "
                        + "AND FieldType NOT IN(37, 38)";
                String[] queryParams = {String.valueOf(ReportID),
                        String.valueOf(sectionNumber)};
                Cursor c = db.rawQuery(sql_UnConditionedElements, queryParams);
                c.moveToNext();
                Integer itemNumber = c.getInt(0);
                c.close();

                String ipeTemplate = n_ItemRef;
                boolean ItemRefFound = true;
                // The number keeps increasing until the generated reference is not already present
                // in the section. If 5 is taken, 6 is tried next.
                while (ItemRefFound) {

                    n_ItemRef = ipeTemplate.replace("IPE",
                            String.valueOf(itemNumber));
                    itemNumber++;

                    // check that the value does not already exist
                    Cursor itemRef_Cursor = db
                            .rawQuery(
                                    "SELECT 1 FROM ReportItemHeader WHERE ReportID = ? AND SectionNumber = ? AND ItemRef = ?",
                                    new String[] { String.valueOf(ReportID),
                                            String.valueOf(sectionNumber),
                                            n_ItemRef });
                    ItemRefFound = itemRef_Cursor.getCount() == 1;
                    itemRef_Cursor.close();

                }
                db.close();
            } else if (n_ItemRef.contains("IP")) {
                // The offset from the template is added to the caller's number. ItemNNum 3 with
                // Offset 10 gives 13.
                n_ItemRef = n_ItemRef.replace("IP",
                        String.valueOf((ItemNNum + offset)));
            }

            // This runs only when the template parsed and had an Offset. The current offset goes
            // into the reference, and offset + 1 is written back. With Offset="4", the reference
            // gets 4 and 5 is stored for the next call.
            if (dom != null && n_ItemRef.contains("#OffsetIncrement#")) {
                // record that the offset has been used from the offset value

                // put the offset into the ItemRef
                n_ItemRef = n_ItemRef.replace("#OffsetIncrement#", String.valueOf(offset));

                // increase offset value for next items
                dom.getElementsByTagName("Template").item(0).getAttributes()
                        .getNamedItem("Offset")
                        .setNodeValue(String.valueOf(offset + 1));
                dom.toString();

                // save the updated Results to the section Details
                try {
                    Transformer transformer = TransformerFactory.newInstance()
                            .newTransformer();
                    // Omitting the declaration stores only the element markup, in the same shape
                    // that is parsed next time.
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                            "yes");
                    DOMSource source = new DOMSource(dom);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    StreamResult result = new StreamResult(baos);
                    transformer.transform(source, result);
                    String updatedDoc = new String(baos.toByteArray());
                    baos.close();

                    ContentValues updateDetails = new ContentValues(1);
                    updateDetails.put("ItemRefOptions", updatedDoc);

                    // update the database
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(
                            ConnectionsTable.DATABASE_LOCATION, null,
                            SQLiteDatabase.OPEN_READWRITE);
                    // If saving fails, the reference returned still carries the offset, but the
                    // stored Offset is unchanged, so the next call gets the same value.
                    int count = db.update(
                            "ReportSections",
                            updateDetails,
                            "ReportID = ? AND SectionNumber = ?",
                            new String[] { String.valueOf(ReportID),
                                    String.valueOf(sectionNumber) });
                    db.close();
                    // The in-memory options are replaced only when exactly one section row was
                    // updated. This keeps memory and database in step.
                    if (count == 1) {
                        ReportContent.get(CurrentCategory)
                                .getSection(CurrentSection)
                                .setItemRefOptions(updatedDoc);
                    }
                } catch (Exception e) {
                    // failing to store the new offset is ignored
                }
            }
        }
        return n_ItemRef;
    }

    // close report and reset app
    private void closeReport() {
        // -1 is the value showCategorySectionDialog tests for (ReportID > -1) before opening
        // anything.
        ReportID = -1; // no report is selected
        CurrentCategory = -1; // no category has been displayed
        CurrentSection = -1; // no section has been displayed
        tv_ReportID.setText(getResources().getString(R.string.report_none));
        REPORT_STAGE = 0;
        REPORT_STAGE_NAME = "";
        ts_category.setText("");
        ts_section.setText("");

        // Setting this to null makes showCategorySectionDialog rebuild the list for the next
        // report.
        CategorySectionList = null; // reset Category Section List
        // set arrow buttons
        ((ImageButton) findViewById(R.id.im_mainRA)).setEnabled(false);
        ((ImageButton) findViewById(R.id.im_mainLA)).setEnabled(false);
        TemplateOptions = null;
        loadReportContent();

        // set display to default
        ll_menuButtons1.setVisibility(View.VISIBLE);
        ll_menuWelcome.setVisibility(View.VISIBLE);
        ll_menuButtons2.setVisibility(View.GONE);
        ll_menuList.setVisibility(View.GONE);

        // if GPS is available close it
        if (InspectionActivity.gps_signalReciver != null) {
            // Updates are stopped before the reference is dropped. The best location is cleared so
            // none carries over to the next report.
            InspectionActivity.gps_signalReciver.stopUpdates();
            InspectionActivity.gps_signalReciver = null;
            imGPS.setImageResource(R.drawable.gps_no_pos);
            ((InspectionAPP) this.getApplication()).setBestLocation(null);
        }

    }

    // create and display a dialog for selection a category or section
    public void showCategorySectionDialog(View v) {
        if (ReportID > -1) {
            if (CategorySectionList == null) {
                generateCategorySectionList();
            }

            SelectCategorySection dialog;
            // The static is reset before showing, so a dismiss without a selection leaves it at -1
            // and starts no background task.
            SelectedCat_Section = -1;
            dialog = new SelectCategorySection(this, CategorySectionList, 1);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (SelectedCat_Section != -1) {
                        new SectionCallback(SelectedCat_Section) {
                            @Override
                            public void onSectionSelected() {
                                // check arrow buttons
                                if (GlobalSectionPointer == 0) {
                                    ((ImageButton) InspectionActivity.this
                                            .findViewById(R.id.im_mainLA))
                                            .setEnabled(false);
                                } else {
                                    ((ImageButton) InspectionActivity.this
                                            .findViewById(R.id.im_mainLA))
                                            .setEnabled(true);
                                }
                                // The right arrow is disabled on the last index,
                                // MAX_GlobalSelectionPointer - 1. The left arrow is disabled on
                                // index 0.
                                if (GlobalSectionPointer == MAX_GlobalSelectionPointer - 1) {
                                    ((ImageButton) InspectionActivity.this
                                            .findViewById(R.id.im_mainRA))
                                            .setEnabled(false);
                                } else {
                                    ((ImageButton) InspectionActivity.this
                                            .findViewById(R.id.im_mainRA))
                                            .setEnabled(true);
                                }
                            }
                        }.selectSection(false);
                    }
                }
            });
            dialog.show();
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.error_report_none_open),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // generate the section and category lists for display
    final void generateCategorySectionList() {
        // Categories are tagged "c" and sections "s", followed by a running index over all
        // sections in all categories. Subsections advance the index even though they are not
        // listed. A category with sections x0 (top) and x1 (child), followed by another category,
        // gives c0, s0, c2, and so on. A category's tag equals the index of its first section.
        CategorySectionList = new ArrayList<TextSubtext>();
        int InsertPointer = 0;
        for (int i = 0; i < ReportContent.size(); i++) {
            CategoryClass tmpCat = ReportContent.get(i);

            // create text values for category
            CategorySectionList.add(new TextSubtext(tmpCat.getCategoryName(),
                    "c" + InsertPointer));

            // create text values for section
            for (int x = 0; x < tmpCat.getSectionCounter(); x++) {
                // Only top-level sections, those with ParentSectionNumber 0, are listed.
                if (tmpCat.getSection(x).getParentSectionNumber() == 0) {
                    String subDetails = "";
                    // The description is appended on a second line only when it is not blank.
                    if (!tmpCat.getSection(x).getSectionDescription().trim()
                            .equals("")) {
                        subDetails = "\n"
                                + tmpCat.getSection(x)
                                .getSectionDescription();
                    }
                    CategorySectionList.add(new TextSubtext(tmpCat
                            .getSection(x).getSectionName()
                            + subDetails, "s" + InsertPointer));
                }
                InsertPointer++;
            }
        }
    }

	private void loadListItems(){
		CategoryClass cc = ReportContent.get(CurrentCategory);
		SectionClass currentSection = ReportContent.get(CurrentCategory).getSection(CurrentSection);
		
		btnAddItem.setEnabled(currentSection.canAddQuestions);
		
		//add all child sections and sub usections to list
		ArrayList<SectionClass> subSections = new ArrayList<SectionClass>();
		if(ReportSubSections != null){
			for(int i =0; i < ReportSubSections.size();i++){
				if(ReportSubSections.get(i).getCategoryNumber() == cc.getCategoryNumber()){
					for(int n = 0; n < ReportSubSections.get(i).getSectionCounter();n++){
						if(ReportSubSections.get(i).getSection(n).getParentSectionNumber() == currentSection.getSectionNumber()) subSections.add(ReportSubSections.get(i).getSection(n));
					}
				}
			}
		}
		List<String[]> results;
	
		//get the items - this includes items in sub sections if there are any
		try {
			Dao<ReportItemHeader, Object> ritemData = getHelper().getReportItemHeaderDao();

			String query = "SELECT SubText, ItemName, ItemID, ItemPosition, ReportID, ReportItemHeaderID, SectionNumber, CategoryNumber, IsConditional, PhotoPrompt, ManQOptions, ItemRef, GuidanceNotes FROM ReportItemHeader WHERE ReportID = " + InspectionActivity.ReportID + " AND CategoryNumber = " + cc.getCategoryNumber() + " AND SectionNumber = " + currentSection.getSectionNumber() + " AND ISConditional <> 1 AND ItemName <> '' ORDER BY ItemPosition";
			if(subSections.size() > 0){
				String sections = String.valueOf(subSections.get(0).getSectionNumber());	
				for(int i = 1; i < subSections.size(); i++){
					sections += ", " + subSections.get(i).getSectionNumber();
				}
				// With sub-sections, join ReportSections so items are ordered by section position
				// first, then by item position. Unlike the simple query, a NULL IsConditional is
				// kept here, since "<> 1" alone drops NULL rows in SQL.
				query = "SELECT SubText, ItemName, ItemID, ItemPosition, RIH.ReportID, ReportItemHeaderID, RIH.SectionNumber, RIH.CategoryNumber, IsConditional, PhotoPrompt, ManQOptions, ItemRef, GuidanceNotes "
						+" FROM ReportItemHeader AS RIH INNER JOIN ReportSections ON RIH.ReportID = ReportSections.ReportID AND RIH.SectionNumber = ReportSections.SectionNumber "
						+"WHERE RIH.ReportID =" + InspectionActivity.ReportID + " AND RIH.CategoryNumber = " + cc.getCategoryNumber() + " AND ( RIH.SectionNumber = " + currentSection.getSectionNumber() + " OR RIH.SectionNumber IN (" + sections + ") ) "
						+"AND ( ISConditional IS NULL OR IsConditional <> 1 ) AND ItemName <> '' ORDER BY ReportSections.SectionPosition, ItemPosition";
			}
			// Each row is a String array in SELECT column order. The indexes used below (0
			// SubText, 2 ItemID, 4 ReportID, 6 SectionNumber, 10 ManQOptions and so on) break if
			// the column list is reordered.
			results = ritemData.queryForAllRaw(query).getResults();
		
			for(int i =0; i < results.size();i++){
				int tempint = Integer.parseInt(results.get(i)[2]);
				int repid = Integer.parseInt(results.get(i)[4]);
				int lsection = Integer.parseInt(results.get(i)[6]);
			
				//only apply the sub section to the item if it is one of the sub sections
				SectionClass useSection = null;
				// useSection stays null for items of the current section itself. If several
				// sub-sections match, the last one wins.
				if(subSections.size()>0){
					for(int n = 0; n < subSections.size(); n++){
						if(lsection == subSections.get(n).getSectionNumber()) useSection = subSections.get(n);
					}	
				}
			
				Dao<ReportItem, Object> ritemData1 = getHelper().getReportItemDao();
				QueryBuilder<ReportItem, Object> qb = ritemData1.queryBuilder();
				qb.where().eq("ReportID", InspectionActivity.ReportID).and().eq("ItemID", tempint);
				PreparedQuery<ReportItem> pq1 = qb.prepare();
				List<ReportItem> queryResults1 = ritemData1.query(pq1);
			
				//if questions are set already then don't display as they have been previously answered. loop through all fields for item and if fieldtype > 100 then its an image question that has already been answered
				boolean leaveout = false;
				boolean field_answered = false;
				boolean hiddentotal=false; // marks a hidden total field
				String fieldoptions="";
				// The loop stops at the first answered field, so an item counts as answered if any
				// one of its fields is answered.
				for(int x = 0;x < queryResults1.size() && field_answered == false; x++){
					// Any single field over 100 drops the whole item from the list.
					if(queryResults1.get(x).FieldType > 100){ //field type > 100 is a conditional image - if the report was set up by the user these will not be created anyway.
						leaveout = true;
					}
					else if(queryResults1.get(x).FieldType == 32 || queryResults1.get(x).FieldType == 37 || queryResults1.get(x).FieldType == 38){ //type text or numeric
						fieldoptions = queryResults1.get(x).FieldOptions;
						// items of these types hold the total for a category
						if (queryResults1.get(x).FieldType == 37 || queryResults1.get(x).FieldType == 38) {

							hiddentotal=true;
						}
					} else if(queryResults1.get(x).FieldType == 22 && (queryResults1.get(x).FieldOptions != null && queryResults1.get(x).FieldOptions.equals("ListItem")) ){ //list item
						fieldoptions = "ListItem";
						field_answered = (queryResults1.get(x).FieldAnswer.equals("true"));
					} else if(queryResults1.get(x).FieldType == 2){ //field type image question - this is not set up upfront but when a photo is taken. so need to look up reportphoto
						// A separate read-only connection is opened for each photo question and
						// closed straight after the count.
						SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION,null, SQLiteDatabase.OPEN_READONLY);
						String sql = "SELECT COUNT(*) FROM ReportPhoto WHERE ReportID = ? AND ItemID = ?";
						Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(InspectionActivity.ReportID), String.valueOf(queryResults1.get(x).ItemID)} );
						// An empty cursor counts as not answered.
						field_answered = cursor.moveToNext() && (cursor.getInt(0) > 0);
						cursor.close();
						db.close();
					}
					// These types set their answered state above (or never), so skip the generic
					// check. Every other type, including 32, 37 and 38, is answered when its
					// FieldAnswer is non-empty.
					if((queryResults1.get(x).FieldType == 22 && queryResults1.get(x).FieldOptions != null && queryResults1.get(x).FieldOptions.equals("ListItem")) || queryResults1.get(x).FieldType == 34 || queryResults1.get(x).FieldType == 35  || queryResults1.get(x).FieldType == 40 || queryResults1.get(x).FieldType == 2 || queryResults1.get(x).FieldType == 41) continue;
					field_answered = queryResults1.get(x).FieldAnswer.length() >0;
				}
			
				if(!leaveout){
					//get question text
					//strip the formatting from the text when the section type = heading (8)
					
					String question = results.get(i)[0];
					// Heading sections (type 8) show plain text, so underline, bold, italic and
					// font tags are removed.
					if((lsection == currentSection.getSectionNumber() && currentSection.getSectionType() == 8) || (useSection != null && lsection == useSection.getSectionNumber() && useSection.getSectionType() == 8)) question = question.replace("<u>", "").replace("</u>", "").replace("<b>", "").replace("</b>", "").replace("<i>", "").replace("</i>", "").replaceAll("<font color=[[#][a-z][A-Z][0-9]]*>", "").replace("</font>", "");
				
					//check for the ManQ options
					String manQXML = results.get(i)[10];
					boolean manQ = false, manQByQuestion = false;
					short[][] manQCellPositions = null;
					if(manQXML != null && manQXML.length() > 0){
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc = builder.parse(new ByteArrayInputStream(manQXML.getBytes()));
				
						Node manQNode = doc.getElementsByTagName("ManQ").item(0);
					
						// The XML must contain a ManQ element with an Enabled attribute. Otherwise
						// the exception is caught below and the remaining items are not loaded.
						manQ = manQNode.getAttributes().getNamedItem("Enabled").getNodeValue().equals("True");
						if(manQ){
							manQByQuestion = (manQNode.getAttributes().getNamedItem("ByQuestion") != null && manQNode.getAttributes().getNamedItem("ByQuestion").getNodeValue().equals("True"));
						
							//for these reports the answered state comes from the report items, for all others from the ManQ node
							if(!ReportTitle.equals("PUWER RISK ASSESSMENT") && !ReportTitle.equals("PUWER RISK ASSESSMENT V2") && !ReportTitle.equals("Annual Property Inspection") && !ReportTitle.equals("Legionella Risk Assessment")&& !ReportTitle.equals("Annual Property Inspection V2")&& !ReportTitle.equals("Property Inspection V3")) field_answered = manQNode.getAttributes().getNamedItem("Answered").getNodeValue().equals("True");
						
							//Check for subquestion positions 
							NodeList ls = manQNode.getChildNodes();
							for(int x = 0; x < ls.getLength(); x++){
								if(ls.item(x).getNodeName().equals("ManQSubQs")){
								
									final NodeList subQLs = ls.item(x).getChildNodes();
								
									//work out how many positions for questions
									int ii = subQLs.getLength();
									// Start with one row per sub-question and subtract one for
									// each node that a later node shares its GroupID with, so each
									// group counts once. For example, GroupIDs 5, 5 and none give
									// 3 - 1 = 2 rows.
									for(int n = 0; n < subQLs.getLength(); n++){
										if(subQLs.item(n).getAttributes().getNamedItem("GroupID") == null) continue; //not included in a group so no need to do any calculations
										short groupid = Short.parseShort(subQLs.item(n).getAttributes().getNamedItem("GroupID").getNodeValue());
										for(int m = n + 1; m < subQLs.getLength(); m++){
											if(subQLs.item(m).getAttributes().getNamedItem("GroupID") == null) continue;
											if(Short.parseShort(subQLs.item(m).getAttributes().getNamedItem("GroupID").getNodeValue()) == groupid) { ii--; break; }
										}
									}
								
									manQCellPositions = new short[ii][];
									int count = 0;
									for(int n = 0; n < subQLs.getLength(); n++){
										if(subQLs.item(n).getAttributes().getNamedItem("GroupID") == null){
											manQCellPositions[count] = new short[1];
											manQCellPositions[count][0] = Short.parseShort(subQLs.item(n).getAttributes().getNamedItem("CellPos").getNodeValue());
											count++;
										}else{								
											short groupid = Short.parseShort(subQLs.item(n).getAttributes().getNamedItem("GroupID").getNodeValue());
										
											//get cell position for current question
											List<Short> cellpos = new ArrayList<Short>();
											cellpos.add(Short.parseShort(subQLs.item(n).getAttributes().getNamedItem("CellPos").getNodeValue()));
										
											//find any others in group
											for(int m = n+1; m < subQLs.getLength(); m++){
												if(subQLs.item(m).getAttributes().getNamedItem("GroupID") == null) continue;
												if(Short.parseShort(subQLs.item(m).getAttributes().getNamedItem("GroupID").getNodeValue()) == groupid) cellpos.add(Short.parseShort(subQLs.item(m).getAttributes().getNamedItem("CellPos").getNodeValue()));
											}
											manQCellPositions[count] = new short[cellpos.size()];
										
											for(int m = 0; m < cellpos.size(); m++){
												manQCellPositions[count][m] = cellpos.get(m);
											}
											// Jump past the rest of the group just read. This
											// relies on members of one group following each other
											// directly in the XML.
											n = n + cellpos.size() - 1;
											count++;
										}
									}
								
									// Only the first ManQSubQs node is used.
									break;
								}
							}
						
						}
					
					}

					// hidden total fields are not added to the list
					// add item
					if (!hiddentotal) {
						int sectionType = currentSection.getSectionType();
						// An item from a sub-section takes that sub-section's type and is added
						// both to the sub-section and to the current section.
						if (useSection != null && lsection == useSection.getSectionNumber()) {
							sectionType = useSection.getSectionType();
							useSection.addItemHeader(new ItemHeaderClass(repid, tempint, results.get(i)[1], question, field_answered, lsection, sectionType, fieldoptions, manQ, manQByQuestion, manQCellPositions, results.get(i)[11], results.get(i)[12], Integer.parseInt(results.get(i)[3]), useSection));
						}
						currentSection.addItemHeader(new ItemHeaderClass(repid, tempint, results.get(i)[1], question, field_answered, lsection, sectionType, fieldoptions, manQ, manQByQuestion, manQCellPositions, results.get(i)[11], results.get(i)[12], Integer.parseInt(results.get(i)[3]), currentSection));
					}
					else {
						// The list is created on first use. Entries record the current section,
						// not the sub-section the item came from.
						if (HiddenTotals == null) HiddenTotals = new ArrayList<TextRange>();
						HiddenTotals.add (new TextRange(cc.getCategoryNumber(), currentSection.getSectionNumber(), tempint, fieldoptions));
				}

				}
			
			}
		
		} catch (SQLException e) {
			// Errors are only printed. Items added before the failure stay in their sections.
			e.printStackTrace();
		}catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Rebuilds ReportContent and ReportSubSections from the database. Both lists must exist before
	 * the call.
	 */
	private void loadReportContent() {	// Loads the report and sections names.  Doesn't necessarily load the questions for particular section.
		// ******************************************
		// Clear and Load all categories and sections
		// ******************************************
		ReportContent.clear();
		ReportSubSections.clear();
		// Nulled so nothing built for a previous report is reused.
		HiddenTotals = null;
		CategorySectionList = null;

		
		if (ReportID == -1)	// No inspection ID
			return;
		
		List<ReportCategories> reportCategories = null;
		List<ReportSections> reportSections = null;
		try {
			Dao<ReportCategories, Object> reportCategoriesDao =  getHelper().getReportCategoriesDao();
			Dao<ReportSections, Object> reportSectionsDao =  getHelper().getReportSectionsDao();

			QueryBuilder<ReportCategories, Object> reportCategoriesQB =  reportCategoriesDao.queryBuilder();
			reportCategoriesQB.where().eq("ReportID", ReportID);
			reportCategoriesQB.orderBy("CategoryPosition", true);

			PreparedQuery<ReportCategories> preparedQuery = reportCategoriesQB.prepare();
			reportCategories = reportCategoriesDao.query(preparedQuery);
			
			// Filter out hidden sections
			QueryBuilder<ReportSections, Object> reportSectionsQB =  reportSectionsDao.queryBuilder();
			Where<ReportSections, Object> sectionsWhere = reportSectionsQB.where();
			// Hidden may be NULL, and in SQL a NULL compared with true is never true, so ne()
			// alone would drop sections that never had Hidden set; the first branch keeps them.
			sectionsWhere.or(
				sectionsWhere.and(
					sectionsWhere.eq("ReportID", ReportID),
					sectionsWhere.isNull("Hidden")),
				sectionsWhere.and(
					sectionsWhere.eq("ReportID", ReportID),
					sectionsWhere.ne("Hidden", true)));
			reportSectionsQB.orderBy("SectionPosition", true);

			PreparedQuery<ReportSections> preparedQuerySS = reportSectionsQB.prepare();
			reportSections = reportSectionsDao.query(preparedQuerySS);
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
			
		// If either query failed, both lists stay empty and MAX_GlobalSelectionPointer keeps its
		// previous value.
		if ( (reportCategories != null) && (reportSections != null) ) { // Proceed if both lists are not null
			try {
				MAX_GlobalSelectionPointer = 0;
				
				for (int i = 0; i < reportCategories.size(); i++) {
								
					int categoryNumber = reportCategories.get(i).CategoryNumber;
					String categoryName = reportCategories.get(i).CategoryName;
					String categoryDescription = reportCategories.get(i).CategoryDescription;
	
					// Two buffers for the same category, one collecting top-level sections and the
					// other sub-sections.
					CategoryClass categoryBuffer = new CategoryClass(categoryNumber, categoryName, categoryDescription, reportCategories.get(i).CategoryPosition);
					CategoryClass subCategoryBuffer = new CategoryClass(categoryNumber, categoryName, categoryDescription, reportCategories.get(i).CategoryPosition);

					for (int ii = 0; ii < reportSections.size(); ii++) {
						if (reportSections.get(ii).CategoryNumber == categoryNumber) {
							int sectionNumber = reportSections.get(ii).SectionNumber;
							String sectionName = reportSections.get(ii).SectionName;
							String sectionDescription = reportSections.get(ii).SectionDescription;
							int type = reportSections.get(ii).SectionType;
							
							// Sub-Sections
							int parentNumber = 0;
							// ReportTitle must be set before loading.
							if ( (ReportTitle.equals("PUWER RISK ASSESSMENT")) || (ReportTitle.equals("PUWER RISK ASSESSMENT V2")) )
								parentNumber = 0;	// PUWER does not use Sub-Sections
							else
								parentNumber = reportSections.get(ii).ParentSectionNumber;

							SectionClass sectionBuffer = null;
							SectionClass subSectionBuffer = null;
							if (parentNumber > 0) {
								subSectionBuffer = new SectionClass(sectionNumber,
										reportSections.get(ii).SectionPosition,
										sectionName,
										sectionDescription,
										type,
										reportSections.get(ii).ItemRefOptions,
										reportSections.get(ii).ParentSectionNumber,
										reportSections.get(ii).CalcIDIncrementOptions,
										reportSections.get(ii).CalcIDMaxValues,
										reportSections.get(ii).DictionaryListName,
										categoryBuffer);
							} else {
								sectionBuffer = new SectionClass(sectionNumber,
										reportSections.get(ii).SectionPosition,
										sectionName,
										sectionDescription,
										type,
										reportSections.get(ii).ItemRefOptions,
										parentNumber,
										reportSections.get(ii).CalcIDIncrementOptions,
										reportSections.get(ii).CalcIDMaxValues,
										reportSections.get(ii).DictionaryListName,
										categoryBuffer);
							}
							
							if (parentNumber == 0) {
								if (!sectionBuffer.isAppHidden) {
									categoryBuffer.addSection(sectionBuffer);
									// Only visible top-level sections count towards navigation;
									// sub-sections do not.
									MAX_GlobalSelectionPointer++;
								}
							} else {
								if (!subSectionBuffer.isAppHidden) {
									subCategoryBuffer.addSection(subSectionBuffer);
								}
							}
						}
					}

					ReportContent.add(categoryBuffer);
					// Only categories with sub-sections are added here, so indexes in this list
					// need not match ReportContent.
					if (subCategoryBuffer.getSectionCounter() > 0)	// There is at least one Sub-Section associated with the Category
						ReportSubSections.add(subCategoryBuffer);
				}
				// Keeps the pointer in range after a reload. With no visible sections it becomes
				// -1.
				if (GlobalSectionPointer >= MAX_GlobalSelectionPointer)
					GlobalSectionPointer = MAX_GlobalSelectionPointer - 1;

			} catch (Exception e) {
				e.printStackTrace();
			    new ErrorDialog(this, e.toString());
			}
		}
	
	}

	
	/**
	 * Evaluates one item's calculation options, writes the result to its FieldAnswer and returns
	 * {response, notes}. A SQLException is printed and the values built so far are returned.
	 */
	public static String[] processCalculations(InspectionDatabaseHelper helper, int itemID, int subQuestionPosition, String myResponse, String myNotes, String calcOptions) {
		String[] returnable = {myResponse, myNotes};	// Response, Notes
		
		String queryString;
		
		// Empty options return response and notes unchanged without touching the database.
		if (calcOptions.length() > 0) {
			try {
				int ptr = 2;
				Dao reportItemDao =  helper.getReportItemDao();
				
				// ****************************************
				// Perform calculations based upon IDs only
				// Populate Grouped Calculation input array
				// ****************************************
				queryString = 						"SELECT RI.FieldOptions" +
													", RI.FieldAnswer" +
													", RI.ItemID" +
													", RIH.IsConditional" +
												" FROM reportitem AS RI" +
												" INNER JOIN reportitemheader AS RIH ON RI.ReportID = RIH.ReportID AND RI.ItemID = RIH.ItemID" +
												" WHERE RI.ReportID = '" + ReportID + "' ";
				
				// Skip a leading #...# header of the calculation options
				String subKey_Calculations = calcOptions;
				// Any options starting with '#' lose their first #...# token, e.g. "#R#(#A#+#B#)"
				// becomes "(#A#+#B#)". Starting the scan at index 2 means the token holds at least
				// one character.
				if (subKey_Calculations.charAt(0) == '#') {
					while (subKey_Calculations.charAt(ptr) != '#')
						ptr++;
					subKey_Calculations = subKey_Calculations.substring(ptr+1);
				}
				
				ArrayList<GroupedCalcInput> inputValues = new ArrayList<GroupedCalcInput>();
					
				for (ptr = 0; ptr < subKey_Calculations.length(); ptr++) {
					if (subKey_Calculations.charAt(ptr) == '#') {
						// An opening '#' with no closing one throws
						// StringIndexOutOfBoundsException, which reaches the caller because only
						// SQLException is caught here.
						int ptr2 = ptr + 2;
						while (subKey_Calculations.charAt(ptr2) != '#')
							ptr2++;
		
						String currentSubKey = subKey_Calculations.substring(ptr, ptr2);
		
						// A key without a dot looks for its children, so "#A" matches "#A.%". A
						// dotted key must be followed by '#', so "#A.1" matches "#A.1#%".
						String likePattern = (currentSubKey.split("\\.").length == 1) ? currentSubKey + ".%"
																				: currentSubKey + "#%";
		
						// Ordered by ItemID, so the lowest ItemID starts the group.
						GenericRawResults<String[]> rss = reportItemDao.queryRaw(queryString + "AND ( RI.FieldOptions LIKE ? ) ORDER BY RI.ItemID ASC", likePattern);
						List<String[]> calculationItemList = rss.getResults();	// Gets the result of select
						
						// Check if this is a result with children only and invert the search criteria with wildcard
						if ( (calculationItemList.size() == 0) && (currentSubKey.split("\\.").length == 1) ) {
							queryString = "SELECT RI.FieldOptions" +
									", RI.FieldAnswer" +
									", RI.ItemID" +		// Keeps IsConditional at index 3 for the loop below
									", RIH.IsConditional" +
								" FROM reportitem AS RI" +
								" INNER JOIN reportitemheader AS RIH ON RI.ReportID = RIH.ReportID AND RI.ItemID = RIH.ItemID" +
								" WHERE RI.ReportID = '" + ReportID + "' " + 
								"AND ( RI.FieldOptions LIKE ? ) ORDER BY RI.ItemID ASC";
							
							// An undotted key with no children falls back to matching the key
							// itself, "#A#%".
							rss = reportItemDao.queryRaw(queryString, currentSubKey + "#%");
							calculationItemList = rss.getResults();	// Gets the result of select
						}
						
						if (calculationItemList.size() > 0) {
							// Drops the leading '#' so the key compares with item keys, which have
							// none.
							currentSubKey = currentSubKey.substring(1);
		
							// Captured before the add, so later rows append to the group the first
							// row creates.
							int calculationInputIndex = inputValues.size();
		
							for (int index0 = 0; index0 < calculationItemList.size(); index0++) {
								// Determine if the sub-key is a member of the calculation
								int ptr3 = 3;
								String currentItemsubKey = null;
								while (ptr3 < calculationItemList.get(index0)[0].length()) {
									if (calculationItemList.get(index0)[0].charAt(ptr3) == '#') {
										// The item key is FieldOptions between the leading '#' and
										// the first '#' at index 3 or later, e.g. "#A.2#..." gives
										// "A.2".
										currentItemsubKey = calculationItemList.get(index0)[0].substring(1, ptr3);
										break;
									}
									ptr3++;
								}
		
								// The first item starts a new grouped input
								if (index0 == 0) {
									// Each answer is quoted, and an empty one becomes a quoted
									// space. Answers 3 and empty give the value "3"," ".
									String currentValue;
									if (calculationItemList.get(index0)[1].equals(""))
										currentValue = "\" \"";
									else
										currentValue = "\"" + calculationItemList.get(index0)[1] + "\"";
									// Visible unless IsConditional is "0".
									boolean currentVisibility = !calculationItemList.get(index0)[3].equals("0");
									inputValues.add(new GroupedCalcInput(currentSubKey, currentValue, currentVisibility));
								} else {
									// Only rows whose key before the dot equals the group key join
									// it, so "A.2" joins group "A".
									if (currentItemsubKey.split("\\.")[0].equals(currentSubKey)) {
										String currentValue;
										if (calculationItemList.get(index0)[1].equals(""))
											currentValue = "\" \"";
										else
											currentValue = "\"" + calculationItemList.get(index0)[1] + "\"";
										inputValues.get(calculationInputIndex).Value += ("," + currentValue);
										
										boolean currentVisibilityGroupItem = !calculationItemList.get(index0)[3].equals("0");
											// Hidden sub-values of Legionella still count in Calculations
											currentVisibilityGroupItem = currentVisibilityGroupItem && (!ReportTitle.equals("Legionella Risk Assessment"));
										// Flags are added in the same order as the values appended
										// above.
										inputValues.get(calculationInputIndex).Hidden.add(currentVisibilityGroupItem);
									}
								}
							}
		
							// Base query for the following sub-keys, which append their LIKE
							// clause to it. This also replaces the query the fallback built with
							// its clause already included.
							queryString = "SELECT RI.FieldOptions" +
											", RI.FieldAnswer" +
											", RI.ItemID" +
											", RIH.IsConditional" +
										" FROM reportitem AS RI" +
										" INNER JOIN reportitemheader AS RIH ON RI.ItemID = RIH.ItemID" +
										" WHERE RI.ReportID = '" + ReportID + "' " + 
										"AND RIH.ReportID = '" + ReportID + "' ";
						} else
							break;	// No items for this sub-key: stop collecting inputs
		
						ptr = ptr2;	// Continue after the closing '#'
					}
				}
		
				GroupedCalcInput[] calculationInputArray = new GroupedCalcInput[inputValues.size()];
				inputValues.toArray(calculationInputArray);
				
				// ************************************************
				// The queue is now ready - perform the calculation
				// and assign the value to current Item Field Answer
				// ************************************************
				String calcResult = "";
				if (inputValues.size() > 0) {
					calcResult = Calculation.calc(subKey_Calculations, calculationInputArray);	// Requires at least one input value

				}
				
				// ***************************************
				// Populate Item Field Answer with Calc ID
				// with checks for special case REPORTS
				// ***************************************
				QueryBuilder<ReportItem, Object> reportItemQB =  reportItemDao.queryBuilder();
				// A position of 0 or less matches every row of the item, and only the first row is
				// updated.
				if (subQuestionPosition > 0)
					reportItemQB.where().eq("ReportID", ReportID).and().eq("ItemID", itemID).and().eq("SubQuestionPosition", subQuestionPosition);
				else
					reportItemQB.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
				List<ReportItem> calculationItemList = reportItemDao.query(reportItemQB.prepare());
				
				// Bands are tested in order, so exactly 75 is Cat 2. Returning here means the
				// result gets no " = " suffix and no rounding, prefix or suffix. An empty result
				// falls through to the general path.
				if (ReportTitle.equals("Site Audit Record")) {
					if (calcResult.length() != 0) {
						if (Double.parseDouble(calcResult) < 49.0) {
							returnable[0] = "Score = " + String.format("%.2f", Double.parseDouble(calcResult)) + "%\n\nCat 1: < 49%";
							returnable[1] = "Stop operations immediately, make the site safe, inform the H/S manager and follow incident reporting procedures.";
						} else if ( (Double.parseDouble(calcResult) >= 50.0) && (Double.parseDouble(calcResult) <= 75.0) ) {
							returnable[0] = "Score = " + String.format("%.2f", Double.parseDouble(calcResult)) + "%\n\nCat 2: 50% - 75%";
							returnable[1] = "Resulting actions to be completed within a maximum of 3 working days or ASAP.";
						} else if ( (Double.parseDouble(calcResult) >= 75.0) && (Double.parseDouble(calcResult) <= 95.0) ) {
							returnable[0] = "Score = " + String.format("%.2f", Double.parseDouble(calcResult)) + "%\n\nCat 3: 75% - 95%";
							returnable[1] = "Resulting actions to be completed within a maximum of 7 working days.";
						} else if (Double.parseDouble(calcResult) > 95.0) {
							returnable[0] = "Score = " + String.format("%.2f", Double.parseDouble(calcResult)) + "%\n\nCat 4: Pass > 95%";
							returnable[1] = "Pass no further action required.";
						}
						
						if (calculationItemList.size() > 0) {
							calculationItemList.get(0).FieldAnswer = returnable[0] + "\n" + returnable[1];
							reportItemDao.update(calculationItemList.get(0));
						}
						return returnable;
					}
				}
				
				if (calculationItemList.size() > 0) {
					// Anything not starting with a digit or '-' is stored as an empty answer.
					String filteredResult = "";
					if (calcResult.length() != 0)
						if (Character.isDigit(calcResult.charAt(0)) || (calcResult.charAt(0) == '-'))	// Valid numeric Calc Result
							filteredResult = calcResult;
					calculationItemList.get(0).FieldAnswer = filteredResult;
					reportItemDao.update(calculationItemList.get(0));
					
					
					// Update result with predefined suffix and prefix if applicable
					if ( (calcResult.length() != 0) && (calculationItemList.get(0).SubQuestionXML != null) && (!calculationItemList.get(0).SubQuestionXML.isEmpty()) ) {
						try { // Obtain sub-Question appearance options
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							try {
								factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);	// No DTDs or external entities
							} catch (ParserConfigurationException e) {
								factory.setExpandEntityReferences(false);	// Parser without this feature
							}
							DocumentBuilder builder = factory.newDocumentBuilder();
							ByteArrayInputStream xmlInput = new ByteArrayInputStream(calculationItemList.get(0).SubQuestionXML.getBytes());
							Document doc = builder.parse(xmlInput);
							
							if (doc.getElementsByTagName("Properties").getLength() > 0) {
								NodeList nodesProperties = doc.getElementsByTagName("Properties").item(0).getChildNodes();
								for(int index0 = 0; index0 < nodesProperties.getLength(); index0++) {
									
									String currentPrefix = "";
									String currentSuffix = "";
									
									// Split the result into prefix, number and suffix
									int pp = 0;
									boolean delim = false;
									byte delimCount = 0;
									while (pp < calcResult.length()) {
										if (!Character.isDigit(calcResult.charAt(pp))) {
											if ( (delim) && ((delimCount == 0) && (calcResult.charAt(pp) == '.')) ) {
												delimCount++;
												++pp;
												continue;
											}
											if (delim) {
												currentSuffix = calcResult.substring(pp);
												break;
											} else if (calcResult.charAt(pp) == '-') {
												if ( (pp + 1 < calcResult.length()) && (Character.isDigit(calcResult.charAt(pp + 1))) ) {
													currentPrefix = calcResult.substring(0, pp);
													delim = true;
												}
											}
										} else if (!delim) {
											currentPrefix = calcResult.substring(0, pp);
											delim = true;
										}
										++pp;
									}
									// Each child of Properties is read as an element whose first
									// attribute names the property and whose text is its value.
									String subNodeAttribute = nodesProperties.item(index0).getAttributes().item(0).getNodeValue();
									String subNodeValue = nodesProperties.item(index0).getTextContent();
									
									if (subNodeAttribute.equals("RoundUp")) {
										int decPoints = 0;
										try {
											decPoints = Integer.parseInt(subNodeValue);
										} catch (NumberFormatException ex) {
											ex.printStackTrace();
										}
										// Example: decPoints 2 builds "#.##", and with CEILING
										// 2.341 becomes "2.35" and -2.349 becomes "-2.34". An
										// unparsable value leaves decPoints at 0 and the pattern
										// "#", so 2.1 becomes "3".
										String decPlacesPower = "#" + ((decPoints > 0) ? "." : "");
										for (pp = 0; pp < decPoints; pp++) {
										    decPlacesPower += "#";
										}
										
										DecimalFormat df = new DecimalFormat(decPlacesPower);
										df.setRoundingMode(RoundingMode.CEILING);
										calcResult = df.format(Double.parseDouble(calcResult.substring(currentPrefix.length(), calcResult.length() - currentSuffix.length())));
										calcResult = currentPrefix + calcResult + currentSuffix;
										
										
										filteredResult = "";
										if (calcResult.length() != 0)
											if (Character.isDigit(calcResult.charAt(0)) || (calcResult.charAt(0) == '-'))	// Valid numeric Calc Result
												filteredResult = calcResult;
										calculationItemList.get(0).FieldAnswer = filteredResult;
										reportItemDao.update(calculationItemList.get(0));
									} else if ( (subNodeAttribute.equals("Suffix")) || (subNodeAttribute.equals("StoredSuffix")) ) {
											calcResult = currentPrefix + calcResult.substring(currentPrefix.length(), calcResult.length() - currentSuffix.length()) + subNodeValue;
											// Plain Suffix or Prefix change only the returned
											// text; the Stored forms also save it in FieldAnswer.
											if (subNodeAttribute.equals("StoredSuffix")) {
												calculationItemList.get(0).FieldAnswer = calcResult;
												reportItemDao.update(calculationItemList.get(0));
											}
									} else if ( (subNodeAttribute.equals("Prefix")) || (subNodeAttribute.equals("StoredPrefix")) ) {
											calcResult = subNodeValue + calcResult.substring(currentPrefix.length(), calcResult.length() - currentSuffix.length()) + currentSuffix;
											if (subNodeAttribute.equals("StoredPrefix")) {
												calculationItemList.get(0).FieldAnswer = calcResult;
												reportItemDao.update(calculationItemList.get(0));
											}
									}
								}
							}
							
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						}
					}
				}
				// The response always ends with " = " and the result, even when the result is
				// empty or was rounded or decorated above.
				returnable[0] += (" = " + calcResult);
					
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	
	return returnable;
	}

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
						// The titles and the three permission flags are reset before the report
						// options are read, so a report without these options does not keep the
						// previous report's titles or permissions.
						ReviewTitle = getString(R.string.words_review);
						ActionLogTitle = getString(R.string.action_log);
						EditGroupTitle = getString(R.string.category_edit);
						canDeleteCats = true;
						canRenameCats = true;
						canDuplicateQuestions = true;
						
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
									SectionCallback BT = new SectionCallback(0) { @Override public void onSectionSelected() { } };
									BT.selectSection(false);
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
									
									if(CurrentSection+1<ReportContent.get(CurrentCategory).getSectionCounter())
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
										SectionCallback BackT = new SectionCallback(GlobalSectionPointer) { @Override public void onSectionSelected() { } };
										CurrentSection = -1;				
										BackT.selectSection(true);
									}
									else
									{
										
										SectionCallback BT = new SectionCallback(GlobalSectionPointer) { @Override public void onSectionSelected() { } };
										BT.selectSection(true);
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
																								
								SectionCallback BackT = new SectionCallback(GlobalSectionPointer) { @Override public void onSectionSelected() { } };
								BackT.selectSection(false);
								
								
							}
							else if(Operation.equals("SaveWithSectionChange"))
							{
								loadReportContent();
								SectionCallback BackT = new SectionCallback(GlobalSectionPointer) { @Override public void onSectionSelected() { } };
								CurrentSection = -1;				
								BackT.selectSection(ReportTitle.equals("Site Audit Record"));
								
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
						SectionCallback BackT = new SectionCallback(GlobalSectionPointer) { @Override public void onSectionSelected() { } };
						BackT.selectSection(false);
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

    // Builds the item rows of the current section, with click and long-press handling for each row.
    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 until a report is open, a category and a section are selected, and the
            // current category has sections.
            if (ReportID > 0) {
                if (CurrentCategory > -1 && CurrentSection > -1 && ReportContent.size() > 0) {
                    if (ReportContent.get(CurrentCategory).getSectionCounter() > 0) {
                        return ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter();
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

		@Override
		public long getItemId(int position) {
			return position;
		}

        /**
         * Three kinds of row come from the item's field options. An empty value is an ordinary
         * item that opens an editor. "ListItem" is a checkbox toggled in place. Any other value is
         * a grey header row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemRowHolder holder;

            // Header rows hide iv_isr_row and get a grey background, and the reuse branch never
            // resets these. A view whose holder is marked checked is therefore thrown away and
            // inflated again.
            if ((convertView != null && convertView.getTag() != null && ((ItemRowHolder) convertView.getTag()).checked)|| convertView == null) {
                convertView = LayoutInflater.from(InspectionActivity.this).inflate(R.layout.main_list_view_row, null);

                holder = new ItemRowHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.subTextView = (TextView)convertView.findViewById(R.id.tv_subtext);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_mlv);

                convertView.setTag(holder);
            } else {

                holder = (ItemRowHolder) convertView.getTag();
                // A reused view starts as a non-header row. The default branch below marks it
                // again if it is still a header.
                holder.checked = false;
            }

            String strType = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getFieldOptions();

            if (!TextUtils.isEmpty(strType)){

                switch (strType) {
                    case "ListItem":
                        holder.checkBox.setVisibility(View.VISIBLE);
                        final CheckBox checkBox = holder.checkBox;
                        convertView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                checkBox.setChecked(!checkBox.isChecked());
                                ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).setAnswer(checkBox.isChecked());
                                // Opens its own connection for this single update and closes it
                                // straight after, outside the ORMLite helper.
                                SQLiteDatabase cabinetBase = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
                                // The value is stored as the text "true" or "false". The
                                // FieldOptions condition limits the update to the list-item field
                                // of this item.
                                cabinetBase.execSQL("UPDATE ReportItem SET FieldAnswer = ? WHERE ReportID = ? AND ItemID = ? AND FieldOptions = 'ListItem'", new Object[]{checkBox.isChecked()? "true" : "false", ReportID, ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID()});
                                cabinetBase.close();
                            }
                        });
                        break;

                    default:
                        // This is the same holder object already attached to convertView. Setting
                        // checked makes the next reuse of this view inflate a fresh row.
                        holder = (ItemRowHolder)convertView.getTag();
                        holder.checked = true;
                        convertView.findViewById(R.id.iv_isr_row).setVisibility(View.GONE);
                        convertView.setBackgroundColor(Color.LTGRAY);
                        // The subtext line is shown on header rows only for this report title.
                        if (InspectionActivity.ReportTitle.equals("Site Audit Record")) {
                            holder.subTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

            }

            String subText = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).SubTextDisplayed;
            boolean answer = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).isAnswer();
            final String strItemRef = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemRef();
            final String nameToDisplay = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).ItemNameDisplayed;
            final SpannableString nameDisplay;
            // Only the reference is bold. For example, ref "1.2" and name "Doors" give
            // "1.2\nDoors" with the span over characters 0 to 3.
            if (!TextUtils.isEmpty(strItemRef)){
                String title = strItemRef + '\n'+nameToDisplay;
                nameDisplay = new SpannableString(title);
                StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                nameDisplay.setSpan(boldSpan,0, strItemRef.length(),0);
            } else {
                nameDisplay = new SpannableString(nameToDisplay);
            }

            if (holder.nameView != null) {
                holder.nameView.setText(nameDisplay);
            }
            if (holder.subTextView != null) {
                holder.subTextView.setText(subText);
            }

            // setChecked does not fire the row's click listener, so showing the stored answer
            // writes nothing back.
            if (holder.checkBox != null) {
                holder.checkBox.setChecked(answer);
            }

            // Only rows with no field options, in sections whose type is not 8, open an editor.
            // ListItem rows keep the toggle listener set above and skip both branches.
            if (TextUtils.isEmpty(strType) && ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getSectionType() != 8) {
                holder.checkBox.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle extras = new Bundle();
                        extras.putInt("ReportID", InspectionActivity.ReportID);
                        extras.putString("ReportTitle", InspectionActivity.ReportTitle);
                        extras.putString("ReportReference", InspectionActivity.ReportReference);
                        // An empty EditMode is what this screen always sends.
                        extras.putString("EditMode", "");
                        extras.putBoolean("bDataAnswer_checkBoxHeader", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).isAnswer());
                        extras.putInt("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID());
                        extras.putInt("ItemPosition", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemPosition());
                        extras.putShort("SectionNumber", (short) ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber());
                        extras.putShort("CategoryNumber", (short) ReportContent.get(CurrentCategory).getCategoryNumber());
                        extras.putString("ItemRef", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemRef());

                        extras.putString("CategoryName", ReportContent.get(CurrentCategory).getCategoryName());
                        extras.putString("SectionName", ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionName());
                        extras.putString("ItemName", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemName());
                        extras.putString("SubText", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getSubText());
                        extras.putBoolean("isManQ", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).isManQ());
                        extras.putBoolean("ByQuestion", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).byQuestion());
                        extras.putSerializable("MQSQs", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getManQs());
                        extras.putString("GuidanceNotes", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getGuidanceNotes());
                        extras.putString("DictionaryListName", ReportContent.get(CurrentCategory).getSection(CurrentSection).getDictionaryListName());
                        extras.putBoolean("canDelete", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).canDelete);
                        // Adapter position of the tapped row. The item's own stored position is
                        // sent separately as "ItemPosition".
                        extras.putInt("PosMainList", position);
                        extras.putInt("CurrentSectionIndex", GlobalSectionPointer);
                        Intent iNextScreen ;

                        List<ReportItem> itemDrawingPhoto = null;
                        try {
                            /** Check if this item is a drawing or a document photo */
                            Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
                            QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
                            Where<ReportItem, Object> whereClause = queryBuilder.where();
                            // ReportID AND (ItemID AND (FieldType 29 OR FieldType 39)). One
                            // matching field is enough to send the item to the drawing editor,
                            // hence the limit of 1.
                            whereClause.and(whereClause.eq("ReportID", ReportID),
                                    whereClause.and(whereClause.eq("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID()),
                                            whereClause.or(whereClause.eq("FieldType", 29),
                                                    whereClause.eq("FieldType", 39))));
                            queryBuilder.limit(1);
                            itemDrawingPhoto = reportItemDao.query(queryBuilder.prepare());
                        } catch (SQLException e) {
                            e.printStackTrace();
                            // On a query failure itemDrawingPhoto stays null, and the item opens
                            // in the normal editor.
                            new ErrorDialog(InspectionActivity.this, e.toString());
                        }

                        if (itemDrawingPhoto != null && !itemDrawingPhoto.isEmpty()) {
                            /** Check if it is of Document Photo Type or not **/
                            if (itemDrawingPhoto.get(0).FieldType == 39) {
                                extras.putBoolean("isDocPhoto", true);
                            }

                            iNextScreen = new Intent(InspectionActivity.this, ReportEditItemDrawing.class);
                        } else {
                            /** No drawing - process as normal */
                            iNextScreen = new Intent(InspectionActivity.this, ReportEditItem.class);
                        }
                        iNextScreen.putExtras(extras);
                        // Request code 21 marks results coming back from either editor.
                        startActivityForResult(iNextScreen, 21);
                    }
                });

                // Captured so the rename and duplicate dialogs can show the row's title.
                final SpannableString titleCopy = nameDisplay;
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        CharSequence[] listSelection;
                        // The menu index decides the action: 0 renames and 1 duplicates. Index 1
                        // only exists when canDuplicateQuestions is set.
                        if (canDuplicateQuestions){
                            listSelection = new CharSequence[]{getResources().getString(R.string.item_rename), getResources().getString(R.string.item_dup)};
                        } else {
                            listSelection = new CharSequence[]{getResources().getString(R.string.item_rename)};
                        }
                        LaunchDialog(listSelection, getResources().getString(R.string.item_options), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                if (which == 0) {
                                    final Dialog dlgRenameItem = new Dialog(InspectionActivity.this);
                                    dlgRenameItem.setTitle(getResources().getString(R.string.item_rename));
                                    dlgRenameItem.setContentView(R.layout.dlg_rename_item);

                                    final EditText etTsName = (EditText) dlgRenameItem.findViewById(R.id.et_dlg_rename_item_name);
                                    etTsName.setText(ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemName());

                                    final EditText etTsDesc = (EditText) dlgRenameItem.findViewById(R.id.et_dlg_rename_item_name_desc);
                                    etTsDesc.setText(ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getSubText());

                                    Button btnClose = (Button) dlgRenameItem.findViewById(R.id.btn_edit_text_dialog_close);
                                    btnClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dlgRenameItem.dismiss();
                                        }
                                    });
                                    Button btnSave = (Button) dlgRenameItem.findViewById(R.id.btn_edit_text_dialog_save);
                                    btnSave.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String newName = etTsName.getText().toString().trim();
                                            String newDesc = etTsDesc.getText().toString().trim();

                                            if (TextUtils.isEmpty(newName)||(newName.equals(ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemName()) && (TextUtils.isEmpty(newDesc) || newDesc.equals(subText)))){
                                                Toast.makeText(InspectionActivity.this, "Item name is either unchanged or empty please give the item a new name", Toast.LENGTH_LONG).show();
                                            } else {
                                                try {
                                                    Dao<ReportItemHeader, Object> reportItemHeaderDao = getHelper().getReportItemHeaderDao();
                                                    QueryBuilder<ReportItemHeader, Object> queryBuilder = reportItemHeaderDao.queryBuilder();
                                                    queryBuilder.where()
                                                            .eq("ReportID", ReportID)
                                                            .and().eq("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID());
                                                    List<ReportItemHeader> itemHeaderList = reportItemHeaderDao.query(queryBuilder.prepare());
                                                    // Requires a header row for this ReportID and
                                                    // ItemID. An empty result throws
                                                    // IndexOutOfBoundsException, which the SQLException
                                                    // catch does not handle.
                                                    ReportItemHeader itemHeader = itemHeaderList.get(0);
                                                    // The old name is kept so photo captions that still
                                                    // equal it can be renamed to match.
                                                    String oldName = itemHeader.ItemName;
                                                    itemHeader.ItemName = newName;
                                                    itemHeader.SubText = newDesc;
                                                    reportItemHeaderDao.update(itemHeader);

                                                    SQLiteDatabase cabinetBase = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
                                                    // Only captions identical to the old name change.
                                                    // Captions the user edited to other text stay as
                                                    // they are.
                                                    cabinetBase.execSQL("UPDATE ReportPhoto SET PhotoCaption = ? WHERE ReportID = ? AND ItemID = ? AND PhotoCaption = ?", new Object[]{newName, ReportID, itemHeader.ItemID, oldName});
                                                    cabinetBase.close();

                                                    // The in-memory item is updated to match the
                                                    // database before the section reload redraws it.
                                                    ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).setItemName(newName);
                                                    ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).setSubTextName(newDesc);
                                                    // The dialog closes only after the reload finishes.
                                                    // If the update throws, the dialog stays open.
                                                    new SectionCallback(GlobalSectionPointer) {
                                                        @Override
                                                        public void onSectionSelected() {
                                                            dlgRenameItem.dismiss();
                                                        }
                                                    }.selectSection(true);
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });

                                    dlgRenameItem.show();

                                } else if (which == 1) { //duplicate question
                                    final Dialog dialog = new Dialog(InspectionActivity.this);
                                    dialog.setTitle(getResources().getString(R.string.item_dup));
                                    dialog.setContentView(R.layout.edit_text_dialog);

                                    TextView title = (TextView) dialog.findViewById(R.id.tv_edit_text_dialog);
                                    title.setText(titleCopy);
                                    title.setTextSize(16f);

                                    dialog.findViewById(R.id.et_edit_text_dialog).setVisibility(View.GONE);
                                    final CheckBox cb = (CheckBox) dialog.findViewById(R.id.cb_edit_text_dialog);
                                    cb.setVisibility(View.VISIBLE);
                                    cb.setChecked(false);
                                    cb.setText(getResources().getString(R.string.answers_inc));

                                    Button dltClose = (Button) dialog.findViewById(R.id.btn_edit_text_dialog_close);
                                    dltClose.setText(getResources().getString(R.string.words_cancel));
                                    dltClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    Button dltSave = (Button) dialog.findViewById(R.id.btn_edit_text_dialog_save);
                                    dltSave.setText(getResources().getString(R.string.words_save));
                                    dltSave.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // The copy goes into the section of the last item in
                                                // this list. When the list is empty, it goes into
                                                // the section's own number.
                                                int getReportSection = ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber();
                                                if (ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() > 0) {
                                                    getReportSection = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() - 1).getSectionNumber();
                                                }
                                                // for these reports, items duplicated from section 5 go into section 6
                                                if (ReportTitle.equals("Annual Property Inspection") && getReportSection == 5) {
                                                    getReportSection = 6;
                                                } else if (ReportTitle.contains("Annual Property Inspection V2") && getReportSection == 5) {
                                                    getReportSection = 6;
                                                } else if (ReportTitle.contains("Property Inspection V3") && getReportSection == 5) {
                                                    getReportSection = 6;
                                                }

                                                Dao<ReportItemHeader, Object> reportItemHeaderDao = getHelper().getReportItemHeaderDao();
                                                QueryBuilder<ReportItemHeader, Object> queryBuilder = reportItemHeaderDao.queryBuilder();
                                                queryBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID());
                                                List<ReportItemHeader> result = reportItemHeaderDao.query(queryBuilder.prepare());
                                                // The fetched source header is used as the template.
                                                // ItemID, ItemPosition and ItemRef are replaced
                                                // before create() inserts it as a new row.
                                                final ReportItemHeader rrh = result.get(0);

                                                //RAW query the database from here.

                                                GenericRawResults<String[]> matchedID = reportItemHeaderDao.queryRaw("SELECT ItemID FROM reportitemheader WHERE ReportID = '" + ReportID + "' ORDER BY ItemID DESC LIMIT 1");
                                                List<String[]> nextID = matchedID.getResults();
                                                // The new ItemID is one above the highest in the
                                                // whole report. For example, highest 57 gives 58.
                                                // The source item guarantees at least one row.
                                                int nextItemID = Integer.valueOf(nextID.get(0)[0]) + 1;

                                                GenericRawResults<String[]> currentItemPos = reportItemHeaderDao.queryRaw("SELECT ItemPosition FROM reportitemheader WHERE ReportID = '" + ReportID + "' AND SectionNumber = '" + getReportSection + "'  ORDER BY ItemPosition DESC LIMIT 1");
                                                List<String[]> nextPosition = currentItemPos.getResults();
                                                // Highest position in the target section. For
                                                // example, 12 places the copy at 13. The target
                                                // section must already hold an item, or get(0)
                                                // throws.
                                                int nItemPosition = Integer.valueOf(nextPosition.get(0)[0]);
                                                int dbItemPosition = nItemPosition + 1;

                                                int nLoopRef = getNextItemPos(getReportSection);
                                                String strItemRef = getNextItenRef(nLoopRef, getReportSection);

                                                rrh.ItemID = nextItemID;
                                                rrh.ItemPosition = dbItemPosition;
                                                rrh.ItemRef = strItemRef;

                                                reportItemHeaderDao.create(rrh);

                                                // ManQOptions XML is parsed only to rebuild the
                                                // in-memory flags. When it is null or empty, the
                                                // copy gets enabled false, byQuestions false and
                                                // cellGroups null.
                                                String manualQs = rrh.ManQOptions;
                                                boolean enabled = false;
                                                boolean byQuestions = false;
                                                short[][] cellGroups = null;

                                                if (manualQs != null && !manualQs.equals("")) {
                                                    try {
                                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                                        DocumentBuilder db = dbf.newDocumentBuilder();
                                                        InputStream is = new ByteArrayInputStream(manualQs.getBytes());
                                                        Document doc = db.parse(is);
                                                        Node nodeManQ = doc.getElementsByTagName("ManQ").item(0);
                                                        // Only the exact text "True" enables manual
                                                        // questions. Any other value leaves the remaining
                                                        // settings at their defaults.
                                                        enabled = nodeManQ.getAttributes().getNamedItem("Enabled").getNodeValue().equals("True");
                                                        if (enabled) {
                                                            Node manQByQs = nodeManQ.getAttributes().getNamedItem("ByQuestion");
                                                            // ByQuestion is optional. When it is missing,
                                                            // byQuestions is false.
                                                            if ((manQByQs == null) ? false : manQByQs.getNodeValue().equals("True")) {
                                                                byQuestions = true;
                                                            } else {
                                                                byQuestions = false;
                                                            }
                                                            NodeList childNodes = nodeManQ.getChildNodes();
                                                            for (int k = 0; k < childNodes.getLength(); k++) {
                                                                Node node = childNodes.item(k);
                                                                if (node.getNodeName().equals("ManQSubQs")) {
                                                                    NodeList nlManQs = node.getChildNodes();

                                                                    // Starts at the number of child nodes and drops by
                                                                    // one for each node that a later node shares its
                                                                    // GroupID with, so each group counts once. For
                                                                    // example, GroupIDs 1, 1, 2 and one without a
                                                                    // GroupID give 4 - 1 = 3.
                                                                    int manQCount = nlManQs.getLength();

                                                                    for (int i = 0; i < nlManQs.getLength(); i++) {
                                                                        if (nlManQs.item(i).getAttributes().getNamedItem("GroupID") == null) {
                                                                            continue;
                                                                        }
                                                                        short groupID = Short.parseShort(nlManQs.item(i).getAttributes().getNamedItem("GroupID").getNodeValue());
                                                                        for (int j = i + 1; j < nlManQs.getLength(); j++) {
                                                                            if ((nlManQs.item(j).getAttributes().getNamedItem("GroupID") != null)
                                                                                    && (Short.parseShort(nlManQs.item(j).getAttributes().getNamedItem("GroupID").getNodeValue()) == groupID)) {
                                                                                manQCount--;
                                                                                break;
                                                                            }
                                                                        }
                                                                    }

                                                                    cellGroups = new short[manQCount][];
                                                                    // Each ungrouped node becomes a one-cell array of
                                                                    // its CellPos. Each group becomes one array of all
                                                                    // its members' CellPos. For example, GroupIDs 1, 1,
                                                                    // none with CellPos 3, 4, 7 give {{3,4},{7}}.
                                                                    for (int i = 0, j = 0; i < nlManQs.getLength(); i++) {
                                                                        Node n2 = nlManQs.item(i).getAttributes().getNamedItem("GroupID");
                                                                        if (n2 == null) {
                                                                            cellGroups[j] = new short[1];
                                                                            cellGroups[j][0] = Short.parseShort(nlManQs.item(i).getAttributes().getNamedItem("CellPos").getNodeValue());
                                                                            j++;
                                                                        } else {
                                                                            short groupID = Short.parseShort(nlManQs.item(i).getAttributes().getNamedItem("GroupID").getNodeValue());
                                                                            List<Short> cellList = new ArrayList<>();
                                                                            cellList.add(Short.parseShort(nlManQs.item(i).getAttributes().getNamedItem("CellPos").getNodeValue()));
                                                                            for (int t = i + 1; t < nlManQs.getLength(); t++) {
                                                                                if ((nlManQs.item(t).getAttributes().getNamedItem("GroupID") != null)
                                                                                        && (Short.parseShort(nlManQs.item(t).getAttributes().getNamedItem("GroupID").getNodeValue()) == groupID)) {
                                                                                    cellList.add(Short.parseShort(nlManQs.item(t).getAttributes().getNamedItem("CellPos").getNodeValue()));
                                                                                }
                                                                            }
                                                                            cellGroups[j] = new short[cellList.size()];
                                                                            for (int t = 0; t < cellList.size(); t++) {
                                                                                cellGroups[j][t] = cellList.get(t);
                                                                            }
                                                                            // Skips the members just gathered. This only lines
                                                                            // up with manQCount when the members of a group sit
                                                                            // next to each other.
                                                                            i += cellList.size() - 1;
                                                                            j++;
                                                                        }
                                                                    }
                                                                    // Only the first ManQSubQs element is read.
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    } catch (IOException ioe) {
                                                        ioe.printStackTrace();
                                                    } catch (SAXException sae) {
                                                        sae.printStackTrace();
                                                    } catch (ParserConfigurationException pce) {
                                                        pce.printStackTrace();
                                                    }
                                                }

                                                SQLiteDatabase rOptionsDB = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);

                                                // Copies the options tied to the source item.
                                                // ItemContext 1 rows are keyed by ItemID and
                                                // ItemContext 2 rows by the 1-based list position.
                                                // Ordering by ReportOptionsID keeps the copies in
                                                // their original order.
                                                Cursor cInsertItemReportOptions = rOptionsDB.query("ReportOptions",
                                                        new String[]{"ReportID", "SystemContext",
                                                                "CatContext", "CatValue",
                                                                "SecContext", "SecValue",
                                                                "ItemContext", "OptionName", "OptionValue"},

                                                        "ReportID = ? AND ( ItemContext = 1 AND ItemValue = ? OR ItemContext = 2 AND ItemValue = ? )",
                                                        new String[]{String.valueOf(ReportID), String.valueOf(ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID()), String.valueOf(position + 1)},

                                                        null, null, "ReportOptionsID ASC");

                                                if (cInsertItemReportOptions != null) {
                                                    while (cInsertItemReportOptions.moveToNext()) {
                                                        ContentValues cValuesToInsert = new ContentValues();

                                                        cValuesToInsert.put("ReportID", ReportID);
                                                        // Cursor column indexes follow the projection order
                                                        // above.
                                                        cValuesToInsert.put("SystemContext", cInsertItemReportOptions.getShort(1));            // 1 = SystemContext;

                                                        // A context of 0 or less leaves both the context and
                                                        // value columns out of the copied row.
                                                        byte nCatContext = (byte) cInsertItemReportOptions.getShort(2);
                                                        if (nCatContext > 0) {
                                                            cValuesToInsert.put("CatContext", nCatContext);                                // 2 = CatContext;
                                                            cValuesToInsert.put("CatValue", cInsertItemReportOptions.getShort(3));            // 3 = CatValue;
                                                        }

                                                        byte nSecContext = (byte) cInsertItemReportOptions.getShort(4);
                                                        if (nSecContext > 0) {
                                                            cValuesToInsert.put("SecContext", nSecContext);                                // 4 = SecContext;
                                                            cValuesToInsert.put("SecValue", cInsertItemReportOptions.getShort(5));                // 5 = SecValue;
                                                        }

                                                        byte nItemContext = (byte) cInsertItemReportOptions.getShort(6);
                                                        if (nItemContext > 0) {
                                                            cValuesToInsert.put("ItemContext", nItemContext);                            // 6 = ItemContext;

                                                            // ItemValue is repointed to the new item's ID or
                                                            // position, so the copied option belongs to the
                                                            // duplicate and not the source.
                                                            if (nItemContext == 1) {
                                                                cValuesToInsert.put("ItemValue", rrh.ItemID);
                                                            } else if (nItemContext == 2) {
                                                                cValuesToInsert.put("ItemValue", rrh.ItemPosition);
                                                            }
                                                        }

                                                        cValuesToInsert.put("OptionName", cInsertItemReportOptions.getString(7));            // 7 = OptionName;
                                                        cValuesToInsert.put("OptionValue", cInsertItemReportOptions.getString(8));            // 8 = OptionValue;

                                                        rOptionsDB.insert("ReportOptions", null, cValuesToInsert);
                                                    } //close while (cInsertItemReportOptions.moveToNext())
                                                } //close if (cInsertItemReportOptions != null)
                                                cInsertItemReportOptions.close();

                                                // The duplicate is added to the in-memory section
                                                // with empty field options, so it shows as an
                                                // ordinary editable item. Its answer flag follows
                                                // the "include answers" checkbox.
                                                ReportContent.get(CurrentCategory).getSection(CurrentSection).addItemHeader(new ItemHeaderClass(rrh.ReportItemHeaderID, rrh.ItemID, rrh.ItemName, rrh.SubText,
                                                        cb.isChecked(), rrh.SectionNumber, ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getSectionType(),
                                                        "", enabled, byQuestions, cellGroups, rrh.ItemRef, rrh.GuidanceNotes, rrh.ItemPosition, ReportContent.get(CurrentCategory).getSection(CurrentSection)));
                                                new SectionCallback(GlobalSectionPointer){
                                                    @Override
                                                    public void onSectionSelected() {
                                                        try {
                                                            Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
                                                            QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
                                                            queryBuilder.where()
                                                                    .eq("ReportID", ReportID)
                                                                    .and().eq("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID());

                                                            List<ReportItem> result = reportItemDao.query(queryBuilder.prepare());
                                                            for (int i = 0; i < result.size(); i++) {
                                                                ReportItem ri = result.get(i);
                                                                ri.ItemID = rrh.ItemID;
                                                                // Without the checkbox the copied fields keep their
                                                                // structure but start unanswered.
                                                                if (!cb.isChecked()) {
                                                                    ri.FieldAnswer = "";
                                                                }
                                                                reportItemDao.create(ri);
                                                            }
                                                        } catch (SQLException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // Scrolls to the last row, which is where this
                                                        // screen expects the new duplicate to appear.
                                                        lv_QuestionItems.setSelection(lv_QuestionItems.getCount() - 1);
                                                        dialog.dismiss();
                                                    }
                                                }.selectSection(false);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        });

                        return true;
                    }
                });

            } else if (!"ListItem".equals(strType)) {
                // Header rows and type-8 items get no checkbox and no listeners. A recycled view
                // could otherwise keep the click handlers of an item row.
                holder.checkBox.setVisibility(View.GONE);
                if (TextUtils.isEmpty(strType)) convertView.setBackgroundDrawable(null);
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
            }


            return convertView;
        }

        private class ItemRowHolder {
            TextView nameView;
            TextView subTextView;
            CheckBox checkBox;
            // set on header rows so that a recycled view is inflated afresh
            boolean checked = false;
        }
    }

    private class CopyCategoryTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        /**
         * This is the isPaid value, which is passed on to every copySection call.
         */
        boolean flag = false;
        String categoryName;

        public CopyCategoryTask(String CategoryName, boolean isPaid) {
            categoryName = CategoryName;
            flag = isPaid;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(InspectionActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.words_copying) + "...");
            // Back can still dismiss this dialog, unlike the one in BackgroundTask. The task keeps
            // running, which is why finishCopy checks isShowing.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String Result = "";

            int tmpCatNo = ReportContent.get(SelectedCat_Section).getCategoryNumber();
            int lastCat = tmpCatNo - 1;

            try {
                Dao<ReportCategories, Object> catDao =
                        getHelper().getReportCategoriesDao();

                // The new category takes the next unused number: the report's highest
                // CategoryNumber plus one, so a maximum of 7 gives 8. Its number does not reflect
                // where it sits, which is set by CategoryPosition.
                GenericRawResults<String[]> rawrack = catDao.queryRaw("SELECT CategoryNumber FROM reportcategories WHERE ReportID = '" + ReportID + "' ORDER BY CategoryNumber DESC LIMIT 1");
                String[] last_row = rawrack.getResults().get(0);

                int newNumber = Integer.parseInt(last_row[0]) + 1;

                QueryBuilder<ReportCategories, Object> catBuilder = catDao.queryBuilder();
                // lastCat + 1 is the source category's own number, so this loads the source row.
                catBuilder.where().eq("ReportID", ReportID).and()
                        .eq("CategoryNumber", (lastCat+1));
                catBuilder.limit(1);
                List<ReportCategories> groups = catDao.query(catBuilder.prepare());

                // Opens a slot right after the source category by moving every later category down
                // one place, before the new row is created so that it is not shifted too. For
                // example, with the source at position 3, positions 4 and 5 become 5 and 6, and
                // the copy takes 4.
                rawrack = catDao.queryRaw("UPDATE reportcategories SET CategoryPosition = CategoryPosition + 1 WHERE " +
                        "ReportID = '" + ReportID + "' AND CategoryPosition >= '" + (groups.get(0).CategoryPosition + 1) + "'");

                ReportCategories newCat = new ReportCategories();
                newCat.CategoryName = categoryName;
                newCat.CategoryDescription = "";
                newCat.CategoryNumber = newNumber;
                newCat.CategoryPosition = groups.get(0).CategoryPosition + 1;
                // The copy inherits the source category's page-break and title settings.
                newCat.OnNewPage = groups.get(0).OnNewPage;
                newCat.ReportID = ReportID;
                newCat.ShowCategoryTitle = groups.get(0).ShowCategoryTitle;
                newCat.StopNewPageForFirstSection = groups.get(0).StopNewPageForFirstSection;
                catDao.create(newCat);

                // COPY REPORT OPTIONS
                SQLiteDatabase sysDB = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null,
                        SQLiteDatabase.OPEN_READWRITE);
                // Copies only category-level options that point at the source category, either by
                // number (CatContext 1) or by position (CatContext 2). The query requires
                // SecContext and ItemContext to be NULL.
                String[] Args = {String.valueOf(ReportID), String.valueOf(groups.get(0).CategoryNumber), String.valueOf(groups.get(0).CategoryPosition)};
                Cursor optionsCursor = sysDB.query("ReportOptions", new String[]{"ReportID"
                                , "SystemContext", "CatContext", "SecContext", "SecValue"
                                , "ItemContext", "ItemValue", "OptionName", "OptionValue"},
                        "ReportID = ? AND ( CatContext = 1 AND CatValue = ? OR " +
                                "CatContext = 2 AND CatValue = ? ) AND " +
                                "SecContext IS NULL AND ItemContext IS NULL", Args, null, null,
                        "ReportOptionsID ASC");
                if (optionsCursor != null) {
                    // INSERT OPTIONS
                    while (optionsCursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        values.put("ReportID", ReportID);
                        values.put("SystemContext", optionsCursor.getShort(1));
                        // CatValue is rewritten to match its context: the new number for context 1
                        // and the new position for context 2. Section and item values are copied
                        // unchanged.
                        byte Context = (byte) optionsCursor.getShort(2);
                        if (Context > 0) {
                            values.put("CatContext", Context);
                            if (Context == 1) {
                                values.put("CatValue", newNumber);
                            } else if (Context == 2) {
                                values.put("CatValue", newCat.CategoryPosition);
                            }
                        }
                        Context = (byte) optionsCursor.getShort(3);
                        if (Context > 0) {
                            values.put("SecContext", Context);
                            values.put("SecValue", optionsCursor.getString(4));
                        }
                        Context = (byte) optionsCursor.getShort(5);
                        if (Context > 0) {
                            values.put("ItemContext", Context);
                            values.put("ItemValue", optionsCursor.getString(6));
                        }
                        values.put("OptionName", optionsCursor.getString(7));
                        values.put("OptionValue", optionsCursor.getString(8));
                        sysDB.insert("ReportOptions", null, values);
                    }
                }
                optionsCursor.close();
                sysDB.close();

                ReportContent.add(new CategoryClass(newCat.CategoryNumber, newCat.CategoryName,
                        newCat.CategoryDescription, newCat.CategoryPosition));

                // For each source section, the first copy passes the source category index
                // (lastCat) as n_old and later copies pass the new category index. With source
                // number 3 and new number 8, that is 2 for section 0 and 7 for the rest.
                for (int i = 0; i < ReportContent.get(SelectedCat_Section).getSectionCounter(); i++) {
                    int n_new = newCat.CategoryNumber - 1;
                    int n_old;
                    if (i == 0) {
                        n_old = lastCat;
                    } else {
                        n_old = n_new;
                    }
                    copySection(ReportContent.get(SelectedCat_Section).getCategoryNumber() - 1, newCat.CategoryNumber - 1, n_old,
                            ReportContent.get(SelectedCat_Section).getSection(i).getSectionNumber(), 0,
                            ReportContent.get(SelectedCat_Section).getSection(i).getSectionName(), ReportContent.get(SelectedCat_Section).getSection(i).getSectionDescription(),
                            flag, true, newCat.CategoryPosition);
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                Result = ex.toString();
            }
            return Result;
        }

        @Override
        protected void onPostExecute(String result) {
            finishCopy(result);
        }

        protected void finishCopy(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty result means the copy succeeded, and the content is reloaded from the
            // database. Otherwise the exception text is shown. The reload is forced: the reloaded
            // sections hold no items yet, also when the first section was already the one shown.
            if (result.equals("")) {
                loadReportContent();

                new SectionCallback(0) {
                    @Override
                    public void onSectionSelected() {
                    }
                }.selectSection(true);
            } else {
                new ErrorDialog(InspectionActivity.this, result);
            }
        }
    }

	/**
	 * The work of doInBackground runs off the UI thread. onPostExecute passes the resulting string
	 * to finishRemoval on the UI thread.
	 */
    private class BackgroundTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        /**
         * These are read in doInBackground, so they must be set before execute().
         */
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
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(InspectionActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.words_adding) + "...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            int lastID = -1;
            String Result = "Risk Assessment - " + firstValue;

            // Both checks must return an empty string before anything is written. The first checks
            // firstValue, the second checks the full section name. Any other text is returned as
            // the error.
            String checkResult = copySection2(0, 0, 0, 1, firstValue, "", false);

            if (checkResult.length() == 0) {
                checkResult = copySection2(0, 0, 0, 2, Result, "", false);

                if (checkResult.length() == 0) {
                    try {
                        Dao<ReportSections, Object> catDao =
                                getHelper().getReportSectionsDao();

                        // Takes the highest SectionNumber as the section just added and links it
                        // to the one before it as its parent. The in-memory copy is changed to
                        // match: the last section of the category numbered 1.
                        QueryBuilder<ReportSections, Object> queryBuilder = catDao.queryBuilder();
                        queryBuilder.where().eq("ReportID", ReportID);
                        queryBuilder.orderBy("SectionNumber", false);
                        queryBuilder.limit(1);
                        List<ReportSections> secHeader = catDao.query(queryBuilder.prepare());

                        if (secHeader != null) {
                            lastID = secHeader.get(0).SectionNumber;
                            secHeader.get(0).ParentSectionNumber = lastID - 1;

                            catDao.update(secHeader.get(0));

                            for (CategoryClass c : ReportContent) if (c.getCategoryNumber() == 1) { c.getSection(c.getSectionCounter() - 1).setParentSectionNumber(lastID - 1); break; }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }

                    if (lastID != -1) {
                        try {
                            Dao<ReportItemHeader, Object> ihDao =
                                    getHelper().getReportItemHeaderDao();

                            QueryBuilder<ReportItemHeader, Object> ihBuilder = ihDao.queryBuilder();
                            // Removes items whose ItemRef has at least two dots from the new
                            // section. The headers are read first to get their ItemIDs, the
                            // ReportItem rows are deleted with those IDs, and only then are the
                            // headers deleted.
                            ihBuilder.where().eq("ReportID", InspectionActivity.ReportID).and().eq("SectionNumber", lastID)
                                    .and().like("ItemRef", "%.%.%");
                            List<ReportItemHeader> ihHeaders = ihDao.query(ihBuilder.prepare());

                            for (int i = 0; i < ihHeaders.size(); i++) {
                                Dao<ReportItem, Object> iDao =
                                        getHelper().getReportItemDao();

                                DeleteBuilder<ReportItem, Object> iBuilder = iDao.deleteBuilder();
                                iBuilder.where().eq("ReportID", InspectionActivity.ReportID).and().eq("ItemID", ihHeaders.get(i).ItemID);
                                iDao.delete(iBuilder.prepare());
                            }

                            DeleteBuilder<ReportItemHeader, Object> ihDeleteBuilder = ihDao.deleteBuilder();
                            ihDeleteBuilder.where().eq("ReportID", InspectionActivity.ReportID).and().eq("SectionNumber", lastID)
                                    .and().like("ItemRef", "%.%.%");
                            ihDao.delete(ihDeleteBuilder.prepare());
                        } catch (SQLException e) {
                            e.printStackTrace();
                            return e.getMessage();
                        }
                    }

                    try {
                        Dao<ReportItemHeader, Object> declarationDao =
                                getHelper().getReportItemHeaderDao();
                        // Reads the ItemID of 'ASSET TYPE' in the parent section (lastID - 1) of
                        // category 1. answerOne goes to that ID and answerTwo to ID + 6, so the
                        // item IDs in that section must be consecutive. A start of 40 writes items
                        // 40 and 46.
                        GenericRawResults<String[]> rawrack = declarationDao.queryRaw("SELECT ItemID FROM ReportItemHeader WHERE ReportID = " + ReportID + " AND CategoryNumber = 1 AND SectionNumber = " + (lastID - 1) + " AND ItemName = 'ASSET TYPE'");

                        List<String[]> results = rawrack.getResults();
                        if (results.size() > 0) {
                            int start = Integer.parseInt(results.get(0)[0]);

                            Dao<ReportItem, Object> ItemDao =
                                    getHelper().getReportItemDao();
                            // The answers are bound as parameters. ReportID and ItemID are numbers
                            // added into the SQL text.
                            ItemDao.queryRaw("UPDATE ReportItem SET FieldAnswer = ? WHERE ReportID = " + ReportID + " AND ItemID = " + (start), String.valueOf(answerOne));
                            ItemDao.queryRaw("UPDATE ReportItem SET FieldAnswer = ? WHERE ReportID = " + ReportID + " AND ItemID = " + (start + 6), String.valueOf(answerTwo));
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }

                }

                return checkResult;
            } else {
                return checkResult;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            finishRemoval(result);
        }

        protected void finishRemoval(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // On success the button is enabled again, the content is reloaded, and the selection
            // moves to two before MAX_GlobalSelectionPointer.
            if (result.length() == 0) {
                imgbtn_ra.setEnabled(true);
                loadReportContent();

                new SectionCallback(MAX_GlobalSelectionPointer - 2) {
                    @Override
                    public void onSectionSelected() {
                    }
                }.selectSection(false);
            } else {
                new ErrorDialog(InspectionActivity.this, result);
            }
        }

        /**
         * Copies the section numbered new_section_number into category new_category_number + 1,
         * after the last section of category ref_section_number + 1. It copies its columns, item
         * headers and item fields, and answers are kept only when copy_items is true.
         */
        private String copySection2(final int old_category_number,
        		final int new_category_number,
        		final int ref_section_number,
        		final int new_section_number,
        		final String new_section_name,
        		final String new_section_description,
        		final boolean copy_items) {
        	
        	String errorLog = "";
        	
            int report_section_number = -1;
            
    		Dao<ReportSections, Object> reportSectionsDao = null;
    		
    		try {
    		
        	// Failures here are logged and the copy continues with section number -1.
        	try {    		
        		
        		// Get the next free section number

        		reportSectionsDao = getHelper().getReportSectionsDao();
        		
        		QueryBuilder<ReportSections, Object> queryBuilder_ReportConfiguration = reportSectionsDao.queryBuilder();
        		
	    		queryBuilder_ReportConfiguration.where().eq("ReportID", ReportID);
	    		
	    		queryBuilder_ReportConfiguration.orderBy("SectionNumber", false);
	    		queryBuilder_ReportConfiguration.limit(1);
	
	    		List<ReportSections> reportSectionsList = reportSectionsDao.query(queryBuilder_ReportConfiguration.prepare());
	            
	    		if (reportSectionsList!=null && reportSectionsList.size()>0) {
	            	// The new section number is one above the report's highest; it stays -1 if the
	            	// report has no sections or the query fails.
	            	report_section_number = reportSectionsList.get(0).SectionNumber + 1;
	            }
	    		
        	} catch (SQLException ex) {
				ex.printStackTrace();
				new ErrorDialog(InspectionActivity.this, ex.toString());
			} catch (Exception ex) {
        		ex.printStackTrace();
        		errorLog += ex.toString() + "\n";
        	}

        		// Make room for the new section and copy its columns

        		reportSectionsDao = getHelper().getReportSectionsDao();
        		
                // get section position limit
                
                int sectionPositionLimit = 0;
                
                // Takes the highest SectionPosition in category ref_section_number + 1. If that
                // category has no sections, get(0) throws and the outer catch ends the copy,
                // returning the exception text.
                GenericRawResults<String[]> rawResults = reportSectionsDao.queryRaw("SELECT " + "SectionPosition FROM reportsections " +
                															"WHERE ReportID = " + ReportID + " " +
                															"AND CategoryNumber = " + (ref_section_number + 1) +
                															" ORDER BY SectionPosition DESC LIMIT 1");

                sectionPositionLimit = Integer.parseInt((String) rawResults.getResults().get(0)[0]);
                
                // The new section goes right after the last one in that category. Example: last
                // position 7 puts the new section at 8, and sections at 8 and above move up by
                // one.
                sectionPositionLimit++; // because a new report section is going to be inserted
                
                String sql = ""; 
                
                sql = "UPDATE reportsections SET " + "SectionPosition = SectionPosition + 1 " +
                		"WHERE ReportID = " + ReportID + " " +
                		"AND SectionPosition >=" + sectionPositionLimit;
                
                // When moving to another category, that category's own sections are left out of
                // the shift.
                if (old_category_number != new_category_number) {
                	sql += " AND CategoryNumber <> " + (new_category_number + 1);
                }
                
                // The raw query call is used only to run the UPDATE; its results are not read.
                reportSectionsDao.queryForAllRaw(sql);
                
                SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, 0);
		        ContentValues values = new ContentValues();
		        
		        List<ReportSectionColumns> reportSectionColumnsList = null;
		        
	    		try {
	    			
	    			Dao<ReportSectionColumns, Object> reportSectionColumnsDao = getHelper().getReportSectionColumnsDao();
	    			
		    		QueryBuilder<ReportSectionColumns, Object> query_ReportSectionColumns = reportSectionColumnsDao.queryBuilder();
		    		
		    		query_ReportSectionColumns.where().eq("ReportID", ReportID).and().eq("SectionNumber", new_section_number);
		    		
		    		reportSectionColumnsList = reportSectionColumnsDao.query(query_ReportSectionColumns.prepare());
		    		
				} catch (java.sql.SQLException ex) {
					ex.printStackTrace();
					errorLog += ex.toString() + "\n";
				}
				
	    		if (reportSectionColumnsList!=null && reportSectionColumnsList.size()>0) {
	    			
	    			for (int i=0; i<reportSectionColumnsList.size(); i++) {
	    				
	    				values.put("ReportID", ReportID);
		    			values.put("SectionNumber", report_section_number);
		    			values.put("LayoutTitle", reportSectionColumnsList.get(i).LayoutTitle);
		    			values.put("FieldName", reportSectionColumnsList.get(i).FieldName);
		    			values.put("FieldType", reportSectionColumnsList.get(i).FieldType);
		    			values.put("FieldPosition", reportSectionColumnsList.get(i).FieldPosition);
		    			
		    			db.insert("ReportSectionColumns", null, values);
		    			// The same ContentValues is reused for every table, so it must be cleared
		    			// after each insert or keys would carry over into the next row.
		    			values.clear();
		    			
	    			}
	    		
	            }
	    		
                
	    		// Get the next free item id
	    		
                int report_itemid = -1;
                
	    		try {
	    		
		    		Dao<ReportItemHeader, Object> reportItemHeaderDao = getHelper().getReportItemHeaderDao();
		        	
		    		QueryBuilder<ReportItemHeader, Object> query_reportitemheaderdao = reportItemHeaderDao.queryBuilder();
		    		
		    		query_reportitemheaderdao.where().eq("ReportID", ReportID);
		    		query_reportitemheaderdao.orderBy("ItemID", false);
		    		query_reportitemheaderdao.limit(1);
		    		
		    		List<ReportItemHeader> reportItemHeaderList = reportItemHeaderDao.query(query_reportitemheaderdao.prepare());
		            
		    		if (reportItemHeaderList.size()>0) {
		    			
		    			// Copied items get consecutive IDs above the report's highest ItemID,
		    			// starting at 1 for a report with none.
		    			report_itemid = reportItemHeaderList.get(0).ItemID + 1;
		            	
		            } else {
		            	
		            	report_itemid = 1;
		            
		            }
		    		
	    		} catch (SQLException ex) {
					
	    			ex.printStackTrace();
					errorLog += ex.toString() + "\n";
					
				} catch (Exception ex) {
					
					ex.printStackTrace();
					errorLog += ex.toString() + "\n";
					
				}
	    		
	    		ArrayList<ItemHeaderClass> itemHeaderList = new ArrayList<ItemHeaderClass>();
	    		
	            List<ReportItemHeader> reportItemHeaderList = null;
	            
				try {

					Dao<ReportItemHeader, Object> reportIntermediateDao = getHelper().getReportItemHeaderDao();
					
					QueryBuilder<ReportItemHeader, Object> query_ReportItemHeader = reportIntermediateDao.queryBuilder();
					
		    		query_ReportItemHeader.where().eq("ReportID", ReportID).and().eq("SectionNumber", new_section_number);
		    		
					reportItemHeaderList = reportIntermediateDao.query(query_ReportItemHeader.prepare());
					
				} catch (java.sql.SQLException ex) {
					ex.printStackTrace();
					errorLog += ex.toString() + "\n";
				}
				
				// Get section type from section table

				int section_type = 0;
				
	    		List<ReportSections> reportSectionsList = null;
	    		
				try {
					
					QueryBuilder<ReportSections, Object> queryBuilder_ReportSections = reportSectionsDao.queryBuilder();
	        		
					queryBuilder_ReportSections.where().eq("ReportID", ReportID).and().eq("SectionNumber", new_section_number);
		    		
					queryBuilder_ReportSections.limit(1);
					
					reportSectionsList = reportSectionsDao.query(queryBuilder_ReportSections.prepare());
					
				} catch (SQLException ex) {
					ex.printStackTrace();
					new ErrorDialog(InspectionActivity.this, ex.toString());
				}
	    		
				if (reportSectionsList!=null && reportSectionsList.size()>0) {
					section_type = reportSectionsList.get(0).SectionType; 
				}

				SectionClass section = null;
				
	    		// Copy new section details to the database and the data structure
				
	    		if (reportSectionsList!=null && reportSectionsList.size()>0) {
	    			
	    			values.put("ReportID", ReportID);
	    			values.put("CategoryNumber", new_category_number + 1);
	    			values.put("SectionNumber", report_section_number);
	    			values.put("SectionName", new_section_name);
	    			values.put("OnNewPage", reportSectionsList.get(0).OnNewPage);
	    			values.put("ShowColumnHeadings", reportSectionsList.get(0).ShowColumnHeadings);
	    			values.put("FieldCount", reportSectionsList.get(0).FieldCount);
	    			values.put("ItemTitle", reportSectionsList.get(0).ItemTitle);
	    			values.put("ShowGridLines", reportSectionsList.get(0).ShowGridLines);
	    			values.put("ShowSectionTitle", reportSectionsList.get(0).ShowSectionTitle);
	    			values.put("ShowRefColumn", reportSectionsList.get(0).ShowRefColumn);
	    			values.put("ShowPhotoRefColumn", reportSectionsList.get(0).ShowPhotoRefColumn);
	    			values.put("SectionDescription", new_section_description);
	    			values.put("SectionType", reportSectionsList.get(0).SectionType);
	    			values.put("SectionPosition", sectionPositionLimit);
	    			values.put("ColumnLayoutDownThenAcross", reportSectionsList.get(0).ColumnLayoutDownThenAcross);
	    			values.put("ColumnHeadingsVertical", reportSectionsList.get(0).ColumnHeadingsVertical);
	    			values.put("LargeColumnIndex", reportSectionsList.get(0).LargeColumnIndex);
	    			values.put("MinDataHeight", reportSectionsList.get(0).MinDataHeight);
	    			values.put("DictionaryListName", reportSectionsList.get(0).DictionaryListName);
	    			values.put("Hidden", reportSectionsList.get(0).Hidden);
	    			values.put("ItemRefOptions", reportSectionsList.get(0).ItemRefOptions);
	    			
	    			db.insert("ReportSections", null, values);
	    			values.clear();
	    		    
				    String dictionary_list_name = reportSectionsList.get(0).DictionaryListName;
				    
				    for (int j=0; j<ReportContent.size(); j++) {
				    	// Category numbers are stored one above new_category_number; only the
				    	// first matching category receives the section.
				    	if (ReportContent.get(j).getCategoryNumber()==new_category_number + 1) {
				    		
				    		section = new SectionClass(report_section_number, sectionPositionLimit, new_section_name, new_section_description, section_type, reportSectionsList.get(0).ItemRefOptions, 0, reportSectionsList.get(0).CalcIDIncrementOptions, reportSectionsList.get(0).CalcIDMaxValues, dictionary_list_name, ReportContent.get(j));
				    		
				    		// itemHeaderList is still empty here; the copied items are appended to
				    		// it at line 484.
				    		section.addItemHeaderList(itemHeaderList);
				    			
				    		ReportContent.get(j).addSection(section);
				    			
				    		ReportContent.get(j).getSectionCounter();
				    		
				    		break;
				    		
				    	}
				    }
				    
			    }
	    		
	    		// If the section contains items, copy each section item
	    		
				if (reportItemHeaderList!=null && reportItemHeaderList.size()>0) {
					
					for (int i=0; i<reportItemHeaderList.size(); i++) {
					
						// Create new section item header
	
						values.put("ItemName", reportItemHeaderList.get(i).ItemName);
						values.put("SubText", reportItemHeaderList.get(i).SubText);
						
						// main item id number
						
						int calculated_item_id = report_itemid + i;
						
						values.put("ItemID", calculated_item_id);
						
						values.put("ItemPosition", reportItemHeaderList.get(i).ItemPosition);
				          
						values.put("ReportID", ReportID);
						
						values.put("SectionNumber", report_section_number);
						
						values.put("CategoryNumber", new_category_number + 1);
						
						values.put("IsConditional", reportItemHeaderList.get(i).IsConditional);
						
						values.put("PhotoPrompt", reportItemHeaderList.get(i).PhotoPrompt);
						
						String manq_options = reportItemHeaderList.get(i).ManQOptions;
						
						boolean manq_enabled = false;
						boolean manq_subquestions_byquestion = false;
						
						short[][] subquestion_grouping = null;
						
						if (manq_options!=null && manq_options.length()>0) {
				      
							org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(manq_options.getBytes()));
				      		
				      		//Here comes the root node
				      		org.w3c.dom.Node root = doc.getElementsByTagName("ManQ").item(0);
				      		
				      		//Get all attributes of this root node
				      		NamedNodeMap attr = root.getAttributes();
				      		
				      		org.w3c.dom.Node attribute = attr.getNamedItem("Enabled");
				      		
				      		// Enabled must exist on the ManQ root and must equal "True" exactly;
				      		// any other value disables the question.
				      		manq_enabled = attribute.getNodeValue().equals("True") ? true : false;
				      	
				      		if (manq_enabled) {
				      				
				      			NamedNodeMap thisAttr = root.getAttributes();
				      			attribute = thisAttr.getNamedItem("ByQuestion"); // check if manq sub questions are by question or not
				      			
				      			// ByQuestion is optional and defaults to false.
				      			if (attribute!=null) {
				      				manq_subquestions_byquestion = attribute.getNodeValue().equals("True") ? true : false;
				      			}
				      			
				      			NodeList nList = root.getChildNodes();
				      			
				      			for (int l = 0; l < nList.getLength(); l++) {
				      				
				      				org.w3c.dom.Node properties = nList.item(l);
				      				
				      				if (properties.getNodeName().equals("ManQSubQs")) {
				      					
				      					NodeList propList = properties.getChildNodes();
				      					
				      					// The count starts at the number of child nodes and drops
				      					// by one for each child that a later child shares its
				      					// GroupID with, so each group counts once. Example: A,
				      					// B(g1), C(g1), D gives 4 - 1 = 3 rows: [A], [B, C], [D].
				      					int num_subquestions = propList.getLength();
				      					
				      					// check property list for linked cells
				      			          for (int m = 0; m < propList.getLength(); m++) {
				      			        	  
				      						    // Every child of ManQSubQs must be an element,
				      						    // because getAttributes() is null for text nodes
				      						    // such as whitespace between tags.
				      						    if (propList.item(m).getAttributes().getNamedItem("GroupID")!=null) {
				      						    	  
				      						    	short group_id = Short.parseShort(propList.item(m).getAttributes().getNamedItem("GroupID").getNodeValue());
				      						    	
			      						    	  	for (int n = m + 1; n < propList.getLength(); n++) {
			      						    		  	if (propList.item(n).getAttributes().getNamedItem("GroupID")!=null) {
			      						    		  		if (Short.parseShort(propList.item(n).getAttributes().getNamedItem("GroupID").getNodeValue())==group_id) {
			      						    		  			num_subquestions--;
			      						    		  			break;
			      						    		  		}
			      						    		  	}
			      						    	  	}
				      						    }
				      					  }
				      					  
				      					  subquestion_grouping = new short[num_subquestions][];
				      					   
				      					  int item_counter = 0;
				      					   
				      					  // check property list for linked cells
				      					   
				      					  for(int m = 0; m < propList.getLength(); m++) {
				      					      
				      						  // Each ungrouped child needs a CellPos attribute; it
				      						  // becomes a one-cell row.
				      						  if (propList.item(m).getAttributes().getNamedItem("GroupID")==null) {
				      						      subquestion_grouping[item_counter] = new short[1];
				      						      subquestion_grouping[item_counter][0] = Short.parseShort(propList.item(m).getAttributes().getNamedItem("CellPos").getNodeValue());
				      						      item_counter++;
				      						  } else {
				      						    	short group_id = Short.parseShort(propList.item(m).getAttributes().getNamedItem("GroupID").getNodeValue());
				      						    	
				      						    	List<Short> intList = new ArrayList<Short>();
				      						    	
				      						    	intList.add(Short.parseShort(propList.item(m).getAttributes().getNamedItem("CellPos").getNodeValue()));
				      						    	
				      						    	for (int n = m + 1; n < propList.getLength(); n++) {
				      						    		if (propList.item(n).getAttributes().getNamedItem("GroupID")!=null) {
				      						    			if (Short.parseShort(propList.item(n).getAttributes().getNamedItem("GroupID").getNodeValue())==group_id) {
				      						    				intList.add(Short.parseShort(propList.item(n).getAttributes().getNamedItem("CellPos").getNodeValue()));
				      						    			}
				      						    		}
				      						    	}
				      						      
				      						    	subquestion_grouping[item_counter] = new short[intList.size()];
				      						    
				      						    	for (int n=0; n<intList.size(); n++) {
				      						    		subquestion_grouping[item_counter][n] = intList.get(n);
				      						    	}
				      						    
				      						    	// Skips the grouped cells just collected, which
				      						    	// assumes members of a group are consecutive
				      						    	// children; with B and C in group 1 at indexes 1 and
				      						    	// 2, m jumps from 1 to 2 and the loop moves on to
				      						    	// index 3.
				      						    	m = m + intList.size() - 1;
				      						    	
				      						    	item_counter++;
				      						  }
				      					  }  
				      					   
				      					  // Only the first ManQSubQs child is processed.
				      					  break;
				      					  
				      				}
				      			}
				      		
								if (copy_items==false) {
								      
									// reset the answered flag
								      
								    if(reportItemHeaderList.get(i).ItemName.equals("ASSET TYPE")) {
								    		attribute = attr.getNamedItem("Answered");
								    		attribute.setNodeValue("True");
								    } else {
								    		attribute = attr.getNamedItem("Answered");
								    		attribute.setNodeValue("False");
								    }
								      
								    Transformer trans = TransformerFactory.newInstance()
										.newTransformer();
								    // The rewritten options are stored without an XML declaration.
								    trans.setOutputProperty(
										OutputKeys.OMIT_XML_DECLARATION, "yes");
								    DOMSource source = new DOMSource(doc);
								    StreamResult result = new StreamResult(new java.io.ByteArrayOutputStream());
								    trans.transform(source, result);

								    java.io.ByteArrayOutputStream bs = (java.io.ByteArrayOutputStream)result.getOutputStream();
										
									byte[] ba = bs.toByteArray();
								      
									String manq_options_data = new String(ba);
								      
									reportItemHeaderList.get(i).ManQOptions = manq_options_data;
									
								}
				      		}

						}
						
						values.put("ManQOptions", reportItemHeaderList.get(i).ManQOptions);
						
						values.put("ItemRef", reportItemHeaderList.get(i).ItemRef);
			            values.put("GuidanceNotes", reportItemHeaderList.get(i).GuidanceNotes);
			            
			            long rowId = db.insert("ReportItemHeader", null, values);
				            
			            values.clear();
				            
			            // Create new section item
			            // in order to do this, create an instance of ItemHeaderClass class; this is
			        	// why we create an itemHeaderList
				            
			            ItemHeaderClass item = new ItemHeaderClass((int) rowId, calculated_item_id, reportItemHeaderList.get(i).ItemName, reportItemHeaderList.get(i).SubText, false, reportItemHeaderList.get(i).SectionNumber, reportSectionsList.get(0).SectionType, "", manq_enabled, manq_subquestions_byquestion, subquestion_grouping, reportItemHeaderList.get(i).ItemRef, reportItemHeaderList.get(i).GuidanceNotes, reportItemHeaderList.get(i).ItemPosition, section);
			            
			            itemHeaderList.add(item);
			            
			            // Copy the item's fields
			            
			            List<ReportItem> reportItemList = null;
			            
		        	    try {
			        		
							Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
							
							QueryBuilder<ReportItem, Object> query_ReportItem = reportItemDao.queryBuilder();
							
				    		// Fields are looked up by the source item's ItemID and written under
				    		// calculated_item_id.
				    		query_ReportItem.where().eq("ReportID", ReportID).and().eq("ItemID", reportItemHeaderList.get(i).ItemID);
				    		
							reportItemList = reportItemDao.query(query_ReportItem.prepare());
							
						} catch (java.sql.SQLException ex) {
							ex.printStackTrace();
							errorLog += ex.toString() + "\n";
						}
			            
						if (reportItemList!=null && reportItemList.size()>0) {
							
							for (int j=0; j<reportItemList.size(); j++) {
		    		            
								values.put("ReportID", ReportID);
								
		    		            values.put("ItemID", calculated_item_id);
		    		            
		    		            values.put("FieldType", reportItemList.get(j).FieldType);
		    		            values.put("FieldName", reportItemList.get(j).FieldName);
		    		            values.put("FieldOptions", reportItemList.get(j).FieldOptions);
		    		            
		    		            // Other than sub questions; copy previous answers unless specifically told not to
		    		            
								if (copy_items==false && (reportItemList.get(j).FieldType!=40 || reportItemList.get(j).FieldName.equals("Degree of Risk"))) {
								    // blank out fields as answers
								    values.put("FieldAnswer", "");
								} else {
									// sub questions are always copied
									values.put("FieldAnswer", reportItemList.get(j).FieldAnswer);
								}
			    		            
			    		        if (reportItemList.get(j).SubQuestionXML!=null) {
			    		        	
			    		        	// Only when this field is at index 16 of the query result is
			    		        	// its XML replaced with a fixed document whose answer is a
			    		        	// single space; the same field elsewhere goes through the
			    		        	// normal reset below.
			    		        	if (j == 16 && reportItemList.get(j).FieldName.equals("Degree of Risk")) {
			    		        		reportItemList.get(j).SubQuestionXML = "<XML><Properties><Property name=\"Answer\"> </Property><Property name=\"SubQBackColour\">#FFFFFF</Property><Property name=\"TitleIsBold\">true</Property></Properties></XML>";
			    	            } else {

			    	            	try {
			    	            		
			    	            		org.w3c.dom.Document doc_main = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(reportItemList.get(j).SubQuestionXML.getBytes()));
			    	                     
			    	            		if (doc_main.getElementsByTagName("Properties").getLength()>0) {
			    	            		
				    	                	NodeList nList = doc_main.getElementsByTagName("Properties").item(0).getChildNodes();
				    	                	
				    	                	for (int l = 0; l < nList.getLength(); l++) {
				    	                		
				    	                		// Un-ghost fields
				    	                		if (nList.item(l).getAttributes().item(0).getNodeValue().equals("Enabled")) {
				    	                			nList.item(l).setTextContent("true");
				    	                		} else if (nList.item(l).getAttributes().item(0).getNodeValue().equals("Hidden") && j > 3) {
				    	                			// Hides fields
				    	                			nList.item(l).setTextContent("true");
				    	                		} else if (nList.item(l).getAttributes().item(0).getNodeValue().equals("Answer") && (copy_items==false && reportItemList.get(j).FieldType!=40 || reportItemList.get(j).FieldName.equals("Degree of Risk"))) {
				    	                			// Blank out score/percentage
				    	                			try {
				    	                				// The parsed value is unused; the parse only decides
				    	                				// the reset. A numeric answer such as "75.5" becomes
				    	                				// "0", a non-numeric one such as "High" becomes "".
				    	                				float percentage = Float.parseFloat(nList.item(l).getTextContent());
				    	                				nList.item(l).setTextContent("0");
				    	                			} catch (NumberFormatException ex) {
				    	                				nList.item(l).setTextContent("");
				    	                			}
				    	                		}
				    		                	
				    	                	}
				    	                	
				    	                	DOMSource source_main = new DOMSource(doc_main);
		    			                	StreamResult out_file = new StreamResult(new java.io.ByteArrayOutputStream());
		    			                	
		    			                	try {
		    			                	
		    			                		Transformer trans_main = TransformerFactory.newInstance().newTransformer();
		    			                		
												try {
													
													// If the transform fails, SubQuestionXML keeps its
													// original text and the edits made to the parsed
													// document are dropped.
													trans_main.transform(source_main, out_file);
													
													java.io.ByteArrayOutputStream bs = (java.io.ByteArrayOutputStream)out_file.getOutputStream();
													
													byte[] ba = bs.toByteArray();
													
													String xml_file_string = new String(ba);
													
													reportItemList.get(j).SubQuestionXML = xml_file_string;
													
												} catch (TransformerException ex) {
													ex.printStackTrace();
												}

		    			                	} catch (TransformerConfigurationException ex) {
												ex.printStackTrace();
											} catch (TransformerFactoryConfigurationError ex) {
												ex.printStackTrace();
											}
			    	                	}


			    	                } catch (ParserConfigurationException ex) {
										ex.printStackTrace();
									} catch (SAXException ex) {
										ex.printStackTrace();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
	    	                     
	    		        	}

			    	    	values.put("SubQuestionXML", reportItemList.get(j).SubQuestionXML);
			    	    }
			    		            
			    		        // When SectionOptions is null, the column is left out of the
			    		        // insert.
			    		        if (reportItemList.get(j).SectionOptions!=null) {
			    		        	values.put("SectionOptions", reportItemList.get(j).SectionOptions);
			    		        }
			    	            
			    		        values.put("GuidanceNotes", reportItemList.get(j).GuidanceNotes);
								
			    		        db.insert("ReportItem", null, values);
								
								values.clear();
								
							}
				            
						}

					}
			        
				}
				
				db.close();
	    	
				// Reached only when the whole copy completes without an uncaught exception.
				MAX_GlobalSelectionPointer++;
	        
				// An empty string means no error was logged; otherwise it holds one line per
				// caught failure.
				return errorLog;
				
	        } catch (Exception ex) {
				ex.printStackTrace();
				// Any exception not caught above ends the copy here. Rows inserted before it stay
				// in the database.
				return ex.toString();
	        }
        }
    }

    public class GpsSignalReceiver {
        private boolean fixed = true;
        private LocationManager locationManager;
        private LocationListener locationListener;

        public GpsSignalReceiver() {
            startUpdates();
        }

        /**
         * Clears both references after removal, so a second call does nothing. It does not change
         * fixed.
         */
        public void stopUpdates() {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
                locationManager = null;
            }
        }

        public void startUpdates() {
            Log.d("GPS", "launch_GPS_listener()");

            if (ContextCompat.checkSelfPermission(InspectionActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fixed = false;

                locationManager = (LocationManager)
                        getSystemService(Context.LOCATION_SERVICE);

                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        handleLocation(location);
                    }

                    @Override
                    public void onStatusChanged(String s, int status, Bundle bundle) {
                        Log.d("GPS", "Gps Status changed");
                    }

                    @Override
                    public void onProviderEnabled(String s) {
                        Log.d("GPS", "Gps Enabled");
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                        Log.d("GPS", "Gps Disabled");
                    }
                };

                // minTime is 1 ms and minDistance is GPS_ACCURACY metres. Because the value is a
                // byte, it is at most 127.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, GPS_ACCURACY, locationListener);

                try {
                    // Only the network request is guarded, because LocationManager throws
                    // IllegalArgumentException when the provider does not exist on the device.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, GPS_ACCURACY, locationListener);
                } catch (java.lang.IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                // Without permission no listener is registered and fixed stays true. The static
                // tracker is cleared, and permission is requested with request code 1.
                gps_signalReciver = null;
                ActivityCompat.requestPermissions(InspectionActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }

        private void handleLocation(Location location) {
            ((InspectionAPP) getApplication()).setBestLocation(location);
            // Every fix is stored as the app's best location. Only a fix better than 100 m stops
            // updates and marks the tracker fixed. The icon is switched to OK for any fix.
            if (location.getAccuracy() < 100) {
                fixed = true;

                if (locationManager != null && locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }

                locationListener = null;
                locationManager = null;
            }

            (imGPS).setImageResource(R.drawable.gps_pos_ok);
            if (IS_DEV) {
                Log.d("GPS", "TimeoutTask / makeUseOfNewLocation()");
            }
        }

        /**
         * Stores the newest GPS fix the device holds as the app's best location, and starts the
         * updates again when a good fix had stopped them.
         */
        public void updateLocation() {
            if (fixed) {
                startUpdates();
            }

            if (locationManager != null) {
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location best = ((InspectionAPP) getApplication()).getGestLocation();
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    ((InspectionAPP) getApplication()).setBestLocation(last);
                }
            }
        }

        boolean isFixed() {
            return fixed;
        }
    }

	/**
	 * Subclasses supply onSectionSelected, which runs last, after the list and titles are updated.
	 */
	abstract class SectionCallback {
		int sectionIndex=0;
		public SectionCallback(int index) {
			sectionIndex=index;
		}
		public void selectSection(boolean Reload) {
			GlobalSectionPointer=sectionIndex;
			int SectionPointer=GlobalSectionPointer;
			// The previous position is kept so the items are rebuilt only when the section really
			// changes or a reload is forced.
			int cat=CurrentCategory,sec=CurrentSection;
			CurrentCategory=-1;
			CurrentSection=-1;
			// Turns the flat section index into a category and a section within it by subtracting
			// each category's section count. With counts 3 and 2, index 4 gives category 1,
			// section 1. If the index passes the total, both stay -1.
			for(int i=0;i<ReportContent.size();i++) {
				int count=ReportContent.get(i).getSectionCounter();
				if (count > SectionPointer) {
					CurrentCategory=i;
					CurrentSection=SectionPointer;
					break;
				} else {
					SectionPointer-=count;
				}
			}
			if(Reload || CurrentCategory!=cat || CurrentSection!=sec) {
				if(ReportContent.size()>0 && ReportContent.get(CurrentCategory).getSectionCounter()>0) {
					// Clearing Sub Sections
					ReportContent.get(CurrentCategory).getSection(CurrentSection).clearItemHeaderClass();
					if(ReportSubSections!=null) {
						subSections:
						for(int i=0;i<ReportSubSections.size();i++) {
							if(ReportSubSections.get(i).getCategoryNumber()==ReportContent.get(CurrentCategory).getCategoryNumber()) {
								for(int j=0;j<ReportSubSections.get(i).getSectionCounter();j++) {
									if(ReportSubSections.get(i).getSection(j).getParentSectionNumber() == ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber()) {
										ReportSubSections.get(i).getSection(j).clearItemHeaderClass();
										// The labelled break ends both loops at the first
										// sub-section whose parent is the current section, so only
										// that one is cleared.
										break subSections;
									}
								}
							}
						}

						// Clearing Sub Sections Ends
						loadListItems();
					}
				}
			}
			GlobalSectionPointer=sectionIndex;
			// The arrow buttons are disabled at the first and last flat section so navigation
			// cannot step past either end.
			if (GlobalSectionPointer == 0)
				imgbtn_la.setEnabled(false);
			else
				imgbtn_la.setEnabled(true);
			if (GlobalSectionPointer == MAX_GlobalSelectionPointer - 1)
				imgbtn_ra.setEnabled(false);
			else
				imgbtn_ra.setEnabled(true);
			for (short i = 0; i < ReportContent.get(CurrentCategory)
					.getSection(CurrentSection).itemHeaderCounter(); i++) {
				String field_options = ReportContent.get(CurrentCategory)
						.getSection(CurrentSection).getItemHeaderClass(i)
						.getFieldOptions();
				// Only items with non-empty field options other than "ListItem" get their
				// displayed name and sub-text recalculated.
				if (field_options != null && field_options.length() > 0
						&& !field_options.equals("ListItem")) {
					int ItemMasterID = ReportContent.get(CurrentCategory)
							.getSection(CurrentSection).getItemHeaderClass(i)
							.getItemID();
					String Item_Name = ReportContent.get(CurrentCategory)
							.getSection(CurrentSection).getItemHeaderClass(i)
							.getItemName();
					String Item_SubText = ReportContent.get(CurrentCategory)
							.getSection(CurrentSection).getItemHeaderClass(i)
							.getSubText();
					String rep[] = processCalculations(getHelper(),ItemMasterID, 0,Item_Name, Item_SubText,field_options);
					ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(i).ItemNameDisplayed=rep[0];
					ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(i).SubTextDisplayed=rep[1];
				}
			}
			((BaseAdapter) lv_QuestionItems.getAdapter()).notifyDataSetChanged();
			// An empty section hides the list and shows the no-records layout instead.
			if(ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter()==0) {
				lv_QuestionItems.setVisibility(View.GONE);
				findViewById(R.id.layout_no_records).setVisibility(View.VISIBLE);
			} else {
				lv_QuestionItems.setVisibility(View.VISIBLE);
				findViewById(R.id.layout_no_records).setVisibility(View.GONE);
			}
			if(CurrentCategory!=-1 && CurrentSection!=-1) {
				ts_category.setText(ReportContent.get(CurrentCategory).getCategoryName());
				ts_section.setText(ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionName()+" "+ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionDescription());
				for(int i=0;HiddenTotals!=null && i<HiddenTotals.size();i++) {
					// Here start is matched against the category number and end against the
					// section number, not list positions.
					if(HiddenTotals.get(i).start==ReportContent.get(CurrentCategory).getCategoryNumber() && HiddenTotals.get(i).end==ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber()) {
						processCalculations(getHelper(), HiddenTotals.get(i).kind,0, null, null, HiddenTotals.get(i).text);
					}
				}
			}
			if(lv_QuestionItems.getCount()>0) { lv_QuestionItems.setSelection(0); }
			onSectionSelected();
		}
		public abstract void onSectionSelected();
	}
}
