package com.obleria.code;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportSectionColumns;
import com.obleria.database.ReportSections;
import com.obleria.database.Settings;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.TextPair;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Main inspection screen. It shows the open report, lets the user move between its sections
 * and hosts most report tasks (menu options, adding items, export and settings).
 */
public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements ViewSwitcher.ViewFactory {

    /**
     * global variables used throughout the class
     **/
    public static String LICENCE_DEVICE_ID, LOC_UNIT, newAddItem, newSubtext, ActionLogTitle, ReviewTitle, EditGroupTitle;
    static String ReportTitle;
    public static boolean USE_GPS, isManQ, isWA;
    public static byte GPS_ACCURACY, SUB_LEVEL;
    public static boolean STORE_IN_LOCAL;
    public static int ReportID, COMPRESS_PHOTOS_QUALITY, insertItemParentPos, SelectedCat_Section, REPORT_STAGE;
    public static ListView lv_QuestionItems;

    /**
     * layout object declarations
     **/
    LinearLayout ll_menuWelcome, ll_menuButtons1, ll_menuButtons2, ll_menuList;
    Button btnCreateReport, btnSearch, btnMenu, btnAddItem, btnAddItemSave, btnExport, btnSettings;
    ImageButton imgbtn_la, imgbtn_ra;
    TextView tv_ReportID;
    ImageView imGPS;

    /**
     * global object declarations
     **/
    TextPair[] TemplateOptions;
    ArrayList<CategoryClass> ReportContent = null;
    ArrayList<CategoryClass> ReportSubSections = null;
    private TextSwitcher ts_category, ts_section;
    private int GlobalSectionPointer;
    int CurrentCategory = -1;
    int CurrentSection = -1;
    int MAX_GlobalSelectionPointer;
    private ArrayList<TextSubtext> CategorySectionList = null;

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

                            if (sections.size() > 0) {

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
                        // gives ("A","a") and ("B","").
                        String[] AddItemOptions = DictData.substring(1, DictData.length() - 1).split("~~");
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
                                                            && (xpp.getName() == null || !xpp.getName().equals("Properties"))) {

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
                                                    String BEF = col_list.get(0).FieldOptions;
                                                    // Rewrites a "#1.n#(mul(#0.a#,#0.b#,#0.c#,#0.d#))"
                                                    // expression to point at this item's own numbers.
                                                    // With ThisItem 36 and AOM 9 it becomes
                                                    // "#1.9#(mul(#0.32#,#0.33#,#0.34#,#0.35#))".
                                                    // col_list is not inserted on this path, so the
                                                    // FieldOptions of its first entry serves as a
                                                    // scratch slot holding the previous rewrite.
                                                    col_list.get(0).FieldOptions = iitems_list.get(j).FieldOptions.replaceAll("#1\\.\\d+#\\(mul\\(#0\\.\\d+#,#0\\.\\d+#,#0\\.\\d+#,#0\\.\\d+#\\)\\)", "#1." + String.valueOf(AOM) + "#(mul(#0." + (ThisItem - 4) + "#,#0." + (ThisItem - 3) + "#,#0." + (ThisItem - 2) + "#,#0." + (ThisItem - 1) + "#))");

                                                    if (!iitems_list.get(j).FieldOptions.equals(BEF))
                                                        AOM++;
                                                    else {
                                                        // Replaces every "#0.n#" with "#0.<ThisItem>#".
                                                        // ThisItem advances only when this changed the text,
                                                        // so each rewritten column gets the next number.
                                                        iitems_list.get(j).FieldOptions = col_list.get(0).FieldOptions.replaceAll("#0\\.\\d+#", "#0." + String.valueOf(ThisItem) + "#");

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

                                        GenericRawResults<String[]> rawResults = adapter_1.queryForAllRaw(query, sectionref + "%");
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
                                    new SectionReloader(GlobalSectionPointer) {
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
                    new SectionReloader(GlobalSectionPointer - 1) {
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
                    new SectionReloader(GlobalSectionPointer + 1) {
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

}
