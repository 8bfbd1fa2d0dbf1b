/*
 * Lists the report templates the user may start from and turns the tapped one into a new report in
 * the app database. When InspectionActivity.isWA is set, templates come first from a read-only
 * bundled WATemplates.sqlite file, then from the app database through ORMLite. A tap first gets a
 * report reference: it is typed into SelectReportReference, or picked in SelectReferenceFromList
 * from stored BaseData rows, which may first be refreshed from a SOAP server through ServerTest
 * and UpdateBaseDataTask. A dialog that closes with a non-empty ReportReference starts
 * SaveReportTask. That task runs save() off the UI thread, which copies every template table into
 * the target database under a fresh report ID in one transaction. myFinish() then returns the new
 * ID, title and reference as the activity result.
 */
package com.obleria.code;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.obleria.R;
import com.obleria.database.BaseData;
import com.obleria.database.IdTable;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportHeader;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.dia.ErrorDialog;
import com.obleria.dia.SelectReferenceFromList;
import com.obleria.dia.SelectReportReference;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.ServerTest;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.utils.Base64;
import org.at4j.comp.lzma.LzmaInputStream;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * Activity for creating a report from a template. Populates a list of templates and copies the selected one into a new report.
 */
public class CreateReport extends OrmLiteBaseActivity<InspectionDatabaseHelper> {
    /**
     * <code>String</code> containing the current reference name from XML for {@link SelectReferenceFromList}.
     */
    String BaseDataListName;
    /**
     * <code>String</code> containing the current dictionary name from XML for {@link SelectReferenceFromList}.
     */
    String BaseDataDictionaryListName;
    /**
     * <code>TemplateAdapter</code> containing a list of all the templates.
     */
    TemplateAdapter ListHandler;
    /**
     * <code>int</code> containing the ID of the newly created report.
     */
    int ReportID;
    /**
     * <code>String</code> containing the template's ReportTitle.
     */
    String ReportTitle;

    /**
     * <code>String</code> used for <code>Log</code> debugging.
     */
    String TAG = "theH";

    /**
     * {@link UpdateBaseDataTask} holding reference to the AsyncTask that downloads BaseData items from the server.
     */
    UpdateBaseDataTask UpdateBaseData;
    /**
     * <code>HashMap</code> mapping BaseData field names to the item IDs they fill in.
     */
    HashMap<String, Integer> FieldNameItemIDMap = new HashMap<String, Integer>();

    /**
     * <code>ServerTest</code> holding reference to the AsyncTask that checks a connection to the server.
     */
    ServerTest ServerCheck = null;
    /**
     * <code>SelectReferenceFromList</code> containing the current BaseData Dialog.
     */
    SelectReferenceFromList dlg_BaseData = null;
    /**
     * <code>SelectReportReference</code> dialog used to enter the report reference.
     */
    SelectReportReference dlg_ReportRef = null;
    /**
     * Set by save() from the Enabled attribute of the first ManQ element in the template header's
     * ManQOptions; it is true only for the exact text "True". When ManQOptions is null or empty it
     * keeps whatever value an earlier save left. myFinish() copies it into
     * InspectionActivity.isManQ.
     */
    public boolean isManQ;

    /**
     * The <code>String</code> used to store the report reference.
     */
    public static String ReportReference;

