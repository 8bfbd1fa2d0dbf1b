/*
 * Downloads one report from a SOAP web service on a background thread and writes it into the local
 * inspection database, while a modal dialog shows progress. The constructors set a mode and three
 * flags for data, photos and action log. onPreExecute builds the dialog and takes a partial wake
 * lock. doInBackground first clears or allocates the local report, then fetches the main response,
 * fetches the photos one call at a time, and streams each JSON array of the response into its
 * table. Progress travels to the dialog through publishProgress, tagged with byte codes that
 * onProgressUpdate switches on, and a cancel button pauses the worker at fixed checkpoints through
 * a shared lock and flag.
 */
package com.obleria.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.obleria.R;
import com.obleria.code.CreateReport;
import com.obleria.code.DownloadTemplates;
import com.obleria.code.InspectionActivity;
import com.obleria.code.Search;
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
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.xml.security.utils.Base64;
import org.at4j.comp.lzma.LzmaInputStream;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

/**
 * Subclasses supply onDownloadSuccess, which runs on the UI thread once doInBackground returns
 * "ok" and the task was not cancelled; any other returned string is shown in an ErrorDialog
 * instead.
 */
public abstract class ReportDownloadTask extends AsyncTask<Void, Object, String>
{

    /**
     * Expected values for the mode argument of the first constructor; mode 1 is set only by the
     * second constructor, which copies an existing server report into a newly allocated local one.
     */
    public static final byte MODE_SEARCH = 0;
    public static final byte MODE_TEMPLATE = 2;

    /**
     * withData false still stores every item row, but with empty answers. withPhotos controls the
     * photo list and the per-photo calls, and withActionLog controls the action log rows. All
     * three stay false if the first constructor gets a mode other than 0 or 2.
     */
    boolean withData;
    boolean withPhotos;
    boolean withActionLog;

    /**
     * Server ID sent in every request. In mode 1 it is replaced with the newly allocated local ID
     * once the header is stored, so onDownloadSuccess always sees the local ID.
     */
    protected int reportId;
    /**
     * Overwritten from the downloaded header before the section tables are read, and that value
     * decides the PUWER and property inspection special cases further down.
     */
    protected String reportTitle;
    /**
     * In mode 1 the caller's reference is written into the new header; in the other modes it is
     * filled from the downloaded header.
     */
    protected String reportReference;

    Context context;
    InspectionDatabaseHelper databaseHelper;

    private final Dialog dialog;
    private TextView statusView, dataStatusView , photoStatusView;
    private CheckBox dataCheckBox, photoCheckBox;
    private ProgressBar progressBar;
    private TextView percentageView;

    private HttpsTransportSE httpsTransport;

    /**
     * Guards paused: the cancel button sets the flag, the worker waits on lock at each checkpoint,
     * and both confirmation buttons clear the flag and call notifyAll to wake it.
     */
    Object lock = new Object();
    boolean paused = false;
    Button cancelButton;

    /**
     * Kept as a field so onCancelled and the error paths can close a connection the worker left
     * open. It is opened twice: once for the transactional table inserts and once for photos and
     * signatures.
     */
    SQLiteDatabase database = null;

    /**
     * Partial wake lock acquired in onPreExecute without a timeout and released in onPostExecute
     * or onCancelled.
     */
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * 0 re-downloads a searched report after deleting its local copy, 1 copies it into a newly
     * allocated local report, and 2 downloads a template from the templates service.
     */
    int mode = 0;

    /**
     * Codes passed as the first argument of publishProgress and matched in onProgressUpdate. The
     * second argument is the payload: a String for status text, a Boolean for check and button
     * states, and an Integer for progress and maximum values.
     */
    final byte DATA_DONE_MESSAGE = 1, STATUS_TEXT_MESSAGE = 0, PHOTO_DONE_MESSAGE = 1, PHOTO_CHECK_TYPE = 2, INCREMENT_PROGRESS_MESSAGE = 3,
            SET_PROGRESS_MESSAGE = 4, PERCENT_TEXT_MESSAGE = 5, ADD_MAX_MESSAGE = 6, SET_MAX_MESSAGE = 7, BUTTON_ENABLED_MESSAGE = 8;

    /**
     * The third argument becomes mode, so MODE_SEARCH and MODE_TEMPLATE are the expected values.
     * Mode 2 downloads data and photos without the action log, and mode 0 downloads all three.
     * reportReference stays null here and is taken from the downloaded header later.
     */
    public ReportDownloadTask(Context context, InspectionDatabaseHelper databaseHelper, int SearchClientID, int reportID, String reportTitle)
    {
        this.context = context;
        this.databaseHelper = databaseHelper;
        // Created in the constructor so the final field is set before the task is executed;
        // onPreExecute only fills and shows it.
        dialog = new Dialog(this.context);
        reportId = reportID;
        this.reportTitle = reportTitle;
        mode = SearchClientID;
        if (mode == 2)
        {
            withPhotos = true;
            withData = true;
            withActionLog = false;
        }
        else if (mode == 0)
        {
            withData = true;
            withPhotos = true;
            withActionLog = true;
        }
    }

    /**
     * Sets mode 1, so doInBackground allocates a new local report ID instead of deleting an
     * existing copy; the three flags come straight from the caller.
     */
    public ReportDownloadTask(Context context, InspectionDatabaseHelper databaseHelper, int reportID, String reportTitle, String reportReference, boolean dataOnly, boolean photosOnly, boolean actionLog)
    {
        this.context = context;
        this.databaseHelper = databaseHelper;
        dialog = new Dialog(this.context);
        reportId = reportID;
        this.reportTitle = reportTitle;
        this.reportReference = reportReference;
        mode = 1;
        withData = dataOnly;
        withPhotos = photosOnly;
        withActionLog = actionLog;
    }

