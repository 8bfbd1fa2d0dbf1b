/*
 * Shows a stored inspection report's summary and its signatures, lets the user draw, save or clear
 * signatures, and uploads the report to a SOAP web service. The Complete and Upload buttons first
 * check for unanswered mandatory questions, missing photos and missing mandatory signatures. They
 * then set CompleteReport and call Complete, whose confirmation runs a ServerTest that can start
 * an UploadTask. UploadTask serialises the report's tables to JSON, sends them, sends each photo,
 * then re-keys the local rows to the server's report ID. Upload state such as NewReportID, retries
 * and exportCompleted lives on the activity, so a replacement task can continue where the last one
 * stopped.
 */
package com.obleria.code;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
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
import com.obleria.database.ReportSectionColumns;
import com.obleria.database.ReportSections;
import com.obleria.database.ReportSignatures;
import com.obleria.database.ReportTransfer;
import com.obleria.dia.ErrorDialog;
import com.obleria.str.PhotoUpload;
import com.obleria.str.SignatureUpload;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.ServerTest;
import com.obleria.utility.SignatureArea;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.at4j.comp.lzma.LzmaOutputStream;
import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends OrmLiteBaseActivity, so getHelper() returns the InspectionDatabaseHelper built by the
 * factory in the static block. The report tables are read both through ORMLite DAOs and through
 * raw SQLiteDatabase handles, and queries are keyed by ReportID.
 */
public class Export extends OrmLiteBaseActivity<InspectionDatabaseHelper>
{
    /**
     * Holds one click handler per signature row, built by loadSignaturesPage in the order the rows
     * come back from ReportSignatures. The completion check calls SigEvents[i] directly to open
     * the dialog for the first missing mandatory signature, so its indices must line up with
     * SignatureDrawn and objReportSignaturesList.
     */
    View.OnClickListener[] SigEvents;

