/*
 * Lets the user find inspection reports in the local database or on a remote SOAP service, list
 * them, and then open, delete, convert, transfer, download or change the stage of one. A
 * ViewFlipper switches between the search form (child 0), the result list (child 1) and a
 * confirmation panel (child 2). Results land in al_searchList, which the shared ResultsAdapter
 * shows and whose positions index that adapter's checked flags; tapping a row runs SearchOptions,
 * which records the report in selectedReportID and related fields and sets CurrentOperation, and
 * the Continue button then carries out that operation. Slow work runs in AsyncTasks held in
 * fields, each cancelled before a replacement starts and when the activity stops with the screen
 * on. Open, single delete, convert, transfer, download and stage change end in myFinish, which
 * returns the report ID, title and reference as the activity result and copies ManQ and stage
 * state into static fields of InspectionActivity.
 */
package com.obleria.code;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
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
import com.obleria.database.ReportSectionColumns;
import com.obleria.database.ReportSections;
import com.obleria.database.ReportTransfer;
import com.obleria.dia.ErrorDialog;
import com.obleria.dia.SelectReportReference;
import com.obleria.str.SearchListStructure;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.DateDeserializer;
import com.obleria.utility.ReportDownloadTask;
import com.obleria.utility.ServerTest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends OrmLiteBaseActivity so getHelper() yields the InspectionDatabaseHelper produced by the
 * factory registered in the static block further down; that block runs when the class loads,
 * before onCreate can call getHelper(). Most fields are package-private and are read and written
 * by the anonymous listeners and the inner task classes, so these fields are the state shared
 * between the views, the option menus and the background work.
 */
public class Search extends OrmLiteBaseActivity<InspectionDatabaseHelper>
{
    /**
     * Single adapter for the main result list. SetSearchResultsView points its items at
     * al_searchList, so later clear and add calls on that list change what the ListView shows once
     * notifyDataSetChanged runs. Its checked array must be as long as al_searchList, because the
     * bulk-delete code walks the two in step by index.
     */
    ResultsAdapter SearchResultsList = new ResultsAdapter();
    /**
     * Current result rows, refilled by loadList for local searches and by SearchOnlineTask for
     * online ones. A row's position here is also its position in the adapter's checked flags, in
     * selectedListItem and in the Position passed to SearchOptions, so the list must not be
     * reordered while a menu or a selection still refers to it.
     */
    ArrayList<SearchListStructure> al_searchList = new ArrayList<>();
    ViewFlipper vf;
    /**
     * ServerCheck, searchOnlineTask, ReportDownload and ReportDeleter each hold the most recently
     * started task of their kind. Before a new one starts, the old one is cancelled and the field
     * cleared, and the cancel handlers clear the field only when it still points to themselves, so
     * a late callback from an old task cannot drop the reference to a newer one.
     */
    ServerTest ServerCheck;
    SearchOnlineTask searchOnlineTask;
    ReportDownloadTask ReportDownload;
    DeleteReportTask ReportDeleter;
    
    /**
     * -1 means no report chosen. SearchOptions sets it from the tapped row; the bulk delete loop
     * overwrites it with each ID it deletes, and convertReport and the transfer path replace it
     * with the newly created report's ID, which is what myFinish then returns.
     */
    int selectedReportID = -1;
    String ReportTitle;
    /**
     * Title of the target chosen in the transfer menu. The transfer path finds the template header
     * by this title with IsTemplate true, and selects the ReportTransfer rows whose
     * TransferReportTitle equals it.
     */
    String TransferTemplateName = null;
    /**
     * Static. It is cleared to an empty string before each SelectReportReference dialog is shown,
     * and the dismiss listeners go on only when it is non-empty afterwards, so an empty value
     * after dismissal means nothing is done. Open, download and stage change copy it from the
     * chosen row, and myFinish returns it.
     */
    public static String ReportReference;
    /**
     * Position of the last tapped row; the convert and online-convert cases use it to prefill the
     * reference dialog from al_searchList.
     */
    int selectedListItem = -1;
    /**
     * Set from the Enabled attribute of a ManQ element in a report's ManQOptions XML, true only
     * when that attribute is exactly "True". When the XML is empty, cannot be parsed or has no
     * ManQ element, the previous value is kept. myFinish copies it to InspectionActivity.isManQ.
     */
    public boolean isManQ;
    