    /**
     * Used to allow Manual Reference Entry.
     */
    public static String BaseDataAllowManualRef;
    /**
     * Field ID of the chosen BaseData entry; this class only reads it. save() looks up BaseData
     * values only when it is not -1, matching every BaseData row with this FieldID.
     */
    public static int baseDataFieldID;
    /**
     * Ref attribute of the template's single BaseData element, reset to "" on each BaseData-backed
     * tap. In save(), the BaseData row whose FieldName equals it supplies ReportReference for the
     * new header.
     */
    public static String BaseDataRef;
    /**
     * Raw isAutoDownloadBaseData attribute text, compared with "true". When it matches, a tap
     * first runs updateBaseData() and the list dialog is shown only after the download or a retry;
     * otherwise the dialog opens at once.
     */
    public static String isAutoDownloadBaseData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter is filled once here from loadTemplateList(). Afterwards rows change only
        // when a long-press delete removes one, so templates created while the screen is open do
        // not appear until it is reopened.
        super.onCreate( savedInstanceState );
        setContentView( R.layout.report_creation );
        ((Button) findViewById( R.id.btn_ct_back )).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() without setResult, so the caller gets the default cancelled result and
                // no report data.
                finish();
            }
        } );
        // Kept in a field because save() reads ListHandler.selectedTemplate to know which template
        // to copy.
        ListHandler = new TemplateAdapter( loadTemplateList() );
        ((ListView) findViewById( R.id.lv_templates )).setAdapter( ListHandler );
    }

    /**
     * Increments the stored report counter, creating it if it does not exist yet.
     *
     * @param database the database helper
     * @param cxt      the context used to show errors
     * @return <code>int</code> the new report ID
     */
    public static int getNewReportID(InspectionDatabaseHelper database, Context cxt) {
        // Only the first IdTable row is used as the report counter: it is incremented and written
        // back. When the table is empty, a row with counter 1 is created instead. Example: a
        // stored counter of 41 becomes 42, and 42 is the new report ID.
        try {
            Dao<IdTable, Object> idDao = database.getIdTableDao();
            List<IdTable> idList = idDao.queryForAll();

            IdTable noId = new IdTable();

            if (idList.size() > 0) {
                noId = idList.get( 0 );

                noId.CounterNumber++;
                idDao.update( noId );
            } else {
                noId.CounterNumber = 1;
                idDao.create( noId );
            }
            // The value returned is the one just stored, so the next call hands out a higher
            // number.
            return noId.CounterNumber;

        } catch (SQLException sqle) {
            // Any SQLException shows an ErrorDialog and falls through to return 0. 0 is therefore
            // the failure value, and save() uses whatever comes back as the new ReportID.
            sqle.printStackTrace();
            new ErrorDialog( cxt, sqle.toString() );
        }
        return 0;
    }

    /**
     * Executes {@link ServerTest} and {@link UpdateBaseDataTask}.
     */
    public void updateBaseData() {
        // A pending server check is cancelled and dropped before a new one is built, so
        // ServerCheck always refers to the newest check.
        if (ServerCheck != null) {
            ServerCheck.cancel( true );
            ServerCheck = null;
        }
        // The check's outcome drives the rest of the flow. Success starts the BaseData download,
        // retry either shows the list dialog or checks again, and cancellation tears down any
        // download it started.
        ServerCheck = new ServerTest( this, true ) {
            @Override
            public void onSuccessfulOperation() {
                // The same replace-then-start pattern as for ServerCheck: an earlier download is
                // cancelled and its reference dropped before the new task is created.
                if (UpdateBaseData != null) {
                    UpdateBaseData.cancel( true );
                    UpdateBaseData = null;
                }
                UpdateBaseData = new UpdateBaseDataTask();
                // From Honeycomb on, plain execute() queues tasks on one serial executor.
                // THREAD_POOL_EXECUTOR lets the download run alongside other tasks, such as the
                // ServerTest whose callback started it.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    UpdateBaseData.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                } else {
                    UpdateBaseData.execute();
                }
            }

            @Override
            public void onRetry() {
                // With auto-download on, the list dialog was never shown at tap time, so it is
                // shown now with the entries read from the database at the tap. Otherwise the
                // whole server check starts again through a recursive call.
                if (isAutoDownloadBaseData.equals( "true" )) dlg_BaseData.show();
                else {
                    updateBaseData();
                }
            }

            @Override
            public void onCancelled() {
                // Logged only when InspectionActivity.IS_DEV is set.
                if (InspectionActivity.IS_DEV)
                    Log.i( "Testing", "ServerTest isCancelled is " + isCancelled() );

                // A cancelled check also cancels any download it started. ServerCheck is cleared
                // so the next updateBaseData() starts fresh.
                if (UpdateBaseData != null) {
                    UpdateBaseData.cancel( true );
                    UpdateBaseData = null;
                }
                ServerCheck = null;
            }

        };
        // Same executor choice as the download, so the check is not queued behind other serial
        // AsyncTasks.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ServerCheck.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        } else {
            ServerCheck.execute();
        }
    }

    /**
     * Next ReportHeaderID, found by sorting every header descending and adding one to the first.
     * Example: existing IDs 1, 2 and 7 give 8; an empty table gives 1. Any exception shows an
     * ErrorDialog and returns -1, which save() writes unchecked.
     */
    public static int getReportHeaderID(Context cxt, InspectionDatabaseHelper database) {
        try {
            Dao<ReportHeader, Object> headerDao = database.getReportHeaderDao();
            QueryBuilder<ReportHeader, Object> builder = headerDao.queryBuilder();
            builder.orderBy( "ReportHeaderID", false );
            List<ReportHeader> rh = headerDao.query( builder.prepare() );
            if (rh != null && rh.size() != 0) {
                return rh.get( 0 ).ReportHeaderID + 1;
            } else return 1;
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            new ErrorDialog( cxt, sqle.toString() );
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorDialog( cxt, e.toString() );
        }
        return -1;
    }

    /**
     * Summarised information about a particular template.
     */
    class TemplateItem {

        /**
         * ID of the template in the database it was loaded from, the bundled file or the app
         * database, chosen by SubscriptionLevel.
         */
        public int ReportID;
        public String ReportTitle;
        public String LocalCreatedDateTime;
        public String ReportDisplayTitle;
        /**
         * Stays -1 for templates from the app database; bundled templates carry their stored
         * level. save() uses -1 to copy from the app database instead of WATemplates.sqlite, and
         * populate() uses level changes to insert headings.
         */
        public int SubscriptionLevel = -1;
    }

    /**
     * Loads a list of all the templates.
     *
     * @return an <code>ArrayList<TemplateItem></code> containing all templates.
     */
    private ArrayList<TemplateItem> loadTemplateList() {
        // Bundled templates are added before app-database templates. All -1 levels therefore trail
        // the list, which lets populate() put its user-templates heading just before them.
        ArrayList<TemplateItem> tmpList = new ArrayList<TemplateItem>( 1 );

        try {
            if (InspectionActivity.isWA) {
                // The bundled template file is opened read-only here. save() reopens it read-write
                // to copy from.
                SQLiteDatabase iadb = SQLiteDatabase.openDatabase( this.getDatabasePath( "WATemplates.sqlite" ).getPath(), null, SQLiteDatabase.OPEN_READONLY );
                Cursor generalTemplates = null;
                try {
                // Only templates whose SubscriptionLevel is at most InspectionActivity.SUB_LEVEL
                // are listed. For example, with SUB_LEVEL 1, rows at levels 0 and 1 appear and
                // level 2 rows do not. Ordering by level first gives populate() contiguous runs of
                // equal level.
                generalTemplates = iadb.rawQuery( "SELECT ReportID, ReportTitle, LocalCreatedDateTime, ReportDisplayTitle, SubscriptionLevel FROM ReportHeader WHERE SubscriptionLevel <= ? ORDER BY SubscriptionLevel, CompletedDateTime", new String[]{String.valueOf( InspectionActivity.SUB_LEVEL )} );
                TemplateItem newItem;

                Log.i( "WA Templates", String.format( "Template count = %d", generalTemplates.getCount() ) );
                // moveToNext stops the loop at the cursor end. Columns are read by position in the
                // SELECT order: ReportID, title, created time, display title, level.
                for (byte x = 0; x < generalTemplates.getCount() && generalTemplates.moveToNext(); x++) {
                    newItem = new TemplateItem();
                    newItem.ReportID = generalTemplates.getInt( 0 );
                    newItem.ReportTitle = generalTemplates.getString( 1 );
                    // The stored text must match this pattern or parse throws. That exception
                    // reaches the outer catch, which shows an ErrorDialog and returns the rows
                    // gathered so far, and the app-database templates are then not loaded.
                    SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSSSS" );
                    newItem.LocalCreatedDateTime = df.parse( generalTemplates.getString( 2 ) ).toLocaleString();
                    newItem.ReportDisplayTitle = generalTemplates.getString( 3 );
                    newItem.SubscriptionLevel = generalTemplates.getInt( 4 );
                    tmpList.add( newItem );
                }
                } finally {
                    // Runs even when parsing fails, so the cursor and the bundled database are
                    // closed on every path.
                    if (generalTemplates != null) generalTemplates.close();
                    iadb.close();
                }
            }

            // App-database templates come through the ORMLite helper rather than a raw cursor.
            // Their LocalCreatedDateTime is already a Date.
            Dao<ReportHeader, Object> headerDao = getHelper().getReportHeaderDao();

            QueryBuilder<ReportHeader, Object> builder = headerDao.queryBuilder();
            // The isNull test on isTrial is needed because an SQL inequality is never true for a
            // NULL column, so rows with no isTrial value would otherwise be dropped.
            Where where = builder.where();

            where.eq( "IsTemplate", true );

            where.and( where, (where.ne( "isTrial", true ).or()).isNull( "isTrial" ) );
            List<ReportHeader> rh = headerDao.query( builder.prepare() );

            // SubscriptionLevel is left at -1 on these items, which marks them as app-database
            // templates for populate() and save().
            for (int x = 0; x < rh.size(); x++) {

                TemplateItem newItem = new TemplateItem();
                newItem.ReportID = rh.get( x ).ReportID;
                newItem.ReportTitle = rh.get( x ).ReportTitle;
                newItem.ReportDisplayTitle = rh.get( x ).ReportDisplayTitle;
                newItem.LocalCreatedDateTime = rh.get( x ).LocalCreatedDateTime.toLocaleString();

                tmpList.add( newItem );
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            new ErrorDialog( this, sqle.toString() );
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorDialog( this, e.toString() );
        }

        // Never null: the list may be empty, or partial after an error that was already reported
        // in a dialog.
        return tmpList;
    }

    /**
     * Adapter over a mixed row list. Strings are headings, optionally "title|subtitle";
     * TemplateItems are tappable templates. The tap handler drives reference entry and saving, and
     * the long-press handler deletes templates.
     */
    private class TemplateAdapter extends BaseAdapter {

        /**
         * Positions in this list are the ListView positions. Heading rows take slots too, so a
         * template's position is not its index in the loaded list.
         */
        ArrayList<Object> rows;
        /**
         * Set on each accepted tap before any dialog opens. save() later reads ReportID,
         * ReportTitle, ReportDisplayTitle and SubscriptionLevel from it.
         */
        public TemplateItem selectedTemplate;

        public TemplateAdapter(ArrayList<TemplateItem> list) {
            populate( list );
        }

        /**
         * Rebuilds rows in place so the same list object stays bound to the adapter.
         */
        public void populate(ArrayList<TemplateItem> list) {

            if (rows == null) rows = new ArrayList<Object>();
            else rows.clear();

            // Headings exist only in WA mode: one fixed heading first, then a heading wherever
            // SubscriptionLevel changes between neighbours. Example: levels [0,0,1,-1] give
            // heading, T, T, Advanced heading, T, User Templates heading, T. Every change to a
            // level other than -1 inserts the same Advanced heading.
            if (InspectionActivity.isWA) {
                rows.add( "Warehouse Manager Package" );

                for (short x = 0; x < list.size(); x++) {
                    rows.add( list.get( x ) );

                    // Guards the lookahead so the last template is never compared with an index
                    // past the end.
                    if ((x + 1) < list.size()) {
                        if (list.get( x ).SubscriptionLevel != list.get( x + 1 ).SubscriptionLevel) {
                            if (list.get( x + 1 ).SubscriptionLevel == -1)
                                rows.add( "User Templates" ); // userTemplate
                            else
                                rows.add( "Advanced Package|Includes Audit & Management report plus the library of templates below" );
                        }
                    }
                }
            } else rows.addAll( list );
        }

        @Override
        public int getCount() {
            // Counts headings as well as templates.
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row object. getView reads rows directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RowHolder row;

            // In WA mode, heading rows never reuse a recycled view, because every view this
            // adapter creates carries a RowHolder tag. Template rows may reuse any view, including
            // one that last showed a heading.
            if (convertView == null || (InspectionActivity.isWA && ((rows.get( position ) instanceof String && convertView.getTag() instanceof RowHolder) || (rows.get( position ) instanceof TemplateItem && convertView.getTag() instanceof TextView)))) {
                convertView = LayoutInflater.from( CreateReport.this ).inflate( R.layout.inspection_beg_section_row, null );
                row = new RowHolder();

                // Both row kinds use the same layout. The holder keeps its two text views so
                // rebinding skips findViewById.
                row.titleView = (TextView) convertView.findViewById( R.id.tv_title );
                row.subtextView = (TextView) convertView.findViewById( R.id.tv_subtext );
                convertView.setTag( row );
            } else row = (RowHolder) convertView.getTag();

            // Template rows reset every style the heading branch changes: background, icon
            // visibility, title gravity and text colours. A recycled view may have last been a
            // heading.
            if (rows.get( position ) instanceof TemplateItem) {
                TemplateItem item = (TemplateItem) rows.get( position );

                convertView.setBackgroundColor( Color.WHITE );

                convertView.findViewById( R.id.iv_isr_row ).setVisibility( View.VISIBLE );

                if (row.titleView != null) {
                    LinearLayout.LayoutParams tvParam = (LinearLayout.LayoutParams) row.titleView.getLayoutParams();
                    tvParam.gravity = Gravity.LEFT;
                    row.titleView.setLayoutParams( tvParam );

                    row.titleView.setText( item.ReportTitle );
                    row.titleView.setTextColor( Color.BLACK );
                }
                if (row.subtextView != null) {
                    row.subtextView.setText( item.LocalCreatedDateTime );
                    row.subtextView.setTextColor( getResources().getColor( com.obleria.R.color.dark_grey ) );
                }

                // A new listener is set on every bind and captures this position, so a recycled
                // view always acts on the row it currently shows.
                convertView.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while either reference dialog is open, so a second tap
                        // cannot replace selectedTemplate mid-entry. save() clears both dialog
                        // fields, which re-enables taps.
                        if ((dlg_BaseData == null || !dlg_BaseData.isShowing()) && (dlg_ReportRef == null || !dlg_ReportRef.isShowing())) {
                            selectedTemplate = (TemplateItem) rows.get( position );

                            int id = ((TemplateItem) rows.get( position )).ReportID;
                            String BaseDataOptions = null;
                            try {
                                Dao<ReportHeader, Object> headerDao = getHelper().getReportHeaderDao();
                                QueryBuilder<ReportHeader, Object> builder = headerDao.queryBuilder();
                                // Reads the tapped template's own header by ReportID. If no row
                                // matches, or an SQLException is swallowed, BaseDataOptions stays
                                // null and the manual-entry branch is taken.
                                builder.where().eq( "ReportID", id ).and().isNotNull( "BaseDataOptions" ); // where clause to filter report by ID and only return BaseDataOptions with a value.
                                List<ReportHeader> rh = headerDao.query( builder.prepare() );
                                if (rh.size() > 0) BaseDataOptions = rh.get( 0 ).BaseDataOptions;

                            } catch (SQLException sqle) {
                                sqle.printStackTrace();
                            }

                            if (BaseDataOptions == null || BaseDataOptions.equals( "" ) ) { // If there are no options we let the user input the reference manually
                                // Cleared before the dialog opens, so the dismiss check sees ""
                                // unless the dialog stores a new reference. Closing it without one
                                // therefore creates nothing.
                                ReportReference = "";
                                dlg_ReportRef = new SelectReportReference( CreateReport.this, "CreateReport" );
                                // The report is created only from this dismiss callback. The
                                // dialog itself never starts a save here.
                                dlg_ReportRef.setOnDismissListener( new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (!ReportReference.equals( "" )) {
                                            new SaveReportTask().execute();
                                        }
                                    }
                                } );
                                // The dialog title becomes the ItemName of the template's first
                                // FieldType 103 item, found through ReportItem and then
                                // ReportItemHeader. Without such an item, or on an SQLException,
                                // the dialog keeps its own title.
                                try {
                                    Dao<ReportItem, Object> itemDao = getHelper().getReportItemDao();
                                    QueryBuilder<ReportItem, Object> itemBuilder = itemDao.queryBuilder();
                                    itemBuilder.where().eq( "ReportID", id ).and().eq( "FieldType", 103 );
                                    List<ReportItem> i = itemDao.query( itemBuilder.prepare() );
                                    if (!i.isEmpty()) {
                                        int itemId = i.get( 0 ).ItemID;
                                        Dao<ReportItemHeader, Object> itemHeaderDao = getHelper().getReportItemHeaderDao();
                                        QueryBuilder<ReportItemHeader, Object> itemHeaderBuilder = itemHeaderDao.queryBuilder();
                                        itemHeaderBuilder.where().eq( "ReportID", id ).and().eq( "ItemID", itemId );
                                        List<ReportItemHeader> itemHeaderList = itemHeaderDao.query( itemHeaderBuilder.prepare() );
                                        if (!itemHeaderList.isEmpty()) {
                                            dlg_ReportRef.tv_Title.setText(itemHeaderList.get(0).ItemName);
                                        }
                                    }
                                } catch (SQLException sqle) {
                                    sqle.printStackTrace();
                                }

                                dlg_ReportRef.show();
                            } else { // Otherwise the reference is chosen from the BaseData list
                                // BaseData branch: the template's BaseDataOptions XML decides
                                // which stored BaseData list the user picks from and which
                                // template items the chosen entry fills.
                                ReportReference = "";
                                List<Integer> dlg_IDList = new ArrayList<>();
                                List<String> dlg_ReferenceList = new ArrayList<>();
                                try {
                                    // Cleared so mappings from a previously tapped template cannot
                                    // reach save().
                                    FieldNameItemIDMap.clear();
                                    final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                    final DocumentBuilder db = dbf.newDocumentBuilder();
                                    final Document doc = db.parse( new ByteArrayInputStream( BaseDataOptions.getBytes() ) );
                                    final NodeList nl = doc.getElementsByTagName("BaseData");
                                    // Reset first, so XML with zero or several BaseData elements
                                    // leaves every name empty and the dialog gets empty lists.
                                    BaseDataListName = "";
                                    BaseDataDictionaryListName = "";
                                    BaseDataRef = "";
                                    BaseDataAllowManualRef = "";
                                    isAutoDownloadBaseData = "";
                                    // Only a single BaseData element is honoured. Attributes
                                    // missing from it come back from DOM getAttribute as "", not
                                    // null.
                                    if (nl.getLength() == 1) {
                                        BaseDataListName = ((Element) nl.item( 0 )).getAttribute("name");
                                        BaseDataRef = ((Element) nl.item( 0 )).getAttribute("Ref");
                                        BaseDataAllowManualRef = ((Element) nl.item( 0 )).getAttribute("AllowManualRef");
                                        BaseDataDictionaryListName = ((Element) nl.item( 0 )).getAttribute("dictionaryListName");
                                        isAutoDownloadBaseData = ((Element) nl.item( 0 )).getAttribute("isAutoDownloadBaseData");

                                        // Each element child of the first BaseDataItemIDList maps
                                        // its name attribute to the integer in its text. For
                                        // example, name="Address" with text 12 maps Address to
                                        // item 12. Whitespace text nodes are skipped. A missing
                                        // list or non-numeric text throws into the catch below.
                                        if (!BaseDataListName.isEmpty()) {
                                            NodeList nlc = doc.getElementsByTagName( "BaseDataItemIDList" ).item( 0 ).getChildNodes();
                                            for (int i = 0; i < nlc.getLength(); i++) {
                                                if (!(nlc.item( i ) instanceof Element)) continue;
                                                String resultKey = ((Element) nlc.item( i )).getAttribute( "name" );
                                                Integer fieldId = Integer.parseInt( nlc.item( i ).getTextContent() );
                                                FieldNameItemIDMap.put( resultKey, fieldId );
                                            }
                                            Dao<BaseData, Object> baseDataDao = getHelper().getBaseDataDao();
                                            QueryBuilder<BaseData, Object> baseDataBuilder = baseDataDao.queryBuilder();
                                            Where baseDataWhere = baseDataBuilder.where();
                                            // Rows must have FieldName equal to the list name.
                                            // Without a dictionaryListName, DictionaryListName
                                            // must be "" or NULL; with one, it must equal it. The
                                            // same rule is used in save() and bindRow().
                                            if (BaseDataDictionaryListName.isEmpty())
                                                baseDataWhere.and(baseDataWhere.eq("FieldName", BaseDataListName), baseDataWhere.or(baseDataWhere.eq("DictionaryListName", ""), baseDataWhere.isNull("DictionaryListName")) );
                                            else
                                                baseDataWhere.and(baseDataWhere.eq("FieldName", BaseDataListName), baseDataWhere.eq("DictionaryListName", BaseDataDictionaryListName));
                                            // Ordered by BaseDataID so the dialog lists entries in
                                            // the order they were stored.
                                            baseDataBuilder.orderBy( "BaseDataID", true );
                                            List<BaseData> baseDataList = baseDataDao.query( baseDataBuilder.prepare() );
                                            // The two lists are parallel: entry i shows FieldValue
                                            // i and carries FieldID i.
                                            for (int i = 0; i < baseDataList.size(); i++) {
                                                Log.d( TAG, "FieldID: " + baseDataList.get( i ).FieldID + "FieldValue: " + baseDataList.get( i ).FieldValue );
                                                dlg_ReferenceList.add( baseDataList.get( i ).FieldValue );
                                                dlg_IDList.add( baseDataList.get( i ).FieldID );
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any parse or query failure empties the list names and the
                                    // map. save() then skips the BaseData lookup, because it runs
                                    // only when the map is not empty.
                                    e.printStackTrace();
                                    BaseDataListName = "";
                                    BaseDataDictionaryListName = "";
                                    FieldNameItemIDMap.clear();
                                }

                                // Built with the lists read from the database now. A later
                                // download replaces them through updateReferencesAndFieldIDs.
                                dlg_BaseData = new SelectReferenceFromList( CreateReport.this, BaseDataListName, dlg_ReferenceList, dlg_IDList );
                                dlg_BaseData.setOnDismissListener( new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Null is checked as well as empty, so closing the list
                                        // without a choice creates nothing.
                                        if (ReportReference != null && !ReportReference.isEmpty())
                                            new SaveReportTask().execute();
                                    }
                                } );

                                // With auto-download, the dialog is shown later by
                                // UpdateBaseDataTask.showResult or by onRetry. The window gravity
                                // and layout below are applied to it either way.
                                if (isAutoDownloadBaseData.equals( "true" )) updateBaseData();
                                else dlg_BaseData.show();
                                // Centred and full width, with height following content.
                                Window window = dlg_BaseData.getWindow();
                                window.setGravity( Gravity.CENTER );
                                window.setLayout( android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT );
                            }
                        }
                    }
                } );

                // Long press asks for confirmation, then deletes the template through
                // Search.deleteReport.
                convertView.setOnLongClickListener( new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        new AlertDialog.Builder( CreateReport.this ).setTitle( "Alert" ).setMessage( "Do you want to remove this template?" ).setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        } ).setPositiveButton( "Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any result other than "ok" is shown as the error text and the
                                // row stays. Headings are not recomputed after a removal.
                                String result = Search.deleteReport( ((TemplateItem) rows.get( position )).ReportID );
                                if (result.equals( "ok" )) {
                                    rows.remove( position );
                                    notifyDataSetChanged();
                                } else {
                                    new ErrorDialog( CreateReport.this, result );
                                }
                            }
                        } ).show();

                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                } );
            } else if (rows.get( position ) instanceof String) {

                // Heading styling: the row icon is hidden and the title is centred in white.
                convertView.findViewById( R.id.iv_isr_row ).setVisibility( View.GONE );
                row.titleView.setTextColor( Color.WHITE );
                LinearLayout.LayoutParams tvParam = (LinearLayout.LayoutParams) row.titleView.getLayoutParams();
                tvParam.gravity = Gravity.CENTER;
                row.titleView.setLayoutParams( tvParam );


                if (!InspectionActivity.isWA) convertView.setBackgroundColor( Color.BLACK );
                else convertView.setBackgroundResource( R.drawable.gradient_title );

                // "[|]" is a character class, so the pipe splits literally; a bare "|" would be a
                // regex alternation. "Advanced Package|Includes ..." gives a title and a subtext;
                // "User Templates" gives only a title.
                String parts[] = ((String) rows.get( position )).split( "[|]" );


                row.titleView.setText( parts[0] );
                if (parts.length > 1) {
                    row.subtextView.setText( parts[1] );
                    row.subtextView.setTextColor( Color.WHITE );
                }
            }

            return convertView;
        }

        /**
         * Per-view cache of the title and subtext views, stored as the view tag.
         */
        class RowHolder {
            TextView titleView;
            TextView subtextView;
        }
    }

    /**
     * Save the selected Template
     *
     * @return the {@link String} "ok" if there is no error, otherwise a message describing the error.
     */
    private String save() {
        int baseDataID = -1;
        // Both dialog references are cleared, which lets the tap handler accept a new template
        // once this save is under way.
        dlg_BaseData = null;
        dlg_ReportRef = null;
        // ItemID to answer text, filled from BaseData. When ReportItem rows are copied, an entry
        // here replaces the template's stored FieldAnswer.
        SparseArray<String> answers = new SparseArray<String>();
        if (!FieldNameItemIDMap.isEmpty()) {
            // The lookup runs only when a template mapping exists and a BaseData entry was chosen,
            // that is when baseDataFieldID is not -1.
            if (baseDataFieldID != -1)
            {
                try {
                    Dao<BaseData, Object> baseDataDao = getHelper().getBaseDataDao();
                    QueryBuilder<BaseData, Object> bdBuilder = baseDataDao.queryBuilder();
                    Where where = bdBuilder.where();
                    // Same dictionary rule as at tap time. An empty dictionary name matches "" or
                    // NULL.
                    if (BaseDataDictionaryListName.isEmpty())
                        where.and(where.eq("FieldID", baseDataFieldID), where.or(where.eq("DictionaryListName", ""), where.isNull("DictionaryListName")) );
                    else
                        where.and(where.eq("FieldID", baseDataFieldID),where.eq("DictionaryListName", BaseDataDictionaryListName));
                    bdBuilder.orderBy( "BaseDataID", true );
                    List<BaseData> baseDataList = baseDataDao.query( bdBuilder.prepare() );
                    // Every row sharing the chosen FieldID is checked. The row named BaseDataRef
                    // sets ReportReference, and rows named in the map give answers. Example: map
                    // {Address:12} and a row "Address" with value "1 High St" give answers[12] =
                    // "1 High St". A repeated FieldName overwrites, so the highest BaseDataID
                    // wins.
                    for (int i = 0; i < baseDataList.size(); i++) {
                        if (baseDataList.get(i).FieldName.equals(BaseDataRef)) {
                            ReportReference = baseDataList.get(i).FieldValue;
                        }
                        if (FieldNameItemIDMap.containsKey(baseDataList.get(i).FieldName)) { // fields the template does not map fill nothing
                            baseDataID = FieldNameItemIDMap.get(baseDataList.get(i).FieldName);
                            answers.put(baseDataID, baseDataList.get(i).FieldValue);
                        }
                    }
                    // The map is used once per save, so a later save without a fresh tap does not
                    // reuse it.
                    FieldNameItemIDMap.clear();
                } catch (Exception e) {
                    e.getStackTrace();
                    answers.clear();
                    FieldNameItemIDMap.clear();
                    // The error text becomes the task result and is shown by
                    // SaveReportTask.showResult. No IDs have been taken yet at this point.
                    return e.toString();
                }
            }
        }

        // Both IDs are taken through the ORMLite helper before the copy transaction starts. They
        // are therefore not rolled back if the copy later fails.
        ReportID = getNewReportID( getHelper(), this );
        int copySourceReportID = ListHandler.selectedTemplate.ReportID;
        final int nextReportHeader = getReportHeaderID( this, getHelper() );
        ReportTitle = ListHandler.selectedTemplate.ReportTitle;
        
        // Source is the app database for user templates (level -1), otherwise the bundled
        // WATemplates file. The target is always the app database.
        SQLiteDatabase oldReportDB = SQLiteDatabase.openDatabase( ListHandler.selectedTemplate.SubscriptionLevel == -1 ? ConnectionsTable.DATABASE_LOCATION : this.getDatabasePath( "WATemplates.sqlite" ).getPath(), null, SQLiteDatabase.OPEN_READWRITE );
        // For user templates the same handle is both source and target, so reads and inserts share
        // one transaction.
        SQLiteDatabase newReportDB = ListHandler.selectedTemplate.SubscriptionLevel == -1 ? oldReportDB : SQLiteDatabase.openDatabase( ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE );
        
        // Every insert below goes through this transaction. setTransactionSuccessful is reached
        // only after the last table, so an exception anywhere rolls back all copied rows.
        newReportDB.beginTransaction();
        Cursor qCursor = null;
        try {
            // Copy Report Header
            qCursor = oldReportDB.query( "ReportHeader", null, "ReportID = ?", new String[] { String.valueOf( copySourceReportID ) }, null, null, "ReportHeaderID ASC", "1" );
            
            // The query takes only the first ReportHeader row of the template, by ReportHeaderID,
            // because of the "1" limit argument.
            if (qCursor != null) {
                // The new header's LocalCreatedDateTime is the current time formatted with this
                // pattern.
                SimpleDateFormat df = new SimpleDateFormat( "yyy-MM-dd HH:mm:ss.SSSSSS" );
                while (qCursor.moveToNext()) {
                    ContentValues newReportHeader = new ContentValues();
                    // New identity for the copy: fresh ReportID and ReportHeaderID, the chosen
                    // reference, and titles from the selected template. IsTemplate is false, so
                    // the copy is left out of the template list query.
                    newReportHeader.put( "ReportID", ReportID );
                    newReportHeader.put( "ReportHeaderID", nextReportHeader );
                    newReportHeader.put( "ReportReference", ReportReference );
                    Log.d(TAG, "CreateReport: save: "+ReportReference);
                    newReportHeader.put( "ReportTitle", ListHandler.selectedTemplate.ReportTitle );
                    newReportHeader.put( "ReportDisplayTitle", ListHandler.selectedTemplate.ReportDisplayTitle );
                    newReportHeader.put( "LocalCreatedDateTime", df.format( new Date() ) );
                    newReportHeader.put( "IsTemplate", false );
                    // SQLite stores booleans as 0 or 1 integers. Comparing with 1 turns them into
                    // Booleans, which ContentValues writes back as 1 or 0.
                    newReportHeader.put( "IsLandscape", qCursor.getInt( qCursor.getColumnIndex( "IsLandscape" ) ) == 1 );
                    newReportHeader.put( "ShowReportHeading", qCursor.getInt( qCursor.getColumnIndex( "ShowReportHeading" ) ) == 1 );
                    newReportHeader.put( "ShowReference", qCursor.getInt( qCursor.getColumnIndex( "ShowReference" ) ) == 1 );
                    newReportHeader.put( "SignatureStyle", qCursor.getInt( qCursor.getColumnIndex( "SignatureStyle" ) ) );
                    newReportHeader.put( "LogoPosition", qCursor.getInt( qCursor.getColumnIndex( "LogoPosition" ) ) );
                    newReportHeader.put( "PhotosAtEnd", qCursor.getInt( qCursor.getColumnIndex( "PhotosAtEnd" ) ) == 1 );
                    newReportHeader.put( "DrawingsAtEnd", qCursor.getInt( qCursor.getColumnIndex( "DrawingsAtEnd" ) ) == 1 );
                    newReportHeader.put( "ShowSignatureTitle", qCursor.getInt( qCursor.getColumnIndex( "ShowSignatureTitle" ) ) == 1 );
                    newReportHeader.put( "ReportTitleAlignment", qCursor.getInt( qCursor.getColumnIndex( "ReportTitleAlignment" ) ) );
                    newReportHeader.put( "CategoryAlignment", qCursor.getInt( qCursor.getColumnIndex( "CategoryAlignment" ) ) );
                    newReportHeader.put( "CategoryDescriptionAlignment", qCursor.getInt( qCursor.getColumnIndex( "CategoryDescriptionAlignment" ) ) );
                    newReportHeader.put( "SectionAlignment", qCursor.getInt( qCursor.getColumnIndex( "SectionAlignment" ) ) );
                    newReportHeader.put( "SectionDescriptionAlignment", qCursor.getString( qCursor.getColumnIndex( "SectionDescriptionAlignment" ) ) );
                    newReportHeader.put( "PhotoColumns", qCursor.getInt( qCursor.getColumnIndex( "PhotoColumns" ) ) );
                    newReportHeader.put( "SigOptions", qCursor.getString( qCursor.getColumnIndex( "SigOptions" ) ) );
                    newReportHeader.put("ManQOptions", qCursor.getString(qCursor.getColumnIndex("ManQOptions")));
                    newReportHeader.put("ReportStage", qCursor.getInt(qCursor.getColumnIndex( "ReportStage" )) );
                                    // Stage, BaseData and ManQ options are copied as stored text,
                                    // so a report made from this copy keeps the same options.
                                    String StageOptions = qCursor.getString(qCursor.getColumnIndex("ReportStageOptions"));

                                    newReportHeader.put("ReportStageOptions", StageOptions);

                                    newReportHeader.put("BaseDataOptions", qCursor.getString(qCursor.getColumnIndex("BaseDataOptions")));
                                    
                                    //check old manq option for it's setting
                                    String manqOptions = qCursor.getString(qCursor.getColumnIndex("ManQOptions"));
                                    // The pull parser walks events up to the first ManQ start tag
                                    // or the document end, whichever comes first. Only that first
                                    // ManQ tag sets isManQ.
                                    if ( manqOptions != null && manqOptions.equals( "" ) == false ) {
                                        XmlPullParser xmlParser = Xml.newPullParser();
                                        xmlParser.setInput( new StringReader( manqOptions ) );
                                        
                                        while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                                            if (xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equals( "ManQ" )) {
                                                isManQ = "True".equals( xmlParser.getAttributeValue( null, "Enabled" ) );
                                                break;
                                            }
                                            xmlParser.next();
                                        }
                                    }
                                    
                                    newReportDB.insert( "ReportHeader", null, newReportHeader );
                                }
                            }
                            // The same cursor variable is reused for each table. The finally block
                            // closes whichever cursor is still open if a step throws.
                            if (qCursor != null) qCursor.close();
                            //copy ReportCategories
                            qCursor = oldReportDB.query( "ReportCategories", new String[]{
                                    "ReportID",
                                    "CategoryNumber",
                                    "CategoryName",
                                    "CategoryDescription",
                                    "CategoryPosition",
                                    "OnNewPage",
                                    "ShowCategoryTitle",
                                    "StopNewPageForFirstSection",
                                    "MandatorySections"
                            }, "ReportID = ?", new String[]{String.valueOf( copySourceReportID )}, null, null, "ReportCategoriesID ASC" );
                            // Category rows are copied in ReportCategoriesID order with the new
                            // ReportID. Source primary keys are not selected, so the target
                            // assigns new ones.
                            if (qCursor != null) {
                                while (qCursor.moveToNext()) {
                                    ContentValues newCats = new ContentValues();
                                    newCats.put( "ReportID", ReportID );
                                    newCats.put( "CategoryNumber", qCursor.getInt( qCursor.getColumnIndex( "CategoryNumber" ) ) );
                                    newCats.put( "CategoryName", qCursor.getString( qCursor.getColumnIndex( "CategoryName" ) ) );
                                    newCats.put( "CategoryDescription", qCursor.getString( qCursor.getColumnIndex( "CategoryDescription" ) ) );
                                    newCats.put( "CategoryPosition", qCursor.getInt( qCursor.getColumnIndex( "CategoryPosition" ) ) );
                                    newCats.put( "OnNewPage", qCursor.getInt( qCursor.getColumnIndex( "OnNewPage" ) ) == 1 );
                                    newCats.put( "ShowCategoryTitle", qCursor.getInt( qCursor.getColumnIndex( "ShowCategoryTitle" ) ) == 1 );
                                    newCats.put( "StopNewPageForFirstSection", qCursor.getInt( qCursor.getColumnIndex( "StopNewPageForFirstSection" ) ) == 1 );
                                    newCats.put( "MandatorySections", qCursor.getString( qCursor.getColumnIndex( "MandatorySections" ) ) );
                                    newReportDB.insert( "ReportCategories", null, newCats );
                                }
                            }
                            qCursor.close();
                            //copy ReportSectionColumns
                            qCursor = oldReportDB.query( "ReportSectionColumns", new String[]{
                                    "ReportID",
                                    "SectionNumber",
                                    "LayoutTitle",
                                    "FieldName",
                                    "FieldType",
                                    "FieldPosition",
                                    "FieldOptions",
                                    "SubQuestionXML",
                                    "GuidanceNotes",
                                    "ParentSubQPos"
                            }, "ReportID = ?", new String[]{String.valueOf( copySourceReportID )}, null, null, "ReportSectionColumnsID ASC" );
                            // Section column layouts are copied field by field. SubQuestionXML and
                            // FieldOptions text are copied as is.
                            if (qCursor != null) {
                                while (qCursor.moveToNext()) {
                                    ContentValues newRSC = new ContentValues();
                                    newRSC.put( "ReportID", ReportID );
                                    newRSC.put( "SectionNumber", qCursor.getInt( qCursor.getColumnIndex( "SectionNumber" ) ) );
                                    newRSC.put( "LayoutTitle", qCursor.getString( qCursor.getColumnIndex( "LayoutTitle" ) ) );
                                    newRSC.put( "FieldName", qCursor.getString( qCursor.getColumnIndex( "FieldName" ) ) );
                                    newRSC.put( "FieldType", qCursor.getInt( qCursor.getColumnIndex( "FieldType" ) ) );
                                    newRSC.put( "FieldPosition", qCursor.getInt( qCursor.getColumnIndex( "FieldPosition" ) ) );
                                    newRSC.put( "FieldOptions", qCursor.getString( qCursor.getColumnIndex( "FieldOptions" ) ) );
                                    newRSC.put( "SubQuestionXML", qCursor.getString( qCursor.getColumnIndex( "SubQuestionXML" ) ) );
                                    newRSC.put( "GuidanceNotes", qCursor.getString( qCursor.getColumnIndex( "GuidanceNotes" ) ) );
                                    newRSC.put( "ParentSubQPos", qCursor.getInt( qCursor.getColumnIndex( "ParentSubQPos" ) ) );
                                    newReportDB.insert( "ReportSectionColumns", null, newRSC );
                                }
                            }
                            qCursor.close();
                            //copy ReportSections
                            qCursor = oldReportDB.query( "ReportSections", new String[]{
                                    "ReportID",
                                    "CategoryNumber",
                                    "SectionNumber",
                                    "SectionName",
                                    "OnNewPage",
                                    "ShowColumnHeadings",
                                    "FieldCount",
                                    "ItemTitle",
                                    "ShowGridLines",
                                    "ShowSectionTitle",
                                    "ShowRefColumn",
                                    "ShowPhotoRefColumn",
                                    "SectionDescription",
                                    "SectionType",
                                    "SectionPosition",
                                    "ColumnLayoutDownThenAcross",
                                    "ColumnHeadingsVertical",
                                    "LargeColumnIndex",
                                    "MinDataHeight",
                                    "DictionaryListName",
                                    "Hidden",
                                    "ItemRefOptions",
                                    "ParentSectionNumber",
                                    "CalcIDIncrementOptions",
                                    "CalcIDMaxValues"
                            }, "ReportID = ?", new String[]{String.valueOf( copySourceReportID )}, null, null, "ReportSectionsID ASC" );
                            // Sections keep their CategoryNumber and SectionNumber, which join
                            // them to the copied categories and items within the new ReportID.
                            // MinDataHeight is read and written as a float.
                            if (qCursor != null) {
                                while (qCursor.moveToNext()) {
                                    ContentValues newRS = new ContentValues();
                                    newRS.put( "ReportID", ReportID );
                                    newRS.put( "CategoryNumber", qCursor.getInt( qCursor.getColumnIndex( "CategoryNumber" ) ) );
                                    newRS.put( "SectionNumber", qCursor.getInt( qCursor.getColumnIndex( "SectionNumber" ) ) );
                                    newRS.put( "SectionName", qCursor.getString( qCursor.getColumnIndex( "SectionName" ) ) );
                                    newRS.put( "OnNewPage", qCursor.getInt( qCursor.getColumnIndex( "OnNewPage" ) ) == 1 );
                                    newRS.put( "ShowColumnHeadings", qCursor.getInt( qCursor.getColumnIndex( "ShowColumnHeadings" ) ) == 1 );
                                    newRS.put( "FieldCount", qCursor.getInt( qCursor.getColumnIndex( "FieldCount" ) ) );
                                    newRS.put( "ItemTitle", qCursor.getString( qCursor.getColumnIndex( "ItemTitle" ) ) );
                                    newRS.put( "ShowGridLines", qCursor.getInt( qCursor.getColumnIndex( "ShowGridLines" ) ) == 1 );
                                    newRS.put( "ShowSectionTitle", qCursor.getInt( qCursor.getColumnIndex( "ShowSectionTitle" ) ) == 1 );
                                    newRS.put( "ShowRefColumn", qCursor.getInt( qCursor.getColumnIndex( "ShowRefColumn" ) ) == 1 );
                                    newRS.put( "ShowPhotoRefColumn", qCursor.getInt( qCursor.getColumnIndex( "ShowPhotoRefColumn" ) ) == 1 );
                                    newRS.put( "SectionDescription", qCursor.getString( qCursor.getColumnIndex( "SectionDescription" ) ) );
                                    newRS.put( "SectionType", qCursor.getInt( qCursor.getColumnIndex( "SectionType" ) ) );
                                    newRS.put( "SectionPosition", qCursor.getInt( qCursor.getColumnIndex( "SectionPosition" ) ) );
                                    newRS.put( "ColumnLayoutDownThenAcross", qCursor.getInt( qCursor.getColumnIndex( "ColumnLayoutDownThenAcross" ) ) == 1 );
                                    newRS.put( "ColumnHeadingsVertical", qCursor.getInt( qCursor.getColumnIndex( "ColumnHeadingsVertical" ) ) == 1 );
                                    newRS.put( "LargeColumnIndex", qCursor.getInt( qCursor.getColumnIndex( "LargeColumnIndex" ) ) );
                                    newRS.put( "MinDataHeight", qCursor.getFloat( qCursor.getColumnIndex( "MinDataHeight" ) ) );
                                    newRS.put( "DictionaryListName", qCursor.getString( qCursor.getColumnIndex( "DictionaryListName" ) ) );
                                    newRS.put( "Hidden", qCursor.getInt( qCursor.getColumnIndex( "Hidden" ) ) == 1 );
                                    newRS.put( "ItemRefOptions", qCursor.getString( qCursor.getColumnIndex( "ItemRefOptions" ) ) );
                                    newRS.put( "ParentSectionNumber", qCursor.getInt( qCursor.getColumnIndex( "ParentSectionNumber" ) ) );
                                    newRS.put( "CalcIDIncrementOptions", qCursor.getString( qCursor.getColumnIndex( "CalcIDIncrementOptions" ) ) );
                                    newRS.put( "CalcIDMaxValues", qCursor.getString( qCursor.getColumnIndex( "CalcIDMaxValues" ) ) );
                                    newReportDB.insert( "ReportSections", null, newRS );
                                }
                            }
                            qCursor.close();
                            //copy ReportItemHeader
                            qCursor = oldReportDB.query( "ReportItemHeader", new String[]{
                                    "ReportID",
                                    "ItemID",
                                    "ItemPosition",
                                    "ItemName",
                                    "SubText",
                                    "SectionNumber",
                                    "CategoryNumber",
                                    "IsConditional",
                                    "PhotoPrompt",
                                    "ManQOptions",
                                    "ItemRef",
                                    "GuidanceNotes"
                            }, "ReportID = ?", new String[]{String.valueOf( copySourceReportID )}, null, null, "ReportItemHeaderID ASC" );
                            // ItemID values are kept unchanged. Item headers, items, photos and
                            // transfers in the copy still join on the same ItemID under the new
                            // ReportID.
                            if (qCursor != null) {
                                while (qCursor.moveToNext()) {
                                    ContentValues newRIH = new ContentValues();
                                    newRIH.put( "ReportID", ReportID );
                                    newRIH.put( "ItemID", qCursor.getInt( qCursor.getColumnIndex( "ItemID" ) ) );
                                    newRIH.put( "ItemPosition", qCursor.getInt( qCursor.getColumnIndex( "ItemPosition" ) ) );
                                    newRIH.put( "ItemName", qCursor.getString( qCursor.getColumnIndex( "ItemName" ) ) );
                                    newRIH.put( "SubText", qCursor.getString( qCursor.getColumnIndex( "SubText" ) ) );
                                    newRIH.put( "SectionNumber", qCursor.getInt( qCursor.getColumnIndex( "SectionNumber" ) ) );
                                    newRIH.put( "CategoryNumber", qCursor.getInt( qCursor.getColumnIndex( "CategoryNumber" ) ) );
                                    newRIH.put( "IsConditional", qCursor.getInt( qCursor.getColumnIndex( "IsConditional" ) ) == 1 );
                                    newRIH.put( "PhotoPrompt", qCursor.getInt( qCursor.getColumnIndex( "PhotoPrompt" ) ) );
                                    newRIH.put( "ManQOptions", qCursor.getString( qCursor.getColumnIndex( "ManQOptions" ) ) );
                                    newRIH.put( "ItemRef", qCursor.getString( qCursor.getColumnIndex( "ItemRef" ) ) );
                                    newRIH.put( "GuidanceNotes", qCursor.getString( qCursor.getColumnIndex( "GuidanceNotes" ) ) );
                                    newReportDB.insert( "ReportItemHeader", null, newRIH );
                                }
                            }
                            qCursor.close();
                            //copy ReportItem
                            qCursor = oldReportDB.query( "ReportItem", new String[]{
                                    "ReportID",
                                    "ItemID",
                                    "FieldType",
                                    "FieldName",
                                    "FieldAnswer",
                                    "FieldOptions",
                                    "SectionOptions",
                                    "SubQuestionXML",
                                    "GuidanceNotes",
                                    "ParentSubQPos",
                                    "SubQuestionPosition"
                            }, "ReportID = ?", new String[]{String.valueOf( copySourceReportID )}, null, null, "ReportItemID ASC" );
                            // Template items become the new report's items. Only FieldAnswer can
                            // differ from the template.
                            if (qCursor != null) {
                                while (qCursor.moveToNext()) {
                                    ContentValues newRI = new ContentValues();
                                    newRI.put( "ReportID", ReportID );
                                    newRI.put( "ItemID", qCursor.getInt( qCursor.getColumnIndex( "ItemID" ) ) );
                                    newRI.put( "FieldType", qCursor.getInt( qCursor.getColumnIndex( "FieldType" ) ) );
                                    newRI.put( "FieldName", qCursor.getString( qCursor.getColumnIndex( "FieldName" ) ) );
                                    {
                                        // A BaseData answer for this ItemID wins over the
                                        // template's stored answer. Example: with answers {12: "1
                                        // High St"}, item 12 gets that text and item 13 keeps its
                                        // template answer.
                                        String value = answers.get( qCursor.getInt( qCursor.getColumnIndex( "ItemID" ) ) );
                                        if (qCursor.getColumnIndex( "FieldAnswer" ) != -1) {
                                            if (value == null)
                                                value = qCursor.getString( qCursor.getColumnIndex( "FieldAnswer" ) );
                                            newRI.put( "FieldAnswer", value );
                                        }
                                    }
                                    newRI.put( "FieldOptions", qCursor.getString( qCursor.getColumnIndex( "FieldOptions" ) ) );
                                    newRI.put( "SectionOptions", qCursor.getString( qCursor.getColumnIndex( "SectionOptions" ) ) );
                                    newRI.put( "SubQuestionXML", qCursor.getString( qCursor.getColumnIndex( "SubQuestionXML" ) ) );
                                    newRI.put( "GuidanceNotes", qCursor.getString( qCursor.getColumnIndex( "GuidanceNotes" ) ) );
                                    newRI.put( "ParentSubQPos", qCursor.getInt( qCursor.getColumnIndex( "ParentSubQPos" ) ) );
                                    newRI.put( "SubQuestionPosition", qCursor.getInt( qCursor.getColumnIndex( "SubQuestionPosition" ) ) );
                                    newReportDB.insert( "ReportItem", null, newRI );
                                }
                            }
                            qCursor.close();
                            //copy ReportPhoto
                            qCursor = oldReportDB.query( "ReportPhoto", new String[]{
                                    "ReportID",
                                    "ItemID",
                                    "ItemPhoto",
                                    "PhotoCaption"
                            }, "ReportID = ?", new String[]{String.valueOf( copySourceReportID )}, null, null, "ReportPhotoID ASC" );
                            // Photos are copied with their image blobs and captions under the new
                            // ReportID.
                            if (qCursor != null) {
                                while (qCursor.moveToNext()) {
                                    ContentValues newRP = new ContentValues();
                                    newRP.put( "ReportID", ReportID );
                                    newRP.put( "ItemID", qCursor.getInt( qCursor.getColumnIndex( "ItemID" ) ) );
                                    newRP.put( "ItemPhoto", qCursor.getBlob( qCursor.getColumnIndex( "ItemPhoto" ) ) );
                                    newRP.put( "PhotoCaption", qCursor.getString( qCursor.getColumnIndex( "PhotoCaption" ) ) );
                                    if (qCursor.getColumnIndex( "Latitude" ) != -1)
                                        newRP.put( "Latitude", qCursor.getString( qCursor.getColumnIndex( "Latitude" ) ) );
                                    if (qCursor.getColumnIndex( "Longitude" ) != -1)
                                        newRP.put( "Longitude", qCursor.getString( qCursor.getColumnIndex( "Longitude" ) ) );
                                    if (qCursor.getColumnIndex( "Northing" ) != -1)
                                        newRP.put( "Northing", qCursor.getString( qCursor.getColumnIndex( "Northing" ) ) );
                                    if (qCursor.getColumnIndex( "Easting" ) != -1)
                                        newRP.put( "Easting", qCursor.getString( qCursor.getColumnIndex( "Easting" ) ) );
                                    newReportDB.insert( "ReportPhoto", null, newRP );
                                }
                            }
                            qCursor.close();
                            //copy ReportSignatures
                            qCursor = oldReportDB.query( "ReportSignatures", new String[]{
                                    "ReportID",
                                    "SignatureTitle",
                                    "SignatureName",
                                    "SignatureData"
                            }, "ReportID = ?", new String[]{String.valueOf( copySourceReportID )}, null, null, "ReportSignaturesID ASC" );
                            if (qCursor != null) {
                                while (qCursor.moveToNext()) {
                                    ContentValues newRS = new ContentValues();
                                    newRS.put( "ReportID", ReportID );
                                    newRS.put( "SignatureTitle", qCursor.getString( qCursor.getColumnIndex( "SignatureTitle" ) ) );
                                    newRS.put( "SignatureName", qCursor.getString( qCursor.getColumnIndex( "SignatureName" ) ) );
                                    newRS.put( "SignatureData", qCursor.getBlob( qCursor.getColumnIndex( "SignatureData" ) ) );
                                    // Signature title, name and data are copied, but SignatureDate
                                    // is written as NULL, so every copied signature starts
                                    // undated.
                                    newRS.putNull( "SignatureDate" );
                                    newReportDB.insert( "ReportSignatures", null, newRS );
                                }
                            }
                            qCursor.close();
                            //copy ReportTransfer
                            qCursor = oldReportDB.query( "ReportTransfer", new String[]{
                                    "ReportID",
                                    "ItemID",
                                    "TransferReportTitle",
                                    "TransferItemID"
                            }, "ReportID = ?", new String[]{String.valueOf( copySourceReportID )}, null, null, "ReportTransferID ASC" );
                            // Transfer links keep their TransferReportTitle and TransferItemID
                            // unchanged.
                            if (qCursor != null) {
                                while (qCursor.moveToNext()) {
                                    ContentValues newRT = new ContentValues();
                                    newRT.put( "ReportID", ReportID );
                                    newRT.put( "ItemID", qCursor.getInt( qCursor.getColumnIndex( "ItemID" ) ) );
                                    newRT.put( "TransferReportTitle", qCursor.getString( qCursor.getColumnIndex( "TransferReportTitle" ) ) );
                                    newRT.put( "TransferItemID", qCursor.getInt( qCursor.getColumnIndex( "TransferItemID" ) ) );
                                    newReportDB.insert( "ReportTransfer", null, newRT );
                                }
                            }
                            qCursor.close();
                            //copy ReportOptions
                            qCursor = oldReportDB.query("ReportOptions", new String[]{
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
                            }, "ReportID = ?", new String[]{String.valueOf( copySourceReportID )}, null, null, "ReportOptionsID ASC");
                            if (qCursor != null) {
                                while (qCursor.moveToNext()) {
                                    ContentValues newRO = new ContentValues();
                                    newRO.put("ReportID", ReportID);
                                    // Columns are read by position in the projection order; index
                                    // 0, ReportID, is replaced by the new one.
                                    newRO.put("SystemContext", qCursor.getShort(1));
                                    // Each context value is narrowed to a byte and written only
                                    // when positive. For example, a stored 0 leaves CatContext to
                                    // the column default, while 2 is written as 2.
                                    byte contextVal = (byte) qCursor.getShort(2);
                                    if (contextVal > 0) newRO.put("CatContext", contextVal);
                                    newRO.put("CatValue", qCursor.getString(3));
                                    contextVal = (byte) qCursor.getShort(4);
                                    if (contextVal > 0) newRO.put("SecContext", contextVal);
                                    newRO.put("SecValue", qCursor.getString(5));
                                    contextVal = (byte) qCursor.getShort(6);
                                    if (contextVal > 0) newRO.put("ItemContext", contextVal);
                                    newRO.put("ItemValue", qCursor.getString(7));
                                    newRO.put("OptionName", qCursor.getString(8));
                                    newRO.put("OptionValue", qCursor.getString(9));
                                    newReportDB.insert("ReportOptions", null, newRO);
                                }
                            }
                            qCursor.close();

                            // Marks the whole copy for commit. endTransaction in the finally block
                            // makes it permanent only after this line.
                            newReportDB.setTransactionSuccessful();
        } catch ( Exception e ) {
            e.getStackTrace();
            // The exception text is the task result. The finally block still ends the transaction,
            // which then rolls back.
            return e.toString();
        } finally{
            // Cleanup runs on success and failure alike.
            if (qCursor != null && !qCursor.isClosed()) qCursor.close();
            newReportDB.endTransaction();
            newReportDB.close();
            // When source and target are the same handle, it is already closed above, so the
            // isOpen check prevents a second close.
            if(oldReportDB.isOpen()){
                oldReportDB.close();
            }
        }
        return "ok";
    }

    private void myFinish() {


        // The caller receives the new ReportID, the template title and the chosen reference with
        // RESULT_OK.
        Bundle data = new Bundle();
        data.putInt( "ReportID", ReportID );
        data.putString( "ReportTitle", ReportTitle );
        data.putString("ReportReference", ReportReference);
        // Passed through a static field on InspectionActivity rather than the result bundle.
        InspectionActivity.isManQ = isManQ;

        Intent i = new Intent();
        i.putExtras( data );
        setResult( RESULT_OK, i );

        finish();
    }

    /**
     * Executes {@link CreateReport#save()} and then calls {@link SaveReportTask#showResult(String)}.
     */
    private class SaveReportTask extends AsyncTask<Void, Void, String> {

        /**
         * Modal progress shown for the whole save.
         */
        private ProgressDialog progressDialog;

        /**
         * The dialog cannot be cancelled by back or outside touch. Its dismiss listener still
         * cancels the task, so dismissing it at any time stops the work.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog( CreateReport.this );
            progressDialog.setMessage( getResources().getString( R.string.dialog_create_report_generating_report ) );
            progressDialog.setCanceledOnTouchOutside( false );
            progressDialog.setCancelable( false );
            final SaveReportTask task = this;
            progressDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (InspectionActivity.IS_DEV)
                        Log.i( "Testing", "In GetDictionary onDismiss of ProgressDialog" );
                    if (task != null) task.cancel( true );
                }

            } );
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return runSave( params );
        }


        protected String runSave(Void... params) {
            // save() runs on the background thread, and its "ok" or error text is delivered to
            // onPostExecute.
            return save(); // Executes CreateReport.save()
        }

        @Override
        protected void onPostExecute(String result) {
            showResult( result );
        }

        /**
         * On "ok" the activity finishes with its result; any other text is shown in an ErrorDialog
         * and the user stays on the list.
         */
        protected void showResult(String result) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (!result.equals( "ok" )) new ErrorDialog( CreateReport.this, result );
            else myFinish(); // finishes CreateReport
        }
    }

    /**
     * Downloads BaseData items from the server and stores them in the database
     */

    private class UpdateBaseDataTask extends AsyncTask<Void, Void, String> {

        /**
         * A partial wake lock keeps the CPU running while the screen turns off during the download
         * and insert.
         */
        PowerManager powerManager = null;
        PowerManager.WakeLock wakeLock = null;
        private ProgressDialog progressDialog;
        /**
         * Percentage shown in the dialog, raised by progressStep on every publishProgress call.
         */
        private float progress = 0;
        private float progressStep = 0;
        SQLiteDatabase database = null;
        /**
         * Entries for the current list, collected while downloaded rows are bound. On success they
         * replace the dialog's lists.
         */
        List<String> dlg_ReferenceList = new ArrayList<>();
        List<Integer> dlg_IDList = new ArrayList<>();

        protected void onPreExecute() {
            powerManager = (PowerManager) getSystemService( Context.POWER_SERVICE );
            wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "Power manager" );
            // Released in showResult when the task ends normally, or in onCancelled otherwise.
            wakeLock.acquire();

            progressDialog = new ProgressDialog( CreateReport.this );
            progressDialog.setMessage( "Updating List 0%" );
            progressDialog.setCancelable( false );
            progressDialog.setCanceledOnTouchOutside( false );
            final UpdateBaseDataTask task = this;
            progressDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (task != null) task.cancel( true );

                }

            } );
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return download( params );
        }

        protected String download(Void... params) {
            // Each early stage adds 1%. The step is recomputed once the item count is known.
            this.progressStep = 1;
            // InspectionActivity.USER_NAME and USER_PASSWORD are sent as the UN and PW properties
            // of the GetBaseData call.
            SoapObject request = new SoapObject( ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_GET_BASE_DATA );

            request.addProperty( "UN", InspectionActivity.USER_NAME );
            request.addProperty( "PW", InspectionActivity.USER_PASSWORD );

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
            // dotNet true makes ksoap2 encode the request the way .NET ASMX services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject( request );
            publishProgress();
            List<BaseData> baseDataItems;
            if (!isCancelled()) {
                try {
                    if (!ConnectionsTable.ServerAddress.startsWith( "http://" )) {
                        HttpsTransportSE androidHttpTransport = new HttpsTransportSE( ConnectionsTable.ServerAddress, 443, "/Service.asmx", 60000);
                        androidHttpTransport.call( ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_BASE_DATA, envelope );
                    } else {
                        HttpTransportSE androidHttpTransport = new HttpTransportSE( ConnectionsTable.ServerAddress + "/Service.asmx", 60000 );
                        androidHttpTransport.call( ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_BASE_DATA, envelope );
                    }
                    publishProgress();
                    if (isCancelled()) return "The server didn't return any data";
                    SoapObject result = (SoapObject) envelope.getResponse();
                    publishProgress();
                    if (result != null) {
                        // A null first property means there is nothing to store, and the existing
                        // basedata rows are left untouched.
                        if (result.getProperty( 0 ) == null) {
                            return "ok";
                        } else {
                            String lzmaBase64String = result.getProperty( 0 ).toString();
                            // Text is parsed directly as a JSON array when any one of four
                            // character tests holds: first '[', second '{', second-last '}' or
                            // last ']'. Otherwise it is treated as Base64 of LZMA-compressed JSON.
                            if (lzmaBase64String.charAt( 0 ) == '[' || lzmaBase64String.charAt( 1 ) == '{' || lzmaBase64String.charAt( lzmaBase64String.length() - 2 ) == '}' || lzmaBase64String.charAt( lzmaBase64String.length() - 1 ) == ']') {
                                baseDataItems = (List<BaseData>) new GsonBuilder().create().fromJson( lzmaBase64String, new com.google.gson.reflect.TypeToken<List<BaseData>>() {}.getType() );
                            } else {
                                Gson gson = new Gson();
                                // The decoded bytes are decompressed as a stream, and JsonReader
                                // reads one BaseData object at a time, so the decompressed JSON is
                                // never held as a single String.
                                InputStream decompressedSteam = new LzmaInputStream( new ByteArrayInputStream( Base64.decode( lzmaBase64String ) ) );
                                JsonReader jsonReader = new JsonReader( new InputStreamReader( decompressedSteam ) );
                                baseDataItems = new ArrayList<>();
                                jsonReader.beginArray();
                                while (jsonReader.hasNext()) {
                                    BaseData baseData = gson.fromJson( jsonReader, BaseData.class );
                                    baseDataItems.add( baseData );
                                }
                                jsonReader.endArray();
                                jsonReader.close();
                            }
                            publishProgress();

                            // Every stored BaseData row is deleted through ORMLite before the
                            // insert transaction opens. A cancel, an empty list or a failed insert
                            // after this point leaves the table empty.
                            Dao<BaseData, Object> baseDataDao = getHelper().getBaseDataDao();
                            DeleteBuilder<BaseData, Object> deleteBuilder = baseDataDao.deleteBuilder();

                            baseDataDao.delete( deleteBuilder.prepare() );

                            publishProgress();
                            if (isCancelled()) return "ok";
                            if (baseDataItems == null) return "ok";
                            if (baseDataItems.isEmpty()) return "ok";

                            SQLiteStatement stmt = null;
                            try {
                                // Rows are inserted with multi-row INSERTs of up to 249 rows of 4
                                // values. That is 996 bind parameters, under SQLite's default
                                // limit of 999.
                                int itemNumber = baseDataItems.size();

                                // rows bound into one multi-row INSERT statement
                                int maximumStatementsPerTransaction = Math.min( itemNumber, 249 );
                                // Example: 600 items give a batch of 249, divide 2, roundedDivide
                                // 498 and remainder 102, so there are two full statements and one
                                // 102-row statement. With fewer than 249 items, a single statement
                                // holds them all.
                                int divide = itemNumber / maximumStatementsPerTransaction;
                                int roundedDivide = divide * maximumStatementsPerTransaction;
                                int remainder = itemNumber % maximumStatementsPerTransaction;

                                // The step spreads 95% over divide+1 updates. With 600 items it is
                                // about 31.67, so 5 early steps plus 3 batches reach 100%.
                                this.progressStep = (float) (95 / (Double.valueOf( divide ) + 1));

                                // One placeholder group, plus one more for each further row in a
                                // full batch.
                                String sql = "INSERT INTO basedata( FieldID, FieldValue, FieldName, DictionaryListName ) VALUES ( ?,?,?,? )";
                                for (int i = 1; i < maximumStatementsPerTransaction; i++) {
                                    sql += ", (?,?,?,?)";
                                }
                                sql += ";";

                                // A raw handle on INSPECTIONDATA.db, separate from the ORMLite
                                // helper used for the delete. It is kept in a field so onCancelled
                                // can close it.
                                database = CreateReport.this.openOrCreateDatabase( "INSPECTIONDATA.db", MODE_PRIVATE, null );
                                stmt = database.compileStatement( sql );
                                database.beginTransaction();

                                // Offset into the statement's parameters, advancing by 4 per bound
                                // row.
                                int j = 0;

                                for (int indx = 0; indx < roundedDivide; indx++) {
                                    BaseData item = baseDataItems.get( indx );
                                    bindRow( stmt, item, j );
                                    j += 4;
                                    // Binding continues until a batch is full or the last
                                    // full-batch row is bound. Example: indx 248 gives 249 % 249
                                    // == 0, so the statement runs.
                                    if (((indx + 1) != roundedDivide) && ((indx + 1) % maximumStatementsPerTransaction != 0)) {
                                        continue;
                                    }
                                    stmt.executeInsert();
                                    // Bindings and the offset are reset so the same compiled
                                    // statement is reused for the next batch.
                                    stmt.clearBindings();
                                    j = 0;
                                    publishProgress();
                                }

                                // Leftover rows need their own statement, because the placeholder
                                // count must match the bound rows exactly.
                                if (remainder > 0) {
                                    sql = "INSERT INTO basedata( FieldID, FieldValue, FieldName, DictionaryListName ) VALUES ( ?,?,?,? )";
                                    for (int i = 1; i < remainder; i++) {
                                        sql += ", (?,?,?,?)";
                                    }
                                    sql += ";";
                                    // The full-batch statement is closed before the smaller one
                                    // replaces it.
                                    stmt.close();

                                    stmt = database.compileStatement( sql );
                                    j = 0;

                                    for (int indx = roundedDivide; indx < (roundedDivide + remainder); indx++) {
                                        BaseData item = baseDataItems.get( indx );

                                        bindRow( stmt, item, j );
                                        j += 4;
                                    }

                                    publishProgress();
                                    stmt.executeInsert();
                                }

                                // Commits all batches at once. Without this line, endTransaction
                                // in the finally block rolls every inserted row back.
                                database.setTransactionSuccessful();
                            } catch (SQLiteException sqle) {
                                sqle.printStackTrace();
                                // Only SQLiteException is caught here. Other exceptions fall to
                                // the outer catch after the finally block runs.
                                return sqle.toString();
                            } finally {
                                try {
                                    // Ends the transaction, closes the statement and closes the
                                    // raw handle. Clearing the field keeps onCancelled from
                                    // closing it again.
                                    if (database.inTransaction()) database.endTransaction();
                                    if (stmt != null) stmt.close();
                                    if (database.isOpen()) {
                                        database.close();
                                        database = null;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return e.toString();
                                }
                            }
                            return "ok";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                }
            } else return "ok";
            return "ok";
        }

        /**
         * Fills parameters offset+1 to offset+4, since SQLite bind indices start at 1. A null
         * DictionaryListName is stored as NULL but compared as "", which matches the tap-time rule
         * that an empty dictionary name matches NULL.
         */
        void bindRow(SQLiteStatement stmt, BaseData item, int offset) {
            String key = item.FieldName;
            stmt.bindLong(offset + 1, item.FieldID);
            stmt.bindString(offset + 2, item.FieldValue);
            stmt.bindString(offset + 3, key);
            String dictionaryListName;
            if (item.DictionaryListName == null) {
                dictionaryListName = "";
                stmt.bindNull(offset + 4);
            }
            else {
                dictionaryListName = item.DictionaryListName;
                stmt.bindString(offset + 4, dictionaryListName);
            }
            // Rows of the list the dialog shows are copied into the pending dialog lists, in
            // download order.
            if (BaseDataListName.equals( key ) && BaseDataDictionaryListName.equals( dictionaryListName )) {
                dlg_ReferenceList.add( item.FieldValue );
                dlg_IDList.add( item.FieldID );
            }
        }

        /**
         * Increase progress for the on screen display.
         */
        protected void updateProgress(Void... params) {
            // Example: from 5 with a step of 31.67, progress becomes 36.67 and the dialog shows
            // "Updating List 37%".
            progress += progressStep;
            progressDialog.setMessage( "Updating List " + Integer.toString( Math.round( progress ) ) + "%" );
        }

        @Override
        protected void onPostExecute(String result) {
            showResult( result );
        }

        /**
         * Dismissing the progress dialog first matters because its dismiss listener cancels this
         * task.
         */
        protected void showResult(String result) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            // Lock release and the list update happen only for a task that was not cancelled.
            // onCancelled releases the lock in the other case.
            if (!isCancelled()) {
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }

                if (powerManager != null) powerManager = null;

                if (!result.equals( "ok" )) new ErrorDialog( CreateReport.this, result );
                else {
                    // On "ok" the dialog lists are replaced by the freshly downloaded entries. On
                    // an error they keep the entries read at tap time.
                    dlg_BaseData.updateReferencesAndFieldIDs( dlg_ReferenceList, dlg_IDList );
                }
            }

            // With auto-download, the dialog is shown whatever the result, so the user can still
            // pick an entry after a failed download.
            if (isAutoDownloadBaseData.equals( "true" )) dlg_BaseData.show();
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            // publishProgress() in download() arrives here on the UI thread and advances the
            // percentage.
            updateProgress( params ); // Calls UpdateBaseDataTask.updateProgress
        }

        @Override
        protected void onCancelled() {
            if (InspectionActivity.IS_DEV)
                Log.i( "Testing", "UpdateBaseDataAsync isCancelled is " + isCancelled() );

            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            if (powerManager != null) powerManager = null;

            if (database != null)
                if (database.isOpen()) {
                    database.close();
                    database = null;
                }

            UpdateBaseData = null;
        }
    }
}