    /**
     * Runs on the UI thread before doInBackground, so every view reference that onProgressUpdate
     * later uses is looked up here.
     */
    protected void onPreExecute()
    {
        dialog.setTitle(context.getResources().getString(R.string.words_downloading) + "...");
        // Reuses the upload dialog layout, relabelling its two rows as download steps and hiding
        // its database row further down.
        dialog.setContentView(R.layout.dialog_uploading);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running if the screen turns off during a long photo
        // download.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Power manager");
        wakeLock.acquire();

        dataStatusView = (TextView) dialog.findViewById(R.id.tv_ul_data);
        dataStatusView.setText("Data Downloaded");
        dataCheckBox = (CheckBox) dialog.findViewById(R.id.cb_ul_d);

        photoStatusView = (TextView) dialog.findViewById(R.id.tv_ul_photos);
        photoStatusView.setText("Photos Downloaded");
        // The photo row and its check box are hidden when photos are not downloaded, since the
        // photo stage is then skipped and its check is never set.
        photoStatusView.setVisibility(withPhotos?View.VISIBLE:View.GONE);
        photoCheckBox = (CheckBox) dialog.findViewById(R.id.cb_ul_p);
        photoCheckBox.setVisibility(withPhotos?View.VISIBLE:View.GONE);

        statusView = (TextView) dialog.findViewById(R.id.tv_ul_status);

        progressBar = (ProgressBar) dialog.findViewById(R.id.pb_ul);
        // Ten base steps, plus one each for the photo and action log stages; with both enabled,
        // for example, the maximum is 12. The optional response properties can change how many
        // increments actually arrive, and doInBackground sets the bar to its maximum at the end
        // either way.
        int max = 10;
        if (withPhotos)
            max++;
        if (withActionLog)
            max++;
        progressBar.setMax(max);

        percentageView = (TextView) dialog.findViewById(R.id.tv_ul_percentage);
        dialog.findViewById(R.id.tv_ul_dataBase).setVisibility(View.GONE);
        cancelButton = (Button) dialog.findViewById(R.id.b_ul_cancel);
        // Captured because inside the anonymous listeners this refers to the listener object, not
        // the task.
        final ReportDownloadTask task = this;
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Set before the confirmation appears, so the worker halts at its next checkpoint
                // while the user decides.
                paused = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.dialog_confirmation_cancel_download));
                builder.setCancelable(false);
                builder.setPositiveButton(context.getResources().getString(R.string.words_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // cancel(true) also interrupts the worker thread. A wait broken this way
                        // is caught and the loop keeps waiting until paused is cleared below.
                        task.cancel(true);
                        // let a paused download thread leave its wait loop and see the cancellation
                        synchronized (lock)
                        {
                            paused = false;
                            lock.notifyAll();
                        }
                        // Dismisses the progress dialog itself; the listener's own dialog
                        // parameter shadows the field, hence the qualified name.
                        ReportDownloadTask.this.dialog.dismiss();
                    }
                });

                builder.setNegativeButton(context.getResources().getString(R.string.words_no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Declining clears the pause, so the worker continues from the checkpoint
                        // where it waited.
                        synchronized (lock)
                        {
                            paused = false;
                            lock.notifyAll();
                        }
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Runs on a worker thread and returns "ok" or an exception's text. A cancellation seen at any
     * checkpoint also returns "ok", but AsyncTask then calls onCancelled instead of onPostExecute.
     * Every inserted row gets tempID, while requests keep using the server reportId.
     */
    protected String doInBackground(Void... params)
    {
        // Dev builds log a timestamp at several stages, which gives the duration of each phase.
        if (InspectionActivity.IS_DEV)
            Log.i("Testing", String.valueOf(System.currentTimeMillis()));
        // Modes 0 and 2 store the download under the same ID it has on the server; mode 1 replaces
        // it below.
        int tempID = reportId;

        String errorMsg = "ok";

        publishProgress(STATUS_TEXT_MESSAGE, "Preprocessing Report...");
        String serverAddress = ConnectionsTable.ServerAddress;

        // Mode 1 leaves errorMsg as "ok". Modes 0 and 2 delete the existing local copy first, and
        // the download continues only if that call returns "ok".
        if (mode == 1)
            tempID = CreateReport.getNewReportID(databaseHelper, context);
        else if (mode == 0)
            errorMsg = Search.deleteReport(reportId);
        else if (mode == 2)
        {
            serverAddress = "templates.service.example";
            errorMsg = DownloadTemplates.deleteReport(databaseHelper, reportId, reportTitle);
        }

        // First progress step: preprocessing done.
        publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);

        if (errorMsg.equals("ok"))
        {
            // This single call returns the whole report. Its response properties are read by index
            // below: 0 to 8 always, and 9 and 10 only when present.
            SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_GET_INVENTORY_DOWNLOAD);
            request.addProperty("UN", InspectionActivity.USER_NAME);
            request.addProperty("PW", InspectionActivity.USER_PASSWORD);
            request.addProperty("ReportID", reportId);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // First checkpoint: blocks while the cancel confirmation is open, then exits if the
            // user confirmed.
            synchronized (lock)
            {
                while (paused)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Returning here skips the network call entirely; onCancelled then releases the wake
            // lock.
            if (isCancelled())
                return errorMsg = "ok";

            SoapObject soapResponse;
            try
            {
                publishProgress(STATUS_TEXT_MESSAGE, "Downloading Report Data");

                // Dev builds point at a plain-HTTP server, which the scheme check below routes to
                // the HTTP transport.
                if (InspectionActivity.IS_DEV)
                {
                    serverAddress = "http://192.168.1.9:5000";
                }

                if (InspectionActivity.IS_DEV)
                    Log.i("Testing", String.valueOf(System.currentTimeMillis()));

                HttpsTransportSE httpsTransport;
                HttpTransportSE httpTransportSE = null;
                if (!serverAddress.startsWith("http://"))
                {
                    httpsTransport = new HttpsTransportSE(serverAddress, 443, "/Service.asmx", ConnectionsTable.getTimeout());
                    httpsTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_INVENTORY_DOWNLOAD, envelope);
                }
                else
                {
                    httpTransportSE = new HttpTransportSE(serverAddress + "/Service.asmx", ConnectionsTable.getTimeout());
                    httpTransportSE.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_INVENTORY_DOWNLOAD, envelope);
                    // Null marks the HTTP path, so the photo loop picks httpTransportSE instead.
                    httpsTransport = null;
                }
                // Second checkpoint, after the main call returns and before any parsing.
                synchronized (lock)
                {
                    while (paused)
                    {
                        try
                        {
                            lock.wait();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // The received response is discarded here; nothing from it has been written yet.
                if (isCancelled())
                    return errorMsg = "ok";

                // Property indices used below: 0 header, 1 categories, 2 sections, 3 item headers,
                // 4 items, 5 section columns, 6 action log, 7 signatures, 8 photo list, 9 options,
                // 10 transfers.
                soapResponse = (SoapObject) envelope.getResponse();

                GsonBuilder builder;
                Gson gson;
                if (InspectionActivity.IS_DEV)
                    Log.i("Testing", String.valueOf(System.currentTimeMillis()));

                publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);
                publishProgress(STATUS_TEXT_MESSAGE, "Report Data Downloaded");
                // Marks the data row checked as soon as the main response arrives, before any of
                // it is stored.
                publishProgress(DATA_DONE_MESSAGE, true);

                // The registered adapters handle the Date and byte[] fields of the mapped classes.
                // This one gson instance parses every array of the main response.
                builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new DateDeserializer());
                builder.registerTypeAdapter(byte[].class, new ByteArrayDeserializer());
                gson = builder.create();

                // The anonymous TypeToken subclass keeps the generic List<ReportPhoto> type for
                // Gson. It is used for both the photo list and each single-photo response.
                Type type = new TypeToken<List<ReportPhoto>>()
                {
                }.getType();

                List<ReportPhoto> photos = null;
                // Property 8 lists photo records; the image bytes for each record are fetched by a
                // separate call below.
                if (withPhotos)
                    photos = gson.fromJson(soapResponse.getProperty(8).toString(), type);

                List<ReportPhoto> ImageInfoList = null;
                // Without withPhotos, photos stays null, so this whole stage is skipped and
                // ImageInfoList stays null.
                if (photos != null)
                {
                    publishProgress(STATUS_TEXT_MESSAGE, "Downloading & Processing Report Photos");
                    ImageInfoList = new ArrayList<>();

                    // This builder has only the byte[] adapter, with no Date adapter, and is used
                    // for the per-photo responses.
                    GsonBuilder imagesGBuilder;
                    imagesGBuilder = new GsonBuilder();
                    imagesGBuilder.registerTypeAdapter(byte[].class, new ByteArrayDeserializer());

                    int tempIndex = 0;
                    // The loop also stops once the task is cancelled. tempIndex is incremented
                    // inside the status text before it is used, so the request reads tempIndex -
                    // 1; the first pass, for example, shows "Downloading photo 1/5" and requests
                    // photos.get(0).
                    while (tempIndex < photos.size() && !isCancelled())
                    {
                        synchronized (lock)
                        {
                            while (paused)
                            {
                                try
                                {
                                    lock.wait();
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        publishProgress(STATUS_TEXT_MESSAGE, "Downloading photo " + (++tempIndex) + "/" + photos.size());

                        request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_GET_PHOTO);
                        request.addProperty("UN", InspectionActivity.USER_NAME);
                        request.addProperty("PW", InspectionActivity.USER_PASSWORD);
                        request.addProperty("ReportID", reportId);
                        // Each call asks for one photo by its ReportPhotoID together with the
                        // server report ID.
                        request.addProperty("id", photos.get(tempIndex - 1).ReportPhotoID);
                        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);

                        // Exactly one of the two transports is non-null, depending on the scheme
                        // chosen for the main call.
                        if (httpsTransport != null)
                            httpsTransport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_PHOTO, envelope);
                        else
                            httpTransportSE.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_PHOTO, envelope);
                        synchronized (lock)
                        {
                            while (paused)
                            {
                                try
                                {
                                    lock.wait();
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Checked after the pause wait, so a confirmed cancel during a photo call
                        // drops that photo and everything fetched before it.
                        if (isCancelled())
                            return errorMsg = "ok";
                        // Response property 0 is a JSON array. Only its first record is kept,
                        // image bytes included, and it is held in memory until all other tables
                        // are written.
                        SoapObject temp = (SoapObject) envelope.getResponse();
                        Gson GSon = imagesGBuilder.create();
                        List<ReportPhoto> ReportImgInfo = GSon.fromJson(temp.getProperty(0).toString(), type);
                        ImageInfoList.add(ReportImgInfo.get(0));
                    }
                    // The photo step is counted and checked only if the loop ran to its end rather
                    // than stopping on cancellation.
                    if (!isCancelled())
                    {
                        publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);
                        publishProgress(PHOTO_CHECK_TYPE, true);
                    }
                }
                // Last checkpoint. After it, no cancellation check remains, and the writes below
                // run to completion or to an exception.
                synchronized (lock)
                {
                    while (paused)
                    {
                        try
                        {
                            lock.wait();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // Returning here leaves no rows from this response in the database, since all
                // writes come after this point.
                if (isCancelled())
                {
                    return errorMsg = "ok";
                }

                try
                {
                    publishProgress(STATUS_TEXT_MESSAGE, "Processing Report...");

                    // The header goes through the ORMLite DAO, with its ID forced to tempID before
                    // create.
                    ReportHeader tempObject = gson.fromJson(soapResponse.getProperty(0).toString(), ReportHeader.class);

                    Dao<ReportHeader, Object> ReportDao = databaseHelper.getReportHeaderDao();

                    tempObject.ReportID = tempID;
                    reportTitle = tempObject.ReportTitle;
                    // A copied report gets the caller's reference, the current time as its local
                    // creation time, and no completed or exported times.
                    if (mode == 1)
                    {
                        reportId = tempID;
                        tempObject.ReportReference = reportReference;
                        tempObject.LocalCreatedDateTime = Calendar.getInstance().getTime();
                        tempObject.CompletedDateTime = null;
                        tempObject.ExportedDateTime = null;
                    }
                    else
                        reportReference = tempObject.ReportReference;
                    ReportDao.create(tempObject);
                    // Each stored table publishes one progress step when it finishes.
                    publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);

                    // Arrays are streamed element by element with JsonReader, so each record is
                    // parsed and inserted without building a full list in memory.
                    JsonReader reportCategoriesJReader = new JsonReader(new StringReader(soapResponse.getProperty(1).toString()));
                    Dao<ReportCategories, Object> ReportCategoriesDAO = databaseHelper.getReportCategoriesDao();
                    reportCategoriesJReader.beginArray();

                    while (reportCategoriesJReader.hasNext())
                    {
                        ReportCategories reportCategoriesVariable = gson.fromJson(reportCategoriesJReader, ReportCategories.class);
                        // The server's ReportID on each category is overwritten with the local ID.
                        reportCategoriesVariable.ReportID = tempID;
                        ReportCategoriesDAO.create(reportCategoriesVariable);
                    }

                    reportCategoriesJReader.endArray();
                    reportCategoriesJReader.close();
                    publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);
                    try
                    {
                        // Section columns, sections, item headers, items, options and transfers
                        // are inserted through a raw connection inside one transaction. The header
                        // and categories written above through the DAOs are outside it.
                        database = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
                        database.beginTransaction();
                        ContentValues reportSectionsColumnsVariable;

                        JsonReader reportSectionsColumnsJReader;
                        String tempString;
                        // Property 5 holds the section columns.
                        tempString = soapResponse.getProperty(5).toString();

                        // PUWER report data that is not plain JSON arrives as Base64-encoded LZMA
                        if ((reportTitle.equals("PUWER RISK ASSESSMENT") || reportTitle.equals("PUWER RISK ASSESSMENT V2")) && !(tempString.charAt(0) == '[' || tempString.charAt(1) == '{' || tempString.charAt(tempString.length() - 2) == '}' || tempString.charAt(tempString.length() - 1) == ']'))
                        {
                            // The string counts as JSON if any one test holds: '[' first, '{'
                            // second, '}' second to last, or ']' last; for [{"a":1}] the first
                            // test already holds. Only PUWER titles evaluate these charAt calls,
                            // and a string under two characters makes one throw, which the catch
                            // below returns as the error.
                            reportSectionsColumnsJReader = new JsonReader(new InputStreamReader(new LzmaInputStream(new ByteArrayInputStream(Base64.decode(tempString)))));
                        }
                        else
                        {
                            // All other titles, and PUWER data that already looks like JSON, are
                            // read directly from the string.
                            reportSectionsColumnsJReader = new JsonReader(new StringReader(tempString));
                        }

                        reportSectionsColumnsJReader.beginArray();

                        while (reportSectionsColumnsJReader.hasNext())
                        {
                            ReportSectionColumns reportSectionsColumnsEntry = gson.fromJson(reportSectionsColumnsJReader, ReportSectionColumns.class);
                            ContentValues ReportSectionsColInsert = new ContentValues();
                            ReportSectionsColInsert.put("ReportID", tempID);
                            ReportSectionsColInsert.put("SectionNumber", reportSectionsColumnsEntry.SectionNumber);
                            ReportSectionsColInsert.put("LayoutTitle", reportSectionsColumnsEntry.LayoutTitle);
                            ReportSectionsColInsert.put("FieldName", reportSectionsColumnsEntry.FieldName);
                            ReportSectionsColInsert.put("FieldType", reportSectionsColumnsEntry.FieldType);
                            ReportSectionsColInsert.put("FieldPosition", reportSectionsColumnsEntry.FieldPosition);
                            ReportSectionsColInsert.put("FieldOptions", reportSectionsColumnsEntry.FieldOptions);
                            ReportSectionsColInsert.put("SubQuestionXML", reportSectionsColumnsEntry.SubQuestionXML);
                            // Null guidance notes leave the column out of the insert rather than
                            // binding an explicit null, so SQLite applies the column's default.
                            if (reportSectionsColumnsEntry.GuidanceNotes != null)
                                ReportSectionsColInsert.put("GuidanceNotes", reportSectionsColumnsEntry.GuidanceNotes);
                            ReportSectionsColInsert.put("ParentSubQPos", reportSectionsColumnsEntry.ParentSubQPos);

                            // SQLiteDatabase.insert reports a failed row by returning -1 rather
                            // than throwing, so a rejected row does not abort the transaction.
                            database.insert("ReportSectionColumns", null, ReportSectionsColInsert);
                        }
                        reportSectionsColumnsJReader.endArray();
                        reportSectionsColumnsJReader.close();
                        publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);

                        JsonReader reportSectionsJReader;
                        // Property 2 holds the sections, with the same PUWER compression test as
                        // above.
                        tempString = soapResponse.getProperty(2).toString();
                        if ((reportTitle.equals("PUWER RISK ASSESSMENT") || reportTitle.equals("PUWER RISK ASSESSMENT V2")) && !(tempString.charAt(0) == '[' || tempString.charAt(1) == '{' || tempString.charAt(tempString.length() - 2) == '}' || tempString.charAt(tempString.length() - 1) == ']'))
                        {
                            reportSectionsJReader = new JsonReader(new InputStreamReader(new LzmaInputStream(new ByteArrayInputStream(Base64.decode(tempString)))));
                        }
                        else
                        {
                            reportSectionsJReader = new JsonReader(new StringReader(tempString));
                        }
                        reportSectionsJReader.beginArray();
                        ContentValues reportSectionsInsert;

                        while (reportSectionsJReader.hasNext())
                        {
                            ReportSections reportSectionsVariable = gson.fromJson(reportSectionsJReader, ReportSections.class);
                            reportSectionsInsert = new ContentValues();
                            reportSectionsInsert.put("ReportID", tempID);
                            reportSectionsInsert.put("CategoryNumber", reportSectionsVariable.CategoryNumber);
                            reportSectionsInsert.put("SectionNumber", reportSectionsVariable.SectionNumber);
                            reportSectionsInsert.put("DictionaryListName", reportSectionsVariable.DictionaryListName);
                            reportSectionsInsert.put("ItemRefOptions", reportSectionsVariable.ItemRefOptions);
                            reportSectionsInsert.put("ItemTitle", reportSectionsVariable.ItemTitle);
                            reportSectionsInsert.put("SectionDescription", reportSectionsVariable.SectionDescription);
                            reportSectionsInsert.put("SectionName", reportSectionsVariable.SectionName);
                            reportSectionsInsert.put("ColumnHeadingsVertical", reportSectionsVariable.ColumnHeadingsVertical);
                            reportSectionsInsert.put("ColumnLayoutDownThenAcross", reportSectionsVariable.ColumnLayoutDownThenAcross);
                            reportSectionsInsert.put("FieldCount", reportSectionsVariable.FieldCount);
                            reportSectionsInsert.put("Hidden", reportSectionsVariable.Hidden);
                            reportSectionsInsert.put("LargeColumnIndex", reportSectionsVariable.LargeColumnIndex);
                            reportSectionsInsert.put("MinDataHeight", reportSectionsVariable.MinDataHeight);
                            reportSectionsInsert.put("OnNewPage", reportSectionsVariable.OnNewPage);
                            reportSectionsInsert.put("ParentSectionNumber", reportSectionsVariable.ParentSectionNumber);
                            reportSectionsInsert.put("SectionPosition", reportSectionsVariable.SectionPosition);
                            reportSectionsInsert.put("SectionType", reportSectionsVariable.SectionType);
                            reportSectionsInsert.put("ShowColumnHeadings", reportSectionsVariable.ShowColumnHeadings);
                            reportSectionsInsert.put("ShowGridLines", reportSectionsVariable.ShowGridLines);
                            reportSectionsInsert.put("ShowPhotoRefColumn", reportSectionsVariable.ShowPhotoRefColumn);
                            reportSectionsInsert.put("ShowRefColumn", reportSectionsVariable.ShowRefColumn);
                            reportSectionsInsert.put("ShowSectionTitle", reportSectionsVariable.ShowSectionTitle);
                            reportSectionsInsert.put("CalcIDIncrementOptions", reportSectionsVariable.CalcIDIncrementOptions);
                            reportSectionsInsert.put("CalcIDMaxValues", reportSectionsVariable.CalcIDMaxValues);

                            database.insert("ReportSections", null, reportSectionsInsert);
                        }
                        reportSectionsJReader.endArray();
                        reportSectionsJReader.close();
                        publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);

                        JsonReader reportItemHeaderJReader;
                        // Property 3 holds the item headers.
                        tempString = soapResponse.getProperty(3).toString();
                        if ((reportTitle.equals("PUWER RISK ASSESSMENT") || reportTitle.equals("PUWER RISK ASSESSMENT V2")) && !(tempString.charAt(0) == '[' || tempString.charAt(1) == '{' || tempString.charAt(tempString.length() - 2) == '}' || tempString.charAt(tempString.length() - 1) == ']'))
                        {
                            reportItemHeaderJReader = new JsonReader(new InputStreamReader(new LzmaInputStream(new ByteArrayInputStream(Base64.decode(tempString)))));
                        }
                        else
                        {
                            reportItemHeaderJReader = new JsonReader(new StringReader(tempString));
                        }
                        reportItemHeaderJReader.beginArray();
                        ContentValues reportItemHeaderInsert;
                        while (reportItemHeaderJReader.hasNext())
                        {
                            ReportItemHeader reportItemHeaderVariable = gson.fromJson(reportItemHeaderJReader, ReportItemHeader.class);
                            reportItemHeaderInsert = new ContentValues();
                            reportItemHeaderInsert.put("ReportID", tempID);
                            reportItemHeaderInsert.put("ItemID", reportItemHeaderVariable.ItemID);
                            reportItemHeaderInsert.put("GuidanceNotes", reportItemHeaderVariable.GuidanceNotes);
                            reportItemHeaderInsert.put("ItemName", reportItemHeaderVariable.ItemName);
                            reportItemHeaderInsert.put("SubText", reportItemHeaderVariable.SubText);
                            reportItemHeaderInsert.put("ItemRef", reportItemHeaderVariable.ItemRef);
                            reportItemHeaderInsert.put("ManQOptions", reportItemHeaderVariable.ManQOptions);
                            reportItemHeaderInsert.put("CategoryNumber", reportItemHeaderVariable.CategoryNumber);
                            reportItemHeaderInsert.put("SectionNumber", reportItemHeaderVariable.SectionNumber);
                            reportItemHeaderInsert.put("IsConditional", reportItemHeaderVariable.IsConditional);
                            reportItemHeaderInsert.put("ItemPosition", reportItemHeaderVariable.ItemPosition);
                            reportItemHeaderInsert.put("PhotoPrompt", reportItemHeaderVariable.PhotoPrompt);

                            database.insert("ReportItemHeader", null, reportItemHeaderInsert);
                        }

                        reportItemHeaderJReader.endArray();
                        reportItemHeaderJReader.close();
                        publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);

                        JsonReader reportItemsJReader;
                        // Property 4 holds the items, one row per field of each item.
                        tempString = soapResponse.getProperty(4).toString();
                        if ((reportTitle.equals("PUWER RISK ASSESSMENT") || reportTitle.equals("PUWER RISK ASSESSMENT V2")) && !(tempString.charAt(0) == '[' || tempString.charAt(1) == '{' || tempString.charAt(tempString.length() - 2) == '}' || tempString.charAt(tempString.length() - 1) == ']'))
                        {
                            reportItemsJReader = new JsonReader(new InputStreamReader(new LzmaInputStream(new ByteArrayInputStream(Base64.decode(tempString)))));
                        }
                        else
                        {
                            reportItemsJReader = new JsonReader(new StringReader(tempString));
                        }
                        reportItemsJReader.beginArray();
                        ContentValues reportItemInsertValues;
                        while (reportItemsJReader.hasNext())
                        {
                            ReportItem reportItem = gson.fromJson(reportItemsJReader, ReportItem.class);
                            reportItemInsertValues = new ContentValues();
                            reportItemInsertValues.put("ReportID", tempID);
                            reportItemInsertValues.put("ItemID", reportItem.ItemID);
                            reportItemInsertValues.put("FieldName", reportItem.FieldName);

                            // Without withData, the items keep their structure but get an empty
                            // answer.
                            reportItemInsertValues.put("FieldAnswer", withData ? reportItem.FieldAnswer : "");
                            if (reportItem.FieldOptions != null)
                            {
                                // For the property inspection titles, an options string that opens
                                // a bracket group but does not end in "))" gets one ")" appended.
                                // For example, "(a(b)" starts with "(" and fails the pattern, so
                                // it is stored as "(a(b))". "(a(b))" matches the pattern and is
                                // left alone.
                                if (tempObject.ReportTitle.equals("Annual Property Inspection") || tempObject.ReportTitle.contains("Annual Property Inspection V2") || tempObject.ReportTitle.contains("Property Inspection V3"))
                                {
                                    reportItem.FieldOptions += (((reportItem.FieldOptions.startsWith("#") && reportItem.FieldOptions.contains("(")) || reportItem.FieldOptions.startsWith("(")) && !(reportItem.FieldOptions.matches("(.+?\\(.+?\\)\\)$)"))) ? ")" : "";
                                }
                                reportItemInsertValues.put("FieldOptions",  reportItem.FieldOptions);
                            }
                            // Null section options are also left out of the insert.
                            if (reportItem.SectionOptions != null)
                                reportItemInsertValues.put("SectionOptions", reportItem.SectionOptions);
                            reportItemInsertValues.put("FieldType", reportItem.FieldType);
                            reportItemInsertValues.put("SubQuestionXML", reportItem.SubQuestionXML);
                            if (reportItem.GuidanceNotes != null)
                                reportItemInsertValues.put("GuidanceNotes", reportItem.GuidanceNotes);
                            reportItemInsertValues.put("ParentSubQPos", reportItem.ParentSubQPos);
                            reportItemInsertValues.put("SubQuestionPosition", reportItem.SubQuestionPosition);

                            database.insert("ReportItem", null, reportItemInsertValues);
                        }
                        reportItemsJReader.endArray();
                        reportItemsJReader.close();
                        publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);

                        // Options and transfers are optional trailing properties, each read only
                        // when the response is long enough. A response with exactly nine
                        // properties (0 to 8) skips both.
                        if (soapResponse.getPropertyCount() > 9)
                        {
                            ContentValues optionsListValues;
                            JsonReader optionsReader;
                            tempString = soapResponse.getPropertyAsString(9);
                            if ((reportTitle.equals("PUWER RISK ASSESSMENT") || reportTitle.equals("PUWER RISK ASSESSMENT V2")) && !(tempString.charAt(0) == '[' || tempString.charAt(1) == '{' || tempString.charAt(tempString.length() - 2) == '}' || tempString.charAt(tempString.length() - 1) == ']'))
                            {
                                optionsReader = new JsonReader(new InputStreamReader(new LzmaInputStream(new ByteArrayInputStream(Base64.decode(tempString)))));
                            }
                            else
                            {
                                optionsReader = new JsonReader(new StringReader(tempString));
                            }
                            optionsReader.beginArray();
                            while (optionsReader.hasNext())
                            {
                                ReportOptions reportOptionsVariable = gson.fromJson(optionsReader, ReportOptions.class);
                                optionsListValues = new ContentValues();
                                optionsListValues.put("ReportID", tempID);
                                optionsListValues.put("SystemContext", reportOptionsVariable.SystemContext);
                                // Context IDs of zero or less, and null values, are left out, so a
                                // row carries only the levels it applies to.
                                if (reportOptionsVariable.CatContext > 0)
                                    optionsListValues.put("CatContext", reportOptionsVariable.CatContext);
                                if (reportOptionsVariable.CatValue != null)
                                    optionsListValues.put("CatValue", reportOptionsVariable.CatValue);
                                if (reportOptionsVariable.SecContext > 0)
                                    optionsListValues.put("SecContext", reportOptionsVariable.SecContext);
                                if (reportOptionsVariable.SecValue != null)
                                    optionsListValues.put("SecValue", reportOptionsVariable.SecValue);
                                if (reportOptionsVariable.ItemContext > 0)
                                    optionsListValues.put("ItemContext", reportOptionsVariable.ItemContext);
                                if (reportOptionsVariable.ItemValue != null)
                                    optionsListValues.put("ItemValue", reportOptionsVariable.ItemValue);
                                optionsListValues.put("OptionName", reportOptionsVariable.OptionName);
                                optionsListValues.put("OptionValue", reportOptionsVariable.OptionValue);

                                database.insert("ReportOptions", null, optionsListValues);
                            }
                            optionsReader.endArray();
                            optionsReader.close();
                            publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);
                        }

                        if (soapResponse.getPropertyCount() > 10)
                        {
                            ContentValues itemTransferValues;
                            JsonReader transferReader;
                            // Property 10 maps each item to an item in another report title,
                            // stored by ItemID.
                            tempString = soapResponse.getPropertyAsString(10);
                            if ((reportTitle.equals("PUWER RISK ASSESSMENT") || reportTitle.equals("PUWER RISK ASSESSMENT V2")) && !(tempString.charAt(0) == '[' || tempString.charAt(1) == '{' || tempString.charAt(tempString.length() - 2) == '}' || tempString.charAt(tempString.length() - 1) == ']'))
                            {
                                transferReader = new JsonReader(new InputStreamReader(new LzmaInputStream(new ByteArrayInputStream(Base64.decode(tempString)))));
                            }
                            else
                            {
                                transferReader = new JsonReader(new StringReader(tempString));
                            }
                            transferReader.beginArray();
                            while (transferReader.hasNext())
                            {
                                ReportTransfer reportTransferVariable = gson.fromJson(transferReader, ReportTransfer.class);
                                itemTransferValues = new ContentValues();
                                itemTransferValues.put("ReportID", tempID);
                                itemTransferValues.put("ItemID", reportTransferVariable.ItemID);
                                itemTransferValues.put("TransferReportTitle", reportTransferVariable.TransferReportTitle);
                                itemTransferValues.put("TransferItemID", reportTransferVariable.TransferItemID);

                                database.insert("ReportTransfer", null, itemTransferValues);
                            }
                            transferReader.endArray();
                            transferReader.close();
                            publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);
                        }
                        // Reached only when nothing above threw. Otherwise endTransaction in the
                        // finally block rolls the whole batch back.
                        database.setTransactionSuccessful();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // The finally block still runs before this value is returned, ending the
                        // transaction and closing the connection.
                        return errorMsg = e.toString();
                    }
                    finally
                    {
                        database.endTransaction();
                        database.close();
                    }

                    // Action log rows go through the DAO after the transaction has been committed,
                    // so they are not part of it.
                    if (withActionLog)
                    {
                        JsonReader reportActionLogJReader;

                        Dao<ReportActionLog, Object> ReportActionLogDAO = databaseHelper.getReportActionLogDao();
                        reportActionLogJReader = new JsonReader(new StringReader(soapResponse.getProperty(6).toString()));
                        reportActionLogJReader.beginArray();
                        while (reportActionLogJReader.hasNext())
                        {
                            ReportActionLog actionLogVariable = gson.fromJson(reportActionLogJReader, ReportActionLog.class);
                            actionLogVariable.ReportID = tempID;
                            ReportActionLogDAO.create(actionLogVariable);
                        }
                        reportActionLogJReader.endArray();
                        reportActionLogJReader.close();
                        publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);
                    }

                    // Reopened without a transaction for photos and signatures, so each execSQL
                    // commits on its own.
                    database = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);

                    // The list is empty when photos were requested but the report has none, and
                    // then no photo insert step is counted.
                    if (!(ImageInfoList == null) && !ImageInfoList.isEmpty())
                    {
                        // ItemPhoto bytes are bound as a blob parameter, and each row gets the
                        // local report ID.
                        for (int i = 0; i < ImageInfoList.size(); i++)
                        {
                            // insert the downloaded photos
                            database.execSQL("INSERT INTO ReportPhoto(ReportID, ItemID, ItemPhoto, PhotoCaption) VALUES(?, ?, ?, ?)", new Object[]{tempID,
                                    ImageInfoList.get(i).ItemID, ImageInfoList.get(i).ItemPhoto, ImageInfoList.get(i).PhotoCaption});
                        }

                        publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);
                    }
                    // insert the signatures
                    JsonReader reportSignatureJReader;
                    // Property 7 holds the signatures and is always read, whatever the flags.
                    reportSignatureJReader = new JsonReader(new StringReader(soapResponse.getProperty(7).toString()));
                    reportSignatureJReader.beginArray();

                    while (reportSignatureJReader.hasNext())
                    {
                        ReportSignatures reportSignatureVariable = gson.fromJson(reportSignatureJReader, ReportSignatures.class);

                        // Dates are stored as milliseconds since the epoch in text form, or null
                        // when absent.
                        String signatureDate = (reportSignatureVariable.SignatureDate != null)? String.valueOf(reportSignatureVariable.SignatureDate.getTime()):null;
                        // In mode 1 only each signature's title is copied; name, date and image
                        // data are written as null, so the copy holds empty signature slots.
                        database.execSQL("INSERT INTO ReportSignatures(ReportID, SignatureTitle, SignatureName, SignatureDate, SignatureData) VALUES(?, ?, ?, ?, ?)", new Object[]{tempID,
                                reportSignatureVariable.SignatureTitle, mode != 1?reportSignatureVariable.SignatureName:null,mode == 1?null:signatureDate, mode != 1?reportSignatureVariable.SignatureData:null});
                    }
                    reportSignatureJReader.endArray();
                    reportSignatureJReader.close();
                    publishProgress(INCREMENT_PROGRESS_MESSAGE, 1);
                    // Closed here on the normal path, so the final cleanup at the end of the
                    // method finds nothing open.
                    database.close();

                    // Runs only for PUWER template downloads. It edits matching rows across the
                    // whole local database, since none of the queries below filter on ReportID.
                    if(mode == 2  && (reportTitle.equals("PUWER RISK ASSESSMENT") || reportTitle.equals("PUWER RISK ASSESSMENT V2")))
                    {
                        Dao<ReportItemHeader, Object> ItemHdrDao = databaseHelper.getReportItemHeaderDao();
                        QueryBuilder<ReportItemHeader, Object> headersQB = ItemHdrDao.queryBuilder();
                        // Rows whose ItemName equals this exact text, leading space included, get
                        // the full text below.
                        headersQB.where().eq("ItemName", " being controlled, hook in serviceable condition and procedure sign correct?");

                        List<ReportItemHeader> ItemHdrLst = ItemHdrDao.query(headersQB.prepare());
                        String ItemName = "If No, are adequate control measures in  place e.g. hardware feature, only designated persons in place/control measures indicated e.g. Are the vehicle keys being controlled, hook in serviceable condition and procedure sign correct?";
                        for(int i=0; i< ItemHdrLst.size(); i++)
                        {
                            ItemHdrLst.get(i).ItemName = ItemName;
                            ItemHdrDao.update(ItemHdrLst.get(i));
                        }

                        Dao<ReportHeader, Object> ReportHdrDao = databaseHelper.getReportHeaderDao();
                        QueryBuilder<ReportHeader, Object> reportQB = ReportHdrDao.queryBuilder();
                        reportQB.where().eq("ReportTitle", "PUWER RISK ASSESSMENT")
                                .or().eq("ReportTitle", "PUWER RISK ASSESSMENT V2");
                        List<ReportHeader> ReportLst = ReportHdrDao.query(reportQB.prepare());
                        // The option rewrites below run only if a PUWER report header exists
                        // locally, which after this download includes the one just stored.
                        if(!ReportLst.isEmpty())
                        {
                            Dao<ReportItem, Object> reportDao = databaseHelper.getReportItemDao();

                            QueryBuilder<ReportItem, Object> itemQB = reportDao.queryBuilder();
                            // Five exact FieldOptions strings, each paired with the replacement
                            // written in the loop with the same number. Matches must be character
                            // for character.
                            itemQB.where().eq("FieldOptions", "#1.25#(mul(#0.97#,#0.97#,#0.98#,#0.99#))");

                            QueryBuilder<ReportItem, Object> itemQB2 = reportDao.queryBuilder();
                            itemQB2.where().eq("FieldOptions", "#1.48#(mul(#0.188#,#0.189#,#0.180#,#0.191#))");

                            QueryBuilder<ReportItem, Object> itemQB3 = reportDao.queryBuilder();
                            itemQB3.where().eq("FieldOptions", "#1.112#(mul(#0.444#,#0.445#,#0.446#,#0.437#))");

                            QueryBuilder<ReportItem, Object> itemQB4 = reportDao.queryBuilder();
                            itemQB4.where().eq("FieldOptions", "#1.128#(mul(#0.508#,#0.509#,#0.540#,#0.511#))");

                            QueryBuilder<ReportItem, Object> itemQB5 = reportDao.queryBuilder();
                            itemQB5.where().eq("FieldOptions", "#1.143#(mul(#0.568#,#0.569#,#0.560#,#0.571#))");

                            // All five queries run before any update is written.
                            List<ReportItem> ReportItemLst = reportDao.query(itemQB.prepare());
                            List<ReportItem> ReportItemLst2 = reportDao.query(itemQB2.prepare());
                            List<ReportItem> ReportItemLst3 = reportDao.query(itemQB3.prepare());
                            List<ReportItem> ReportItemLst4 = reportDao.query(itemQB4.prepare());
                            List<ReportItem> ReportItemLst5 = reportDao.query(itemQB5.prepare());

                            for(int i = 0; i<ReportItemLst.size(); i++)
                            {
                                ReportItemLst.get(i).FieldOptions = "#1.25#(mul(#0.96#,#0.97#,#0.98#,#0.99#))";
                                reportDao.update(ReportItemLst.get(i));
                            }

                            for(int i = 0; i<ReportItemLst2.size(); i++)
                            {
                                ReportItemLst2.get(i).FieldOptions = "#1.48#(mul(#0.188#,#0.189#,#0.190#,#0.191#))";
                                reportDao.update(ReportItemLst2.get(i));
                            }

                            for(int i = 0; i<ReportItemLst3.size(); i++)
                            {
                                ReportItemLst3.get(i).FieldOptions = "#1.112#(mul(#0.444#,#0.445#,#0.446#,#0.447#))";
                                reportDao.update(ReportItemLst3.get(i));
                            }

                            for(int i = 0; i<ReportItemLst4.size(); i++)
                            {
                                ReportItemLst4.get(i).FieldOptions = "#1.128#(mul(#0.508#,#0.509#,#0.510#,#0.511#))";
                                reportDao.update(ReportItemLst4.get(i));
                            }

                            for(int i = 0; i<ReportItemLst5.size(); i++)
                            {
                                ReportItemLst5.get(i).FieldOptions = "#1.143#(mul(#0.568#,#0.569#,#0.570#,#0.571#))";
                                reportDao.update(ReportItemLst5.get(i));
                            }
                        }
                    }

                    if (InspectionActivity.IS_DEV)
                        Log.i("Testing", String.valueOf(System.currentTimeMillis()));
                    // Sets the bar to its maximum whatever number of steps was counted, so the
                    // dialog ends at 100%.
                    publishProgress(SET_PROGRESS_MESSAGE, progressBar.getMax());
                    publishProgress(STATUS_TEXT_MESSAGE, "Download completed");
                    // true here disables the cancel button, since onProgressUpdate inverts the
                    // flag.
                    publishProgress(BUTTON_ENABLED_MESSAGE, true);

                    try
                    {
                        // Keeps the completed state visible for 1.5 seconds before onPostExecute
                        // dismisses the dialog.
                        Thread.sleep(1500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        return errorMsg = e.toString();
                    }
                }
                catch (SQLException e)
                {
                    // DAO failures from the header, categories, action log or PUWER updates end
                    // here and return their message.
                    e.getStackTrace();
                    return errorMsg = e.toString();
                }
            }
            catch (Exception e)
            {
                e.getStackTrace();
                // Closes whichever connection was open when the download or parsing failed.
                if (database != null && database.isOpen())
                    database.close();
                return errorMsg = e.toString();
            }
        }
        // Cleanup for the paths that fall through: after a failed delete in mode 0 or 2 the field
        // is still null, and after a normal finish the connection is already closed.
        boolean closeDatabase = !(database == null);
        if(closeDatabase && database.isOpen())
        {
            database.close();
            database = null;
        }

        return errorMsg;
    }

    /**
     * Runs on the UI thread for each publishProgress call; values[0] is the boxed byte code and
     * values[1] the payload.
     */
    protected void onProgressUpdate(Object... values)
    {
        // The cast unboxes the Byte that publishProgress received from the byte constants.
        switch ((byte) values[0])
        {
            case STATUS_TEXT_MESSAGE:
                statusView.setText((CharSequence) values[1]);
                break;
            case DATA_DONE_MESSAGE:
                dataCheckBox.setChecked((boolean) values[1]);
                break;
            case PHOTO_CHECK_TYPE:
                photoCheckBox.setChecked((boolean) values[1]);
                break;
            case INCREMENT_PROGRESS_MESSAGE:
                // The percentage is truncated, not rounded: progress 5 of maximum 11 gives 45.45,
                // shown as "45%".
                progressBar.incrementProgressBy((int) values[1]);
                // Skips the percentage when the maximum is zero, avoiding a division by zero.
                if (progressBar.getMax() > 0)
                    percentageView.setText((int) (((float) progressBar.getProgress() / ((float) progressBar.getMax())) * 100) + "%");
                break;
            case SET_PROGRESS_MESSAGE:
                progressBar.setProgress((int) values[1]);
                if (progressBar.getMax() > 0)
                    percentageView.setText((int) (((float) progressBar.getProgress() / ((float) progressBar.getMax())) * 100) + "%");
                break;
            case PERCENT_TEXT_MESSAGE:
                percentageView.setText((String) values[1] + "%");
                break;
            case ADD_MAX_MESSAGE:
                // Grows the maximum by the given amount while keeping the current progress, then
                // refreshes the percentage.
                progressBar.setMax(progressBar.getMax() + (int)values[1]);
                if (progressBar.getMax() > 0)
                    percentageView.setText((int) (((float) progressBar.getProgress() / ((float) progressBar.getMax())) * 100) + "%");
                break;
            case SET_MAX_MESSAGE:
                progressBar.setMax((int) values[1]);
                if (progressBar.getMax() > 0)
                    percentageView.setText((int) (((float) progressBar.getProgress() / ((float) progressBar.getMax())) * 100) + "%");
                break;
            case BUTTON_ENABLED_MESSAGE:
                // The payload is inverted: true disables the button.
                cancelButton.setEnabled(!(boolean) values[1]);
                break;
        }
    }

    /**
     * Dismisses the dialog whether or not the download succeeded.
     */
    protected void onPostExecute(String errorMsg)
    {
        if (dialog.isShowing())
            dialog.dismiss();
        // A cancelled task normally reaches onCancelled instead, which does its own wake lock
        // release.
        if (!isCancelled())
        {
            if (wakeLock != null)
            {
                wakeLock.release();
                wakeLock = null;
            }
            if (powerManager != null)
                powerManager = null;

            // Any string other than "ok", including an exception's toString text, is shown to the
            // user.
            if (errorMsg.equals("ok"))
                onDownloadSuccess();
            else
                new ErrorDialog(context, errorMsg);
        }
    }

    /**
     * Called in place of onPostExecute after a cancelled doInBackground returns. It releases the
     * wake lock and closes any connection the worker left open; the confirm listener has already
     * dismissed the dialog.
     */
    @Override
    protected void onCancelled()
    {
        if (wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
        if (powerManager != null)
            powerManager = null;

        if (database != null && database.isOpen())
        {
            database.close();
            database = null;
        }
    }

    /**
     * Called on the UI thread after a complete, uncancelled download. By then reportId,
     * reportTitle and reportReference hold the values that were stored locally.
     */
    public abstract void onDownloadSuccess();
}