    CheckBox cb_SelectAll, cb_copyAnswers, cb_copyPhotos, cb_copyActionLog;
    Button btn_continue, btn_cancel, btn_ShowAll_Delete;
    ListView lv;
    TextView tv_confirmation, tv_subTextConf;
    Spinner sp_database, sp_options;
    /**
     * Chosen in the SearchOptions menu and read by the Continue button's switch. Cancel resets it
     * to NONE, which has no case there, so Continue does nothing until a new option is picked.
     */
    Operation CurrentOperation;
    /**
     * ID of the report whose stage is changed; only the "Change to" menu entries set it, and the
     * stage and signature updates use it as their ReportID.
     */
    public int oldReportID = 0;
    /**
     * Stage number as a 1-based index into the row's ReportStageOptions; 0 means no stage, and
     * then ReportStageName is left as it was. Choosing the second entry of ["Draft", "Final"]
     * gives ReportStage 2 and ReportStageName "Final". myFinish copies both to InspectionActivity.
     */
    public int ReportStage = 0;
    public String ReportStageName = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search);
        
        vf = (ViewFlipper) findViewById(R.id.vf_s);

        // Shared by both Home buttons. It finishes without calling setResult, so the caller
        // receives RESULT_CANCELED and no report.
        final OnClickListener FinishSearch = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Search.this.finish();
            }
        };

        //This is the search view
        final EditText searchText = (EditText) findViewById(R.id.et_s_search);
        final Button showAll = (Button) findViewById(R.id.btn_s_showAll);

        findViewById(R.id.btn_s_home1).setOnClickListener(FinishSearch);

        // Search button. Empty text puts an error on the field and forces the soft keyboard up. A
        // local search runs loadList synchronously on the UI thread; an online search first runs a
        // ServerTest, and only that test's success callback starts SearchOnlineTask, so no search
        // request is sent when the server check fails.
        findViewById(R.id.btn_s_search).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (searchText.length() > 0)
                {
                    // The database spinner's entries are compared with the literals "Local" and
                    // "Online"; an entry matching neither makes the button do nothing.
                    if (sp_database.getSelectedItem().equals("Local"))
                    {
                        // "criteria" is simply a value other than "All", which makes loadList
                        // choose its query from sp_options. On true the result list is shown; on
                        // false a database-access error dialog is raised here as well.
                        if (loadList("criteria", searchText.getText().toString()))
                        {
                            SetSearchResultsView();
                        }
                        else
                        {
                            new ErrorDialog(Search.this, getResources().getString(R.string.error_database_access));
                        }
                    }
                    else if (sp_database.getSelectedItem().equals("Online"))
                    {
                        // Cancels a server check still running from an earlier tap, so only the
                        // latest tap can go on to start a search.
                        if (ServerCheck != null)
                        {
                            ServerCheck.cancel(true);
                            ServerCheck = null;
                        }
                        
                        // The anonymous ServerTest supplies the three callbacks this screen needs:
                        // start the search on success, repeat the whole click on retry, and clear
                        // the field on cancel.
                        ServerCheck = new ServerTest(Search.this, true)
                        {
                            @Override
                            public void onSuccessfulOperation()
                            {
                                // Same replace-and-cancel rule as the server check: a search still
                                // running from an earlier tap is cancelled and its field cleared
                                // first, so that task's onCancelled finds the field no longer
                                // pointing at it.
                                if (searchOnlineTask != null)
                                {
                                    searchOnlineTask.cancel(true);
                                    searchOnlineTask = null;
                                }
    
                                searchOnlineTask = new SearchOnlineTask();
    
                                // Order matters: searchInBackground sends params[0] as SearchType
                                // and params[1] as SearchText, so the selected option label, for
                                // example "Report Number", becomes the server's search type.
                                String[] params = {sp_options.getSelectedItem().toString(), searchText.getText().toString()};
                                // From API 11 the default AsyncTask executor runs tasks one at a
                                // time, so the thread pool is named to let this task run beside
                                // other tasks; older versions use plain execute().
                                if (Build.VERSION.SDK_INT >= 11)
                                {
                                    searchOnlineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                                }
                                else
                                {
                                    searchOnlineTask.execute(params);
                                }
                            }
    
                            @Override
                            public void onRetry()
                            {
                                // Clicking the button again re-reads the text and both spinners,
                                // so a retry uses whatever is entered at that moment.
                                v.performClick();
                            }
    
                            @Override
                            public void onCancelled()
                            {
                                Log.i("Testing", "ServerTest isCancelled is " + this.isCancelled());
    
                                // Clears the field only when it still refers to this check, since
                                // a newer check may already have replaced it.
                                if (ServerCheck == this) { ServerCheck = null; }
                            }
                        };
                        
                        if (Build.VERSION.SDK_INT >= 11)
                        {
                            ServerCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
                        }
                        else
                        {
                            ServerCheck.execute(new Boolean[0]);
                        }
                    }
                }
                else
                {
                    // Shown on the field instead of running any query; the TextWatcher further
                    // down clears it once a character is typed.
                    searchText.setError(getResources().getString(R.string.error_search_criteria_none));
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
                }
            }
        });

        sp_database = (Spinner) findViewById(R.id.sp_s_database);
        sp_options = (Spinner) findViewById(R.id.sp_s_options);

        //This is the list of search results
        findViewById(R.id.btn_s_back).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Back returns from the result list to the search form without clearing the
                // results.
                vf.setDisplayedChild(0);
            }
        });

        findViewById(R.id.btn_s_home2).setOnClickListener(FinishSearch);

        // Bulk-delete button. It is INVISIBLE while no row is ticked and GONE when there are no
        // rows, so it keeps its layout space in the first case and gives it up in the second.
        btn_ShowAll_Delete = (Button) findViewById(R.id.btn_showall_delete);
        lv = (ListView) findViewById(R.id.lv_s_list);
        // The adapter is attached here, before any search, while its items are still unset;
        // SetSearchResultsView gives it rows later.
        lv.setAdapter(SearchResultsList);
        
        tv_confirmation = (TextView) findViewById(R.id.tv_s_confirmation);
        tv_subTextConf = (TextView) findViewById(R.id.tv_s_subtext);
        cb_copyPhotos = (CheckBox) findViewById(R.id.cb_s_copyPhotos);
        cb_copyAnswers = (CheckBox) findViewById(R.id.cb_s_copyAnswers);
        cb_copyActionLog = (CheckBox) findViewById(R.id.cb_s_copyActionLog);
        cb_SelectAll = (CheckBox) findViewById(R.id.cb_showall_select_all);
        btn_cancel = (Button) findViewById(R.id.btn_s_cancel);
        btn_continue = (Button) findViewById(R.id.btn_s_continue);

        // Show All lists every report. Locally it loads all non-template reports and enables
        // multi-select for bulk delete; online it hides that selection layout and asks the server
        // with search type "All" and empty text.
        showAll.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                cb_SelectAll.setVisibility(View.VISIBLE);
                LinearLayout llSearchResultsLayout = (LinearLayout) findViewById(R.id.search_results_layout);

                if (sp_database.getSelectedItem().equals("Local"))
                {
                    llSearchResultsLayout.setVisibility(View.VISIBLE);

                    if (loadList("All", searchText.getText().toString()))
                    {
                        // A fresh all-false array discards earlier selections, so no stale index
                        // can point at a row of the new list.
                        SearchResultsList.checked = new boolean[al_searchList.size()];
                        cb_SelectAll.setChecked(false);

                        // With rows, the delete button stays hidden until one is ticked; with
                        // none, the whole selection layout is removed.
                        if (al_searchList.size() > 0)
                        {
                            btn_ShowAll_Delete.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            llSearchResultsLayout.setVisibility(View.GONE);
                        }

                        SetSearchResultsView();

                        // The keyboard is hidden as well, since the result list now takes the
                        // screen.
                        SearchResultsList.notifyDataSetChanged();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(vf.getWindowToken(), 0);
                    }
                }
                else if (sp_database.getSelectedItem().equals("Online"))
                {
                    // Bulk selection and delete work only on local rows, so their layout is hidden
                    // for online results.
                    llSearchResultsLayout.setVisibility(View.GONE);

                    if (ServerCheck != null)
                    {
                        ServerCheck.cancel(true);
                        ServerCheck = null;
                    }

                    ServerCheck = new ServerTest(Search.this, true)
                    {
                        @Override
                        public void onSuccessfulOperation()
                        {
                            if (searchOnlineTask != null)
                            {
                                searchOnlineTask.cancel(true);
                                searchOnlineTask = null;
                            }

                            searchOnlineTask = new SearchOnlineTask();

                            // Show All sends search type "All" with empty text.
                            String[] params = {"All", ""};

                            if (Build.VERSION.SDK_INT >= 11)
                            {
                                searchOnlineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                            }
                            else
                            {
                                searchOnlineTask.execute(params);
                            }
                        }

                        @Override
                        public void onRetry()
                        {
                            // Retry runs the Show All click again from the start.
                            showAll.performClick();
                        }

                        @Override
                        public void onCancelled()
                        {
                            Log.i("Testing", "ServerTest isCancelled is " + this.isCancelled());

                            if (ServerCheck == this) { ServerCheck = null; }
                        }
                    };

                    if (Build.VERSION.SDK_INT >= 11)
                    {
                        ServerCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
                    }
                    else
                    {
                        ServerCheck.execute(new Boolean[0]);
                    }
                }
            }
        });

        // Only onTextChanged does work: it removes the error set by an empty search once the user
        // types.
        searchText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
                // count is the number of characters just inserted, so typing one character clears
                // the error; a deletion (count 0) or a paste of several characters leaves it in
                // place.
                if (count == 1)// A change has occurred
                    searchText.setError(null);
            }

            @Override
            public void afterTextChanged(final Editable s)
            {

            }
        });

        // Select All sets every flag to the box's new state and sets checkedCount to either the
        // full length or zero, keeping the count in step with the array. With no results nothing
        // changes.
        cb_SelectAll.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                boolean isChecked = ((CheckBox) v).isChecked();

                if (SearchResultsList.checked != null && SearchResultsList.checked.length > 0)
                {
                    for (short i = 0; i < SearchResultsList.checked.length; i++)
                    {
                        SearchResultsList.checked[i] = isChecked;
                    }
    
                    // Redraws the rows so each row's checkbox shows its new flag.
                    SearchResultsList.notifyDataSetChanged();
    
                    if (isChecked)
                    {
                        SearchResultsList.checkedCount = SearchResultsList.checked.length;
                        btn_ShowAll_Delete.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        SearchResultsList.checkedCount = 0;
                        btn_ShowAll_Delete.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Bulk delete. It first collects the checked rows that are not completed; if there are
        // any, a dialog lists just those so the user can tick the ones to delete, otherwise a
        // yes/no alert asks for confirmation. The deletion itself runs in DeleteReportTask with
        // false, which deletes every row still flagged in SearchResultsList.checked.
        btn_ShowAll_Delete.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                final List<SearchListStructure> showAll_CheckedList = new ArrayList<>();
    
                for (int i = 0; i < SearchResultsList.checked.length; i++)
                {
                    if (SearchResultsList.checked[i])
                    {
                        // Rows whose date type is COMPLETED_DATE are left out of the dialog list
                        // but keep their checked flag in the main list.
                        if (al_searchList.get(i).getReportDateType() != SearchListStructure.COMPLETED_DATE)
                        {
                            showAll_CheckedList.add(al_searchList.get(i));
                        }
                    }
                }

                if (showAll_CheckedList.size() > 0)
                {
                    final Dialog dialog = new Dialog(Search.this);
                    dialog.setTitle(getResources().getString(R.string.delete_selection_uppercase));
                    dialog.setContentView(R.layout.custom_layout_list);
                    dialog.setCancelable(true);
                    ((TextView) dialog.findViewById(R.id.cst_lyt_msg)).setText(getResources().getString(R.string.message_delete_unexported_long));

                    // A second, read-only ResultsAdapter shows the collected rows. readOnly stops
                    // row taps from opening the options menu and gives rows a white background.
                    // Its flags start all false while checkedCount starts at the row count, and
                    // each tick or untick in the dialog moves that count up or down by one.
                    final ResultsAdapter showAll_CheckedListAdapter = new ResultsAdapter();
                    showAll_CheckedListAdapter.readOnly = true;
                    showAll_CheckedListAdapter.checked = new boolean[showAll_CheckedList.size()];
                    showAll_CheckedListAdapter.checkedCount = showAll_CheckedListAdapter.checked.length;
                    // items is this adapter's own list, not al_searchList, so the dialog's flags
                    // are indexed by position within showAll_CheckedList.
                    showAll_CheckedListAdapter.items = showAll_CheckedList;

                    ListView listView = (ListView) dialog.findViewById(R.id.cst_lyt_lv);
                    listView.setAdapter(showAll_CheckedListAdapter);

                    dialog.findViewById(R.id.cst_lyt_btncancel).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.cst_lyt_btnok).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            // Walks the main list and the dialog list together: listIndex advances
                            // only for rows that are non-completed and checked, which are exactly
                            // the dialog's rows in the same order. A row not ticked in the dialog
                            // is unticked in the main list and checkedCount drops by one. Example:
                            // main rows 0, 2 and 5 qualify and the dialog ticks only its index 1;
                            // rows 0 and 5 are unticked and row 2 stays ticked.
                            for (int i = 0, listIndex = 0; i < SearchResultsList.checked.length; i++)
                            {
                                if (al_searchList.get(i).getReportDateType() != SearchListStructure.COMPLETED_DATE)
                                {
                                    if (SearchResultsList.checked[i])
                                    {
                                        if (!showAll_CheckedListAdapter.checked[listIndex])
                                        {
                                            SearchResultsList.checked[i] = false;
                                            SearchResultsList.checkedCount--;
                                        }
    
                                        listIndex++;
                                    }
                                }
                            }
    
                            // Whether to delete is decided by the dialog adapter's checkedCount,
                            // not by how many rows remain ticked in the main list.
                            if (showAll_CheckedListAdapter.checkedCount > 0)
                            {
                                if (ReportDeleter != null)
                                {
                                    ReportDeleter.cancel(true);
                                    ReportDeleter = null;
                                }
                                // After a successful bulk delete the full local list is reloaded
                                // and every selection cleared; when no reports remain, Select All
                                // and the delete button are removed.
                                ReportDeleter = new DeleteReportTask()
                                {
                                    @Override
                                    protected void onDeleteSucceeded()
                                    {
                                        if (loadList("All", searchText.getText().toString()))
                                        {
                                            SearchResultsList.checked = new boolean[al_searchList.size()];
                                            SearchResultsList.items = al_searchList;
        
                                            SearchResultsList.notifyDataSetChanged();
        
                                            if (al_searchList.size() > 0)
                                            {
                                                cb_SelectAll.setChecked(false);
                                                btn_ShowAll_Delete.setVisibility(View.INVISIBLE);
                                            }
                                            else
                                            {
                                                cb_SelectAll.setVisibility(View.GONE);
                                                btn_ShowAll_Delete.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                };
    
                                // false selects the bulk mode of doInBackground. Plain execute()
                                // is used, so from API 11 this task goes to the default serial
                                // executor.
                                ReportDeleter.execute(new Boolean[]{false});
                            }
                            else
                            {
                                // Nothing to delete: rows left ticked by the loop keep their
                                // flags, but Select All is unticked and the delete button removed.
                                cb_SelectAll.setChecked(false);
                                btn_ShowAll_Delete.setVisibility(View.GONE);
                                SearchResultsList.notifyDataSetChanged();
                            }

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                else
                {
                    // Reached when every checked row is completed or nothing is checked at all;
                    // Yes deletes only when checkedCount is above zero.
                    AlertDialog.Builder ad = new AlertDialog.Builder(Search.this);
                    ad.setIcon(getResources().getDrawable(R.drawable.warning));
                    ad.setTitle(getResources().getString(R.string.delete_selection));
                    ad.setMessage(getResources().getString(R.string.message_delete_completed));
                    ad.setPositiveButton(getResources().getString(R.string.words_yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            if (SearchResultsList.checkedCount > 0)
                            {
                                // The count is zeroed before the task starts; DeleteReportTask
                                // reads the checked flags, not the count.
                                SearchResultsList.checkedCount = 0;
            
                                if (ReportDeleter != null)
                                {
                                    ReportDeleter.cancel(true);
                                    ReportDeleter = null;
                                }
                                ReportDeleter = new DeleteReportTask()
                                {
                                    @Override
                                    protected void onDeleteSucceeded()
                                    {
                                        if (loadList("All", searchText.getText().toString()))
                                        {
                                            SearchResultsList.checked = new boolean[al_searchList.size()];
                                            SearchResultsList.items = al_searchList;
        
                                            SearchResultsList.notifyDataSetChanged();
        
                                            if (al_searchList.size() > 0)
                                            {
                                                cb_SelectAll.setChecked(false);
                                                btn_ShowAll_Delete.setVisibility(View.INVISIBLE);
                                            }
                                            else
                                            {
                                                cb_SelectAll.setVisibility(View.GONE);
                                                btn_ShowAll_Delete.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                };
            
                                ReportDeleter.execute(new Boolean[]{false});
                            }
                        }
                    });
                    ad.setNegativeButton(getResources().getString(R.string.words_no), null);
                    ad.create().show();
                }
            }
        });


        // Switching database rebuilds the option spinner: local searches offer report number, text
        // and reference, online ones only number and reference. The Show All label changes with
        // it.
        sp_database.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int Position, final long id)
            {
                String[] data = null;

                if (sp_database.getSelectedItem().equals("Local"))
                {
                    showAll.setText(getResources().getString(R.string.all_show));
                    data = new String[]{"Report Number", "Text Search", "Report Reference"};
                }
                else if (sp_database.getSelectedItem().toString().equals("Online"))
                {
                    showAll.setText(getResources().getString(R.string.show_last_100));
                    data = new String[]{"Report Number", "Report Reference"};
                }
        
                // A fresh adapter replaces the option list each time, so the option chosen before
                // the switch is not kept.
                ArrayAdapter<String> LocalDataAdapter = new ArrayAdapter<>(Search.this, android.R.layout.simple_spinner_item, data);
                LocalDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp_options.setAdapter(LocalDataAdapter);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent)
            {

            }
        });


        // Report Number clears the field and limits it to digits, since loadList parses it with
        // Integer.parseInt; the text options switch back to plain text input and keep what was
        // typed.
        sp_options.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int Position, final long id)
            {
                if (sp_options.getSelectedItem().equals("Report Number"))
                {
                    searchText.setText("");
                    searchText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                else if (sp_options.getSelectedItem().equals("Text Search") || sp_options.getSelectedItem().equals("Report Reference"))
                {
                    searchText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent)
            {

            }
        });

        // Cancel, shown as Back after choosing Delete, forgets the selection and returns to the
        // result list.
        btn_cancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                selectedReportID = -1;
                CurrentOperation = Operation.NONE;
                vf.setDisplayedChild(1);
            }
        });

        // Continue carries out the operation chosen in SearchOptions, using selectedReportID and
        // the other fields set with it.
        btn_continue.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                switch (CurrentOperation)
                {
                    // Delete asks once more; the negative button returns to the result list
                    // without deleting.
                    case DELETE:
                        AlertDialog.Builder ad = new AlertDialog.Builder(Search.this);
                        ad.setTitle(getResources().getString(R.string.delete_confirm));
                        ad.setIcon(getResources().getDrawable(R.drawable.warning));
                        ad.setMessage(getResources().getString(R.string.message_delete_unexported_short));
                        ad.setNegativeButton(getResources().getString(R.string.message_unsure), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                vf.setDisplayedChild(1);
                            }
                        });

                        ad.setPositiveButton(getResources().getString(R.string.message_sure), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                // deleteReport runs here on the UI thread and again through
                                // DeleteReportTask(true); deleteReport returns "ok" when no rows
                                // match, so the task's run reports success and onDeleteSucceeded
                                // follows.
                                deleteReport(selectedReportID);

                                if (ReportDeleter != null)
                                {
                                    ReportDeleter.cancel(true);
                                    ReportDeleter = null;
                                }

                                ReportDeleter = new DeleteReportTask()
                                {
                                    @Override
                                    protected void onDeleteSucceeded()
                                    {
                                        // selectedReportID is reset to -1 before myFinish, so the
                                        // caller receives -1 together with the empty title and
                                        // reference that the Delete menu entry set.
                                        selectedReportID = -1;
                                        myFinish();
                                    }
                                };

                                ReportDeleter.execute(new Boolean[]{true});
                            }
                        });

                        ad.create().show();

                        break;
                    // Convert copies the local report into a new one. The reference dialog is
                    // prefilled with the row's current reference and the cursor placed at its end;
                    // the copy runs only if a reference is set when the dialog closes.
                    case CONVERT:
                        ReportReference = "";
                        SelectReportReference ReportReferenceEntry = new SelectReportReference(Search.this, "Search");
                        ReportReferenceEntry.et_Name.setText(al_searchList.get(selectedListItem).getReportReference());
                        ReportReferenceEntry.et_Name.setSelection(ReportReferenceEntry.et_Name.length());
                        ReportReferenceEntry.setOnDismissListener(new OnDismissListener()
                        {
                            @Override
                            public void onDismiss(final DialogInterface dialog)
                            {
                                if (!ReportReference.equals(""))
                                {
                                    // The task is not kept in a field, so onStop never cancels it.
                                    new ConvertReportTask().execute();
                                }
                            }
                        });
            
                        try
                        {
                            // Titles the dialog with the ItemName of the header for this report's
                            // first item whose FieldType is 103. On a query error, or when no such
                            // item or header exists, the dialog keeps its own title.
                            Dao<ReportItem, Object> ReportItemDao = getHelper().getReportItemDao();
                            QueryBuilder<ReportItem, Object> seqQb = ReportItemDao.queryBuilder();
                            seqQb.where().eq("ReportID", selectedReportID).and().eq("FieldType", 103);
                            List<ReportItem> reportItemList = ReportItemDao.query(seqQb.prepare());

                            if (reportItemList.size() > 0)
                            {
                                int itemID = reportItemList.get(0).ItemID;
                
                                Dao<ReportItemHeader, Object> ReportItemHeaderDao = getHelper().getReportItemHeaderDao();
                                QueryBuilder<ReportItemHeader, Object> qBuilder = ReportItemHeaderDao.queryBuilder();
                                qBuilder.where().eq("ReportID", selectedReportID).and().eq("ItemID", itemID);
                                List<ReportItemHeader> reportItemHeaderList = ReportItemHeaderDao.query(qBuilder.prepare());

                                if (reportItemHeaderList.size() > 0)
                                {
                                    ReportReferenceEntry.tv_Title.setText(reportItemHeaderList.get(0).ItemName);
                                }
                            }
                        }
                        catch (SQLException e)
                        {
                            e.printStackTrace();
                        }
            
                        ReportReferenceEntry.show();
                        break;
                    // Transfer builds a new report from the template named TransferTemplateName
                    // and fills it with answers taken from the selected report through its
                    // ReportTransfer mappings. All of this runs synchronously inside the dialog's
                    // dismiss listener, on the UI thread.
                    case TRANSFER:
                        ReportReference = "";
                        SelectReportReference ReportReferenceEntry2 = new SelectReportReference(Search.this, "Search");
                        ReportReferenceEntry2.setOnDismissListener(new OnDismissListener()
                        {
                            @Override
                            public void onDismiss(final DialogInterface dialog)
                            {
                                if (!ReportReference.equals(""))
                                {
                                    // The new ID is fetched first; every row copied from here on
                                    // is written with it.
                                    int NewReportID = CreateReport.getNewReportID(getHelper(), Search.this);
                                    ReportHeader Report = null;
    
                                    try
                                    {
                                        Dao<ReportHeader, Object> ReportHeaderDao = getHelper().getReportHeaderDao();
                                        QueryBuilder<ReportHeader, Object> qbReportHeader = ReportHeaderDao.queryBuilder();
                                        // The template is the first ReportHeader with this title
                                        // and IsTemplate true. If none exists, get(0) throws, the
                                        // generic catch logs it and no header is inserted, and the
                                        // later use of Report then fails into the next block's
                                        // catch, which shows an ErrorDialog.
                                        qbReportHeader.where().eq("ReportTitle", TransferTemplateName).and().eq("IsTemplate", true);
                                        qbReportHeader.limit(1);
                                        Report = ReportHeaderDao.query(qbReportHeader.prepare()).get(0);
    
                                        // Layout and option fields come from the template; the
                                        // reference comes from the dialog, the creation time is
                                        // now, and IsTemplate is false.
                                        ReportHeader NewReport = new ReportHeader();
                                        NewReport.ReportID = NewReportID;
                                        NewReport.ReportHeaderID = CreateReport.getReportHeaderID(Search.this, getHelper());
                                        NewReport.ReportReference = ReportReference;
                                        NewReport.ReportTitle = Report.ReportTitle;
                                        NewReport.ReportDisplayTitle = Report.ReportDisplayTitle;
                                        NewReport.LocalCreatedDateTime = new Date();
                                        NewReport.IsTemplate = false;
                                        NewReport.IsLandscape = Report.IsLandscape;
                                        NewReport.ShowReportHeading = Report.ShowReportHeading;
                                        NewReport.ShowReference = Report.ShowReference;
                                        NewReport.SignatureStyle = Report.SignatureStyle;
                                        NewReport.LogoPosition = Report.LogoPosition;
                                        NewReport.PhotosAtEnd = Report.PhotosAtEnd;
                                        NewReport.DrawingsAtEnd = Report.DrawingsAtEnd;
                                        NewReport.ShowSignatureTitle = Report.ShowSignatureTitle;
                                        NewReport.ReportTitleAlignment = Report.ReportTitleAlignment;
                                        NewReport.CategoryAlignment = Report.CategoryAlignment;
                                        NewReport.CategoryDescriptionAlignment = Report.CategoryDescriptionAlignment;
                                        NewReport.SectionAlignment = Report.SectionAlignment;
                                        NewReport.SectionDescriptionAlignment = Report.SectionDescriptionAlignment;
                                        NewReport.PhotoColumns = Report.PhotoColumns;
                                        NewReport.SigOptions = Report.SigOptions;
                                        NewReport.ManQOptions = Report.ManQOptions;
                                        NewReport.BaseDataOptions = Report.BaseDataOptions;
                                        NewReport.ReportStage = Report.ReportStage;
                                        NewReport.ReportStageOptions = Report.ReportStageOptions;
    
                                        // nextTag moves to the first start tag, and isManQ is
                                        // updated only if that root element is named ManQ. Parse
                                        // errors are ignored and leave isManQ as it was.
                                        if (!TextUtils.isEmpty(NewReport.ManQOptions))
                                        {
                                            XmlPullParser xpp = Xml.newPullParser();
        
                                            try
                                            {
                                                xpp.setInput(new StringReader(NewReport.ManQOptions));
        
                                                xpp.nextTag();
                                                if (xpp.getName().equals("ManQ"))
                                                {
                                                    isManQ = "True".equals(xpp.getAttributeValue("", "Enabled"));
                                                }
                                            }
                                            catch (XmlPullParserException | IOException e)
                                            {
                                            }
                                        }
    
                                        ReportHeaderDao.create(NewReport);
                                    }
                                    catch (SQLException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
    
                                    // The structure rows are read through the ORM helper but
                                    // written through a separate SQLiteDatabase handle opened on
                                    // INSPECTIONDATA.db, each with NewReportID in place of the
                                    // template's ID.
                                    SQLiteDatabase db = null;
                                    Cursor cursor = null;
                                    try
                                    {
                                        Dao<ReportCategories, Object> ReportCategoriesDao = getHelper().getReportCategoriesDao();
                                        QueryBuilder<ReportCategories, Object> qbReportCategories = ReportCategoriesDao.queryBuilder();
    
                                        // Categories, section columns, sections, items and item
                                        // headers all come from the template (Report.ReportID);
                                        // the selected report supplies only answers and
                                        // ManQOptions.
                                        qbReportCategories.where().eq("ReportID", Report.ReportID);
                                        List<ReportCategories> ReportCategoriesList = ReportCategoriesDao.query(qbReportCategories.prepare());
    
                                        Dao<ReportSectionColumns, Object> ReportSectionColumnsDao = getHelper().getReportSectionColumnsDao();
                                        QueryBuilder<ReportSectionColumns, Object> qbReportSectionColumns = ReportSectionColumnsDao.queryBuilder();
                                        qbReportSectionColumns.where().eq("ReportID", Report.ReportID);
                                        List<ReportSectionColumns> ReportSectionColumnsList = ReportSectionColumnsDao.query(qbReportSectionColumns.prepare());
    
                                        Dao<ReportSections, Object> ReportSectionsDao = getHelper().getReportSectionsDao();
                                        QueryBuilder<ReportSections, Object> qbReportSections = ReportSectionsDao.queryBuilder();
                                        qbReportSections.where().eq("ReportID", Report.ReportID);
                                        List<ReportSections> ReportSectionsList = ReportSectionsDao.query(qbReportSections.prepare());
    
                                        Dao<ReportItem, Object> ReportItemDao = getHelper().getReportItemDao();
                                        QueryBuilder<ReportItem, Object> qbReportItem = ReportItemDao.queryBuilder();
                                        qbReportItem.where().eq("ReportID", Report.ReportID);
                                        List<ReportItem> ReportItemList = ReportItemDao.query(qbReportItem.prepare());
    
                                        Dao<ReportItemHeader, Object> ReportItemHeaderDao = getHelper().getReportItemHeaderDao();
                                        QueryBuilder<ReportItemHeader, Object> qbReportItemHeader = ReportItemHeaderDao.queryBuilder();
                                        qbReportItemHeader.where().eq("ReportID", Report.ReportID);
                                        List<ReportItemHeader> ReportItemHeaderList = ReportItemHeaderDao.query(qbReportItemHeader.prepare());
    
                                        db = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);
    
                                        for (int i = 0; i < ReportCategoriesList.size(); i++)
                                        {
                                            ContentValues Categories = new ContentValues();
                                            Categories.put("ReportID", NewReportID);
                                            Categories.put("CategoryNumber", ReportCategoriesList.get(i).CategoryNumber);
                                            Categories.put("CategoryName", ReportCategoriesList.get(i).CategoryName);
                                            Categories.put("CategoryDescription", ReportCategoriesList.get(i).CategoryDescription);
                                            Categories.put("CategoryPosition", ReportCategoriesList.get(i).CategoryPosition);
                                            Categories.put("OnNewPage", ReportCategoriesList.get(i).OnNewPage);
                                            Categories.put("ShowCategoryTitle", ReportCategoriesList.get(i).ShowCategoryTitle);
                                            Categories.put("StopNewPageForFirstSection", ReportCategoriesList.get(i).StopNewPageForFirstSection);
                                            db.insert("ReportCategories", null, Categories);
                                        }
    
                                        for (int i = 0; i < ReportSectionColumnsList.size(); i++)
                                        {
                                            ContentValues SectionColumns = new ContentValues();
                                            SectionColumns.put("ReportID", NewReportID);
                                            SectionColumns.put("SectionNumber", ReportSectionColumnsList.get(i).SectionNumber);
                                            SectionColumns.put("LayoutTitle", ReportSectionColumnsList.get(i).LayoutTitle);
                                            SectionColumns.put("FieldName", ReportSectionColumnsList.get(i).FieldName);
                                            SectionColumns.put("FieldType", ReportSectionColumnsList.get(i).FieldType);
                                            SectionColumns.put("FieldPosition", ReportSectionColumnsList.get(i).FieldPosition);
                                            SectionColumns.put("FieldOptions", ReportSectionColumnsList.get(i).FieldOptions);
                                            SectionColumns.put("SubQuestionXML", ReportSectionColumnsList.get(i).SubQuestionXML);
                                            SectionColumns.put("GuidanceNotes", ReportSectionColumnsList.get(i).GuidanceNotes);
                                            SectionColumns.put("ParentSubQPos", ReportSectionColumnsList.get(i).ParentSubQPos);
                                            db.insert("ReportSectionColumns", null, SectionColumns);
                                        }
    
                                        for (int i = 0; i < ReportSectionsList.size(); i++)
                                        {
                                            ContentValues Sections = new ContentValues();
                                            Sections.put("ReportID", NewReportID);
                                            Sections.put("CategoryNumber", ReportSectionsList.get(i).CategoryNumber);
                                            Sections.put("SectionNumber", ReportSectionsList.get(i).SectionNumber);
                                            Sections.put("SectionName", ReportSectionsList.get(i).SectionName);
                                            Sections.put("ItemTitle", ReportSectionsList.get(i).ItemTitle);
                                            Sections.put("FieldCount", ReportSectionsList.get(i).FieldCount);
                                            Sections.put("ShowColumnHeadings", ReportSectionsList.get(i).ShowColumnHeadings);
                                            Sections.put("OnNewPage", ReportSectionsList.get(i).OnNewPage);
                                            Sections.put("ShowGridLines", ReportSectionsList.get(i).ShowGridLines);
                                            Sections.put("ShowSectionTitle", ReportSectionsList.get(i).ShowSectionTitle);
                                            Sections.put("ShowRefColumn", ReportSectionsList.get(i).ShowRefColumn);
                                            Sections.put("ShowPhotoRefColumn", ReportSectionsList.get(i).ShowPhotoRefColumn);
                                            Sections.put("SectionType", ReportSectionsList.get(i).SectionType);
                                            Sections.put("SectionDescription", ReportSectionsList.get(i).SectionDescription);
                                            Sections.put("SectionPosition", ReportSectionsList.get(i).SectionPosition);
                                            Sections.put("ColumnLayoutDownThenAcross", ReportSectionsList.get(i).ColumnLayoutDownThenAcross);
                                            Sections.put("ColumnHeadingsVertical", ReportSectionsList.get(i).ColumnHeadingsVertical);
                                            Sections.put("LargeColumnIndex", ReportSectionsList.get(i).LargeColumnIndex);
                                            Sections.put("MinDataHeight", ReportSectionsList.get(i).MinDataHeight);
                                            Sections.put("DictionaryListName", ReportSectionsList.get(i).DictionaryListName);
                                            Sections.put("Hidden", ReportSectionsList.get(i).Hidden);
                                            db.insert("ReportSections", null, Sections);
                                        }
    
                                        // Mappings from the selected report toward this template:
                                        // each row pairs one of the selected report's items
                                        // (ItemID) with a template item (TransferItemID).
                                        Dao<ReportTransfer, Object> ReportTransferDao = getHelper().getReportTransferDao();
                                        QueryBuilder<ReportTransfer, Object> qbReportTransfer = ReportTransferDao.queryBuilder();
                                        qbReportTransfer.where().eq("ReportID", selectedReportID).and().eq("TransferReportTitle", TransferTemplateName);
                                        List<ReportTransfer> ReportTransferList = ReportTransferDao.query(qbReportTransfer.prepare());
                                        
                                        // For each template item row, every mapping whose
                                        // TransferItemID equals its ItemID fetches the selected
                                        // report's answer for the mapped ItemID and that item
                                        // header's ManQOptions. With a mapping (ItemID 5,
                                        // TransferItemID 12), each cell of template item 12 gets
                                        // the first answer returned for item 5, and template
                                        // header 12 takes header 5's ManQOptions. If several
                                        // mappings match, the last wins; if none match, the answer
                                        // is empty.
                                        for (int i = 0; i < ReportItemList.size(); i++)
                                        {
                                            ContentValues Items = new ContentValues();
                                            Items.put("ReportID", NewReportID);
                                            Items.put("ItemID", ReportItemList.get(i).ItemID);
                                            Items.put("FieldType", ReportItemList.get(i).FieldType);
                                            Items.put("FieldName", ReportItemList.get(i).FieldName);
            
                                            String Answer = "";
                                            for (int z = 0; z < ReportTransferList.size(); z++)
                                            {
                                                if (ReportTransferList.get(z).TransferItemID == ReportItemList.get(i).ItemID)
                                                {
                                                    // Both raw queries take row 0 of their result; if
                                                    // the selected report has no such item or header,
                                                    // get(0) throws and the catch at the end of this
                                                    // block shows an ErrorDialog.
                                                    Answer = ReportItemDao.queryForAllRaw("SELECT FieldAnswer FROM reportitem WHERE ReportID = '" + selectedReportID + "' AND ItemID = " + ReportTransferList.get(z).ItemID).getResults().get(0)[0];
                                                    String ManQ = ReportItemDao.queryForAllRaw("SELECT ManQOptions FROM reportitemheader WHERE ReportID = '" + selectedReportID + "' AND ItemID = " + ReportTransferList.get(z).ItemID).getResults().get(0)[0];
                
                                                    for (int u = 0; u < ReportItemHeaderList.size(); u++)
                                                    {
                                                        if (ReportItemHeaderList.get(u).ItemID == ReportItemList.get(i).ItemID)
                                                        {
                                                            ReportItemHeaderList.get(u).ManQOptions = ManQ;
                                                        }
                                                    }
                                                }
                                            }
            
                                            // The header loop below checks the ManQ cells against these answers.
                                            ReportItemList.get(i).FieldAnswer = Answer;
                                            Items.put("FieldAnswer", Answer);
                                            Items.put("FieldOptions", ReportItemList.get(i).FieldOptions);
                                            Items.put("SectionOptions", ReportItemList.get(i).SectionOptions);
                                            Items.put("SubQuestionXML", ReportItemList.get(i).SubQuestionXML);
                                            Items.put("GuidanceNotes", ReportItemList.get(i).GuidanceNotes);
                                            Items.put("ParentSubQPos", ReportItemList.get(i).ParentSubQPos);
                                            Items.put("SubQuestionPosition", ReportItemList.get(i).SubQuestionPosition);
                                            db.insert("ReportItem", null, Items);
                                        }
    
                                        // Set before the header loop: myFinish returns the new ID
                                        // and the template's title, while ReportReference still
                                        // holds the value typed in the dialog.
                                        selectedReportID = NewReportID;
                                        ReportTitle = Report.ReportTitle;
                                        
                                        // Copies each template item header with the new ID. An
                                        // enabled ManQ block is re-checked against the copied
                                        // answers before insertion; other ManQOptions are stored
                                        // unchanged.
                                        for (int i = 0; i < ReportItemHeaderList.size(); i++)
                                        {
                                            ContentValues Items = new ContentValues();
                                            Items.put("SubText", ReportItemHeaderList.get(i).SubText);
                                            Items.put("ItemName", ReportItemHeaderList.get(i).ItemName);
                                            Items.put("ItemID", ReportItemHeaderList.get(i).ItemID);
                                            Items.put("ItemPosition", ReportItemHeaderList.get(i).ItemPosition);
                                            Items.put("ReportID", NewReportID);
                                            Items.put("SectionNumber", ReportItemHeaderList.get(i).SectionNumber);
                                            Items.put("CategoryNumber", ReportItemHeaderList.get(i).CategoryNumber);
                                            Items.put("IsConditional", ReportItemHeaderList.get(i).IsConditional);
                                            Items.put("PhotoPrompt", ReportItemHeaderList.get(i).PhotoPrompt);
            
                                            // An empty or null ManQOptions skips all XML work and
                                            // is inserted as it is.
                                            if (!TextUtils.isEmpty(ReportItemHeaderList.get(i).ManQOptions))
                                            {
                                                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(ReportItemHeaderList.get(i).ManQOptions.getBytes()));
                
                                                // Reads the first ManQ element; its Enabled
                                                // attribute must be exactly "True" for the
                                                // completeness check to run.
                                                Node ManQ = document.getElementsByTagName("ManQ").item(0);
                                                if (ManQ.getAttributes().getNamedItem("Enabled").getNodeValue().equals("True"))
                                                {
                                                    NodeList questionList = document.getElementsByTagName("ManQSubQs").item(0).getChildNodes();

                                                    // CellPos indexes this item's cells ordered by
                                                    // SubQuestionPosition, as in Convert, with the answers
                                                    // the new report was given above.
                                                    List<ReportItem> Cells = new ArrayList<ReportItem>();
                                                    for (ReportItem Cell : ReportItemList)
                                                    {
                                                        if (Cell.ItemID == ReportItemHeaderList.get(i).ItemID)
                                                        {
                                                            Cells.add(Cell);
                                                        }
                                                    }
                                                    // Ascending SubQuestionPosition makes list position
                                                    // match CellPos. Example: cells at positions 3, 1
                                                    // and 2 sort to 1, 2, 3, so CellPos 0 refers to the
                                                    // cell at position 1.
                                                    Collections.sort(Cells, new Comparator<ReportItem>()
                                                    {
                                                        public int compare(ReportItem a, ReportItem b)
                                                        {
                                                            return a.SubQuestionPosition - b.SubQuestionPosition;
                                                        }
                                                    });
                    
                                                    // Answered is only ever set to "False" here, never
                                                    // to "True", so an existing value stays when every
                                                    // listed cell has an answer. Example: answers "Yes",
                                                    // "", "No" with CellPos 0 and 2 listed leave
                                                    // Finished true; listing CellPos 1 turns it false.
                                                    boolean Finished = true;
                                                    for (int y = 0; y < questionList.getLength(); y++)
                                                    {
                                                        // If any listed cell is empty, Answered is set to
                                                        // "False". The XML is rewritten without a
                                                        // declaration. A CellPos outside the list throws and
                                                        // ends the copy.
                                                        if (Cells.get(Integer.parseInt(questionList.item(y).getAttributes().getNamedItem("CellPos").getNodeValue())).FieldAnswer == null || Cells.get(Integer.parseInt(questionList.item(y).getAttributes().getNamedItem("CellPos").getNodeValue())).FieldAnswer.length() == 0)
                                                        {
                                                            Finished = false;
                                                            break;
                                                        }
                                                    }
                    
                                                    if (!Finished)
                                                    {
                                                        ManQ.getAttributes().getNamedItem("Answered").setNodeValue("False");
                                                    }
                    
                                                    // The whole document is written back into
                                                    // ManQOptions, with any change to Answered included.
                                                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                                                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                                                    DOMSource source = new DOMSource(document);
                                                    StreamResult result = new StreamResult(new ByteArrayOutputStream());
                                                    transformer.transform(source, result);
                                                    byte[] arr = ((ByteArrayOutputStream) result.getOutputStream()).toByteArray();
                                                    ReportItemHeaderList.get(i).ManQOptions = new String(arr);
                                                }
                                            }
            
                                            Items.put("ManQOptions", ReportItemHeaderList.get(i).ManQOptions);
                                            Items.put("ItemRef", ReportItemHeaderList.get(i).ItemRef);
                                            Items.put("GuidanceNotes", ReportItemHeaderList.get(i).GuidanceNotes);
                                            db.insert("ReportItemHeader", null, Items);
                                        }
    
                                        // The template's own transfer mappings are copied to the
                                        // new report in ReportTransferID order; cursor columns 1
                                        // to 3 follow the projection array, ItemID,
                                        // TransferReportTitle and TransferItemID.
                                        String[] qbReportTransfer1 = new String[]{"ReportID", "ItemID", "TransferReportTitle", "TransferItemID"};
                                        cursor = db.query("ReportTransfer", qbReportTransfer1, "ReportID = ?", new String[]{String.valueOf(Report.ReportID)}, null, null, "ReportTransferID ASC");
    
                                        if (cursor != null)
                                        {
                                            while (cursor.moveToNext())
                                            {
                                                ContentValues Items = new ContentValues();
                                                Items.put("ReportID", NewReportID);
                                                Items.put("ItemID", cursor.getInt(1));
                                                Items.put("TransferReportTitle", cursor.getString(2));
                                                Items.put("TransferItemID", cursor.getInt(3));
                                                db.insert("ReportTransfer", null, Items);
                                            }
                                        }
                                        cursor.close();
    
                                        // Only signature titles are copied; the new report starts
                                        // with no signature data.
                                        String[] qbReportSignatures = new String[]{"ReportID", "SignatureTitle"};
                                        cursor = db.query("ReportSignatures", qbReportSignatures, "ReportID = ?", new String[]{String.valueOf(Report.ReportID)}, null, null, null);
    
                                        if (cursor != null)
                                        {
                                            while (cursor.moveToNext())
                                            {
                                                ContentValues Items = new ContentValues();
                                                Items.put("ReportID", NewReportID);
                                                Items.put("SignatureTitle", cursor.getString(cursor.getColumnIndex("SignatureTitle")));
                                                db.insert("ReportSignatures", null, Items);
                                            }
                                        }
                                        cursor.close();
    
                                        // Template photos are copied with their captions. Each
                                        // location column is copied only when the cursor has it,
                                        // since getColumnIndex returns -1 for a column not in the
                                        // result.
                                        String[] qbReportPhotos = new String[]{"ReportID", "ItemID", "ItemPhoto", "PhotoCaption"};
                                        cursor = db.query("ReportPhoto", qbReportPhotos, "ReportID=" + Report.ReportID, null, null, null, null);
    
                                        if (cursor != null)
                                        {
                                            while (cursor.moveToNext())
                                            {
                                                ContentValues Items = new ContentValues();
                                                Items.put("ItemPhoto", cursor.getBlob(cursor.getColumnIndex("ItemPhoto")));
                                                Items.put("ReportID", NewReportID);
                                                Items.put("ItemID", cursor.getInt(cursor.getColumnIndex("ItemID")));
                                                Items.put("PhotoCaption", cursor.getString(cursor.getColumnIndex("PhotoCaption")));
    
                                                if (cursor.getColumnIndex("Latitude") != -1)
                                                    Items.put("Latitude", cursor.getString(cursor.getColumnIndex("Latitude")));

                                                if (cursor.getColumnIndex("Longitude") != -1)
                                                    Items.put("Longitude", cursor.getString(cursor.getColumnIndex("Longitude")));

                                                if (cursor.getColumnIndex("Northing") != -1)
                                                    Items.put("Northing", cursor.getString(cursor.getColumnIndex("Northing")));

                                                if (cursor.getColumnIndex("Easting") != -1)
                                                    Items.put("Easting", cursor.getString(cursor.getColumnIndex("Easting")));
    
                                                db.insert("ReportPhoto", null, Items);
                                            }
                                        }
                                        cursor.close();
    
                                        // Closed before myFinish; the finally block closes it only
                                        // if it is still open.
                                        db.close();
    
                                        myFinish();
                                    }
                                    catch (SQLException e1)
                                    {
                                        e1.printStackTrace();
                                        new ErrorDialog(Search.this, e1.toString());
                                    }
                                    catch (Exception e1)
                                    {
                                        e1.printStackTrace();
                                        new ErrorDialog(Search.this, e1.toString());
                                    }
                                    finally
                                    {
                                        if (cursor != null && !cursor.isClosed()) { cursor.close(); }
                                        if (db != null && db.isOpen()) { db.close(); }
                                    }
                                }
                            }
                        });
    
                        try
                        {
                            // Titles the reference dialog from the template: the first
                            // ReportHeader row with this title gives the ID, with single quotes
                            // doubled for the SQL literal, so "Owner's Check" becomes 'Owner''s
                            // Check'. The header of that report's first FieldType 103 item
                            // supplies ItemName. No match throws IndexOutOfBoundsException, which
                            // is caught, and the dialog keeps its title.
                            int OldReportID = Integer.parseInt(getHelper().getReportHeaderDao().queryForAllRaw("SELECT ReportID FROM ReportHeader WHERE ReportTitle = '" + TransferTemplateName.replace("'", "''") + "' LIMIT 1").getResults().get(0)[0]);
                            
                            Dao<ReportItem, Object> ReportItemDao = getHelper().getReportItemDao();
                            QueryBuilder<ReportItem, Object> seqQb = ReportItemDao.queryBuilder();
                            seqQb.where().eq("ReportID", OldReportID).and().eq("FieldType", 103);
                            List<ReportItem> reportItemList = ReportItemDao.query(seqQb.prepare());
            
                            if (reportItemList.size() > 0)
                            {
                                int itemID = reportItemList.get(0).ItemID;
    
                                Dao<ReportItemHeader, Object> ReportItemHeaderDao = getHelper().getReportItemHeaderDao();
                                QueryBuilder<ReportItemHeader, Object> qBuilder = ReportItemHeaderDao.queryBuilder();
                                qBuilder.where().eq("ReportID", OldReportID).and().eq("ItemID", itemID);
                                List<ReportItemHeader> reportItemHeaderList = ReportItemHeaderDao.query(qBuilder.prepare());
    
                                if (reportItemHeaderList.size() > 0)
                                {
                                    ReportReferenceEntry2.tv_Title.setText(reportItemHeaderList.get(0).ItemName);
                                }
                            }
                        }
                        catch (SQLException | IndexOutOfBoundsException e)
                        {
                            e.printStackTrace();
                        }

                        ReportReferenceEntry2.show();
                        break;
                    // Open needs no further work: SearchOptions already set the ID, title,
                    // reference, ManQ and stage fields that myFinish returns.
                    case OPEN:
                        myFinish();
                        break;
                    case DOWNLOAD:
                        // Download fetches the selected online report through ReportDownloadTask.
                        // On success the title and reference are taken from the task's reportTitle
                        // and reportReference fields, while selectedReportID stays as chosen.
                        if (ReportDownload != null)
                        {
                            ReportDownload.cancel(true);
                            ReportDownload = null;
                        }
                        // Built with 0, selectedReportID and ReportTitle; the online-convert case
                        // uses the other constructor, which also takes a reference and the three
                        // copy flags.
                        ReportDownload = new ReportDownloadTask(Search.this, getHelper(), 0, selectedReportID, ReportTitle)
                        {
                            @Override
                            public void onDownloadSuccess()
                            {
                                ReportTitle = reportTitle;
                                ReportReference = reportReference;
                                myFinish();
                            }
                        };
                        if (Build.VERSION.SDK_INT >= 11)
                            ReportDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            ReportDownload.execute();
                        break;
                    // Online convert: the same reference dialog as local convert, then a
                    // ReportDownloadTask given the reference and the states of the answers, photos
                    // and action log boxes. Its success callback takes the ID, title and reference
                    // from the task before finishing.
                    case CONVERT_ONLINE:
                        ReportReference = "";
                        SelectReportReference ReportReferenceEntry3 = new SelectReportReference(Search.this, "Search");
                        ReportReferenceEntry3.et_Name.setText(al_searchList.get(selectedListItem).getReportReference());
                        ReportReferenceEntry3.et_Name.setSelection(ReportReferenceEntry3.et_Name.length());
                        ReportReferenceEntry3.setOnDismissListener(new OnDismissListener()
                        {
                            @Override
                            public void onDismiss(final DialogInterface dialog)
                            {
                                if (!ReportReference.equals(""))
                                {
                                    if (ReportDownload != null)
                                    {
                                        ReportDownload.cancel(true);
                                        ReportDownload = null;
                                    }
                                    ReportDownload = new ReportDownloadTask(Search.this, getHelper(), selectedReportID, ReportTitle, ReportReference, cb_copyAnswers.isChecked(), cb_copyPhotos.isChecked(), cb_copyActionLog.isChecked())
                                    {
                                        @Override
                                        public void onDownloadSuccess()
                                        {
                                            selectedReportID = reportId;
                                            ReportTitle = reportTitle;
                                            ReportReference = reportReference;
                                            myFinish();
                                        }
                                    };
                                    if (Build.VERSION.SDK_INT >= 11)
                                        ReportDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    else
                                        ReportDownload.execute();
                                }
                            }
                        });
            
                        try
                        {
                            // This title lookup queries the local tables with the online report's
                            // ID; when nothing matches, the dialog keeps its own title.
                            Dao<ReportItem, Object> ReportItemDao = getHelper().getReportItemDao();
                            QueryBuilder<ReportItem, Object> seqQb = ReportItemDao.queryBuilder();
                            seqQb.where().eq("ReportID", selectedReportID).and().eq("FieldType", 103);
                            List<ReportItem> reportItemList = ReportItemDao.query(seqQb.prepare());
            
                            if (reportItemList.size() > 0)
                            {
                                int itemID = reportItemList.get(0).ItemID;
                
                                Dao<ReportItemHeader, Object> ReportItemHeaderDao = getHelper().getReportItemHeaderDao();
                                QueryBuilder<ReportItemHeader, Object> qBuilder = ReportItemHeaderDao.queryBuilder();
                                qBuilder.where().eq("ReportID", selectedReportID).and().eq("ItemID", itemID);
                                List<ReportItemHeader> reportItemHeaderList = ReportItemHeaderDao.query(qBuilder.prepare());
                
                                if (reportItemHeaderList.size() > 0)
                                {
                                    ReportReferenceEntry3.tv_Title.setText(reportItemHeaderList.get(0).ItemName);
                                }
                            }
                        }
                        catch (SQLException e)
                        {
                            e.printStackTrace();
                        }
            
                        ReportReferenceEntry3.show();
                        break;
                    // Stage change, run synchronously: writes the new stage to the report header,
                    // clears its signatures, and for one report title at stage 1 also hides
                    // sections and recalculates which items are conditional. Success ends in
                    // myFinish; an exception is only logged, the database closed, and the screen
                    // stays as it is.
                    case TRANSFER_REPORT_STAGE:
                        SQLiteDatabase db = null;
                        try
                        {
                            // Opened read-write on DATABASE_LOCATION, apart from the ORM helper's
                            // connection; values are passed as bound arguments to execSQL.
                            db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);

                            StringBuilder updateSQLStatement = new StringBuilder("UPDATE ");
                            updateSQLStatement.append("ReportHeader");
                            updateSQLStatement.append(" SET ReportStage = ? WHERE ");
                            updateSQLStatement.append("ReportID");
                            updateSQLStatement.append(" = ?");
                            // In the stage-change flow, oldReportID and selectedReportID hold the
                            // same row's ID.
                            Object[] args = new Object[]{ReportStage, oldReportID};

                            db.execSQL(updateSQLStatement.toString(), args);
    
                            // Clear the signature images, names and dates of the report
                            updateSQLStatement.replace(7, 39, "ReportSignatures SET SignatureData = null, SignatureName = null, SignatureDate = null");
                            // The replace swaps characters 7 to 38, "ReportHeader SET ReportStage
                            // = ?" ("UPDATE " is 7 characters, the table and SET clause 32 more),
                            // leaving "UPDATE ReportSignatures SET SignatureData = null,
                            // SignatureName = null, SignatureDate = null WHERE ReportID = ?" with
                            // one placeholder, hence a one-element args array. These offsets hold
                            // only for the exact text built just before.
                            args = new Object[]{oldReportID};
                            db.execSQL(updateSQLStatement.toString(), args);

                            // Only for this report title moving to stage 1. The updates in this
                            // block bind selectedReportID, which this flow sets to the same ID as
                            // oldReportID.
                            if (ReportTitle.equals("Legionella Risk Assessment") && ReportStage == 1)
                            {
                                // Hides every section of the report except numbers 1, 2, 44 and 58
                                // to 62.
                                updateSQLStatement = new StringBuilder("UPDATE ")
                                        .append("ReportSections")
                                        .append(" SET Hidden = 1 WHERE ")
                                        .append("ReportID")
                                        .append(" = ? AND ( SectionNumber <> 1 AND SectionNumber <> 2 AND SectionNumber <> 44 AND SectionNumber <> 58 AND SectionNumber <> 59 AND SectionNumber <> 60 AND SectionNumber <> 61 AND SectionNumber <> 62 )");
                                args = new Object[]{selectedReportID};
                                db.execSQL(updateSQLStatement.toString(), args);

                                // Within sections 59 to 62, the first ID list becomes conditional
                                // (1) and the second not (0); because the CASE has no ELSE, any
                                // other item in those sections gets NULL.
                                updateSQLStatement = new StringBuilder("UPDATE ")
                                        .append("ReportItemHeader")
                                        .append(" SET IsConditional = ( CASE WHEN ItemID IN ( 417, 418, 419, 422, 423, 424 ) THEN 1 WHEN ItemID IN( 420, 425 ) THEN 0 END ) WHERE ")
                                        .append("ReportID")
                                        .append(" = ? AND SectionNumber IN (59, 60, 61, 62) ");
                                args = new Object[]{selectedReportID};

                                db.execSQL(updateSQLStatement.toString(), args);

                                // Whether item 434 exists in this report decides which group table
                                // is used; on a query error the count stays 0 and the first table
                                // is chosen.
                                int repItemCount = 0;
                                try
                                {
                                    // COUNT(*) returns exactly one row, so get(0)[0] is the count
                                    // as text, parsed with parseInt.
                                    repItemCount = Integer.parseInt(getHelper().getReportItemHeaderDao().queryForAllRaw("SELECT COUNT(*) FROM ReportItemHeader WHERE ReportID = " + selectedReportID + " and ItemID = 434").getResults().get(0)[0]);
                                }
                                catch (SQLException e)
                                {
                                    e.printStackTrace();
                                }

                                // Each inner array is one group: its first ID is the item header
                                // whose IsConditional is set, and the whole group is the set of
                                // items whose answers are checked.
                                int[][] items = null;
                                if (repItemCount == 0)
                                {
                                    items = new int[][]{{169, 170, 171, 172, 173}, {174, 175, 176, 177}, {322}, {178, 179}, {180}, {181}, {182, 183}, {184, 185, 186}, {187}, {188}, {189}, {190}, {191}, {192}, {193, 194}, {195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206}, {207, 208, 209}, {210, 211, 212, 213, 214, 215, 216}, {217, 218, 219, 220, 221, 222, 223}, {224, 225, 226}, {227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 250}, {241, 242, 243, 244, 245, 246, 247, 248, 249, 251, 252, 323}, {253, 254, 255, 256, 266}};
                                }
                                else
                                {
                                    items = new int[][]{{169, 170, 171, 172, 173}, {174, 175, 176}, {322}, {178, 179}, {180}, {181}, {182, 183, 434}, {184, 185, 186}, {187}, {188}, {189}, {190}, {191}, {192}, {193, 194}, {195, 196, 197, 198, 199, 200}, {201, 202, 203, 204, 205, 206}, {207, 208, 209}, {210, 211, 212, 213, 214, 215, 216}, {217, 218, 219, 220, 221, 222, 223}, {224, 225, 226, 437}, {227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240}, {241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 323}, {253, 254, 255, 256, 266}};
                                }

                                // Per group, IsConditional becomes 0 when any item of the group
                                // has the named field answered with one of the three listed
                                // values, and 1 otherwise. The IN list starts with a single
                                // placeholder and is widened for each group inside the loop.
                                updateSQLStatement = new StringBuilder("UPDATE ");
                                updateSQLStatement.append("ReportItemHeader");
                                updateSQLStatement.append(" SET IsConditional = ( SELECT ( CASE WHEN COUNT(*) > 0 THEN 0 ELSE 1 END ) AS Hide FROM ReportItem");
                                updateSQLStatement.append(" WHERE ReportID = ? AND FieldName = 'Responsibility for Remedial Works (S1, S2 or S3)' AND FieldAnswer IN ( 'Schedule 1', 'Schedule 2', 'Schedule 3' ) AND ItemID IN (?) )");
                                updateSQLStatement.append(" WHERE ReportID = ? AND ItemID = ?");

                                ArrayList<Object> Objs = null;
                                StringBuilder replaceSB = null;
                                // Bound arguments follow placeholder order: report ID, every group
                                // ID for the IN list, then report ID and the group's first ID for
                                // the outer WHERE.
                                for (int i = 0; i < items.length; i++)
                                {
                                    Objs = new ArrayList<>();

                                    Objs.add(selectedReportID);
                                    Objs.add(items[i][0]);

                                    // One ", ?" per ID after the first, so a group of n IDs yields
                                    // n placeholders in the IN list.
                                    replaceSB = new StringBuilder();
                                    for (int j = 1; j < items[i].length; j++)
                                    {
                                        replaceSB.append(", ?");
                                        Objs.add(items[i][j]);
                                    }

                                    // Replace the extra placeholders inside "ItemID IN (?" with those of this group
                                    updateSQLStatement.replace(288, updateSQLStatement.indexOf(")", 276), replaceSB.toString());

                                    // The replace just before uses fixed offsets in the statement
                                    // built ahead of the loop: 276 is where "ItemID" starts, 286
                                    // is the "(" of "IN (", 287 its first "?", and 288 the closing
                                    // ")" on the first pass. indexOf from 276 finds the closing
                                    // parenthesis after whatever the previous group inserted, so
                                    // each pass swaps the old extra placeholders for this group's.
                                    // Example: {169, 170, 171, 172, 173} gives "ItemID IN (?, ?,
                                    // ?, ?, ?)" and arguments report ID, the five IDs, report ID,
                                    // 169.
                                    Objs.add(selectedReportID);
                                    Objs.add(items[i][0]);

                                    // Runs once per group, each time with the statement widened
                                    // for that group.
                                    db.execSQL(updateSQLStatement.toString(), Objs.toArray());
                                }
                            }

                            db.close();
                            myFinish();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            if (db != null && db.isOpen()) { db.close(); }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Cancels every stored task, but only while the screen is on; when the activity stops because
     * the screen turned off, the tasks keep running. ConvertReportTask is never stored in a field,
     * so it is not cancelled here.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn())
        {
            if (ServerCheck != null)
            {
                ServerCheck.cancel(true);
                ServerCheck = null;
            }

            if (searchOnlineTask != null)
            {
                searchOnlineTask.cancel(true);
                searchOnlineTask = null;
            }

            if (ReportDownload != null)
            {
                ReportDownload.cancel(true);
                ReportDownload = null;
            }

            if (ReportDeleter != null)
            {
                ReportDeleter.cancel(true);
                ReportDeleter = null;
            }
        }
    }

    /**
     * Registers the helper factory once, when the class is loaded, so OrmLiteBaseActivity obtains
     * an InspectionDatabaseHelper through OpenHelperManager.
     */
    static
    {
        OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory()
        {
            @Override
            public OrmLiteSqliteOpenHelper getHelper(Context c)
            {
                return new InspectionDatabaseHelper(c);
            }
        });
    }

    /**
     * Fills al_searchList from the local database on the UI thread. method "All" lists every
     * non-template report; any other value picks the query from sp_options: report number, text
     * inside category 1 section 1 answers, or reference. Returns false after showing a toast for
     * empty text or an ErrorDialog for an exception, and true otherwise, even with no matches; on
     * success the adapter's checked array is resized to the new row count.
     */
    private boolean loadList(String method, String SearchText)
    {
        try
        {
            // Cleared before querying, so after a failure the list is left empty or partly filled.
            al_searchList.clear();

            if (method.equals("All"))
            {
                try
                {
                    Dao<ReportHeader, Object> ReportHeaderDao = getHelper().getReportHeaderDao();
                    QueryBuilder<ReportHeader, Object> qbReportHeader = ReportHeaderDao.queryBuilder();
                    // Non-template reports, newest created first.
                    qbReportHeader.where().eq("IsTemplate", false);
                    qbReportHeader.orderBy("LocalCreatedDateTime", false);
                    List<ReportHeader> ReportList = ReportHeaderDao.query(qbReportHeader.prepare());

                    // Each report's date and type come from its status: completed date with type
                    // 2, else exported date with type 1, else created date with type 0. The row
                    // text is "<ID> <title> - <reference label><reference>", and the subtext is
                    // the matching date label followed by the date.
                    for (int i = 0; i < ReportList.size(); i++)
                    {
                        if (ReportList.get(i).CompletedDateTime != null)
                        {
                            al_searchList.add(new SearchListStructure
                            (ReportList.get(i).ReportID,
                                    ReportList.get(i).ReportTitle,
                                    ReportList.get(i).ReportReference,
                                    ReportList.get(i).CompletedDateTime,
                                    (byte) 2,
                                    ReportList.get(i).ManQOptions,
                                    ReportList.get(i).ReportID + " " + ReportList.get(i).ReportTitle + " - " + getResources().getString(R.string.report_reference_colon) + ReportList.get(i).ReportReference,
                                    getResources().getString(R.string.date_completed_colon) + ReportList.get(i).CompletedDateTime.toLocaleString(),
                                    ReportList.get(i).ReportStage,
                                    ReportList.get(i).ReportStageOptions));
                        }
                        else if (ReportList.get(i).ExportedDateTime != null)
                        {
                            al_searchList.add(new SearchListStructure
                            (ReportList.get(i).ReportID,
                                    ReportList.get(i).ReportTitle,
                                    ReportList.get(i).ReportReference,
                                    ReportList.get(i).ExportedDateTime,
                                    (byte) 1,
                                    ReportList.get(i).ManQOptions,
                                    ReportList.get(i).ReportID + " " + ReportList.get(i).ReportTitle + " - " + getResources().getString(R.string.report_reference_colon) + ReportList.get(i).ReportReference,
                                    getResources().getString(R.string.date_exported_colon) + ReportList.get(i).ExportedDateTime.toLocaleString(),
                                    ReportList.get(i).ReportStage,
                                    ReportList.get(i).ReportStageOptions));
                        }
                        else
                        {
                            al_searchList.add(new SearchListStructure
                            (ReportList.get(i).ReportID,
                                    ReportList.get(i).ReportTitle,
                                    ReportList.get(i).ReportReference,
                                    ReportList.get(i).LocalCreatedDateTime,
                                    (byte) 0,
                                    ReportList.get(i).ManQOptions,
                                    ReportList.get(i).ReportID + " " + ReportList.get(i).ReportTitle + " - " + getResources().getString(R.string.report_reference_colon) + ReportList.get(i).ReportReference,
                                    getResources().getString(R.string.date_created_colon) + ReportList.get(i).LocalCreatedDateTime.toLocaleString(),
                                    ReportList.get(i).ReportStage,
                                    ReportList.get(i).ReportStageOptions));
                        }
                    }

                    // Re-sorts by the chosen date, newest first, because the query ordered by
                    // creation date. Each pair i < j is swapped when i's date is earlier. Example:
                    // Jan, Mar, Feb becomes Mar, Jan, Feb after i = 0, then Mar, Feb, Jan after i
                    // = 1.
                    for (int i = 0; i < al_searchList.size(); i++)
                    {
                        for (int j = i + 1; j < al_searchList.size(); j++)
                        {
                            if (al_searchList.get(i).getReportDate().before(al_searchList.get(j).getReportDate()))
                            {
                                SearchListStructure temp = al_searchList.get(i);
                                al_searchList.set(i, al_searchList.get(j));
                                al_searchList.set(j, temp);
                            }
                        }
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                    new ErrorDialog(Search.this, e.toString());
                    return false;
                }
            }
            else if (sp_options.getSelectedItem().equals("Report Number"))
            {
                try
                {
                    // Empty text shows a toast and returns false. Non-numeric text makes parseInt
                    // throw, and the outer catch shows that in an ErrorDialog.
                    if (SearchText.length() == 0)
                    {
                        Toast.makeText(Search.this, getResources().getString(R.string.error_search_text_empty), Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else
                    {
                        int repID = Integer.parseInt(SearchText);
        
                        Dao<ReportHeader, Object> ReportHeaderDao = getHelper().getReportHeaderDao();
                        QueryBuilder<ReportHeader, Object> qbReportHeader = ReportHeaderDao.queryBuilder();
                        qbReportHeader.where().eq("IsTemplate", false).and().eq("ReportID", repID);
                        List<ReportHeader> ReportList = ReportHeaderDao.query(qbReportHeader.prepare());
        
                        for (int i = 0; i < ReportList.size(); i++)
                        {
                            // Rows found by number use the created date and type 0 whatever the
                            // report's status, and their text leaves out the leading ID.
                            al_searchList.add(new SearchListStructure
                                    (ReportList.get(i).ReportID,
                                            ReportList.get(i).ReportTitle,
                                            ReportList.get(i).ReportReference,
                                            ReportList.get(i).LocalCreatedDateTime,
                                            (byte) 0,
                                            ReportList.get(i).ManQOptions,
                                            ReportList.get(i).ReportTitle + " - " + getResources().getString(R.string.report_reference_colon) + ReportList.get(i).ReportReference,
                                            getResources().getString(R.string.date_created_colon) + ReportList.get(i).LocalCreatedDateTime.toLocaleString(),
                                            ReportList.get(i).ReportStage,
                                            ReportList.get(i).ReportStageOptions));
                        }
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                    new ErrorDialog(Search.this, e.toString());
                    return false;
                }
            }
            else if (sp_options.getSelectedItem().equals("Text Search"))
            {
                // Text search looks only at answers of items in category 1, section 1 of each
                // non-template report. LIKE with %text% matches anywhere in FieldAnswer, so a % or
                // _ typed by the user acts as a wildcard. It runs one query per report plus one
                // per header found.
                try
                {
                    if (SearchText.length() == 0)
                    {
                        Toast.makeText(Search.this, getResources().getString(R.string.error_search_text_edit_empty), Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else
                    {
                        Dao<ReportHeader, Object> ReportHeaderDao = getHelper().getReportHeaderDao();
                        QueryBuilder<ReportHeader, Object> qbReportHeader = ReportHeaderDao.queryBuilder();
                        qbReportHeader.where().eq("IsTemplate", false);
                        qbReportHeader.orderBy("LocalCreatedDateTime", false);
                        List<ReportHeader> ReportList = ReportHeaderDao.query(qbReportHeader.prepare());
        
                        for (int i = 0; i < ReportList.size(); i++)
                        {
                            Dao<ReportItemHeader, Object> ReportItemHeaderDao = getHelper().getReportItemHeaderDao();
                            QueryBuilder<ReportItemHeader, Object> qbReportItemHeader = ReportItemHeaderDao.queryBuilder();
                            qbReportItemHeader.where().eq("ReportID", ReportList.get(i).ReportID).and().eq("SectionNumber", 1).and().eq("CategoryNumber", 1);
                            qbReportItemHeader.orderBy("ItemPosition", true);
                            List<ReportItemHeader> ReportItemHeaderList = ReportItemHeaderDao.query(qbReportItemHeader.prepare());
            
                            for (int j = 0; j < ReportItemHeaderList.size(); j++)
                            {
                                Dao<ReportItem, Object> ReportItemDao = getHelper().getReportItemDao();
                                QueryBuilder<ReportItem, Object> qbReportItem = ReportItemDao.queryBuilder();
                                qbReportItem.where().eq("ReportID", ReportList.get(i).ReportID).and().eq("ItemID", ReportItemHeaderList.get(j).ItemID).and().like("FieldAnswer", "%" + SearchText + "%");
                                List<ReportItem> ReportItemList = ReportItemDao.query(qbReportItem.prepare());
                
                                for (int z = 0; z < ReportItemList.size(); z++)
                                {
                                    String SubTitle = getResources().getString(R.string.report_colon) + String.valueOf(ReportList.get(i).ReportID) + " " + ReportList.get(i).ReportTitle + " - " + getResources().getString(R.string.report_reference_colon) + ReportList.get(i).ReportReference + "\n " + getResources().getString(R.string.date_created_colon) + ReportList.get(i).LocalCreatedDateTime.toLocaleString();
                                    // One row per matching answer cell, so a report can appear
                                    // several times; the text is "FieldName: answer" and the
                                    // subtext spans two lines with ID, title, reference and
                                    // created date.
                                    al_searchList.add(new SearchListStructure
                                            (ReportList.get(i).ReportID,
                                                    ReportList.get(i).ReportTitle,
                                                    ReportList.get(i).ReportReference,
                                                    ReportList.get(i).LocalCreatedDateTime,
                                                    (byte) 0,
                                                    ReportList.get(i).ManQOptions,
                                                    ReportItemList.get(z).FieldName + ": " + ReportItemList.get(z).FieldAnswer,
                                                    SubTitle,
                                                    ReportList.get(i).ReportStage,
                                                    ReportList.get(i).ReportStageOptions));
                                }
                            }
                        }
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                    new ErrorDialog(Search.this, e.toString());
                    return false;
                }
            }
            else if (sp_options.getSelectedItem().equals("Report Reference"))
            {
                try
                {
                    if (SearchText.length() == 0)
                    {
                        Toast.makeText(Search.this, getResources().getString(R.string.error_search_text_edit_empty), Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else
                    {
                        Dao<ReportHeader, Object> ReportHeaderDao = getHelper().getReportHeaderDao();
                        QueryBuilder<ReportHeader, Object> qbReportHeader = ReportHeaderDao.queryBuilder();
                        // Reports whose reference is exactly "No Reference" are excluded;
                        // otherwise the reference must contain the typed text, and SQLite's LIKE
                        // ignores ASCII case.
                        qbReportHeader.where().eq("IsTemplate", false).and().ne("ReportReference", "No Reference").and().like("ReportReference", "%" + SearchText + "%");
                        qbReportHeader.orderBy("LocalCreatedDateTime", false);
                        List<ReportHeader> ReportList = ReportHeaderDao.query(qbReportHeader.prepare());
        
                        for (int i = 0; i < ReportList.size(); i++)
                        {
                            al_searchList.add(new SearchListStructure
                                    (ReportList.get(i).ReportID,
                                            ReportList.get(i).ReportTitle,
                                            ReportList.get(i).ReportReference,
                                            ReportList.get(i).LocalCreatedDateTime,
                                            (byte) 0,
                                            ReportList.get(i).ManQOptions,
                                            ReportList.get(i).ReportID + " " + ReportList.get(i).ReportTitle + " - " + getResources().getString(R.string.report_reference_colon) + ReportList.get(i).ReportReference,
                                            getResources().getString(R.string.date_created_colon) + ReportList.get(i).LocalCreatedDateTime.toLocaleString(),
                                            ReportList.get(i).ReportStage,
                                            ReportList.get(i).ReportStageOptions));
                        }
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                    new ErrorDialog(Search.this, e.toString());
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            new ErrorDialog(Search.this, e.toString());
            return false;
        }
        
        // One false flag per row, the length the bulk-delete code relies on.
        SearchResultsList.checked = new boolean[al_searchList.size()];
        
        return true;
    }
    
    /**
     * Deletes every row with this ReportID from eleven tables in one transaction on its own
     * connection. If any delete throws, the transaction ends without being marked successful, so
     * none of the deletes take effect, and the exception text is returned; otherwise "ok" is
     * returned, also when no rows matched. It is static and is called both on the UI thread and
     * from DeleteReportTask's background thread.
     */
    public static String deleteReport(int ReportID)
    {
        // Opening happens outside the try, so a failure to open reaches the caller as an exception
        // instead of a returned message.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
        
        db.beginTransaction();
        try
        {
            db.delete("ReportHeader", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportCategories", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportSectionColumns", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportSections", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportItemHeader", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportItem", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportActionLog", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportPhoto", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportSignatures", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportOptions", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.delete("ReportTransfer", "ReportID = ?", new String[]{String.valueOf(ReportID)});
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return e.toString();
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
        return "ok";
    }

    /**
     * Runs deletions in the background behind a progress dialog the user cannot dismiss. The
     * Boolean parameter picks the mode; each subclass supplies onDeleteSucceeded, which runs on
     * the UI thread only when the result is "ok".
     */
    private abstract class DeleteReportTask extends AsyncTask<Boolean, String, String>
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(Search.this);
            progressDialog.setMessage(getResources().getString(R.string.dialog_reports_deleting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... params)
        {
            String res = "ok";
    
            // With true, only selectedReportID is deleted and that call's result is returned. With
            // false, every checked row of al_searchList is deleted.
            if (params[0])
            {
                res = deleteReport(selectedReportID);
            }
            else
            {
                // The bulk loop reads the checked flags and al_searchList from the background
                // thread, writes each deleted ID into selectedReportID, and stops at the first
                // failure; reports deleted before it stay deleted, since each deleteReport call
                // commits its own transaction. After cancellation the loop keeps going but deletes
                // nothing more.
                for (int i = 0; i < SearchResultsList.checked.length; i++)
                {
                    if (SearchResultsList.checked[i])
                    {
                        if (!isCancelled())
                        {
                            selectedReportID = al_searchList.get(i).getReportID();
            
                            res = deleteReport(selectedReportID);
            
                            if (!res.equals("ok"))
                            {
                                break;
                            }
                        }
                    }
                }
            }
            
            return res;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (progressDialog.isShowing()) { progressDialog.dismiss(); }

            // Any result other than "ok" is the exception text from deleteReport and is shown as
            // it is.
            if (result.equals("ok")) { onDeleteSucceeded(); }
            else { new ErrorDialog(Search.this, result); }
        }

        /**
         * Runs instead of onPostExecute after a cancel, so onDeleteSucceeded does not run.
         */
        @Override
        protected void onCancelled(final String s)
        {
            if (progressDialog.isShowing()) { progressDialog.dismiss(); }
            if (ReportDeleter == this) { ReportDeleter = null; }
        }

        protected abstract void onDeleteSucceeded();
    }

    /**
     * Returns the chosen report: ID, title and reference go into the result bundle under
     * "ReportID", "ReportTitle" and "ReportReference" with RESULT_OK, while the ManQ flag and the
     * stage number and name go into InspectionActivity's static fields. The fields must be set
     * before this call; each operation sets them first.
     */
    private void myFinish()
    {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("ReportID", selectedReportID);
        bundle.putString("ReportTitle", ReportTitle);
        bundle.putString("ReportReference", ReportReference);
        InspectionActivity.isManQ = isManQ;

        // ReportStageName keeps an earlier value when the last chosen report had stage 0.
        InspectionActivity.REPORT_STAGE = ReportStage;
        InspectionActivity.REPORT_STAGE_NAME = ReportStageName;

        resultIntent.putExtras(bundle);
        this.setResult(RESULT_OK, resultIntent);

        this.finish();
    }

    /**
     * One value per Continue action; NONE is the reset state and has no case in the switch.
     */
    enum Operation
    {
        NONE, OPEN, DELETE, DOWNLOAD, CONVERT, CONVERT_ONLINE, TRANSFER, TRANSFER_REPORT_STAGE
    }

    /**
     * Shows the action menu for the row at Position and, on a choice, records that report in the
     * fields the Continue switch and myFinish read, fills the confirmation panel and shows it.
     * Online rows offer download and, except for "Site Inspection Report - V3", convert; local
     * rows offer open, delete and convert, transfer when the report has transfer titles, and one
     * "Change to" entry per stage option.
     */
    private void SearchOptions(final int Position)
    {
        // The confirmation panel is reset first, because the Delete choice changes its background,
        // label, button texts and icons.
        View v = findViewById(R.id.ll_s_confirmation);
        v.setBackgroundResource(R.color.white);
        cb_copyPhotos.setVisibility(View.GONE);
        cb_copyAnswers.setVisibility(View.GONE);
        cb_copyActionLog.setVisibility(View.GONE);

        CharSequence[] options = null;
        if (sp_database.getSelectedItem().equals("Online"))
        {
            if (!al_searchList.get(Position).getReportTitle().equals("Site Inspection Report - V3"))
            {
                options = new CharSequence[] {
                    getResources().getString(R.string.words_download),
                    getResources().getString(R.string.dialog_convert_new_inspection)
                };
            }
            else
            {
                options = new CharSequence[] {
                    getResources().getString(R.string.words_download)
                };
            }
        }
        else
        {
            // Number of other reports this report can be transferred to
            int count = 0;
            try
            {
                // Counts the distinct target titles among this report's transfer mappings; a query
                // error leaves the count at 0, so no transfer entry is offered.
                count = Integer.parseInt(getHelper().getReportTransferDao().queryForAllRaw("SELECT COUNT( DISTINCT TransferReportTitle ) FROM reporttransfer WHERE ReportID = '" + al_searchList.get(Position).getReportID() + "'").getResults().get(0)[0]);
            }
            catch (SQLException e)
            {
                if (InspectionActivity.IS_DEV) { Log.e("SQL", "Accessing the ReportTransfer table failed see error to follow."); }
                e.printStackTrace();
            }
    
            if (count > 0)
            {
                if (al_searchList.get(Position).getReportStageOptions() == null || al_searchList.get(Position).getReportStageOptions().length == 0)
                {
                    options = new CharSequence[] {
                        getResources().getString(R.string.words_open),
                        getResources().getString(R.string.words_delete),
                        getResources().getString(R.string.words_convert),
                        getResources().getString(R.string.transfer_report_new)
                    };
                }
                else if (al_searchList.get(Position).getReportStageOptions().length > 0)
                {
                    // Four fixed entries plus one per stage. Example: stage options ["Draft",
                    // "Final"] give Open, Delete, Convert, Transfer, "Change to Draft", "Change to
                    // Final", and entry i maps to stage name i - 4.
                    options = new CharSequence[4 + al_searchList.get(Position).getReportStageOptions().length];

                    options[0] = getResources().getString(R.string.words_open);
                    options[1] = getResources().getString(R.string.words_delete);
                    options[2] = getResources().getString(R.string.words_convert);
                    options[3] = getResources().getString(R.string.transfer_report_new);

                    for (int i = 4; i < options.length; i++)
                    {
                        options[i] = "Change to " + al_searchList.get(Position).getReportStageOptions()[i - 4];
                    }
                }
            }
            else
            {
                if (al_searchList.get(Position).getReportStageOptions() == null || al_searchList.get(Position).getReportStageOptions().length == 0)
                {
                    options = new CharSequence[] {
                        getResources().getString(R.string.words_open),
                        getResources().getString(R.string.words_delete),
                        getResources().getString(R.string.words_convert)
                    };
                }
                else if (al_searchList.get(Position).getReportStageOptions().length > 0)
                {
                    // Without transfer, stage entries start at index 3, so entry i maps to stage
                    // name i - 3.
                    options = new CharSequence[3 + al_searchList.get(Position).getReportStageOptions().length];
    
                    options[0] = getResources().getString(R.string.words_open);
                    options[1] = getResources().getString(R.string.words_delete);
                    options[2] = getResources().getString(R.string.words_convert);
    
                    for (int i = 3; i < options.length; i++)
                    {
                        options[i] = "Change to " + al_searchList.get(Position).getReportStageOptions()[i - 3];
                    }
                }
            }
        }

        final TextView tv_DeleteReport = (TextView) findViewById(R.id.tv_DeleteReport);
        tv_DeleteReport.setVisibility(View.GONE);
        btn_continue.setText(getResources().getString(R.string.words_continue));
        btn_continue.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.continue_triangle), null, null, null);
        btn_cancel.setText(getResources().getString(R.string.words_cancel));
        btn_cancel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_cross), null, null, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(Search.this);
        builder.setTitle(getResources().getString(R.string.words_options));
        final CharSequence[] finalOptions = options;
        // Choices are told apart by comparing the chosen label with resource strings, not by
        // index; a label matching none of them is treated as a stage entry.
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int Which)
            {
                // Uses the row's chosen date, so completed or exported rows show that date rather
                // than the creation date.
                final String SubTitle = getResources().getString(R.string.words_date) + ": " + al_searchList.get(Position).getReportDate().toLocaleString();
                // Open records ID, title and reference, reads the ManQ flag from the root element,
                // and takes the stage name from the row's options when the stage is above 0. The
                // copy boxes are ticked although they are hidden.
                if (finalOptions[Which].equals(getResources().getString(R.string.words_open)))
                {
                    final String ConfirmationText = getResources().getString(R.string.report_open) + ": " + al_searchList.get(Position).getReportID() + " " + al_searchList.get(Position).getReportTitle();
                    selectedReportID = al_searchList.get(Position).getReportID();
                    ReportTitle = al_searchList.get(Position).getReportTitle();
                    ReportReference = al_searchList.get(Position).getReportReference();

                    String ManQ = al_searchList.get(Position).getManQOptions();
                    if (!TextUtils.isEmpty(ManQ))
                    {
                        XmlPullParser xpp = Xml.newPullParser();

                        try
                        {
                            xpp.setInput(new StringReader(ManQ));

                            xpp.nextTag();
                            if (xpp.getName().equals("ManQ"))
                            {
                                isManQ = "True".equals(xpp.getAttributeValue("", "Enabled"));
                            }
                        }
                        catch (XmlPullParserException | IOException e) { }
                    }

                    tv_confirmation.setText(ConfirmationText);
                    tv_subTextConf.setText(SubTitle);
                    CurrentOperation = Operation.OPEN;

                    ReportStage = al_searchList.get(Position).getReportStage();
                    if (ReportStage > 0)
                    {
                        // ReportStage is 1-based, so stage 1 takes options[0].
                        ReportStageName = al_searchList.get(Position).getReportStageOptions()[ReportStage - 1];
                    }

                    cb_copyAnswers.setChecked(true);
                    cb_copyPhotos.setChecked(true);
                    cb_copyActionLog.setChecked(true);
                    vf.setDisplayedChild(2);
                }
                else if (finalOptions[Which].equals(getResources().getString(R.string.words_delete)))
                {
                    // Delete marks the panel with a red line and the warning label, clears title
                    // and reference so myFinish after the delete returns empty strings, and turns
                    // Continue into Delete and Cancel into Back.
                    View v = findViewById(R.id.ll_s_confirmation);
                    v.setBackgroundResource(R.drawable.red_line);
                    tv_DeleteReport.setVisibility(View.VISIBLE);

                    final String ConfirmationText = getResources().getString(R.string.message_delete_confirm_colon) + al_searchList.get(Position).getReportID() + " " + al_searchList.get(Position).getReportTitle();
                    selectedReportID = al_searchList.get(Position).getReportID();
                    ReportTitle = "";
                    ReportReference = "";
                    tv_confirmation.setText(ConfirmationText);
                    tv_subTextConf.setText(SubTitle);
                    btn_continue.setText(getResources().getString(R.string.words_delete));
                    btn_continue.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_cross), null, null, null);
                    btn_cancel.setText(" " + getResources().getString(R.string.words_back));
                    btn_cancel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.left_arrow), null, null, null);
                    CurrentOperation = Operation.DELETE;
                    vf.setDisplayedChild(2);
                }
                else if (finalOptions[Which].equals(getResources().getString(R.string.words_convert)))
                {
                    // Convert shows the copy boxes and ticks all three. For "WA" and "Warehouse
                    // Audit" the answers box is hidden but stays ticked, and convertReport reads
                    // isChecked, not visibility.
                    final String ConfirmationText = getResources().getString(R.string.report_convert) + ": " + al_searchList.get(Position).getReportID() + " " + al_searchList.get(Position).getReportTitle();

                    cb_copyPhotos.setVisibility(View.VISIBLE);
                    cb_copyAnswers.setVisibility(al_searchList.get(Position).getReportTitle().equals("WA") || al_searchList.get(Position).getReportTitle().equals("Warehouse Audit") ? View.GONE : View.VISIBLE);
                    cb_copyActionLog.setVisibility(View.VISIBLE);

                    cb_copyAnswers.setChecked(true);
                    cb_copyPhotos.setChecked(true);
                    cb_copyActionLog.setChecked(true);
                    
                    // For this title, photos and answers are hidden and unticked, leaving only the
                    // action log as a choice.
                    if (al_searchList.get(Position).getReportTitle().equals("Site Inspection Report - V3"))
                    {
                        cb_copyPhotos.setVisibility(View.GONE);
                        cb_copyAnswers.setVisibility(View.GONE);
                        cb_copyPhotos.setChecked(false);
                        cb_copyAnswers.setChecked(false);
                        cb_copyActionLog.setChecked(true);
                    }
                    
                    selectedReportID = al_searchList.get(Position).getReportID();
                    ReportTitle = al_searchList.get(Position).getReportTitle();

                    // Here the parser walks events until a start tag named ManQ at any depth,
                    // where the Open branch checks only the root element; getAttributeValue(null,
                    // ...) matches the attribute in any namespace.
                    String ManQ = al_searchList.get(Position).getManQOptions();
                    if (ManQ != null && ManQ.length() > 0)
                    {
                        try
                        {
                            XmlPullParser xpp = Xml.newPullParser();
                            xpp.setInput(new StringReader(ManQ));

                            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT)
                            {
                                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("ManQ"))
                                {
                                    isManQ = "True".equals(xpp.getAttributeValue(null, "Enabled"));
                                    break;
                                }
                                xpp.next();
                            }
                        }
                        catch (XmlPullParserException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    tv_confirmation.setText(ConfirmationText);
                    tv_subTextConf.setText(SubTitle);
                    CurrentOperation = Operation.CONVERT;
                    ReportStage = al_searchList.get(Position).getReportStage();
                    if (ReportStage > 0)
                    {
                        ReportStageName = al_searchList.get(Position).getReportStageOptions()[ReportStage - 1];
                    }
                    vf.setDisplayedChild(2);
                }
                else if (finalOptions[Which].equals(getResources().getString(R.string.transfer_report_new)))
                {
                    // Transfer lists the distinct target titles for this report in a second menu.
                    // Picking one stores TransferTemplateName and shows the confirmation; Back
                    // reopens the first menu by calling SearchOptions again. With no titles,
                    // nothing is shown.
                    try
                    {
                        List<String[]> titles = getHelper().getReportTransferDao().queryForAllRaw("SELECT DISTINCT TransferReportTitle FROM ReportTransfer WHERE ReportID = '" + al_searchList.get(Position).getReportID() + "'").getResults();

                        final CharSequence[] transferTitles = new CharSequence[titles.size()];
                        for (int i = 0; i < titles.size(); i++)
                        {
                            transferTitles[i] = titles.get(i)[0];
                        }

                        if (transferTitles.length > 0)
                        {
                            final String ConfirmationText = getResources().getString(R.string.report_convert) + ": " + al_searchList.get(Position).getReportID() + " " + al_searchList.get(Position).getReportTitle();
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(Search.this);
                            builder2.setTitle(getResources().getString(R.string.transfer_to));
                            builder2.setItems(transferTitles, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    CurrentOperation = Operation.TRANSFER;
                                    selectedReportID = al_searchList.get(Position).getReportID();
                                    // The chosen title drives both the template lookup and the
                                    // mapping filter of the transfer case.
                                    TransferTemplateName = transferTitles[which].toString();
                                    tv_confirmation.setText(ConfirmationText);
                                    tv_subTextConf.setText(SubTitle);
                                    cb_copyAnswers.setChecked(true);
                                    cb_copyPhotos.setChecked(true);
                                    cb_copyActionLog.setChecked(true);
                                    vf.setDisplayedChild(2);
                                }
                            });

                            builder2.setNegativeButton(getResources().getString(R.string.words_back), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    SearchOptions(Position);
                                }
                            });

                            builder2.create().show();
                        }
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (finalOptions[Which].equals(getResources().getString(R.string.words_download)))
                {
                    // Download, offered for online rows, records the row as Open does and sets up
                    // the confirmation for a DOWNLOAD.
                    final String ConfirmationText = getResources().getString(R.string.report_download) + ": " + al_searchList.get(Position).getReportID() + " " + al_searchList.get(Position).getReportTitle();
                    selectedReportID = al_searchList.get(Position).getReportID();
                    ReportTitle = al_searchList.get(Position).getReportTitle();
                    ReportReference = al_searchList.get(Position).getReportReference();

                    String ManQ = al_searchList.get(Position).getManQOptions();
                    if (ManQ != null && ManQ.length() > 0)
                    {
                        try
                        {
                            XmlPullParser xpp = Xml.newPullParser();
                            xpp.setInput(new StringReader(ManQ));

                            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT)
                            {
                                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("ManQ"))
                                {
                                    isManQ = "True".equals(xpp.getAttributeValue(null, "Enabled"));
                                    break;
                                }
                                xpp.next();
                            }
                        }
                        catch (XmlPullParserException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    tv_confirmation.setText(ConfirmationText);
                    tv_subTextConf.setText(SubTitle);
                    CurrentOperation = Operation.DOWNLOAD;
                    ReportStage = al_searchList.get(Position).getReportStage();
                    if (ReportStage > 0)
                    {
                        ReportStageName = al_searchList.get(Position).getReportStageOptions()[ReportStage - 1];
                    }
                    cb_copyAnswers.setChecked(true);
                    cb_copyPhotos.setChecked(true);
                    cb_copyActionLog.setChecked(true);
                    vf.setDisplayedChild(2);
                }
                else if (finalOptions[Which].equals(getResources().getString(R.string.dialog_convert_new_inspection)))
                {
                    // Online convert mirrors local convert without the V3 case, since the online
                    // menu does not offer this entry for that title.
                    final String ConfirmationText = getResources().getString(R.string.report_convert) + ": " + al_searchList.get(Position).getReportID() + " " + al_searchList.get(Position).getReportTitle();

                    cb_copyPhotos.setVisibility(View.VISIBLE);
                    cb_copyAnswers.setVisibility(al_searchList.get(Position).getReportTitle().equals("WA") || al_searchList.get(Position).getReportTitle().equals("Warehouse Audit") ? View.GONE : View.VISIBLE);
                    cb_copyActionLog.setVisibility(View.VISIBLE);
                    
                    selectedReportID = al_searchList.get(Position).getReportID();
                    ReportTitle = al_searchList.get(Position).getReportTitle();

                    String ManQ = al_searchList.get(Position).getManQOptions();
                    if (ManQ != null && ManQ.length() > 0)
                    {
                        try
                        {
                            XmlPullParser xpp = Xml.newPullParser();
                            xpp.setInput(new StringReader(ManQ));

                            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT)
                            {
                                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("ManQ"))
                                {
                                    isManQ = "True".equals(xpp.getAttributeValue(null, "Enabled")) || false;
                                    break;
                                }
                                xpp.next();
                            }
                        }
                        catch (XmlPullParserException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    tv_confirmation.setText(ConfirmationText);
                    tv_subTextConf.setText(SubTitle);
                    CurrentOperation = Operation.CONVERT_ONLINE;
                    ReportStage = al_searchList.get(Position).getReportStage();
                    if (ReportStage > 0)
                    {
                        ReportStageName = al_searchList.get(Position).getReportStageOptions()[ReportStage - 1];
                    }

                    cb_copyAnswers.setChecked(true);
                    cb_copyPhotos.setChecked(true);
                    cb_copyActionLog.setChecked(true);
                    vf.setDisplayedChild(2);
                }
                else if (al_searchList.get(Position).getReportStageOptions() != null)
                {
                    // A stage entry: the loop finds the stage whose "Change to " label matches,
                    // stores stage number i + 1 and its name, and sets both oldReportID and
                    // selectedReportID to this row's ID.
                    if (al_searchList.get(Position).getReportStageOptions().length > 0)
                    {
                        for (int i = 0; i < al_searchList.get(Position).getReportStageOptions().length; i++)
                        {
                            if (finalOptions[Which].equals("Change to " + al_searchList.get(Position).getReportStageOptions()[i]))
                            {
                                oldReportID = al_searchList.get(Position).getReportID();
                                ReportStage = i + 1;
                                ReportStageName = al_searchList.get(Position).getReportStageOptions()[i];

                                final String ConfirmationText = getResources().getString(R.string.report_open) + ": " + al_searchList.get(Position).getReportID() + " " + al_searchList.get(Position).getReportTitle();
                                selectedReportID = al_searchList.get(Position).getReportID();
                                ReportTitle = al_searchList.get(Position).getReportTitle();
                                ReportReference = al_searchList.get(Position).getReportReference();

                                String ManQ = al_searchList.get(Position).getManQOptions();
                                if (ManQ != null && ManQ.length() > 0)
                                {
                                    try
                                    {
                                        XmlPullParser xpp = Xml.newPullParser();
                                        xpp.setInput(new StringReader(ManQ));

                                        while (xpp.getEventType() != XmlPullParser.END_DOCUMENT)
                                        {
                                            if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("ManQ"))
                                            {
                                                isManQ = "True".equals(xpp.getAttributeValue(null, "Enabled"));
                                                break;
                                            }
                                            xpp.next();
                                        }
                                    }
                                    catch (XmlPullParserException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                tv_confirmation.setText(ConfirmationText);
                                tv_subTextConf.setText(SubTitle);
                                CurrentOperation = Operation.TRANSFER_REPORT_STAGE;
                                vf.setDisplayedChild(2);
                            }
                        }
                    }
                }
            }
        });
        // Cancel only closes the menu.
        builder.setNegativeButton(getResources().getString(R.string.words_cancel), null);

        AlertDialog ad = builder.create();
        ad.show();

        // setCompoundDrawables needs explicit bounds, hence the 28 by 28 Rect; getButton is called
        // after show(), once the dialog's buttons exist.
        Drawable img = getResources().getDrawable(R.drawable.red_cross);
        img.setBounds(new Rect(0, 0, 28, 28));

        Button btn = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
        btn.setCompoundDrawables(img, null, null, null);
    }

    /**
     * Points the main adapter at al_searchList, sets selectable so the next getView inflates a
     * fresh row layout, attaches the adapter again so the ListView rebuilds its rows, and shows
     * the result list.
     */
    private void SetSearchResultsView()
    {
        if (al_searchList != null)
        {
            SearchResultsList.selectable = true;
            SearchResultsList.items = al_searchList;
            lv.setAdapter(SearchResultsList);
        }
        
        vf.setDisplayedChild(1);
    }
    
    /**
     * Row adapter for the main result list and for the read-only list inside the bulk-delete
     * dialog. checked and checkedCount hold tick state; checked is indexed by row position and may
     * be null or empty, in which case rows get no checkbox.
     */
    private class ResultsAdapter extends BaseAdapter
    {
        /**
         * When true, the next getView call inflates a new view even if a recycled one is offered;
         * that call then sets it back to false.
         */
        public boolean selectable;
        List<SearchListStructure> items;
        boolean[] checked;
        /**
         * Read-only lists ignore row taps, get a white background, and leave Select All and the
         * delete button alone.
         */
        boolean readOnly = false;
        int checkedCount = 0;

        @Override
        public int getCount()
        {
            return items != null ? items.size() : -1;
        }

        @Override
        public Object getItem(final int i)
        {
            // Returns the position itself; row data is read from items or al_searchList instead.
            return i;
        }

        @Override
        public long getItemId(final int i)
        {
            return i;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent)
        {
            ResultViewHolder holder;

            // Recycled view: its holder is reused, and the checkbox reference is dropped when
            // there are no flags so no checkbox gets bound.
            if (!this.selectable && view != null)
            {
                holder = (ResultViewHolder) view.getTag();

                if (checked == null || checked.length == 0)
                {
                    holder.checkBox = null;
                }
            }
            else
            {
                // Local results use the layout with a checkbox; online results use a row layout
                // without one.
                if (sp_database.getSelectedItem().equals("Local"))
                    view = LayoutInflater.from(Search.this).inflate(R.layout.list_item_checkbox, null);
                else
                    view = LayoutInflater.from(Search.this).inflate(R.layout.inspection_beg_section_row, null);

                holder = new ResultViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.tv_title);
                holder.subtextView = (TextView) view.findViewById(R.id.tv_subtext);

                if (readOnly)
                {
                    view.setBackgroundColor(getResources().getColor(R.color.white));
                }
    
                if (sp_database.getSelectedItem().equals("Local"))
                {
                    // The checkbox is looked up only for local results that have flags; otherwise
                    // holder.checkBox stays null.
                    if (checked != null && checked.length > 0)
                    {
                        holder.checkBox = (CheckBox) view.findViewById(R.id.cb_search_result);
                    }
                }

                view.setTag(holder);

                selectable = false;
            }

            // Text and subtext are the strings prebuilt when the row was created.
            if (holder.titleView != null) { holder.titleView.setText(items.get(position).getText()); }
            if (holder.subtextView != null) { holder.subtextView.setText(items.get(position).getSubtext()); }

            if (sp_database.getSelectedItem().equals("Local"))
            {
                if (holder.checkBox != null)
                {
                    // Guards against a flags array shorter than the item list.
                    if (position < checked.length)
                    {
                        holder.checkBox.setChecked(checked[position]);
    
                        if (InspectionActivity.IS_DEV)
                            Log.i("Testing", "position is " + position + " and showAll_CheckBoxes length is " + checked.length);
    
                        // A new listener is attached on every bind, capturing this position. It
                        // sets the flag and moves checkedCount by one; in the main list it then
                        // ticks Select All exactly when the count equals al_searchList.size() and
                        // shows the delete button while the count is above zero.
                        holder.checkBox.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(final View v)
                            {
                                boolean isChecked = ((CheckBox) v).isChecked();
    
                                checked[position] = isChecked;
    
                                if (isChecked)
                                {
                                    checkedCount++;
                                }
                                else
                                {
                                    checkedCount--;
                                }
    
                                if (!readOnly)
                                {
                                    if (checkedCount < al_searchList.size())
                                    {
                                        cb_SelectAll.setChecked(false);
                                    }
                                    else if (checkedCount == al_searchList.size())
                                    {
                                        cb_SelectAll.setChecked(true);
                                    }
        
                                    if (checkedCount > 0)
                                    {
                                        btn_ShowAll_Delete.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        btn_ShowAll_Delete.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // Tapping a row of the main list records its position and opens the options menu;
            // read-only rows do nothing.
            view.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (!readOnly)
                    {
                        selectedListItem = position;

                        SearchOptions(position);
                    }
                }
            });

            return view;
        }

        private class ResultViewHolder
        {
            TextView titleView, subtextView;
            CheckBox checkBox;
        }
    }

    /**
     * Asks the server for report headers and turns them into result rows; the parameters are
     * search type and text. onPreExecute empties the list and shows a progress dialog whose
     * dismissal cancels the task; rows are built in the background into results and copied into
     * al_searchList only in onSearchResult.
     */
    private class SearchOnlineTask extends AsyncTask<String, SoapObject, String>
    {
        private ProgressDialog progressDialog;
        private ArrayList<SearchListStructure> results = new ArrayList<SearchListStructure>();

        @Override
        protected void onPreExecute()
        {
            final SearchOnlineTask task = this;

            // Emptied here on the UI thread, so the visible list is blank while the request runs.
            al_searchList.clear();
            SearchResultsList.notifyDataSetChanged();

            progressDialog = new ProgressDialog(Search.this);
            progressDialog.setMessage(getResources().getString(R.string.words_searching) + "...");
            // Dismissing the progress dialog, for example with Back, cancels this task.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (InspectionActivity.IS_DEV)
                        Log.i("Testing", "In Search SearchOnline onDismiss of " + "ProgressDialog");

                    if (task != null)
                    {
                        task.cancel(true);
                    }
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            return searchInBackground(params);
        }

        protected String searchInBackground(String... params)
        {
            // Rows are gathered here, off the UI thread, and shown by onSearchResult.
            results.clear();

            String res = "ok";

            // The request carries the user name and password from InspectionActivity, the search
            // type and text, and IsTemplate false.
            SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, ConnectionsTable.WEBSITE_METHOD_GET_REPORT_HEADER_DATA);
            request.addProperty("UN", InspectionActivity.USER_NAME);
            request.addProperty("PW", InspectionActivity.USER_PASSWORD);
            request.addProperty("SearchType", params[0]);
            request.addProperty("SearchText", params[1]);
            request.addProperty("IsTemplate", false);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 encode the request in the form ASP.NET web services expect.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            // When already cancelled, the network call is skipped and "ok" is returned with no
            // rows.
            if (!isCancelled())
            {
                try
                {
                    String server = ConnectionsTable.ServerAddress;
                    // Dev builds use a fixed local server address instead of the configured one.
                    if (InspectionActivity.IS_DEV)
                    {
                        server = "http://192.168.1.9:5000";
                    }
    
                    if (!server.startsWith("http://"))
                    {
                        HttpsTransportSE transport = new HttpsTransportSE(server, 443, "/Service.asmx", 60000);
                        transport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_REPORT_HEADER_DATA, soapEnvelope);
                    }
                    else
                    {
                        HttpTransportSE transport = new HttpTransportSE(server + "/Service.asmx", 60000);
                        transport.call(ConnectionsTable.WEBSITE_NAMESPACE + ConnectionsTable.WEBSITE_METHOD_GET_REPORT_HEADER_DATA, soapEnvelope);
                    }
                    
                    if (!isCancelled())
                    {
                        // Property 0 of the response is a JSON array of ReportHeader objects,
                        // parsed by Gson with DateDeserializer handling Date fields.
                        SoapObject SearchResult = ((SoapObject) soapEnvelope.getResponse());
            
                        GsonBuilder gsonb = new GsonBuilder();
                        gsonb.registerTypeAdapter(Date.class, new DateDeserializer());
                        Gson gson = gsonb.create();
            
                        java.lang.reflect.Type reportListing = new TypeToken<List<ReportHeader>>()
                        {
                        }.getType();
                        List<ReportHeader> ReportList = gson.fromJson(SearchResult.getProperty(0).toString(), reportListing);
            
                        for (int i = 0; i < ReportList.size(); i++)
                        {
                            // getYear() counts from 1900, so only years after 2009 pass. Example:
                            // a completed date in 2005 counts as absent and the exported date is
                            // tried next; the created-date branch has no such check.
                            if (ReportList.get(i).CompletedDateTime != null && ReportList.get(i).CompletedDateTime.getYear() + 1900 > 2009)
                            {
                                results.add(new SearchListStructure
                                        (ReportList.get(i).ReportID,
                                                ReportList.get(i).ReportTitle,
                                                ReportList.get(i).ReportReference,
                                                ReportList.get(i).CompletedDateTime,
                                                (byte) 2,
                                                ReportList.get(i).ManQOptions,
                                                ReportList.get(i).ReportID + " " + ReportList.get(i).ReportTitle + " - " + getResources().getString(R.string.report_reference_colon) + ReportList.get(i).ReportReference,
                                                getResources().getString(R.string.date_completed_colon) + ReportList.get(i).CompletedDateTime.toLocaleString(),
                                                ReportList.get(i).ReportStage,
                                                ReportList.get(i).ReportStageOptions));
                            }
                            else if (ReportList.get(i).ExportedDateTime != null && ReportList.get(i).ExportedDateTime.getYear() + 1900 > 2009)
                            {
                                results.add(new SearchListStructure
                                        (ReportList.get(i).ReportID,
                                                ReportList.get(i).ReportTitle,
                                                ReportList.get(i).ReportReference,
                                                ReportList.get(i).ExportedDateTime,
                                                (byte) 1,
                                                ReportList.get(i).ManQOptions,
                                                ReportList.get(i).ReportID + " " + ReportList.get(i).ReportTitle + " - " + getResources().getString(R.string.report_reference_colon) + ReportList.get(i).ReportReference,
                                                getResources().getString(R.string.date_exported_colon) + ReportList.get(i).ExportedDateTime.toLocaleString(),
                                                ReportList.get(i).ReportStage,
                                                ReportList.get(i).ReportStageOptions));
                            }
                            else
                            {
                                results.add(new SearchListStructure
                                        (ReportList.get(i).ReportID,
                                                ReportList.get(i).ReportTitle,
                                                ReportList.get(i).ReportReference,
                                                ReportList.get(i).LocalCreatedDateTime,
                                                (byte) 0,
                                                ReportList.get(i).ManQOptions,
                                                ReportList.get(i).ReportID + " " + ReportList.get(i).ReportTitle + " - " + getResources().getString(R.string.report_reference_colon) + ReportList.get(i).ReportReference,
                                                getResources().getString(R.string.date_created_colon) + ReportList.get(i).LocalCreatedDateTime.toLocaleString(),
                                                ReportList.get(i).ReportStage,
                                                ReportList.get(i).ReportStageOptions));
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any failure, network or parsing, returns the exception text, which
                    // onSearchResult shows in an ErrorDialog.
                    return e.toString();
                }
            }
            
            return res;
        }

        @Override
        protected void onPostExecute(String result)
        {
            onSearchResult(result);
        }

        /**
         * Dismisses the progress dialog, then shows rows only if the task was not cancelled and
         * the result is "ok".
         */
        protected void onSearchResult(String result)
        {
            if (progressDialog.isShowing()) { progressDialog.dismiss(); }

            if (!isCancelled())
            {
                if (result.equals("ok"))
                {
                    // al_searchList was emptied in onPreExecute, so only this search's rows are
                    // added.
                    al_searchList.addAll(results);
                    SearchResultsList.checked = new boolean[al_searchList.size()];

                    // With rows, Select All is unticked and the delete button hidden; with none,
                    // both are removed.
                    if (SearchResultsList.checked.length > 0)
                    {
                        cb_SelectAll.setChecked(false);
                        btn_ShowAll_Delete.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        cb_SelectAll.setVisibility(View.GONE);
                        btn_ShowAll_Delete.setVisibility(View.GONE);
                    }
                    
                    SetSearchResultsView();

                    SearchResultsList.notifyDataSetChanged();
                }
                else { new ErrorDialog(Search.this, result); }
            }
        }

        @Override
        public void onCancelled()
        {
            if (InspectionActivity.IS_DEV) { Log.i("Testing", "SearchOnline" + " isCancelled is " + this.isCancelled()); }

            if (progressDialog.isShowing()) { progressDialog.dismiss(); }
            if (searchOnlineTask == this) { searchOnlineTask = null; }
        }
    }

    /**
     * Runs convertReport behind a progress dialog the user cannot dismiss. myFinish runs only
     * after success; an error is shown in an ErrorDialog.
     */
    private class ConvertReportTask extends AsyncTask<String, String, String>
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(Search.this);
            progressDialog.setMessage(getResources().getString(R.string.dialog_report_converting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            return convertInBackground(params);
        }

        /**
         * convertReport reads the copy checkboxes, selectedReportID, ReportTitle and
         * ReportReference from this background thread; all of them are set before the task starts.
         */
        protected String convertInBackground(String... params)
        {
            return convertReport();
        }

        @Override
        protected void onPostExecute(String result)
        {
            onConvertDone(result);
        }

        /**
         * On success selectedReportID already holds the new report's ID, which myFinish returns.
         */
        protected void onConvertDone(String result)
        {
            if (progressDialog.isShowing()) { progressDialog.dismiss(); }

            if (!result.equals("ok"))
            {
                new ErrorDialog(Search.this, result);
            }
            else
            {
                myFinish();
            }
        }
    }

    /**
     * Copies the report selectedReportID into a new report carrying the reference from the dialog.
     * Structure rows are copied unchanged; answers, photos and the action log follow the
     * checkboxes, the report title and per-item SubQuestionXML properties, and enabled ManQ blocks
     * are re-checked against the copied answers. Returns "ok" after setting selectedReportID to
     * the new ID, or the exception text.
     */
    private String convertReport()
    {
        int NewReportID = CreateReport.getNewReportID(getHelper(), Search.this);
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            Dao<ReportHeader, Object> ReportHeaderDao = getHelper().getReportHeaderDao();
            QueryBuilder<ReportHeader, Object> qbReportHeader = ReportHeaderDao.queryBuilder();
            qbReportHeader.where().eq("ReportID", selectedReportID);
            qbReportHeader.limit(1);
            // If the source header is missing, get(0) throws and the exception text is returned.
            List<ReportHeader> OldReport = ReportHeaderDao.query(qbReportHeader.prepare());

            ReportHeader NewReport = new ReportHeader();
            NewReport.ReportHeaderID = CreateReport.getReportHeaderID(Search.this, getHelper());
            NewReport.ReportID = NewReportID;
            NewReport.ReportTitle = OldReport.get(0).ReportTitle;
            NewReport.ReportDisplayTitle = OldReport.get(0).ReportDisplayTitle;
            NewReport.IsTemplate = false;
            NewReport.LocalCreatedDateTime = new Date();
            NewReport.ReportReference = ReportReference;
            NewReport.IsLandscape = OldReport.get(0).IsLandscape;
            NewReport.ShowReportHeading = OldReport.get(0).ShowReportHeading;
            NewReport.ShowReference = OldReport.get(0).ShowReference;
            NewReport.SignatureStyle = OldReport.get(0).SignatureStyle;
            NewReport.LogoPosition = OldReport.get(0).LogoPosition;
            NewReport.PhotosAtEnd = OldReport.get(0).PhotosAtEnd;
            NewReport.DrawingsAtEnd = OldReport.get(0).DrawingsAtEnd;
            NewReport.ShowSignatureTitle = OldReport.get(0).ShowSignatureTitle;
            NewReport.ReportTitleAlignment = OldReport.get(0).ReportTitleAlignment;
            NewReport.CategoryAlignment = OldReport.get(0).CategoryAlignment;
            NewReport.CategoryDescriptionAlignment = OldReport.get(0).CategoryDescriptionAlignment;
            NewReport.SectionAlignment = OldReport.get(0).SectionAlignment;
            NewReport.SectionDescriptionAlignment = OldReport.get(0).SectionDescriptionAlignment;
            NewReport.PhotoColumns = OldReport.get(0).PhotoColumns;
            NewReport.SigOptions = OldReport.get(0).SigOptions;
            NewReport.ManQOptions = OldReport.get(0).ManQOptions;

            if (!TextUtils.isEmpty(NewReport.ManQOptions))
            {
                XmlPullParser xpp = Xml.newPullParser();

                try
                {
                    xpp.setInput(new StringReader(NewReport.ManQOptions));

                    xpp.nextTag();
                    if (xpp.getName().equals("ManQ"))
                    {
                        isManQ = "True".equals(xpp.getAttributeValue("", "Enabled"));
                    }
                }
                catch (XmlPullParserException | IOException e) { }
            }

            NewReport.BaseDataOptions = OldReport.get(0).BaseDataOptions;
            NewReport.ReportStage = OldReport.get(0).ReportStage;
            NewReport.ReportStageOptions = OldReport.get(0).ReportStageOptions;
            ReportHeaderDao.create(NewReport);

            Dao<ReportCategories, Object> ReportCategoriesDao = getHelper().getReportCategoriesDao();
            QueryBuilder<ReportCategories, Object> qbReportCategories = ReportCategoriesDao.queryBuilder();
            qbReportCategories.where().eq("ReportID", selectedReportID);
            List<ReportCategories> ReportCategoriesList = ReportCategoriesDao.query(qbReportCategories.prepare());

            Dao<ReportSectionColumns, Object> ReportSectionColumnsDao = getHelper().getReportSectionColumnsDao();
            QueryBuilder<ReportSectionColumns, Object> qbReportSectionColumns = ReportSectionColumnsDao.queryBuilder();
            qbReportSectionColumns.where().eq("ReportID", selectedReportID);
            List<ReportSectionColumns> ReportSectionColumnsList = ReportSectionColumnsDao.query(qbReportSectionColumns.prepare());

            Dao<ReportSections, Object> ReportSectionsDao = getHelper().getReportSectionsDao();
            QueryBuilder<ReportSections, Object> qbReportSections = ReportSectionsDao.queryBuilder();
            qbReportSections.where().eq("ReportID", selectedReportID);
            List<ReportSections> ReportSectionsList = ReportSectionsDao.query(qbReportSections.prepare());

            Dao<ReportItemHeader, Object> ReportItemHeaderDao = getHelper().getReportItemHeaderDao();
            QueryBuilder<ReportItemHeader, Object> qbReportItemHeader = ReportItemHeaderDao.queryBuilder();
            qbReportItemHeader.where().eq("ReportID", selectedReportID);
            List<ReportItemHeader> ReportItemHeaderList = ReportItemHeaderDao.query(qbReportItemHeader.prepare());

            // Writes go through a separate handle on INSPECTIONDATA.db; reads stay on the ORM
            // helper.
            db = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);

            for (int i = 0; i < ReportCategoriesList.size(); i++)
            {
                ContentValues Categories = new ContentValues();
                Categories.put("ReportID", NewReportID);
                Categories.put("CategoryNumber", ReportCategoriesList.get(i).CategoryNumber);
                Categories.put("CategoryName", ReportCategoriesList.get(i).CategoryName);
                Categories.put("CategoryPosition", ReportCategoriesList.get(i).CategoryPosition);
                Categories.put("OnNewPage", ReportCategoriesList.get(i).OnNewPage);
                Categories.put("ShowCategoryTitle", ReportCategoriesList.get(i).ShowCategoryTitle);
                Categories.put("CategoryDescription", ReportCategoriesList.get(i).CategoryDescription);
                Categories.put("StopNewPageForFirstSection", ReportCategoriesList.get(i).StopNewPageForFirstSection);
                Categories.put("MandatorySections", ReportCategoriesList.get(i).MandatorySections);
                db.insert("ReportCategories", null, Categories);
            }

            for (int i = 0; i < ReportSectionColumnsList.size(); i++)
            {
                ContentValues SectionColumns = new ContentValues();
                SectionColumns.put("ReportID", NewReportID);
                SectionColumns.put("SectionNumber", ReportSectionColumnsList.get(i).SectionNumber);
                SectionColumns.put("LayoutTitle", ReportSectionColumnsList.get(i).LayoutTitle);
                SectionColumns.put("FieldName", ReportSectionColumnsList.get(i).FieldName);
                SectionColumns.put("FieldType", ReportSectionColumnsList.get(i).FieldType);
                SectionColumns.put("FieldPosition", ReportSectionColumnsList.get(i).FieldPosition);
                SectionColumns.put("FieldOptions", ReportSectionColumnsList.get(i).FieldOptions);
                SectionColumns.put("SubQuestionXML", ReportSectionColumnsList.get(i).SubQuestionXML);
                SectionColumns.put("GuidanceNotes", ReportSectionColumnsList.get(i).GuidanceNotes);
                SectionColumns.put("ParentSubQPos", ReportSectionColumnsList.get(i).ParentSubQPos);
                db.insert("ReportSectionColumns", null, SectionColumns);
            }

            for (int i = 0; i < ReportSectionsList.size(); i++)
            {
                ContentValues Sections = new ContentValues();
                Sections.put("ReportID", NewReportID);
                Sections.put("CategoryNumber", ReportSectionsList.get(i).CategoryNumber);
                Sections.put("SectionNumber", ReportSectionsList.get(i).SectionNumber);
                Sections.put("SectionName", ReportSectionsList.get(i).SectionName);
                Sections.put("ItemTitle", ReportSectionsList.get(i).ItemTitle);
                Sections.put("FieldCount", ReportSectionsList.get(i).FieldCount);
                Sections.put("ShowColumnHeadings", ReportSectionsList.get(i).ShowColumnHeadings);
                Sections.put("OnNewPage", ReportSectionsList.get(i).OnNewPage);
                Sections.put("ShowGridLines", ReportSectionsList.get(i).ShowGridLines);
                Sections.put("ShowSectionTitle", ReportSectionsList.get(i).ShowSectionTitle);
                Sections.put("ShowRefColumn", ReportSectionsList.get(i).ShowRefColumn);
                Sections.put("ShowPhotoRefColumn", ReportSectionsList.get(i).ShowPhotoRefColumn);
                Sections.put("SectionType", ReportSectionsList.get(i).SectionType);
                Sections.put("SectionDescription", ReportSectionsList.get(i).SectionDescription);
                Sections.put("SectionPosition", ReportSectionsList.get(i).SectionPosition);
                Sections.put("ColumnLayoutDownThenAcross", ReportSectionsList.get(i).ColumnLayoutDownThenAcross);
                Sections.put("ColumnHeadingsVertical", ReportSectionsList.get(i).ColumnHeadingsVertical);
                Sections.put("LargeColumnIndex", ReportSectionsList.get(i).LargeColumnIndex);
                Sections.put("MinDataHeight", ReportSectionsList.get(i).MinDataHeight);
                Sections.put("DictionaryListName", ReportSectionsList.get(i).DictionaryListName);
                Sections.put("Hidden", ReportSectionsList.get(i).Hidden);
                Sections.put("ItemRefOptions", ReportSectionsList.get(i).ItemRefOptions);
                Sections.put("ParentSectionNumber", ReportSectionsList.get(i).ParentSectionNumber);
                Sections.put("CalcIDIncrementOptions", ReportSectionsList.get(i).CalcIDIncrementOptions);
                Sections.put("CalcIDMaxValues", ReportSectionsList.get(i).CalcIDMaxValues);
                db.insert("ReportSections", null, Sections);
            }

            // PhotosToCopyIfOldReport holds item IDs from fixed sections for two report titles;
            // PhotosToCopyToNewActivity gathers items whose SubQuestionXML says photos are never
            // reset. Both decide which photos are copied when photo copying is not ticked.
            List<Integer> PhotosToCopyIfOldReport = new ArrayList<>();
            List<Integer> PhotosToCopyToNewActivity = new ArrayList<>();

            if (ReportTitle.equals("Site Inspection Report - V2"))
            {
                // A read-only connection to DATABASE_LOCATION is opened just for this query and
                // closed right after it.
                SQLiteDatabase db1 = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);

                String qry = "SELECT ItemID FROM ReportItemHeader WHERE ReportID = ? AND SectionNumber IN( ?, ?, ? )";
                String[] args = new String[]{String.valueOf(selectedReportID), "2", "3", "17"};

                cursor = db1.rawQuery(qry, args);
                while (cursor.moveToNext())
                {
                    PhotosToCopyIfOldReport.add(cursor.getInt(0));
                }

                cursor.close();
                db1.close();
            }
            else if (ReportTitle.equals("Site Inspection Report - V3"))
            {
                SQLiteDatabase db1 = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);

                String qry = "SELECT ItemID FROM ReportItemHeader WHERE ReportID = ? AND SectionNumber IN(?)";
                String[] args = new String[]{String.valueOf(selectedReportID), "2"};

                cursor = db1.rawQuery(qry, args);
                while (cursor.moveToNext())
                {
                    PhotosToCopyIfOldReport.add(cursor.getInt(0));
                }

                cursor.close();
                db1.close();
            }

            // Items are fetched per header ordered by SubQuestionPosition, so a cell's list
            // position is the CellPos used by this header's ManQ check.
            for (int i = 0; i < ReportItemHeaderList.size(); i++)
            {
                Dao<ReportItem, Object> ReportItemDao = getHelper().getReportItemDao();
                QueryBuilder<ReportItem, Object> qbReportItem = ReportItemDao.queryBuilder();
                qbReportItem.where().eq("ReportID", selectedReportID).and().eq("ItemID", ReportItemHeaderList.get(i).ItemID);
                qbReportItem.orderBy("SubQuestionPosition", true);
                List<ReportItem> ReportItemList = ReportItemDao.query(qbReportItem.prepare());

                for (int j = 0; j < ReportItemList.size(); j++)
                {
                    String Answer = "";
                    // The answer is copied when the answers box is ticked, when the field type is
                    // 34, or, for "Site Inspection Report - V2", when the item is in a listed
                    // section; otherwise it starts empty. SubQuestionXML properties may still
                    // change it.
                    if (cb_copyAnswers.isChecked() || ReportItemList.get(j).FieldType == 34 || (ReportTitle.equals("Site Inspection Report - V2") && PhotosToCopyIfOldReport.contains(ReportItemList.get(j).ItemID)))
                    {
                        Answer = ReportItemList.get(j).FieldAnswer;
                    }

                    ContentValues Items = new ContentValues();
                    Items.put("ReportID", NewReportID);
                    Items.put("ItemID", ReportItemList.get(j).ItemID);
                    Items.put("FieldName", ReportItemList.get(j).FieldName);
                    Items.put("FieldType", ReportItemList.get(j).FieldType);
                    Items.put("FieldOptions", ReportItemList.get(j).FieldOptions);
                    Items.put("SectionOptions", ReportItemList.get(j).SectionOptions);
                    Items.put("GuidanceNotes", ReportItemList.get(j).GuidanceNotes);
                    Items.put("ParentSubQPos", ReportItemList.get(j).ParentSubQPos);

                    // Properties children are read in order by their first attribute's value.
                    // NeverResetOnConvert restores the source answer; NeverResetPhotosOnConvert
                    // adds the item to the photo list once; the first ResetOnConvert whose text is
                    // "true" in any case empties the answer; after that, Answer properties have
                    // their text cleared. Example: Answer, ResetOnConvert=true, Answer clears only
                    // the second Answer, and a NeverResetOnConvert placed after the reset brings
                    // the answer back.
                    if (!TextUtils.isEmpty(ReportItemList.get(j).SubQuestionXML))
                    {
                        try
                        {
                            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(ReportItemList.get(j).SubQuestionXML.getBytes()));

                            if (document.getElementsByTagName("Properties").getLength() > 0)
                            {
                                NodeList question = document.getElementsByTagName("Properties").item(0).getChildNodes();

                                boolean foundChange = false;
                                for (int z = 0; z < question.getLength(); z++)
                                {
                                    if (question.item(z).getAttributes().item(0).getNodeValue().equals("NeverResetOnConvert"))
                                    {
                                        Answer = ReportItemList.get(j).FieldAnswer;
                                    }
                                    else if (question.item(z).getAttributes().item(0).getNodeValue().equals("NeverResetPhotosOnConvert"))
                                    {
                                        if (!PhotosToCopyToNewActivity.contains(ReportItemList.get(j).ItemID))
                                        {
                                            PhotosToCopyToNewActivity.add(ReportItemList.get(j).ItemID);
                                        }
                                    }
                                    else if (!foundChange && question.item(z).getAttributes().item(0).getNodeValue().equals("ResetOnConvert") && question.item(z).getTextContent().toLowerCase().equals("true"))
                                    {
                                        Answer = "";
                                        foundChange = true;
                                    }
                                    else if (foundChange && question.item(z).getAttributes().item(0).getNodeValue().equals("Answer"))
                                    {
                                        question.item(z).setTextContent("");
                                    }
                                }

                                // The edited document replaces SubQuestionXML without an XML
                                // declaration; if writing it fails, the original text is kept and
                                // the error only logged.
                                try
                                {
                                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                                    try
                                    {
                                        StreamResult res = new StreamResult(new ByteArrayOutputStream());
                                        transformer.transform(new DOMSource(document), res);
                                        ReportItemList.get(j).SubQuestionXML = new String(((ByteArrayOutputStream) res.getOutputStream()).toByteArray());
                                    }
                                    catch (TransformerException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                catch (TransformerConfigurationException e)
                                {
                                    e.printStackTrace();
                                }
                                catch (TransformerFactoryConfigurationError e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        catch (ParserConfigurationException e)
                        {
                            e.printStackTrace();
                        }
                        catch (SAXException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // The in-memory answer is updated too, because this header's ManQ check reads
                    // ReportItemList after the loop.
                    ReportItemList.get(j).FieldAnswer = Answer;
                    Items.put("FieldAnswer", Answer);
                    Items.put("SubQuestionXML", ReportItemList.get(j).SubQuestionXML);
                    Items.put("SubQuestionPosition", ReportItemList.get(j).SubQuestionPosition);
                    db.insert("ReportItem", null, Items);
                }
                
                ContentValues Header = new ContentValues();
                Header.put("ReportID", NewReportID);
                Header.put("CategoryNumber", ReportItemHeaderList.get(i).CategoryNumber);
                Header.put("SectionNumber", ReportItemHeaderList.get(i).SectionNumber);
                Header.put("ItemID", ReportItemHeaderList.get(i).ItemID);
                Header.put("ItemName", ReportItemHeaderList.get(i).ItemName);
                Header.put("SubText", ReportItemHeaderList.get(i).SubText);
                Header.put("ItemPosition", ReportItemHeaderList.get(i).ItemPosition);
                Header.put("IsConditional", ReportItemHeaderList.get(i).IsConditional);
                Header.put("PhotoPrompt", ReportItemHeaderList.get(i).PhotoPrompt);

                // Same ManQ re-check as the transfer path, but CellPos indexes this header's
                // ReportItemList directly, already ordered by SubQuestionPosition. Example:
                // answers "A", "", "C" with CellPos 1 listed set Answered to "False"; Answered is
                // never set to "True".
                if (!TextUtils.isEmpty(ReportItemHeaderList.get(i).ManQOptions))
                {
                    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(ReportItemHeaderList.get(i).ManQOptions.getBytes()));

                    Node ManQ = document.getElementsByTagName("ManQ").item(0);
                    if (ManQ.getAttributes().getNamedItem("Enabled").getNodeValue().equals("True"))
                    {
                        NodeList questionList = document.getElementsByTagName("ManQSubQs").item(0).getChildNodes();

                        boolean Finished = true;
                        for (int h = 0; h < questionList.getLength(); h++)
                        {
                            if (ReportItemList.get(Integer.parseInt(questionList.item(h).getAttributes().getNamedItem("CellPos").getNodeValue())).FieldAnswer == null || ReportItemList.get(Integer.parseInt(questionList.item(h).getAttributes().getNamedItem("CellPos").getNodeValue())).FieldAnswer.length() == 0)
                            {
                                Finished = false;
                                break;
                            }
                        }

                        if (!Finished)
                        {
                            ManQ.getAttributes().getNamedItem("Answered").setNodeValue("False");
                        }

                        Transformer transformer = TransformerFactory.newInstance().newTransformer();
                        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                        DOMSource source = new DOMSource(document);
                        StreamResult result = new StreamResult(new ByteArrayOutputStream());
                        transformer.transform(source, result);
                        byte[] arr = ((ByteArrayOutputStream) result.getOutputStream()).toByteArray();
                        ReportItemHeaderList.get(i).ManQOptions = new String(arr);
                    }
                }

                Header.put("ManQOptions", ReportItemHeaderList.get(i).ManQOptions);
                Header.put("ItemRef", ReportItemHeaderList.get(i).ItemRef);
                Header.put("GuidanceNotes", ReportItemHeaderList.get(i).GuidanceNotes);
                db.insert("ReportItemHeader", null, Header);
            }

            // Photos are copied when photo copying is ticked or when either list has items. The
            // source is chosen in order: all photos of the report, else photos of
            // PhotosToCopyIfOldReport items, else photos of PhotosToCopyToNewActivity items.
            if (cb_copyPhotos.isChecked() || PhotosToCopyToNewActivity.size() > 0 || (ReportTitle.equals("Site Inspection Report - V2") && PhotosToCopyIfOldReport.size() > 0))
            {
                String[] photos = new String[]{"ReportID", "ItemID", "ItemPhoto", "PhotoCaption", "Latitude", "Longitude", "Northing", "Easting"};
                cursor = null;

                if (cb_copyPhotos.isChecked()) {
                    cursor = db.query("ReportPhoto", photos, "ReportID = ?", new String[]{String.valueOf(selectedReportID)}, null, null, null);
                } else if (PhotosToCopyIfOldReport.size() > 0) {
                    StringBuilder itemIDs = new StringBuilder();
                    for (int i = 0; i < PhotosToCopyIfOldReport.size(); i++) {
                        itemIDs.append(PhotosToCopyIfOldReport.get(i));
                        if (i < PhotosToCopyIfOldReport.size() - 1) {
                            itemIDs.append(",");
                        }
                    }

                    // Item IDs are joined with commas; [4, 7, 9] gives "ItemID IN( 4,7,9 )".
                    cursor = db.query("ReportPhoto", photos, "ReportID =" + selectedReportID + " AND ItemID IN( " + itemIDs.toString() + " )", null, null, null, null);
                }
                else if (PhotosToCopyToNewActivity.size() > 0)
                {
                    StringBuilder itemIDs = new StringBuilder();
                    for (int i = 0; i < PhotosToCopyToNewActivity.size(); i++)
                    {
                        itemIDs.append(PhotosToCopyToNewActivity.get(i));
                        if (i < PhotosToCopyToNewActivity.size() - 1)
                        {
                            itemIDs.append(",");
                        }
                    }

                    cursor = db.query("ReportPhoto", photos, "ReportID =" + selectedReportID + " AND ItemID IN( " + itemIDs.toString() + " )", null, null, null, null);
                }

                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        ContentValues Items = new ContentValues();
                        Items.put("ItemPhoto", cursor.getBlob(cursor.getColumnIndex("ItemPhoto")));
                        Items.put("ReportID", NewReportID);
                        Items.put("ItemID", cursor.getInt(cursor.getColumnIndex("ItemID")));
                        Items.put("PhotoCaption", cursor.getString(cursor.getColumnIndex("PhotoCaption")));

                        // The location columns are part of this projection, so the cursor has
                        // them.
                        if (cursor.getColumnIndex("Latitude") != -1)
                            Items.put("Latitude", cursor.getString(cursor.getColumnIndex("Latitude")));

                        if (cursor.getColumnIndex("Longitude") != -1)
                            Items.put("Longitude", cursor.getString(cursor.getColumnIndex("Longitude")));

                        if (cursor.getColumnIndex("Northing") != -1)
                            Items.put("Northing", cursor.getString(cursor.getColumnIndex("Northing")));

                        if (cursor.getColumnIndex("Easting") != -1)
                            Items.put("Easting", cursor.getString(cursor.getColumnIndex("Easting")));

                        db.insert("ReportPhoto", null, Items);
                    }
                }
                cursor.close();
            }

            // Action log rows are copied only when that box is ticked. S in SimpleDateFormat is
            // milliseconds, so 123 ms is written as "000123".
            if (cb_copyActionLog.isChecked())
            {
                Dao<ReportActionLog, Object> ReportActionLogDao = getHelper().getReportActionLogDao();
                QueryBuilder<ReportActionLog, Object> qbActionLog = ReportActionLogDao.queryBuilder();
                qbActionLog.where().eq("ReportID", selectedReportID);
                List<ReportActionLog> ActionLogList = ReportActionLogDao.query(qbActionLog.prepare());

                for (int i = 0; i < ActionLogList.size(); i++)
                {
                    ContentValues Items = new ContentValues();
                    Items.put("ReportID", NewReportID);
                    Items.put("ItemID", ActionLogList.get(i).ItemID);
                    Items.put("ActionRequired", ActionLogList.get(i).ActionRequired);
                    Items.put("Custom1", ActionLogList.get(i).Custom1);
                    Items.put("Custom2", ActionLogList.get(i).Custom2);
                    Items.put("Custom3", ActionLogList.get(i).Custom3);
                    Items.put("Custom4", ActionLogList.get(i).Custom4);
                    Items.put("Custom5", ActionLogList.get(i).Custom5);
                    Items.put("Custom6", ActionLogList.get(i).Custom6);
                    Items.put("Custom7", ActionLogList.get(i).Custom7);
                    Items.put("ActionLogDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(ActionLogList.get(i).ActionLogDate));
                    db.insert("ReportActionLog", null, Items);
                }
            }

            String[] qbReportSignatures = new String[]{"ReportID", "SignatureTitle"};
            cursor = db.query("ReportSignatures", qbReportSignatures, "ReportID = ?", new String[]{String.valueOf(selectedReportID)}, null, null, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    ContentValues Items = new ContentValues();
                    Items.put("ReportID", NewReportID);
                    Items.put("SignatureTitle", cursor.getString(cursor.getColumnIndex("SignatureTitle")));
                    db.insert("ReportSignatures", null, Items);
                }
            }
            cursor.close();

            // Report options are copied in ReportOptionsID order. Each context column is read as a
            // short, narrowed to byte and written only when above 0; a 0 leaves that column out of
            // the insert, so the new row gets the column's default.
            String[] qbReportOptions = new String[]{"ReportID", "SystemContext", "CatContext", "CatValue", "SecContext", "SecValue", "ItemContext", "ItemValue", "OptionName", "OptionValue"};
            cursor = db.query("ReportOptions", qbReportOptions, "ReportID = ?", new String[]{String.valueOf(selectedReportID)}, null, null, "ReportOptionsID ASC");

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    ContentValues Items = new ContentValues();
                    Items.put("ReportID", NewReportID);
                    Items.put("SystemContext", cursor.getShort(1));

                    byte catContext = (byte)cursor.getShort(2);
                    if (catContext > 0)
                        Items.put("CatContext", catContext);

                    Items.put("CatValue", cursor.getString(3));

                    byte secContext = (byte)cursor.getShort(4);
                    if (secContext > 0)
                        Items.put("SecContext", secContext);

                    Items.put("SecValue", cursor.getString(5));

                    byte itemContext = (byte)cursor.getShort(6);
                    if (itemContext > 0)
                        Items.put("ItemContext", itemContext);

                    Items.put("ItemValue", cursor.getString(7));
                    Items.put("OptionName", cursor.getString(8));
                    Items.put("OptionValue", cursor.getString(9));
                    db.insert("ReportOptions", null, Items);
                }
            }
            cursor.close();

            String[] qbReportTransfer = new String[]{"ReportID", "ItemID", "TransferReportTitle", "TransferItemID"};
            cursor = db.query("ReportTransfer", qbReportTransfer, "ReportID = ?", new String[]{String.valueOf(selectedReportID)}, null, null, "ReportTransferID ASC");

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    ContentValues Items = new ContentValues();
                    Items.put("ReportID", NewReportID);
                    Items.put("ItemID", cursor.getInt(1));
                    Items.put("TransferReportTitle", cursor.getString(2));
                    Items.put("TransferItemID", cursor.getInt(3));
                    db.insert("ReportTransfer", null, Items);
                }
            }
            cursor.close();

            // Set last, once every copy has succeeded, so myFinish returns the new report.
            selectedReportID = NewReportID;
            db.close();

            return "ok";
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
            return e1.toString();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            return e1.toString();
        }
        finally
        {
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
            if (db != null && db.isOpen()) { db.close(); }
        }
    }

    /**
     * Public View handler that passes this activity and the view to InspectionActivity's static
     * keyboard handler.
     */
    public void ClickHandlerKeyboard(View v)
    {
        InspectionActivity.ClickHandlerKeyboard(this, v);
    }
}