    /**
     * Registers the helper factory once, when the class loads and before onCreate can call
     * getHelper(), so this activity's ORMLite helper is an InspectionDatabaseHelper.
     */
    static
    {
        OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory()
        {
            public OrmLiteSqliteOpenHelper getHelper(final Context context)
            {
                return new InspectionDatabaseHelper(context);
            }
        });
    }

    /**
     * Holds the connectivity check started from Complete. It is kept so that a second
     * confirmation, or onStop, can cancel the running check before it is replaced.
     */
    ServerTest ServerCheck;

    /**
     * Holds the current upload task. Each retry builds a new UploadTask and stores it here, and
     * onCancelled resets it to null, so the activity holds only one reference at a time.
     */
    UploadTask DataExport;
    /**
     * ReportID is the local report key from the launching intent. CompleteReport is 1 for the
     * Complete button and 0 for Upload, and it is sent with every photo call. NewReportID stays 0
     * until the server supplies an ID, and SaveLocalCopy only runs once it is above 0.
     */
    int ReportID, CompleteReport = 1, NewReportID = 0;
    /**
     * Holds the server timestamp parsed from the export reply. SaveLocalCopy writes it to
     * ExportedDateTime and, for a completed report, to CompletedDateTime. It stays null when the
     * reply has no date or the date text cannot be parsed.
     */
    private Date NewDate = null;

    /**
     * Limits the automatic attempts per export. finishUpload pre-increments retries and restarts
     * only while the result is below 3, so the first and second failures restart the task and the
     * third is reported to the user.
     */
    final byte MAX_RETRIES = 3;
    /**
     * Shared across UploadTask instances. It is also tested for 0 before a new server report ID is
     * requested, so a retry never asks the server for another ID.
     */
    byte retries = 0;

    String ReportTitle, ReportReference;
    Date LocalCreatedDateTime, CompletedDateTime, ExportedDateTime;
    TextView tvReportID, tvReportTitle, tvReportReference, tvLocalCreatedDateTime, tvCompletedDateTime, tvExportedDateTime, tvReportDisplay;
    Button btnCommonInfo, btnSignatures, btnBack, btnHome, btnComplete, btnUpload, btn_AddSignature[];
    LinearLayout ll_Signatures, ll_ExportFinished, ll_Export;

    /**
     * Replaced by GetReportHeader with the stored row. When no row exists it keeps its previous
     * value, which starts as an empty ReportHeader.
     */
    ReportHeader objReportHeader = new ReportHeader();
    List<ReportCategories> objReportCategoriesList = null;
    List<ReportSections> objReportSectionsList = null;
    List<ReportItemHeader> objReportItemHeaderList = null;
    List<ReportItem> objReportItemList = null;
    List<ReportSectionColumns> objReportSectionColumnsList = null;
    /**
     * Rebuilt by GetReportSignatures. Unlike the other lists it starts non-null, because
     * GetReportSignatures clears it before filling it.
     */
    List<SignatureUpload> objReportSignaturesList = new ArrayList<>();
    List<ReportActionLog> objReportActionLogList = null;
    List<ReportTransfer> objReportTransferList = null;
    List<ReportOptions> lst_ReportOptions = null;

    /**
     * Holds the ReportPhotoID values for the report, reloaded in UploadTask.onPreExecute. A
     * photo's 1-based upload number n reads PhotoIDList.get(n - 1).
     */
    List<Integer> PhotoIDList = new ArrayList<>();
    /**
     * Holds one flag per signature row, true when a stored image exists or a drawing has been
     * saved. The completion check reads it by the same index as objReportSignaturesList.
     */
    List<Boolean> SignatureDrawn = new ArrayList<>();

    /**
     * Set by SaveLocalCopy once the local rows carry the new ID. Each checkpoint in uploadData
     * returns early while it is true, and finishUpload does not retry automatically once it is
     * set.
     */
    boolean exportCompleted = false;
    /**
     * True only when the separate new-ID request succeeded. It decides whether the header JSON
     * carries NewReportID and whether the first property of the export reply may overwrite
     * NewReportID.
     */
    boolean retreivedNewReportID = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export);

        Intent iin = getIntent();
        Bundle b = iin.getExtras();
        ReportID = b.getInt("ReportID");

        ll_Signatures = (LinearLayout) findViewById(R.id.ll_e_signatures);
        tvReportID = (TextView) findViewById(R.id.tv_e_ReportID);
        tvReportTitle = (TextView) findViewById(R.id.tv_e_ReportTitle);
        tvReportReference = (TextView) findViewById(R.id.tv_e_ReportReference);
        tvLocalCreatedDateTime = (TextView) findViewById(R.id.tv_e_LocalCreatedDateTime);
        tvCompletedDateTime = (TextView) findViewById(R.id.tv_e_CompletedDateTime);
        tvExportedDateTime = (TextView) findViewById(R.id.tv_e_ExportedDateTime);
        btnCommonInfo = (Button) findViewById(R.id.btn_e_commonInfo);
        btnSignatures = (Button) findViewById(R.id.btn_e_signatures);

        btnComplete = (Button) findViewById(R.id.btn_complete);
        btnUpload = (Button) findViewById(R.id.btn_upload);
        btnBack = (Button) findViewById(R.id.btn_export_back);
        btnHome = (Button) findViewById(R.id.btn_ExportHome);
        ll_Export = (LinearLayout) findViewById(R.id.ExportLayout1);
        // Reuses the saved visibilities after a rotation, so a finished export keeps showing its
        // confirmation panel instead of the export controls.
        ll_Export.setVisibility(savedInstanceState != null ? savedInstanceState.getInt("ExportVisibility", View.VISIBLE) : View.VISIBLE);
        ll_ExportFinished = (LinearLayout) findViewById(R.id.LayoutExportConfirmation);
        ll_ExportFinished.setVisibility(savedInstanceState != null ? savedInstanceState.getInt("ExportedConfirmationVisibility", View.GONE) : View.GONE);

        // Switches to the common-info tab by showing its panel and hiding the signature panel;
        // showSignaturesTab does the reverse.
        btnCommonInfo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LinearLayout ll_commonInfo = (LinearLayout) findViewById(R.id.ll_e_commonInfo);
                LinearLayout ll_signatures = (LinearLayout) findViewById(R.id.ll_e_signatures);
                ll_commonInfo.setVisibility(View.VISIBLE);
                ll_signatures.setVisibility(View.GONE);
                btnCommonInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_tab));
                btnSignatures.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselected_tab));
            }
        });

        btnSignatures.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showSignaturesTab();
            }
        });

        // Runs three checks in order: mandatory questions, required photos, then mandatory
        // signatures. Each check shows its list and stops on failure, and only when all three pass
        // is CompleteReport set to 1 and Complete called.
        btnComplete.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Loads objReportHeader so that the signature check below reads the current
                // SigOptions.
                GetReportHeader();
                boolean hasOutstandingItems = false;
                // Applies the mandatory-question check only when InspectionActivity.isManQ is set.
                // It opens the database read-only through ConnectionsTable.DATABASE_LOCATION
                // rather than through the ORM helper.
                if (InspectionActivity.isManQ) { //manQ check
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);

                    // Matches items whose ManQOptions text contains the enabled-but-unanswered
                    // marker. It skips items in hidden sections (a null or 0 Hidden counts as
                    // visible) and items with IsConditional 1. The match is a plain LIKE on the
                    // stored text, so the attribute order and spacing must be exactly as written.
                    Cursor manQItems = db.rawQuery("SELECT ItemName " +
                                                   "FROM ReportItemHeader " +
                                                   "INNER JOIN ReportSections " +
                                                   "ON ReportItemHeader.ReportID = ReportSections.ReportID " +
                                                   "AND ReportItemHeader.SectionNumber = ReportSections.SectionNumber " +
                                                   "WHERE ReportItemHeader.ReportID = ? " +
                                                   "AND (ReportSections.Hidden IS NULL OR ReportSections.Hidden = 0) " +
                                                   "AND ReportItemHeader.IsConditional <> 1 " +
                                                   "AND ReportItemHeader.ManQOptions LIKE '%<ManQ Enabled=\"True\" Answered=\"False\"%'",
                            new String[]{String.valueOf(ReportID)});
                    if (manQItems.getCount() > 0) {
                        hasOutstandingItems = true;
                        GetReportCategories();
                        GetReportSections();
                        AlertDialog.Builder outstandingPhotos_D = new AlertDialog.Builder(Export.this);
                        outstandingPhotos_D.setTitle("Outstanding Mandatory Questions");
                        String message = "";
                        // Builds the dialog body with one item name per line; for example, two
                        // matches give two lines, each ending in a newline.
                        while (manQItems.moveToNext()) {
                            message += manQItems.getString(0) + "\n";
                        }
                        outstandingPhotos_D.setMessage(message);

                        outstandingPhotos_D.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        outstandingPhotos_D.show();
                    }
                    manQItems.close();
                    db.close();
                }

                // hasOutstandingItems stays false when isManQ is off or no item matched, so the
                // photo check runs.
                if (!hasOutstandingItems) { //manq hasn't stopped completion
                    List<String[]> results = null;
                    try
                    {
                        // The left join keeps item headers that have no matching ReportPhoto row,
                        // and the IS NULL test leaves only items with PhotoPrompt 2 that have no
                        // photo. Conditional items are excluded here, unlike in the Upload
                        // button's query.
                        GenericRawResults<String[]> rawResults =
                                getHelper().getReportPhotoDao().queryRaw(
                                        "SELECT CategoryNumber, SectionNumber, ItemName " +
                                                "FROM ReportItemHeader " +
                                                "LEFT JOIN ReportPhoto " +
                                                "ON ReportItemHeader.ReportID = ReportPhoto.ReportID AND ReportItemHeader.ItemID = ReportPhoto.ItemID " +
                                                "WHERE ReportItemHeader.ReportID = " + ReportID + " " +
                                                "AND IsConditional = 0 " +
                                                "AND PhotoPrompt = 2 " +
                                                "AND ReportPhoto.ItemID IS NULL");

                        results = rawResults.getResults();
                    }
                    catch (SQLException e)
                    {
                        // A query failure leaves results null, which the test below treats as no
                        // outstanding photos.
                        e.printStackTrace();
                    }

                    if (results != null && results.size() > 0) {
                        hasOutstandingItems = true;
                        GetReportCategories();
                        GetReportSections();
                        AlertDialog.Builder outstandingPhotos_D = new AlertDialog.Builder(Export.this);
                        outstandingPhotos_D.setTitle("Outstanding Photos");
                        String message = "";
                        for (int position = 0; position < results.size(); position++) {
                            // Column 2 of each row is ItemName. CategoryNumber and SectionNumber
                            // are selected, but only the name is listed.
                            message += results.get(position)[2] + "\n";
                        }
                        outstandingPhotos_D.setMessage(message);
                        outstandingPhotos_D.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        outstandingPhotos_D.create().show();
                    }
                    else { //photos are fine
                        // mandatory holds one flag per signature position, parsed from the
                        // comma-separated SigOptions. signedMan collects the positions whose
                        // mandatory signature is missing.
                        List<Integer> mandatory = new ArrayList<>();
                        List<Integer> signedMan = new ArrayList<>();
                        if (objReportHeader != null && objReportHeader.SigOptions != null) {
                            // Each entry must parse as an integer, or parseInt throws
                            // NumberFormatException. For example, "1,0,1" gives [1, 0, 1], which
                            // makes the first and third signatures mandatory.
                            String[] splitSigOptions = objReportHeader.SigOptions.split(",");
                            for (int x = 0; x < splitSigOptions.length; x++) {
                                mandatory.add(Integer.parseInt(splitSigOptions[x]));
                            }

                            // Reloads objReportSignaturesList from the database so that names
                            // saved in the dialog are seen.
                            GetReportSignatures();
                            // Stops at the shorter list, so SigOptions entries beyond the number
                            // of signature rows, and rows beyond the entries, are not checked. A
                            // mandatory signature counts as missing when its name is null or empty
                            // or its SignatureDrawn flag is false. For example, with [1, 0] and a
                            // first row that has a name but was never drawn, signedMan becomes
                            // [0].
                            for (int i = 0; i < objReportSignaturesList.size() && i < mandatory.size(); i++) {
                                //for mandatory
                                if (mandatory.get(i) == 1) {
                                    //is it blank
                                    if (objReportSignaturesList.get(i).SignatureName == null || objReportSignaturesList.get(i).SignatureName.equals("") || SignatureDrawn == null || !SignatureDrawn.get(i)) {
                                        signedMan.add(i);
                                    }
                                }
                            }
                        }
                        // CompleteReport must be set before Complete runs, because Complete uses
                        // it to pick its dialog texts and the upload sends it to the server.
                        if (signedMan.size() == 0) { //no mandatory signatures missing, so continue
                            CompleteReport = 1;
                            Complete();
                        } else {
                            AlertDialog.Builder outstandingPhotos_D = new AlertDialog.Builder(Export.this);
                            outstandingPhotos_D.setTitle(getResources().getString(R.string.signature_required));
                            String s = "";
                            for (int x = 0; x < signedMan.size(); x++) {
                                // Lists the titles of the missing signatures by looking up each
                                // stored position in objReportSignaturesList.
                                s += objReportSignaturesList.get(signedMan.get(x)).SignatureTitle + "\n";
                            }
                            outstandingPhotos_D.setMessage(getResources().getString(R.string.message_signature_required) + s);
                            outstandingPhotos_D.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    // After dismissing, switches to the signatures tab and opens
                                    // the dialog for the first missing signature through its
                                    // stored click handler. That handler never reads its view
                                    // argument, so passing null is harmless.
                                    dialog.dismiss();
                                    showSignaturesTab();
                                    SigEvents[signedMan.get(0)].onClick(null);
                                }
                            });
                            outstandingPhotos_D.create().show();
                        }
                    }


                }
            }
        });

        // Sends the report without completing it. It only checks for required photos, with no
        // mandatory-question or signature check, then calls Complete with CompleteReport 0.
        btnUpload.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                GetReportHeader();

                List<String[]> results = null;
                try
                {
                    // Uses the same outstanding-photo query as the Complete path but without the
                    // IsConditional filter, so conditional items with PhotoPrompt 2 also block an
                    // upload.
                    GenericRawResults<String[]> rawResults =
                            getHelper().getReportPhotoDao().queryRaw(
                                    "SELECT CategoryNumber, SectionNumber, ItemName " +
                                            "FROM ReportItemHeader " +
                                            "LEFT JOIN ReportPhoto " +
                                            "ON ReportItemHeader.ReportID = ReportPhoto.ReportID AND ReportItemHeader.ItemID = ReportPhoto.ItemID " +
                                            "WHERE ReportItemHeader.ReportID = " + ReportID + " " +
                                            "AND PhotoPrompt = 2 " +
                                            "AND ReportPhoto.ItemID IS NULL");

                    results = rawResults.getResults();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }

                if (results != null && results.size() > 0)
                {
                    GetReportCategories();
                    GetReportSections();
                    AlertDialog.Builder outstandingPhotos_D = new AlertDialog.Builder(Export.this);
                    outstandingPhotos_D.setTitle("Outstanding Photos");
                    String message = "";
                    for (int position = 0; position < results.size(); position++)
                    {
                        message += results.get(position)[2] + "\n";
                    }
                    outstandingPhotos_D.setMessage(message);
                    outstandingPhotos_D.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    outstandingPhotos_D.create().show();
                }
                else
                {
                    CompleteReport = 0;
                    Complete();
                }
            }
        });

        // Closes the screen without setting a result, so the caller receives the default
        // RESULT_CANCELED.
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Closes with RESULT_OK and an empty intent, which is the only way this screen returns a
        // result different from Back.
        btnHome.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // loadReportVariables_and_display sets ReportTitle, which saveSignature and uploadData
        // later compare against the PUWER titles. loadSignaturesPage fills SignatureDrawn and
        // SigEvents for the completion check.
        loadReportVariables_and_display();
        loadSignaturesPage();

    }


    /**
     * Once the export-finished panel is visible, the hardware back key does nothing.
     */
    @Override
    public void onBackPressed()
    {
        if (ll_ExportFinished.getVisibility() != View.VISIBLE)
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        Boolean isScreenOn = powerManager.isScreenOn();

        if (isScreenOn)
        {
            if (null != ServerCheck)
            {
                ServerCheck.cancel(true);
                ServerCheck = null;
            }
            if (null != DataExport)
            {
                DataExport.cancel(true);
                DataExport = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("ExportedConfirmationVisibility", ll_ExportFinished.getVisibility());
        savedInstanceState.putInt("ExportVisibility", ll_Export.getVisibility());
    }

    /**
     * Shared by the Signatures tab button and the missing-signature dialog. It looks up both
     * panels on each call and swaps the tab backgrounds.
     */
    public void showSignaturesTab()
    {
        LinearLayout ll_commonInfo = (LinearLayout) findViewById(R.id.ll_e_commonInfo);
        LinearLayout ll_signatures = (LinearLayout) findViewById(R.id.ll_e_signatures);
        ll_commonInfo.setVisibility(View.GONE);
        ll_signatures.setVisibility(View.VISIBLE);
        btnCommonInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselected_tab));
        btnSignatures.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_tab));
    }

    /**
     * Loads the header with a one-row query and fills the summary text views. When no header row
     * exists, the views keep their layout text and ReportTitle stays null.
     */
    public void loadReportVariables_and_display()
    {
        try
        {
            Dao<ReportHeader, Object> reportHeaderDao = getHelper().getReportHeaderDao();
            QueryBuilder<ReportHeader, Object> queryBuilder = reportHeaderDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            queryBuilder.limit(1);
            PreparedQuery<ReportHeader> preparedQuery = queryBuilder.prepare();
            List<ReportHeader> ReportList = reportHeaderDao.query(preparedQuery);
            if (ReportList.size() > 0)
            {
                ReportTitle = ReportList.get(0).ReportTitle;

                // Only these report titles keep the Upload button. The first four must match
                // exactly, while the last two are matched with contains, so any longer title that
                // includes them also qualifies.
                if (!ReportTitle.equals("PUWER RISK ASSESSMENT") && !ReportTitle.equals("PUWER RISK ASSESSMENT V2") && !ReportTitle.equals("Annual Property Inspection") && !ReportTitle.equals("Legionella Risk Assessment") && !ReportTitle.contains("Annual Property Inspection V2") && !ReportTitle.contains("Property Inspection V3"))
                {
                    btnUpload.setVisibility(View.GONE);
                }
                Log.d("theH", "loadReportVariables_and_display: " + ReportList.get(0).ReportReference);
                ReportReference = ReportList.get(0).ReportReference;
                LocalCreatedDateTime = ReportList.get(0).LocalCreatedDateTime;
                CompletedDateTime = ReportList.get(0).CompletedDateTime;
                ExportedDateTime = ReportList.get(0).ExportedDateTime;

                tvReportID.setText(getResources().getString(R.string.report_no) + ": " + ReportID);
                tvReportTitle.setText(getResources().getString(R.string.report_title) + ": " + ReportTitle);
                tvReportReference.setText(getResources().getString(R.string.report_reference) + ": " + ReportReference);
                // Needs a non-null LocalCreatedDateTime. The completed and exported times fall
                // back to the "not yet" texts when they are null.
                tvLocalCreatedDateTime.setText(getResources().getString(R.string.date_created) + ": " + LocalCreatedDateTime.toLocaleString());
                if (CompletedDateTime != null)
                {
                    tvCompletedDateTime.setText(getResources().getString(R.string.words_completed) + ": " + CompletedDateTime.toLocaleString());
                }
                else
                {
                    tvCompletedDateTime.setText(getResources().getString(R.string.words_completed_negative));
                }
                if (ExportedDateTime != null)
                {
                    tvExportedDateTime.setText(getResources().getString(R.string.date_export) + ": " + ExportedDateTime.toLocaleString());
                }
                else
                {
                    tvExportedDateTime.setText(getResources().getString(R.string.words_exported_negative));
                }
            }

        }
        catch (SQLException e)
        {
            e.printStackTrace();
            // Shows the exception text in an ErrorDialog. The screen stays open with whatever
            // fields had already been set.
            new ErrorDialog(this, e.toString());
        }
    }

    /**
     * Reads each signature row for the report and builds one vertical block per row in
     * ll_Signatures: title, name, date, add/edit button and image. The order in which rows are
     * read fixes the indices used by SignatureDrawn, SigEvents and btn_AddSignature.
     */
    public void loadSignaturesPage()
    {
        List<ReportSignatures> ListReportSignatures = new ArrayList<>();
        SQLiteDatabase dbSigs = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE, null);
        String sigWhere = "ReportID =" + ReportID;
        String[] ColumnsRequired = {"SignatureTitle", "SignatureName", "SignatureData", "SignatureDate"};

        Cursor CursorReportSignatures = dbSigs.query("ReportSignatures", ColumnsRequired, sigWhere, null, null, null, null);

        if (CursorReportSignatures.getCount() > 0)
        {
            int count = 0;
            while (CursorReportSignatures.moveToNext())
            {
                ReportSignatures sigItem = new ReportSignatures();
                sigItem.ReportID = ReportID;
                // Gives each row a false flag at its position first; the blob check below turns it
                // true, so a row with a stored image counts as drawn.
                SignatureDrawn.add(count, false);
                if (CursorReportSignatures.getString(CursorReportSignatures.getColumnIndex("SignatureTitle")) != null)
                {
                    sigItem.SignatureTitle = CursorReportSignatures.getString(CursorReportSignatures.getColumnIndex("SignatureTitle"));
                }

                if (CursorReportSignatures.getString(CursorReportSignatures.getColumnIndex("SignatureName")) != null)
                {
                    sigItem.SignatureName = CursorReportSignatures.getString(CursorReportSignatures.getColumnIndex("SignatureName"));
                }

                if (CursorReportSignatures.getBlob(CursorReportSignatures.getColumnIndex("SignatureData")) != null)
                {
                    SignatureDrawn.set(count, true);
                    sigItem.SignatureData = CursorReportSignatures.getBlob(CursorReportSignatures.getColumnIndex("SignatureData"));
                }

                // SignatureDate is stored as epoch milliseconds, which saveSignature writes with
                // Date.getTime(). A negative value is treated as no date, and a null column leaves
                // the field null.
                if (CursorReportSignatures.getString(CursorReportSignatures.getColumnIndex("SignatureDate")) != null)
                {
                    Long SigDate = CursorReportSignatures.getLong(CursorReportSignatures.getColumnIndex("SignatureDate"));
                    if (SigDate >= 0)
                    {
                        sigItem.SignatureDate = new Date(SigDate);
                    }
                    else
                    {
                        sigItem.SignatureDate = null;
                    }
                }
                count++;
                ListReportSignatures.add(sigItem);
            }
            CursorReportSignatures.close();
            dbSigs.close();
            // Sizes the arrays to the row count so that each index i matches the i-th row read
            // above.
            SigEvents = new View.OnClickListener[ListReportSignatures.size()];
            btn_AddSignature = new Button[ListReportSignatures.size()];
            for (int i = 0; i < ListReportSignatures.size(); i++)
            {
                String tSignatureDate;
                if (ListReportSignatures.get(i).SignatureDate == null)
                {
                    tSignatureDate = getResources().getString(R.string.date_no);
                }
                else
                {
                    // Shows dates as day, short month name and four-digit year, in the device's
                    // default locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                    tSignatureDate = dateFormat.format(ListReportSignatures.get(i).SignatureDate);
                }
                final String SignatureTitle = ListReportSignatures.get(i).SignatureTitle;
                String SignatureName = "";
                // Shows an empty stored name as blank, the same as a null one.
                if (ListReportSignatures.get(i).SignatureName != null && !ListReportSignatures.get(i).SignatureName.equals(""))
                {
                    SignatureName = ListReportSignatures.get(i).SignatureName;
                }

                Bitmap signature = null;

                if (ListReportSignatures.get(i).SignatureData != null)
                {
                    // Decodes the stored JPEG bytes. A row with no image keeps signature null,
                    // which leaves the ImageView empty.
                    signature = BitmapFactory.decodeByteArray(ListReportSignatures.get(i).SignatureData, 0, ListReportSignatures.get(i).SignatureData.length);
                }


                LinearLayout ll_signature = new LinearLayout(this);
                ll_signature.setOrientation(LinearLayout.VERTICAL);
                ll_signature.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // lp gives each child a 10-pixel left margin, and the FILL_PARENT width above
                // makes each block span the panel.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(10, 0, 0, 0);

                final TextView tv_SigTitle = new TextView(this);
                final TextView tv_SigName = new TextView(this);
                final TextView tv_SigDate = new TextView(this);

                final ImageView iv_SigImage = new ImageView(this);

                btn_AddSignature[i] = new Button(this);
                tv_SigTitle.setText(SignatureTitle);
                tv_SigTitle.setTextColor(Color.BLACK);
                tv_SigName.setText(SignatureName);
                tv_SigName.setTextColor(Color.BLACK);
                tv_SigDate.setText(tSignatureDate);
                tv_SigDate.setTextColor(Color.BLACK);
                // The button reads Edit when a name is stored, even an empty one, and Add when the
                // name is null.
                btn_AddSignature[i].setText(ListReportSignatures.get(i).SignatureName != null ? getResources().getString(R.string.edit_signature) : getResources().getString(R.string.add_signature));

                // Captures the loop index in a final copy so that each handler opens its own row.
                // The handler is given this block's views so the dialog can update them in place.
                final int position = i;
                SigEvents[i] = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showSignatureDialog(SignatureTitle, tv_SigName, tv_SigDate, iv_SigImage, position);
                    }
                };
                btn_AddSignature[i].setOnClickListener(SigEvents[i]);

                if (signature != null)
                {
                    iv_SigImage.setImageBitmap(signature);
                }

                ll_signature.addView(tv_SigTitle, lp);
                ll_signature.addView(tv_SigName, lp);
                ll_signature.addView(tv_SigDate, lp);
                ll_signature.addView(btn_AddSignature[i], lp);
                ll_signature.addView(iv_SigImage, lp);
                ll_Signatures.addView(ll_signature);
            }
        }
    }

    /**
     * Opens a modal drawing dialog for one signature. The views passed in belong to the row built
     * by loadSignaturesPage, and index selects that row's SignatureDrawn entry and add/edit
     * button. Save, Delete, Clear and Back each keep those in step with the database.
     */
    public void showSignatureDialog(final String signatureTitle, final TextView tvSigName, final TextView tvSigDate, final ImageView ivSigImage, final int index)
    {
        final Dialog signatureDialog = new Dialog(Export.this);
        // Ignores taps outside the dialog, so an outside tap cannot discard a drawing in progress.
        signatureDialog.setCanceledOnTouchOutside(false);
        signatureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        signatureDialog.setContentView(R.layout.signature_dial);

        TextView tv_title = (TextView) signatureDialog.findViewById(R.id.tv_title);
        tv_title.setText(signatureTitle);
        LinearLayout main_layout = (LinearLayout) signatureDialog.findViewById(R.id.sgntre_main_layout);
        // A touch-down anywhere on the dialog body calls ClickHandlerKeyboard. Returning false
        // lets the touch still reach the views underneath.
        main_layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction()== MotionEvent.ACTION_DOWN)
                {
                    ClickHandlerKeyboard(v);
                }
                return false;
            }
        });

        LinearLayout ll_signature = (LinearLayout) signatureDialog.findViewById(R.id.ll_s_signature);

        // SignatureArea sets the first element once something is drawn
        Boolean[] drawn = {SignatureDrawn.get(index)};

        // Sizes the drawing area from the layout parameters of ll_s_signature and gives it the
        // drawn array, so it can flag when the user draws.
        final SignatureArea signatureArea = new SignatureArea(this, ll_signature.getLayoutParams().width, ll_signature.getLayoutParams().height, drawn);

        ll_signature.addView(signatureArea);

        final EditText etSignatureName = (EditText) signatureDialog.findViewById(R.id.et_sd_signatureName);
        // Pre-fills the name from the row's name view and puts the cursor at the end of it.
        etSignatureName.setText(tvSigName.getText().toString());
        etSignatureName.setSelection(tvSigName.getText().toString().length());

        Button btnBack = (Button) signatureDialog.findViewById(R.id.btn_sd_back);
        // Back closes the dialog without touching the database or the row's views.
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ClickHandlerKeyboard(v);
                etSignatureName.setText("");
                signatureDialog.dismiss();
            }
        });

        Button btnClear = (Button) signatureDialog.findViewById(R.id.btn_sd_clear);
        btnClear.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ClickHandlerKeyboard(v);
                // Clear only paints the canvas white and resets both drawn flags. The stored
                // signature remains until Save or Delete.
                signatureArea.mCanvas.drawColor(Color.WHITE);
                signatureArea.invalidate();
                SignatureDrawn.set(index, false);
                drawn[0] = false;
            }
        });

        Button btnDelete = (Button) signatureDialog.findViewById(R.id.btn_sd_delete);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Delete blanks the stored name, date and image through updateSignature, which
                // keeps the row so its title stays listed. It then resets the row's views and its
                // button to the Add state.
                ClickHandlerKeyboard(v);

                btn_AddSignature[index].setText(getResources().getString(R.string.add_signature));
                updateSignature(signatureTitle);
                tvSigName.setText("");
                tvSigDate.setText(getResources().getString(R.string.date_no));
                ivSigImage.setImageBitmap(null);
                SignatureDrawn.set(index, false);
                signatureDialog.dismiss();
            }
        });

        Button btnSave = (Button) signatureDialog.findViewById(R.id.btn_sd_save);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ClickHandlerKeyboard(v);
                // Scales whatever is on the signature bitmap to a fixed 390 by 200 pixels before
                // showing and storing it. SignatureDrawn takes drawn[0], so saving after Clear
                // with nothing redrawn stores an image but leaves the row counted as not drawn.
                Bitmap bsmall = Bitmap.createScaledBitmap(signatureArea.bmp_Signature, 390, 200, true);
                btn_AddSignature[index].setText(getResources().getString(R.string.edit_signature));
                ivSigImage.setImageBitmap(bsmall);
                tvSigName.setText(etSignatureName.getText().toString());
                // saveSignature returns the timestamp it stored, so the date shown matches the
                // database.
                Date SignatureDate = saveSignature(signatureTitle, etSignatureName.getText().toString(), bsmall);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                String tSignatureDate = dateFormat.format(SignatureDate);
                tvSigDate.setText(tSignatureDate);
                SignatureDrawn.set(index, drawn[0]);
                signatureDialog.dismiss();
            }
        });
        signatureDialog.show();
    }

    /**
     * Nulls the data, name and date of the matching ReportSignatures row but keeps the row, so
     * loadSignaturesPage still lists its title. ReportID and the title are passed as bound
     * arguments, and any exception is shown in an ErrorDialog.
     */
    public void updateSignature(String SignatureTitle)
    {

        try
        {
            SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE, null);

            String update = "UPDATE ReportSignatures" +
                    " SET SignatureData = null," +
                    " SignatureName = null," +
                    " SignatureDate = null" +
                    " WHERE ReportID = ?" +
                    " AND SignatureTitle = ?";

            db.execSQL(update, new Object[]{ReportID, SignatureTitle});
            db.close();
        }
        catch (Exception e) //catches all exceptions
        {
            e.printStackTrace();
            new ErrorDialog(this, e.toString());
        }
    }

    /**
     * Removes the matching row entirely, unlike updateSignature, which only blanks its values.
     */
    public void deleteSignature(String SignatureTitle)
    {
        try
        {
            SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE, null);

            String update = "DELETE FROM ReportSignatures " +
                    "WHERE ReportID = ?" +
                    " AND SignatureTitle = ?";
            db.execSQL(update, new Object[]{ReportID, SignatureTitle});

            db.close();
        }
        catch (Exception e) //catches all exceptions
        {
            e.printStackTrace();
            new ErrorDialog(this, e.toString());
        }
    }

    /**
     * Stores one signature as JPEG bytes at quality 95, with the current time. It inserts a row
     * when none exists for this report and title and updates it otherwise, so repeated saves keep
     * a single row. It returns the timestamp it used.
     */
    public Date saveSignature(String SignatureTitle, String SignatureName, Bitmap SignatureData)
    {
        Date SignatureDate = new Date();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        SignatureData.compress(Bitmap.CompressFormat.JPEG, 95, blob);
        byte[] bitmapdata = blob.toByteArray();


        SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE, null);

        String sigWhere = "ReportID = ? AND SignatureTitle = ?";
        String[] ColumnsRequired = {"ReportID"};

        // Selects only ReportID because this query only tests whether a row already exists.
        Cursor sigData = db.query("ReportSignatures", ColumnsRequired, sigWhere, new String[]{String.valueOf(ReportID), SignatureTitle}, null, null, null);

        if (sigData.getCount() <= 0)
        {
            // Writes SignatureDate as epoch milliseconds, matching the getLong reads in
            // loadSignaturesPage and GetReportSignatures.
            db.execSQL("INSERT INTO ReportSignatures(ReportID, SignatureTitle, SignatureName, SignatureDate, SignatureData) VALUES(?, ?, ?, ?, ?)", new Object[]{ReportID, SignatureTitle, SignatureName, SignatureDate.getTime(), bitmapdata});
        }
        else
        {
            db.execSQL("UPDATE ReportSignatures SET SignatureName = ?, SignatureDate = ?, SignatureData = ? WHERE ReportID = ? AND SignatureTitle = ?", new Object[]{SignatureName, SignatureDate.getTime(), bitmapdata, ReportID, SignatureTitle});
        }

        // PUWER reports also keep the co-ordinator's name and signing date in items 16 and 17
        if (SignatureTitle.equals("PUWER CO-ORDINATOR") && (ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")))
        {
            try
            {
                Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
                QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
                List<ReportItem> ItemList;

                // Looks up item 16 of this report. Its FieldAnswer takes the signer's name and is
                // saved by the DAO update of that entity.
                queryBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", 16);
                ItemList = reportItemDao.query(queryBuilder.prepare());

                if (ItemList.size() > 0)
                {
                    UpdateBuilder<ReportItem, Object> updateBuilder = reportItemDao.updateBuilder();
                    updateBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", 16);
                    ItemList.get(0).FieldAnswer = SignatureName;
                    reportItemDao.update(ItemList.get(0));
                }

                ItemList.clear();

                // Uses a fresh query builder for the second lookup, because the first builder's
                // where clause already fixes ItemID 16.
                queryBuilder = reportItemDao.queryBuilder();
                queryBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", 17);
                ItemList = reportItemDao.query(queryBuilder.prepare());

                if (ItemList.size() > 0)
                {
                    UpdateBuilder<ReportItem, Object> updateBuilder = reportItemDao.updateBuilder();
                    updateBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", 17);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    // Writes the signing date to item 17 in the dd/MM/yyyy pattern, which differs
                    // from the dialog's display pattern.
                    ItemList.get(0).FieldAnswer = dateFormat.format(SignatureDate);
                    reportItemDao.update(ItemList.get(0));
                }
            }
            catch (SQLException e)
            {
                // A database error here is only logged; the signature row itself was already saved
                // above.
                e.printStackTrace();

            }
        }

        db.close();

        return SignatureDate;
    }

    /**
     * Asks the user to confirm, with the title and message chosen by CompleteReport. Confirming
     * cancels any running ServerTest and starts a new one. The anonymous subclass starts the
     * UploadTask from onSuccessfulOperation, reruns this confirm handler from onRetry, and clears
     * ServerCheck from onCancelled.
     */
    public void Complete()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(CompleteReport == 1 ? R.string.report_complete : R.string.report_upload));
        DialogInterface.OnClickListener export = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if (ServerCheck != null)
                {
                    ServerCheck.cancel(true);
                    ServerCheck = null;
                }

                // Keeps a reference to this listener so that onRetry can call it again with a null
                // dialog. The handler never reads its dialog argument, so the repeat behaves like
                // a fresh confirmation.
                final DialogInterface.OnClickListener retryListener = this;
                ServerCheck = new ServerTest(Export.this, true)
                {
                    @Override
                    public void onSuccessfulOperation()
                    {
                        // Cancels any upload task still held before storing a new one, so only the
                        // newest task is kept in DataExport.
                        if (null != DataExport)
                        {
                            DataExport.cancel(true);
                            DataExport = null;
                        }

                        DataExport = new UploadTask();
                        // From Honeycomb on, executeOnExecutor runs the task on the thread pool,
                        // so it does not queue behind other AsyncTasks, such as the ServerTest, on
                        // the default serial executor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            DataExport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                        else
                        {
                            DataExport.execute(new Void[0]);
                        }
                    }

                    @Override
                    public void onRetry()
                    {
                        retryListener.onClick(null, 0);
                    }

                    @Override
                    public void onCancelled()
                    {
                        if (InspectionActivity.IS_DEV)
                        {
                            Log.i("Testing", "ServerTest isCancelled is " + isCancelled());
                        }

                        ServerCheck = null;
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    ServerCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
                }
                else
                {
                    ServerCheck.execute(new Boolean[0]);
                }
            }
        };
        builder.setMessage(getResources().getString(CompleteReport == 1 ? R.string.dialog_message_export_complete : R.string.dialog_message_export_upload));
        // Makes the dialog non-cancelable, so back and outside taps cannot dismiss it; only
        // Confirm or Cancel close it.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.words_confirm), export);
        builder.setNegativeButton(getResources().getString(R.string.words_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // AlertDialog creates its buttons when it is shown, so the icons can only be set after
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.continue_triangle), null, null, null);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_cross), null, null, null);
    }

    /**
     * Loads the header row for ReportID into objReportHeader. It returns an empty string on
     * success, a not-found message when there is no row (leaving objReportHeader unchanged), or
     * the exception text plus a newline. Callers append the result to an error string and stop
     * when that string is non-empty.
     */
    private String GetReportHeader()
    {
        try
        {
            Dao<ReportHeader, Object> reportHeaderDao = getHelper().getReportHeaderDao();
            QueryBuilder<ReportHeader, Object> queryBuilder = reportHeaderDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            PreparedQuery<ReportHeader> preparedQuery = queryBuilder.prepare();
            if (reportHeaderDao.query(preparedQuery).size() > 0)
            {
                objReportHeader = reportHeaderDao.query(preparedQuery).get(0);
            }
            else
            {
                return getResources().getString(R.string.error_report_header_no);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return "";
    }

    /**
     * The loaders below share this pattern: each replaces its list field with all rows for
     * ReportID. Each returns "" on success, or on SQLException returns the exception text with a
     * newline and leaves the field as it was.
     */
    private String GetReportCategories()
    {
        try
        {
            Dao<ReportCategories, Object> reportCategoriesDao = getHelper().getReportCategoriesDao();
            QueryBuilder<ReportCategories, Object> queryBuilder = reportCategoriesDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            objReportCategoriesList = reportCategoriesDao.query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return "";
    }

    private String GetReportSections()
    {
        try
        {
            Dao<ReportSections, Object> reportSectionsDao = getHelper().getReportSectionsDao();
            QueryBuilder<ReportSections, Object> queryBuilder = reportSectionsDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            objReportSectionsList = reportSectionsDao.query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return "";
    }

    private String GetReportItemHeader()
    {
        try
        {
            Dao<ReportItemHeader, Object> reportItemHeaderDao = getHelper().getReportItemHeaderDao();
            QueryBuilder<ReportItemHeader, Object> queryBuilder = reportItemHeaderDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            objReportItemHeaderList = reportItemHeaderDao.query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return "";
    }

    private String GetReportItem()
    {
        try
        {
            Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
            QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            // Sorts items by ItemID ascending; the other loaders leave row order to the database.
            queryBuilder.orderBy("ItemID", true);
            objReportItemList = reportItemDao.query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }


        return "";
    }

    private String GetReportSectionColumns()
    {
        try
        {
            Dao<ReportSectionColumns, Object> reportSectionColumnsDao = getHelper().getReportSectionColumnsDao();
            QueryBuilder<ReportSectionColumns, Object> queryBuilder = reportSectionColumnsDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            objReportSectionColumnsList = reportSectionColumnsDao.query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return "";
    }

    /**
     * Rebuilds objReportSignaturesList in upload form. The image blob becomes a Base64 string, and
     * SignatureDate becomes a Date from the stored milliseconds, negative values included, unlike
     * loadSignaturesPage. Columns that are null keep the field's default.
     */
    private void GetReportSignatures()
    {
        objReportSignaturesList.clear();
        // Opens a new read-write handle on the database file at
        // ConnectionsTable.DATABASE_LOCATION, separate from the ORM helper's handle.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor ReportsSignatureData = db.query("ReportSignatures", new String[]{"SignatureTitle", "SignatureName", "SignatureData", "SignatureDate"}, "ReportID=" + ReportID, null, null, null, null);

        if (ReportsSignatureData.getCount() > 0)
        {
            while (ReportsSignatureData.moveToNext())
            {
                SignatureUpload sigItem = new SignatureUpload();
                sigItem.ReportID = ReportID;
                if (ReportsSignatureData.getString(ReportsSignatureData.getColumnIndex("SignatureTitle")) != null)
                {
                    sigItem.SignatureTitle = ReportsSignatureData.getString(ReportsSignatureData.getColumnIndex("SignatureTitle"));
                }
                if (ReportsSignatureData.getString(ReportsSignatureData.getColumnIndex("SignatureName")) != null)
                {
                    sigItem.SignatureName = ReportsSignatureData.getString(ReportsSignatureData.getColumnIndex("SignatureName"));
                }
                if (ReportsSignatureData.getBlob(ReportsSignatureData.getColumnIndex("SignatureData")) != null)
                {

                    sigItem.SignatureData = Base64.encode(ReportsSignatureData.getBlob(ReportsSignatureData.getColumnIndex("SignatureData")));
                }
                if (ReportsSignatureData.getString(ReportsSignatureData.getColumnIndex("SignatureDate")) != null)
                {
                    Long SignatureDate = ReportsSignatureData.getLong(ReportsSignatureData.getColumnIndex("SignatureDate"));
                    sigItem.SignatureDate = new Date(SignatureDate);
                }
                objReportSignaturesList.add(sigItem);
            }
            ReportsSignatureData.close();
        }
        db.close();
    }

    private String GetReportOptions()
    {
        try
        {
            Dao<ReportOptions, Object> reportOptionsDao = getHelper().getReportOptionsDao();
            QueryBuilder<ReportOptions, Object> queryBuilder = reportOptionsDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            lst_ReportOptions = reportOptionsDao.query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return "";
    }

    private String GetReportActionLog()
    {
        try
        {
            Dao<ReportActionLog, Object> reportActionLogDao = getHelper().getReportActionLogDao();
            QueryBuilder<ReportActionLog, Object> queryBuilder = reportActionLogDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            objReportActionLogList = reportActionLogDao.query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return "";
    }

    private String getReportTransfer()
    {
        try
        {
            Dao<ReportTransfer, Object> reportTransferDao = getHelper().getReportTransferDao();
            QueryBuilder<ReportTransfer, Object> queryBuilder = reportTransferDao.queryBuilder();
            queryBuilder.where().eq("ReportID", ReportID);
            objReportTransferList = reportTransferDao.query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return "";
    }

    /**
     * Returns the ReportPhotoID of each photo row for the report, in the order the query returns
     * them. A photo's position in this list plus one is the photo number sent to the server.
     */
    private List<Integer> GetPhotoIDlist()
    {
        List<Integer> DataList = new ArrayList<>();
        SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE, null);
        Cursor ReportsPhotoData = db.query("ReportPhoto", new String[]{"ReportPhotoID"}, "ReportID=" + ReportID, null, null, null, null);

        if (ReportsPhotoData.getCount() > 0)
        {
            while (ReportsPhotoData.moveToNext())
            {
                DataList.add(ReportsPhotoData.getInt(ReportsPhotoData.getColumnIndex("ReportPhotoID")));
            }
        }
        ReportsPhotoData.close();
        db.close();

        return DataList;
    }

    /**
     * Reads one photo row and packs it for upload. ReportID is replaced by NewReportID, so this
     * must run after the server has supplied that ID, and the image blob is Base64-encoded. The
     * location values are copied as strings.
     */
    private PhotoUpload GetPhotos(int ReportPhotoID)
    {
        PhotoUpload objManPhoto = new PhotoUpload();
        SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE, null);

        Cursor ReportsPhotoData = db.query("ReportPhoto",
                new String[]{"ReportPhotoID", "ReportID", "ItemID", "ItemPhoto", "PhotoCaption", "Latitude", "Longitude", "Northing", "Easting"},
                "ReportPhotoID=" + ReportPhotoID, null, null, null, null);
        if (ReportsPhotoData != null)
        {
            ReportsPhotoData.moveToFirst();
            objManPhoto.ReportID = NewReportID;
            objManPhoto.ItemID = ReportsPhotoData.getInt(ReportsPhotoData.getColumnIndex("ItemID"));
            objManPhoto.ItemPhoto = Base64.encode(ReportsPhotoData.getBlob(ReportsPhotoData.getColumnIndex("ItemPhoto")));
            objManPhoto.PhotoCaption = ReportsPhotoData.getString(ReportsPhotoData.getColumnIndex("PhotoCaption"));
            objManPhoto.Latitude = ReportsPhotoData.getString(ReportsPhotoData.getColumnIndex("Latitude"));
            objManPhoto.Longitude = ReportsPhotoData.getString(ReportsPhotoData.getColumnIndex("Longitude"));
            objManPhoto.Northing = ReportsPhotoData.getString(ReportsPhotoData.getColumnIndex("Northing"));
            objManPhoto.Easting = ReportsPhotoData.getString(ReportsPhotoData.getColumnIndex("Easting"));
            ReportsPhotoData.close();
        }
        db.close();

        return objManPhoto;
    }

    /**
     * Sends one photo to the photo export method, or an empty payload when PicCount is 0. PhotoID
     * is the 1-based photo number and goes to the server as CurrentPhoto, with PicCount as
     * PhotoTotal. For example, the third of five photos is sent as SendPhoto(3, 5) and reads
     * PhotoIDList.get(2). It returns "" on success or an error message.
     */
    private String SendPhoto(int PhotoID, int PicCount)
    {
        Gson gson = new GsonBuilder().create();
        String PhotoData = "";
        if (PicCount > 0)
        {
            // With PicCount 0 no photo is read and ExportPhotos is an empty string; the call still
            // carries CompleteReport for a report without photos.
            PhotoData = gson.toJson(GetPhotos(PhotoIDList.get(PhotoID - 1)), PhotoUpload.class);
        }

        String service_method = ConnectionsTable.WEBSITE_METHOD_EXPORT_PHOTO;

        String errorMessage = "";
        SoapObject ExportRequest = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, service_method);

        // Each call carries the user's credentials and NewReportID, so the server addresses the
        // report by its own ID rather than the local one.
        ExportRequest.addProperty("UN", InspectionActivity.USER_NAME);
        ExportRequest.addProperty("PW", InspectionActivity.USER_PASSWORD);
        ExportRequest.addProperty("NewReportID", NewReportID);
        ExportRequest.addProperty("ExportPhotos", PhotoData);
        ExportRequest.addProperty("PhotoTotal", PicCount);
        ExportRequest.addProperty("CurrentPhoto", PhotoID);
        ExportRequest.addProperty("CompleteReport", CompleteReport);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet mode makes ksoap2 serialise the envelope the way an ASP.NET service expects, with
        // the properties in the method's namespace.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(ExportRequest);

        try
        {
            String URL = ConnectionsTable.ServerAddress;
            if(InspectionActivity.IS_DEV)
            {
                URL = "http://192.168.1.9:5000";
            }
            if(!URL.startsWith("http://"))
            {
                HttpsTransportSE httpsTransportSE = new HttpsTransportSE(URL, 443, "/Service.asmx", ConnectionsTable.getTimeout());
                httpsTransportSE.call(ConnectionsTable.WEBSITE_NAMESPACE + service_method, envelope);
            }
            else
            {
                HttpTransportSE httpTransportSE = new HttpTransportSE(URL + "/Service.asmx", ConnectionsTable.getTimeout());
                httpTransportSE.call(ConnectionsTable.WEBSITE_NAMESPACE + service_method, envelope);
            }
            // The reply is a single code. "0" means success and returns errorMessage, which stays
            // empty. Codes 1 to 7 map to the string resources below, and any other code falls
            // through to the same empty result.
            String e = ((SoapPrimitive) envelope.getResponse()).toString();
            if (!e.equals("0"))
            {
                if (e.equals("1"))
                {
                    return getResources().getString(R.string.error_login_incorrect);
                }
                else if (e.equals("2"))
                {
                    return getResources().getString(R.string.error_server_retrieve_account_number);
                }
                else if (e.equals("3"))
                {
                    return getResources().getString(R.string.error_server_search_reportid);
                }
                else if (e.equals("4"))
                {
                    return getResources().getString(R.string.error_server_find_reportid);
                }
                else if (e.equals("5"))
                {
                    return getResources().getString(R.string.error_server_deserialise_json_photo);
                }
                else if (e.equals("6"))
                {
                    return getResources().getString(R.string.error_server_insert_photo);
                }
                else if (e.equals("7"))
                {
                    return getResources().getString(R.string.error_server_retrieve_master_account_number);
                }
            }
        }
        catch (XmlPullParserException xe)
        {
            // An unparseable reply gets a fixed connection message; any other exception returns
            // its own text with a newline.
            xe.printStackTrace();
            return getResources().getString(R.string.error_connection_server_response) + "\n";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return errorMessage;
    }

    /**
     * After a successful upload, moves the local copy to the server's ID. The header gets
     * NewReportID, the export time and, for a completed report, the completion time. Then the rows
     * of the ten child tables are moved from ReportID to NewReportID. It sets exportCompleted at
     * the end and returns "" or the exception text.
     */
    private String SaveLocalCopy()
    {
        String ErrorMesage = "";
        try
        {
            objReportHeader.ReportID = NewReportID;
            // Only Complete (CompleteReport 1) stamps CompletedDateTime; a plain upload leaves it
            // as it was.
            if (CompleteReport == 1)
            {
                objReportHeader.CompletedDateTime = NewDate;
            }
            objReportHeader.ExportedDateTime = NewDate;

            Dao<ReportHeader, Object> reportHeaderDao = getHelper().getReportHeaderDao();
            // Saves the header through the ORM DAO; the tables below are updated with raw SQL on a
            // separate handle.
            reportHeaderDao.update(objReportHeader);

            SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE, null);

            // Builds the suffix shared by every table. For example, local ID 12 and server ID 812
            // give " SET ReportID = 812 WHERE ReportID = 12".
            String u = " SET ReportID = " + NewReportID + " WHERE ReportID = " + ReportID;
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", "Start Update");
            }
            String GetReportCategories = "UPDATE ReportCategories" + u;
            db.execSQL(GetReportCategories);
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", "Cat Saved");
            }
            String GetReportSections = "UPDATE ReportSections" + u;
            db.execSQL(GetReportSections);
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", "Sec Saved");
            }
            String GetReportSectionColumns = "UPDATE ReportSectionColumns" + u;
            db.execSQL(GetReportSectionColumns);
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", "SecCol Saved");
            }
            String GetReportItemHeader = "UPDATE ReportItemHeader" + u;
            db.execSQL(GetReportItemHeader);
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", "ItemHdr Saved");
            }
            String GetReportItem = "UPDATE ReportItem" + u;
            db.execSQL(GetReportItem);
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", "Item Saved");
            }
            String GetReportActionLog = "UPDATE ReportActionLog" + u;
            db.execSQL(GetReportActionLog);
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", "Act Saved");
            }
            String GetReportSignatures = "UPDATE ReportSignatures" + u;
            db.execSQL(GetReportSignatures);
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", "Sig Saved");
            }
            String GetReportPhoto = "UPDATE ReportPhoto" + u;
            db.execSQL(GetReportPhoto);
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", "Pto Saved");
            }
            String GetReportOptions = "UPDATE ReportOptions" + u;
            db.execSQL(GetReportOptions);
            if (InspectionActivity.IS_DEV) {
                Log.i("Testing", "ReportOptions Saved");
            }
            String getReportTransfer = "UPDATE ReportTransfer" + u;
            db.execSQL(getReportTransfer);
            if (InspectionActivity.IS_DEV) {
                Log.i("Testing", "ReportTransfer Saved");
            }
            db.close();

            // Runs only after all ten updates finished without throwing. An exception skips it,
            // and any tables already updated keep the new ID.
            exportCompleted = true;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return e.toString() + "\n";
        }

        return ErrorMesage;
    }

    public void ClickHandlerKeyboard(View v)
    {
        // Passes this activity and the touched view to InspectionActivity.ClickHandlerKeyboard.
        InspectionActivity.ClickHandlerKeyboard(this,v);
    }

    /**
     * Runs one upload attempt off the UI thread behind a progress dialog. Each step reports to the
     * UI through publishProgress, with a byte code from the constants below and one argument. The
     * Cancel button pauses the worker at its next checkpoint until the user answers. onPostExecute
     * passes the error text to finishUpload, which shows success, starts a replacement task, or
     * reports the failure.
     */
    private class UploadTask extends AsyncTask
    {
        /**
         * paused is set by the Cancel button and read under pauseLock at each checkpoint; the No
         * answer clears it and wakes the worker with notifyAll.
         */
        Object pauseLock = new Object();
        boolean paused = false;
        PowerManager powerManager = null;
        PowerManager.WakeLock wakeLock = null;
        Button btnCancel;
        private Dialog dialog;
        private TextView tvStatus;
        private TextView tvPercentage;
        private ProgressBar progressBar;
        private CheckBox cbDataUploaded;
        private CheckBox cbPhotosUploaded;
        /**
         * These are the codes passed as the first progress value. onProgressUpdate unboxes that
         * value as a Byte, so callers must pass these byte constants, not int literals.
         */
        final byte progStatus = 0;
        final byte progDataChecked = 1;
        final byte progPhotosChecked = 2;
        final byte progIncrement = 3;
        final byte progSetValue = 4;
        final byte progPercentText = 5;
        final byte progAddMax = 6;
        final byte progSetMax = 7;
        final byte progCancelEnabled = 8;

        // index of the photo to resume from, -1 for a full upload
        int resumePhoto = -1;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The task is used as a raw AsyncTask, so the params arrive as Object[]. Callers pass
            // new Void[0], whose runtime type makes the Void[] cast hold.
            return uploadData((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The worker's result is always a String, and an empty one means success.
            finishUpload((String) result);
        }

        @Override
        protected void onPreExecute()
        {
            // The dialog cannot be dismissed by back or by outside taps; it closes through the
            // Cancel confirmation or through finishUpload.
            dialog = new Dialog(Export.this);
            dialog.setTitle(getResources().getString(R.string.words_uploading) + "...");
            dialog.setContentView(R.layout.dialog_uploading);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; finishUpload or
            // onCancelled release it.
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Power manager");
            this.wakeLock.acquire();
            cbDataUploaded = (CheckBox) dialog.findViewById(R.id.cb_ul_d);
            cbPhotosUploaded = (CheckBox) dialog.findViewById(R.id.cb_ul_p);

            // Reloads the photo list on the UI thread before the worker starts, so uploadData and
            // SendPhoto see the same IDs for this attempt.
            PhotoIDList.clear();
            PhotoIDList = GetPhotoIDlist();

            // Sets a base of 14 steps, plus one when there are photos. A full run publishes 13
            // single increments up to the data upload and one more after the photos, and success
            // then sets the bar straight to its maximum. PUWER reports add one step per 100 items
            // later through progAddMax.
            int maxProg = 14;
            if (PhotoIDList.size() == 0)
            {
                dialog.findViewById(R.id.tv_ul_photos).setVisibility(View.GONE);
                cbPhotosUploaded.setVisibility(View.GONE);
            }
            else
            {
                maxProg += 1;
            }

            tvStatus = (TextView) dialog.findViewById(R.id.tv_ul_status);
            tvPercentage = (TextView) dialog.findViewById(R.id.tv_ul_percentage);
            progressBar = (ProgressBar) dialog.findViewById(R.id.pb_ul);
            progressBar.setMax(maxProg);
            btnCancel = (Button) dialog.findViewById(R.id.b_ul_cancel);
            final UploadTask task = this;
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Pausing first makes the worker stop at its next checkpoint while the
                    // question is open. Yes cancels with interruption, so a waiting worker's
                    // wait() throws and the attempt returns. No clears the flag and wakes the
                    // worker.
                    paused = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(outerExport());
                    builder.setMessage(getResources().getString(R.string.dialog_confirmation_cancel_upload));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.words_yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            task.cancel(true);
                            UploadTask.this.dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.words_no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            synchronized (pauseLock)
                            {
                                paused = false;
                                pauseLock.notifyAll();
                            }
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
        }

        /**
         * Performs one attempt and returns the collected error text, where "" means success. A
         * full run calls the date method, builds and sends the report data, reads the new ID and
         * server time from the reply, sends the photos and re-keys the local rows. When
         * resumePhoto is set, it skips straight to sending photos from that index. Between steps
         * it waits while paused and returns early once cancelled or once exportCompleted is set.
         */
        protected String uploadData(Void... params)
        {
            if (InspectionActivity.IS_DEV)
            {
                Log.i("Testing", String.valueOf(System.currentTimeMillis()));
            }
            String errorCheck = "";

            publishProgress(progStatus, "Preprocessing...");

            // This request carries only the credentials. It is sent below to a fixed HTTPS host
            // rather than to ConnectionsTable.ServerAddress.
            String service_method = ConnectionsTable.WEBSITE_METHOD_OBTAIN_DATE;
            SoapObject ExportRequest = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, service_method);
            ExportRequest.addProperty("UN", InspectionActivity.USER_NAME);
            ExportRequest.addProperty("PW", InspectionActivity.USER_PASSWORD);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(ExportRequest);

            // This pause checkpoint is repeated between steps. It blocks while paused is true, and
            // an interrupt from cancel(true) ends the attempt with the errors gathered so far.
            synchronized (pauseLock)
            {
                while (paused)
                {
                    try
                    {
                        pauseLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        return errorCheck;
                    }
                }
            }

            // Sends nothing when the task was cancelled before starting or the export has already
            // been saved locally; the method then returns an empty string.
            if (!isCancelled() && !exportCompleted)
            {
                // Uses port 443 with a 60-second timeout. A failure of this call throws into the
                // catch blocks below and ends the attempt with its message.
                HttpsTransportSE aHttpTransportSe = new HttpsTransportSE("soap.reports.example", 443, "/Service.asmx", 60000);
                try
                {
                    if (resumePhoto == -1)
                    {
                        aHttpTransportSe.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_OBTAIN_DATE, envelope);
                        synchronized (pauseLock)
                        {
                            while (paused)
                            {
                                try
                                {
                                    pauseLock.wait();
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                    return errorCheck;
                                }
                            }
                        }
                    }

                    if (isCancelled() || exportCompleted)
                    {
                        return errorCheck;
                    }
                    // This is the first of the single-step increments; onPreExecute shows how they
                    // add up against the bar's maximum.
                    publishProgress(progIncrement, 1);

                    // the report data is only prepared and sent when not resuming a photo upload
                    if (resumePhoto == -1)
                    {
                        // recalculate the calculated fields before the data is read
                        SQLiteDatabase ItemDB = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
                        // Passes each item whose FieldType is one of the listed values to
                        // InspectionActivity.processCalculations, with the ORM helper, in
                        // ItemPosition then SectionNumber order. The read-only cursor is only used
                        // to select these items.
                        Cursor pos = ItemDB.rawQuery("SELECT RI.ItemID, SubQuestionPosition, FieldOptions " +
                                "FROM ReportItem AS RI " +
                                "INNER JOIN ReportItemHeader AS RIH ON RI.ReportID = RIH.ReportID AND RI.ItemID = RIH.ItemID " +
                                "WHERE RI.ReportID = ? AND FieldType IN (32, 37, 38) " +
                                "ORDER BY ItemPosition ASC, SectionNumber ASC", new String[]{String.valueOf(ReportID)});
                        while (pos.moveToNext())
                        {
                            InspectionActivity.processCalculations(getHelper(), pos.getInt(0), pos.getInt(1), null, null, pos.getString(2));
                        }
                        pos.close();
                        ItemDB.close();
                        publishProgress(progStatus, "Preparing data...");
                        Gson gson = new Gson();

                        // From here on, each loader's result is appended to errorCheck, and the
                        // attempt stops at the first non-empty result.
                        errorCheck += GetReportHeader();
                        if (errorCheck.length() > 0)
                        {
                            return errorCheck;
                        }

                        //Get a NewReportID before creating the json
                        if (!exportCompleted && NewReportID == 0 && retries == 0 && objReportHeader.ExportedDateTime == null && objReportHeader.CompletedDateTime == null)
                        {
                            service_method = ConnectionsTable.WEBSITE_METHOD_GET_NEW_REPORT_ID;
                            SoapObject RetrieveNewReportID = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, service_method);
                            RetrieveNewReportID.addProperty("UN", InspectionActivity.USER_NAME);
                            RetrieveNewReportID.addProperty("PW", InspectionActivity.USER_PASSWORD);
                            RetrieveNewReportID.addProperty("AC", 0);

                            SoapSerializationEnvelope ReportID_envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                            ReportID_envelope.dotNet = true;
                            ReportID_envelope.setOutputSoapObject(RetrieveNewReportID);

                            synchronized (pauseLock)
                            {
                                while (paused)
                                {
                                    try
                                    {
                                        pauseLock.wait();
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                        return errorCheck;
                                    }
                                }
                            }

                            try
                            {
                                HttpTransportSE reportIdTransport;
                                if (!ConnectionsTable.ServerAddress.startsWith("http://"))
                                {
                                    String URL = ConnectionsTable.ServerAddress;
                                    reportIdTransport = new HttpsTransportSE(URL, 443, "/Service.asmx", 60000);
                                    reportIdTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_NEW_REPORT_ID, ReportID_envelope);
                                }
                                else
                                {
                                    String URL = ConnectionsTable.ServerAddress + "/Service.asmx";
                                    reportIdTransport = new HttpTransportSE(URL, 60000);
                                    reportIdTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_NEW_REPORT_ID, ReportID_envelope);
                                }

                                synchronized (pauseLock)
                                {
                                    while (paused)
                                    {
                                        try
                                        {
                                            pauseLock.wait();
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                            return errorCheck;
                                        }
                                    }
                                }

                                if (!isCancelled() && !exportCompleted)
                                {
                                    // The reply must be a plain integer. If the call or the parse
                                    // fails, the exception is only logged and retreivedNewReportID
                                    // stays false, so the ID is taken from the export reply
                                    // instead.
                                    NewReportID = Integer.parseInt(ReportID_envelope.getResponse().toString());
                                    retreivedNewReportID = true;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The header JSON carries the server ID only when it was obtained here;
                        // otherwise it holds the local ReportID.
                        if (retreivedNewReportID && NewReportID > 0)
                        {
                            objReportHeader.ReportID = NewReportID;
                        }
                        String json_ReportHeader = gson.toJson(objReportHeader, ReportHeader.class);

                        publishProgress(progIncrement, 1);

                        errorCheck += GetReportCategories();
                        if (errorCheck.length() > 0)
                        {
                            return errorCheck;
                        }

                        String json_ReportCategories = gson.toJson(objReportCategoriesList, new TypeToken<List<ReportCategories>>()
                        {
                        }.getType());

                        publishProgress(progIncrement, 1);
                        SQLiteDatabase db_PUWER = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);

                        // PUWER reports send these tables as LZMA-compressed, Base64-encoded JSON
                        String json_ReportSectionColumns;
                        // For the two PUWER titles, each large table is streamed row by row from a
                        // cursor into JSON, compressed with LZMA and Base64-encoded, instead of
                        // being loaded into ORM lists. Other titles are serialised with Gson from
                        // the loaded lists.
                        if (ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2"))
                        {
                            Cursor cursor = db_PUWER.query("ReportSectionColumns", null, "ReportID = ?", new String[]{String.valueOf(ReportID)}, null, null, "ReportSectionColumnsID ASC");

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            LzmaOutputStream lOut = new LzmaOutputStream(baos);

                            // Closing the generator also closes the LZMA stream, because Jackson
                            // closes its target by default. That finishes the compressed data
                            // before baos is read.
                            JsonGenerator jsonWriter = new JsonFactory().createGenerator(lOut);
                            jsonWriter.writeStartArray();
                            while (cursor.moveToNext())
                            {
                                jsonWriter.writeStartObject();
                                // Writes ReportID from the local field for each row rather than
                                // reading it from the cursor.
                                jsonWriter.writeNumberField("ReportID", ReportID);
                                jsonWriter.writeNumberField("SectionNumber", cursor.getInt(cursor.getColumnIndex("SectionNumber")));
                                jsonWriter.writeStringField("FieldName", cursor.getString(cursor.getColumnIndex("FieldName")));
                                jsonWriter.writeNumberField("FieldType", cursor.getInt(cursor.getColumnIndex("FieldType")));
                                jsonWriter.writeStringField("FieldOptions", cursor.getString(cursor.getColumnIndex("FieldOptions")));
                                jsonWriter.writeNumberField("FieldPosition", cursor.getInt(cursor.getColumnIndex("FieldPosition")));
                                jsonWriter.writeStringField("LayoutTitle", cursor.getString(cursor.getColumnIndex("LayoutTitle")));
                                jsonWriter.writeStringField("SubQuestionXML", cursor.getString(cursor.getColumnIndex("SubQuestionXML")));
                                jsonWriter.writeStringField("GuidanceNotes", cursor.getString(cursor.getColumnIndex("GuidanceNotes")));
                                jsonWriter.writeNumberField("ParentSubQPos", cursor.getInt(cursor.getColumnIndex("ParentSubQPos")));
                                jsonWriter.writeEndObject();
                            }
                            jsonWriter.writeEndArray();

                            jsonWriter.close();
                            cursor.close();
                            json_ReportSectionColumns = Base64.encode(baos.toByteArray());
                            baos.close();
                        }
                        else
                        {
                            errorCheck += GetReportSectionColumns();
                            if (errorCheck.length() > 0)
                            {
                                return errorCheck;
                            }

                            json_ReportSectionColumns = gson.toJson(objReportSectionColumnsList, new TypeToken<List<ReportSectionColumns>>()
                            {
                            }.getType());
                        }

                        publishProgress(progIncrement, 1);
                        //getting sections, compress if puwer
                        String json_ReportSections;
                        if (ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
                            Cursor cursor = db_PUWER.query("ReportSections", null, "ReportID = ?", new String[]{String.valueOf(ReportID)}, null, null, "ReportSectionsID ASC");
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            LzmaOutputStream lOut = new LzmaOutputStream(baos);

                            JsonGenerator jsonWriter = new JsonFactory().createGenerator(lOut);
                            jsonWriter.writeStartArray();
                            while (cursor.moveToNext()) {
                                jsonWriter.writeStartObject();
                                jsonWriter.writeNumberField("ReportID", ReportID);
                                jsonWriter.writeNumberField("CategoryNumber", cursor.getInt(cursor.getColumnIndex("CategoryNumber")));
                                // Integer flag columns become JSON booleans. Only 1 is true; 0,
                                // any other number, or a null column (which getInt reads as 0)
                                // gives false.
                                jsonWriter.writeBooleanField("ColumnHeadingsVertical", cursor.getInt(cursor.getColumnIndex("ColumnHeadingsVertical")) == 1);
                                jsonWriter.writeBooleanField("ColumnLayoutDownThenAcross", cursor.getInt(cursor.getColumnIndex("ColumnLayoutDownThenAcross")) == 1);
                                jsonWriter.writeStringField("DictionaryListName", cursor.getString(cursor.getColumnIndex("DictionaryListName")));
                                jsonWriter.writeNumberField("FieldCount", cursor.getInt(cursor.getColumnIndex("FieldCount")));
                                jsonWriter.writeBooleanField("Hidden", cursor.getInt(cursor.getColumnIndex("Hidden")) == 1);
                                jsonWriter.writeStringField("ItemRefOptions", cursor.getString(cursor.getColumnIndex("ItemRefOptions")));
                                jsonWriter.writeStringField("ItemTitle", cursor.getString(cursor.getColumnIndex("ItemTitle")));
                                jsonWriter.writeNumberField("LargeColumnIndex", cursor.getInt(cursor.getColumnIndex("LargeColumnIndex")));
                                jsonWriter.writeNumberField("MinDataHeight", cursor.getInt(cursor.getColumnIndex("MinDataHeight")));
                                jsonWriter.writeBooleanField("OnNewPage", cursor.getInt(cursor.getColumnIndex("OnNewPage")) == 1);
                                jsonWriter.writeNumberField("ParentSectionNumber", cursor.getInt(cursor.getColumnIndex("ParentSectionNumber")));
                                jsonWriter.writeStringField("SectionDescription", cursor.getString(cursor.getColumnIndex("SectionDescription")));
                                jsonWriter.writeStringField("SectionName", cursor.getString(cursor.getColumnIndex("SectionName")));
                                jsonWriter.writeNumberField("SectionNumber", cursor.getInt(cursor.getColumnIndex("SectionNumber")));
                                jsonWriter.writeNumberField("SectionPosition", cursor.getInt(cursor.getColumnIndex("SectionPosition")));
                                jsonWriter.writeNumberField("SectionType", cursor.getInt(cursor.getColumnIndex("SectionType")));
                                jsonWriter.writeBooleanField("ShowColumnHeadings", cursor.getInt(cursor.getColumnIndex("ShowColumnHeadings")) == 1);
                                jsonWriter.writeBooleanField("ShowGridLines", cursor.getInt(cursor.getColumnIndex("ShowGridLines")) == 1);
                                jsonWriter.writeBooleanField("ShowPhotoRefColumn", cursor.getInt(cursor.getColumnIndex("ShowPhotoRefColumn")) == 1);
                                jsonWriter.writeBooleanField("ShowRefColumn", cursor.getInt(cursor.getColumnIndex("ShowRefColumn")) == 1);
                                jsonWriter.writeBooleanField("ShowSectionTitle", cursor.getInt(cursor.getColumnIndex("ShowSectionTitle")) == 1);
                                jsonWriter.writeStringField("CalcIDIncrementOptions", cursor.getString(cursor.getColumnIndex("CalcIDIncrementOptions")));
                                jsonWriter.writeStringField("CalcIDMaxValues", cursor.getString(cursor.getColumnIndex("CalcIDMaxValues")));
                                jsonWriter.writeEndObject();
                            }
                            jsonWriter.writeEndArray();

                            jsonWriter.close();
                            cursor.close();
                            json_ReportSections = Base64.encode(baos.toByteArray());
                            baos.close();
                        } else {
                            errorCheck += GetReportSections();
                            if (errorCheck.length() > 0) {
                                return errorCheck;
                            }

                            json_ReportSections = gson.toJson(objReportSectionsList, new TypeToken<List<ReportSections>>() {
                            }.getType());
                        }

                        publishProgress(progIncrement, 1);
                        //getting item headers, compress if puwer
                        String json_ReportItemHeader;
                        if (ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
                            Cursor cursor = db_PUWER.query("ReportItemHeader", null, "ReportID = ?", new String[]{String.valueOf(ReportID)}, null, null, "ReportItemHeaderID ASC");
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            LzmaOutputStream lOut = new LzmaOutputStream(baos);

                            JsonGenerator jsonWriter = new JsonFactory().createGenerator(lOut);
                            jsonWriter.writeStartArray();
                            while (cursor.moveToNext()) {
                                jsonWriter.writeStartObject();
                                jsonWriter.writeNumberField("ReportID", ReportID);
                                jsonWriter.writeNumberField("CategoryNumber", cursor.getInt(cursor.getColumnIndex("CategoryNumber")));
                                jsonWriter.writeNumberField("SectionNumber", cursor.getInt(cursor.getColumnIndex("SectionNumber")));
                                jsonWriter.writeStringField("GuidanceNotes", cursor.getString(cursor.getColumnIndex("GuidanceNotes")));
                                jsonWriter.writeBooleanField("IsConditional", cursor.getInt(cursor.getColumnIndex("IsConditional")) == 1);
                                jsonWriter.writeNumberField("ItemID", cursor.getInt(cursor.getColumnIndex("ItemID")));
                                jsonWriter.writeStringField("ItemName", cursor.getString(cursor.getColumnIndex("ItemName")));
                                jsonWriter.writeNumberField("ItemPosition", cursor.getInt(cursor.getColumnIndex("ItemPosition")));
                                jsonWriter.writeStringField("ItemRef", cursor.getString(cursor.getColumnIndex("ItemRef")));
                                jsonWriter.writeStringField("ManQOptions", cursor.getString(cursor.getColumnIndex("ManQOptions")));
                                jsonWriter.writeNumberField("PhotoPrompt", cursor.getInt(cursor.getColumnIndex("PhotoPrompt")));
                                jsonWriter.writeStringField("SubText", cursor.getString(cursor.getColumnIndex("SubText")));
                                jsonWriter.writeEndObject();
                            }

                            jsonWriter.writeEndArray();

                            jsonWriter.close();
                            cursor.close();
                            json_ReportItemHeader = Base64.encode(baos.toByteArray());
                            baos.close();
                        } else {
                            errorCheck += GetReportItemHeader();
                            if (errorCheck.length() > 0) {
                                return errorCheck;
                            }
                            json_ReportItemHeader = gson.toJson(objReportItemHeaderList, new TypeToken<List<ReportItemHeader>>() {
                            }.getType());
                        }
                        publishProgress(progIncrement, 1);

                        String json_ReportItem;
                        if (ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2"))
                        {
                            Cursor cursor = db_PUWER.query("ReportItem", null, "ReportID = ?", new String[]{String.valueOf(ReportID)}, null, null, "ReportItemID ASC");
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            LzmaOutputStream lOut = new LzmaOutputStream(baos);

                            JsonGenerator jsonWriter = new JsonFactory().createGenerator(lOut);
                            jsonWriter.writeStartArray();
                            // one progress step per 100 items
                            int progressSteps = cursor.getCount() / 100;
                            if (InspectionActivity.IS_DEV) {
                                Log.i("Testing", "Query Count / 100 = " + progressSteps);
                            }
                            // Grows the bar's maximum by the number of whole hundreds. For
                            // example, 250 items add 2 steps, and qCount reaching 100 and 200
                            // publishes exactly those 2 increments; items past the last full
                            // hundred add none.
                            publishProgress(progAddMax, progressSteps);
                            int qCount = 1;
                            while (cursor.moveToNext()) {
                                jsonWriter.writeStartObject();
                                jsonWriter.writeNumberField("ReportID", ReportID);
                                jsonWriter.writeNumberField("ItemID", cursor.getInt(cursor.getColumnIndex("ItemID")));
                                jsonWriter.writeStringField("FieldName", cursor.getString(cursor.getColumnIndex("FieldName")));
                                jsonWriter.writeNumberField("FieldType", cursor.getInt(cursor.getColumnIndex("FieldType")));
                                jsonWriter.writeStringField("FieldAnswer", cursor.getString(cursor.getColumnIndex("FieldAnswer")));
                                jsonWriter.writeStringField("FieldOptions", cursor.getString(cursor.getColumnIndex("FieldOptions")));
                                jsonWriter.writeStringField("SectionOptions", cursor.getString(cursor.getColumnIndex("SectionOptions")));
                                jsonWriter.writeStringField("SubQuestionXML", cursor.getString(cursor.getColumnIndex("SubQuestionXML")));
                                jsonWriter.writeStringField("GuidanceNotes", cursor.getString(cursor.getColumnIndex("GuidanceNotes")));
                                jsonWriter.writeNumberField("ParentSubQPos", cursor.getInt(cursor.getColumnIndex("ParentSubQPos")));
                                jsonWriter.writeNumberField("SubQuestionPosition", cursor.getInt(cursor.getColumnIndex("SubQuestionPosition")));
                                jsonWriter.writeEndObject();

                                if (qCount % 100 == 0) {
                                    publishProgress(progIncrement, 1);
                                }
                                qCount++;
                            }

                            jsonWriter.writeEndArray();

                            jsonWriter.close();
                            cursor.close();

                            json_ReportItem = Base64.encode(baos.toByteArray());
                            baos.close();
                        } else {
                            errorCheck += GetReportItem();
                            if (errorCheck.length() > 0) {
                                return errorCheck;
                            }
                            json_ReportItem = gson.toJson(objReportItemList, new TypeToken<List<ReportItem>>() {
                            }.getType());
                        }
                        publishProgress(progIncrement, 1);
                        //getting report options
                        String json_ReportOptions;
                        if (ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
                            Cursor cursor = db_PUWER.query("ReportOptions", null, "ReportID = ?", new String[]{String.valueOf(ReportID)}, null, null, "ReportOptionsID ASC");
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            LzmaOutputStream lOut = new LzmaOutputStream(baos);

                            JsonGenerator jsonWriter = new JsonFactory().createGenerator(lOut);
                            jsonWriter.writeStartArray();
                            while (cursor.moveToNext()) {
                                jsonWriter.writeStartObject();
                                jsonWriter.writeNumberField("ReportID", ReportID);
                                // Narrows each context column to a byte and writes its value pair
                                // only when the context is above 0. A row with no category,
                                // section or item context therefore carries only SystemContext and
                                // the option name and value. A stored context above 127 wraps to a
                                // negative byte and is left out as well.
                                jsonWriter.writeNumberField("SystemContext", cursor.getShort(cursor.getColumnIndex("SystemContext")));
                                byte catContext = (byte) cursor.getShort(cursor.getColumnIndex("CatContext"));
                                if (catContext > 0) {
                                    jsonWriter.writeNumberField("CatContext", catContext);
                                    jsonWriter.writeStringField("CatValue", cursor.getString(cursor.getColumnIndex("CatValue")));
                                }
                                byte secContext = (byte) cursor.getShort(cursor.getColumnIndex("SecContext"));
                                if (secContext > 0) {
                                    jsonWriter.writeNumberField("SecContext", secContext);
                                    jsonWriter.writeStringField("SecValue", cursor.getString(cursor.getColumnIndex("SecValue")));
                                }
                                byte itemContext = (byte) cursor.getShort(cursor.getColumnIndex("ItemContext"));
                                if (itemContext > 0) {
                                    jsonWriter.writeNumberField("ItemContext", itemContext);
                                    jsonWriter.writeStringField("ItemValue", cursor.getString(cursor.getColumnIndex("ItemValue")));
                                }
                                jsonWriter.writeStringField("OptionName", cursor.getString(cursor.getColumnIndex("OptionName")));
                                jsonWriter.writeStringField("OptionValue", cursor.getString(cursor.getColumnIndex("OptionValue")));
                                jsonWriter.writeEndObject();
                            }

                            jsonWriter.writeEndArray();

                            jsonWriter.close();
                            cursor.close();

                            json_ReportOptions = Base64.encode(baos.toByteArray());
                            baos.close();
                        } else {
                            errorCheck += GetReportOptions();
                            if (errorCheck.length() > 0) {
                                return errorCheck;
                            }
                            json_ReportOptions = gson.toJson(lst_ReportOptions, new TypeToken<List<ReportOptions>>() {
                            }.getType());
                        }
                        publishProgress(progIncrement, 1);
                        db_PUWER.close();
                        // Signatures always go as plain Gson JSON, with their images already
                        // Base64-encoded by GetReportSignatures.
                        GetReportSignatures();
                        String json_ReportSignatures = gson.toJson(objReportSignaturesList, new TypeToken<List<SignatureUpload>>() {
                        }.getType());
                        publishProgress(progIncrement, 1);

                        errorCheck += GetReportActionLog();
                        if (errorCheck.length() > 0) {
                            return errorCheck;
                        }
                        String json_ReportActionLog = gson.toJson(objReportActionLogList, new TypeToken<List<ReportActionLog>>() {
                        }.getType());

                        publishProgress(progIncrement, 1);
                        errorCheck += getReportTransfer();
                        if (errorCheck.length() > 0) {
                            return errorCheck;
                        }
                        String json_ReportTransfer = gson.toJson(objReportTransferList, new TypeToken<List<ReportTransfer>>() {
                        }.getType());
                        publishProgress(progIncrement, 1);

                        String temp;

                        try {
                            // Puts the app's version name into ExportInfo; if the package lookup
                            // fails, a fixed text is used instead.
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            temp = pInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e1) {
                            e1.printStackTrace();
                            temp = "Version Name Not Found";
                        }

                        // ExportInfo joins the OS release, app version, mode and photo count with
                        // colons; for example, a completed report with 3 photos ends in
                        // ":Complete:3".
                        String andDevice = "Android_" + android.os.Build.VERSION.RELEASE + ":" + temp + ":" + (CompleteReport == 1 ? "Complete" : "Upload") +":"+ Integer.toString(PhotoIDList.size());

                        publishProgress(progIncrement, 1);

                        String service_uploadData = ConnectionsTable.WEBSITE_NAMESPACE;
                        String method_uploadData = ConnectionsTable.WEBSITE_METHOD_EXPORT_REPORT;
                        // Sends every table as a separate string property in one SOAP call,
                        // alongside the credentials.
                        SoapObject ExportRequestData = new SoapObject(service_uploadData, method_uploadData);
                        ExportRequestData.addProperty("UN", InspectionActivity.USER_NAME);
                        ExportRequestData.addProperty("PW", InspectionActivity.USER_PASSWORD);
                        ExportRequestData.addProperty("ExportReportHeader", json_ReportHeader);
                        ExportRequestData.addProperty("ExportReportCategories", json_ReportCategories);
                        ExportRequestData.addProperty("ExportReportSections", json_ReportSections);
                        ExportRequestData.addProperty("ExportReportItemHeader", json_ReportItemHeader);
                        ExportRequestData.addProperty("ExportReportItem", json_ReportItem);
                        ExportRequestData.addProperty("ExportReportSectionColumns", json_ReportSectionColumns);
                        ExportRequestData.addProperty("ExportReportSignatures", json_ReportSignatures);
                        ExportRequestData.addProperty("ExportReportActionLog", json_ReportActionLog);
                        ExportRequestData.addProperty("ExportReportTransfer", json_ReportTransfer);
                        ExportRequestData.addProperty("ExportReportOptions", json_ReportOptions);
                        ExportRequestData.addProperty("ExportInfo", andDevice);

                        // Replaces the envelope used for the date call, so the response read after
                        // the upload below is the export reply.
                        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(ExportRequestData);
                        synchronized (pauseLock) {
                            while (paused) {
                                try {
                                    pauseLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    return errorCheck;
                                }
                            }
                        }
                    }

                    // A resumed attempt arrives here directly, because the data-building block
                    // above only runs when resumePhoto is -1.
                    if (isCancelled()) {
                        return errorCheck;
                    }
                    if (exportCompleted) {
                        return errorCheck;
                    }

                    if (resumePhoto == -1) {
                        String URL = ConnectionsTable.ServerAddress;
                        if(InspectionActivity.IS_DEV)
                        {
                            URL = "http://192.168.1.9:5000";
                        }
                        if(!URL.startsWith("http://"))
                        {
                            int timeout = ConnectionsTable.getTimeout();
                            HttpsTransportSE httpsTransportSE = new HttpsTransportSE(URL, 443, "/Service.asmx", timeout);
                            httpsTransportSE.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_EXPORT_REPORT, envelope);
                        }
                        else
                        {
                            URL = URL + "/Service.asmx";
                            int timeout = ConnectionsTable.getTimeout();
                            HttpTransportSE httpTransportSE = new HttpTransportSE(URL, timeout);
                            httpTransportSE.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_EXPORT_REPORT, envelope);
                        }
                        synchronized (pauseLock) {
                            while (paused) {
                                try {
                                    pauseLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    return errorCheck;
                                }
                            }
                        }
                    }
                    if (isCancelled()) {
                        return errorCheck;
                    }
                    if (exportCompleted) {
                        return errorCheck;
                    }

                    // Marks the data steps done even for a resumed attempt, whose data was sent by
                    // an earlier task.
                    publishProgress(progStatus, "Data uploaded");
                    publishProgress(progDataChecked, true);
                    publishProgress(progIncrement, 1);

                    SoapObject response = null;
                    if (resumePhoto == -1) {
                        response = (SoapObject) envelope.getResponse();
                    }

                    // Reads the reply as a SoapObject whose property 2 carries an error text; any
                    // non-empty text ends the attempt with that message.
                    if (resumePhoto == -1 && (response == null || !response.getProperty(2).toString().equals(""))) {
                        errorCheck += response.getProperty(2).toString() + "\n";
                        return errorCheck;
                    }

                    if (resumePhoto == -1) {
                        // Parses property 0 as the server report ID when it is non-empty and no
                        // usable ID came from the separate request. For example, a failed request
                        // and a property 0 of "812" give NewReportID 812. When an ID was already
                        // obtained, a non-empty property 0 is ignored.
                        boolean success = response.getProperty(0).toString().equals("");
                        if (!success && ((retreivedNewReportID && NewReportID == 0) || !retreivedNewReportID)) {
                            NewReportID = Integer.parseInt(response.getProperty(0).toString());
                        }
                        if (!response.getProperty(1).toString().equals("")) {
                            ParsePosition pos = new ParsePosition(0);
                            SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            // Property 1 is the server's time in dd/MM/yyyy HH:mm:ss. Parsing with
                            // a ParsePosition returns null instead of throwing when the text does
                            // not match, which leaves NewDate null.
                            NewDate = parser.parse(response.getProperty(1).toString(), pos);
                        }


                        synchronized (pauseLock) {
                            while (paused) {
                                try {
                                    pauseLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    return errorCheck;
                                }
                            }
                        }
                    }

                    // Still makes one empty photo call when there are no photos. Only an incorrect
                    // login or an unknown report ID stops here; any other message stays in
                    // errorCheck, which later skips SaveLocalCopy and makes the attempt fail.
                    int total = PhotoIDList.size();
                    if (total == 0) {
                        errorCheck += SendPhoto(0, 0);
                        if (errorCheck.equals(getResources().getString(R.string.error_login_incorrect)) || errorCheck.equals(getResources().getString(R.string.error_server_find_reportid))) {
                            return errorCheck;
                        }
                    } else {
                        publishProgress(progStatus, "Uploading photos");
                        // A resumed attempt starts at the photo that failed. p is 0-based, and the
                        // server receives p + 1.
                        int p = resumePhoto == -1 ? 0 : resumePhoto;
                        while (!isCancelled() && p < PhotoIDList.size()) {
                            synchronized (pauseLock) {
                                while (paused) {
                                    try {
                                        pauseLock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return errorCheck;
                                    }
                                }
                            }

                            publishProgress(progStatus, "Uploading photo " + (p + 1) + "/" + PhotoIDList.size());
                            String newError = SendPhoto((p + 1), PhotoIDList.size());
                            // At the first failing photo, saves its index in resumePhoto, which
                            // finishUpload copies into the next task, and ends the attempt without
                            // trying the later photos.
                            if (!newError.equals("")) {
                                errorCheck = errorCheck + "Photo " + (p + 1) + ": " + newError + "\n";
                                resumePhoto = p;
                                return errorCheck;
                            }

                            p++;
                        }

                        if (!isCancelled() && !exportCompleted) {
                            publishProgress(progPhotosChecked, true);
                            publishProgress(progIncrement, 1);
                        }
                    }

                    if (isCancelled()) {
                        return errorCheck;
                    }
                    if (exportCompleted) {
                        return errorCheck;
                    }

                    // Passing true for progCancelEnabled disables Cancel, so the user can no
                    // longer stop the attempt once the local rows are about to be re-keyed.
                    publishProgress(progCancelEnabled, true);
                    publishProgress(progStatus, "Post processing...");

                    // Rewrites the local rows only when every step succeeded and a server ID is
                    // known; with a zero ID the local copy is left unchanged.
                    if (errorCheck.length() == 0 && NewReportID > 0) {
                        errorCheck += SaveLocalCopy();
                        if (errorCheck.length() == 0) {
                            // On success, jumps the bar to its maximum, so it shows 100% however
                            // many increments were published.
                            publishProgress(progSetValue, progressBar.getMax());
                            publishProgress(progStatus, "Upload completed");
                            if (InspectionActivity.IS_DEV) {
                                Log.i("Testing", String.valueOf(System.currentTimeMillis()));
                            }
                        }
                    }

                    try {
                        // Keeps the final status on screen for 1.5 seconds before onPostExecute
                        // runs.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        errorCheck += (e.toString() + "\n");
                    }
                }
                catch (UnknownHostException e)
                {
                    // Failures in the network and serialisation steps are appended to errorCheck
                    // rather than thrown, so finishUpload always receives the text. An unknown
                    // host gets a fixed message, and other exceptions give their own text.
                    e.printStackTrace();
                    errorCheck += getResources().getString(R.string.error_connection_unknown_host_exception) + "\n";
                }
                catch (SoapFault e)
                {
                    e.printStackTrace();
                    errorCheck += (e.toString() + "\n");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    errorCheck += (e.toString() + "\n");
                }
                catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                    errorCheck += (e.toString() + "\n");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    errorCheck += (e.toString() + "\n");
                }
            }
            return errorCheck;
        }

        @Override
        protected void onProgressUpdate (Object...values)
        {
            byte progress = (Byte) values[0];
            switch (progress)
            {
                case progStatus:
                    tvStatus.setText((String) values[1]);
                    break;
                case progDataChecked:
                    cbDataUploaded.setChecked((Boolean) values[1]);
                    break;
                case progPhotosChecked:
                    cbPhotosUploaded.setChecked((Boolean) values[1]);
                    break;
                case progIncrement:
                    progressBar.incrementProgressBy((Integer) values[1]);
                    if (progressBar.getMax() > 0)
                    {
                        // Shows progress over maximum as a truncated percentage; for example, 7 of
                        // 14 shows "50%" and 10 of 15 shows "66%".
                        tvPercentage.setText((int) (((float) progressBar.getProgress() / progressBar.getMax()) * 100) + "%");
                    }
                    break;
                case progSetValue:
                    progressBar.setProgress((Integer) values[1]);
                    if (progressBar.getMax() > 0)
                    {
                        tvPercentage.setText((int) (((float) progressBar.getProgress() / progressBar.getMax()) * 100) + "%");
                    }
                    break;
                case progPercentText:
                    tvPercentage.setText((String) values[1] + "%");
                    break;
                case progAddMax:
                    // Adds to the current maximum instead of replacing it, so the PUWER item steps
                    // stack on top of the base count.
                    progressBar.setMax(progressBar.getMax() + (Integer) values[1]);
                    if (progressBar.getMax() > 0)
                    {
                        tvPercentage.setText((int) (((float) progressBar.getProgress() / progressBar.getMax()) * 100) + "%");
                    }
                    break;
                case progSetMax:
                    progressBar.setMax((Integer) values[1]);
                    if (progressBar.getMax() > 0)
                    {
                        tvPercentage.setText((int) (((float) progressBar.getProgress() / progressBar.getMax()) * 100) + "%");
                    }
                    break;
                case progCancelEnabled:
                    // The argument is inverted: true disables the button.
                    btnCancel.setEnabled(!(Boolean) values[1]);
                    break;
            }
        }

        /**
         * Decides what follows an attempt from its error text. Empty text dismisses the dialog and
         * shows the finished panel. Otherwise, while the export is not yet saved locally and fewer
         * than MAX_RETRIES attempts have failed, it waits 2 seconds and starts a new task carrying
         * resumePhoto. After that, it shows the error or, for a failed photo, asks whether to
         * resume from it.
         */
        protected void finishUpload(final String errorCheck) {
            // Does nothing for a cancelled task; AsyncTask calls onCancelled instead in that case.
            if (!isCancelled()) {
                // Releases the wake lock on both success and failure, before any replacement task
                // acquires its own.
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }

                if (powerManager != null) {
                    powerManager = null;
                }

                if (errorCheck.equals("")) {
                    // A success resets retries, so a later export from this screen starts with the
                    // full number of attempts.
                    retries = 0;
                    if (dialog.isShowing()) dialog.dismiss();
                    ll_Export.setVisibility(View.GONE);
                    ll_ExportFinished.setVisibility(View.VISIBLE);
                } else {
                    // retries is pre-incremented: with MAX_RETRIES at 3, the first and second
                    // failures restart the task and the third falls through to the error display.
                    if (!exportCompleted && ++retries < MAX_RETRIES) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (null != DataExport) {
                            DataExport.cancel(true);
                            DataExport = null;
                        }
                        if (dialog.isShowing()) dialog.dismiss();
                        exportCompleted = false;
                        DataExport = new UploadTask();
                        // The replacement continues from the failed photo, or repeats the whole
                        // upload when resumePhoto is -1. It is started with execute, on
                        // AsyncTask's default executor.
                        DataExport.resumePhoto = resumePhoto;
                        DataExport.execute(new Void[0]);
                    } else {
                        // A failure outside the photo loop is shown in an ErrorDialog, and retries
                        // is reset for a later attempt.
                        if (resumePhoto == -1) {
                            new ErrorDialog(Export.this, errorCheck);
                            if (dialog.isShowing()) dialog.dismiss();
                            retries = 0;
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Export.this);
                            builder.setTitle("Error");
                            // Shows photo numbers 1-based, so a resumePhoto of 2 reads as photo 3.
                            builder.setMessage("Photo " + (resumePhoto + 1) + " failed. Would you like to retry from that point?");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes starts a task from the failed photo without resetting
                                    // retries. If that task fails again, the user is asked
                                    // straight away, with no further automatic attempts.
                                    if (null != DataExport) {
                                        DataExport.cancel(true);
                                        DataExport = null;
                                    }
                                    if (UploadTask.this.dialog.isShowing())
                                        UploadTask.this.dialog.dismiss();
                                    exportCompleted = false;
                                    DataExport = new UploadTask();
                                    DataExport.resumePhoto = resumePhoto;
                                    DataExport.execute(new Void[0]);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // No abandons the upload and resets retries. SaveLocalCopy has
                                    // not run on this path, so the local rows keep their original
                                    // ID.
                                    retries = 0;
                                    if (UploadTask.this.dialog.isShowing())
                                        UploadTask.this.dialog.dismiss();
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled () {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            if (powerManager != null) {
                powerManager = null;
            }

            DataExport = null;
        }

        /**
         * Gives the nested click listeners the outer activity to use as the context for their
         * AlertDialog builder.
         */
        final Export outerExport()
        {
            return Export.this;
        }

    }
}
