package com.obleria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.obleria.code.CreateReport;
import com.obleria.code.InspectionActivity;
import com.obleria.dia.SelectReportReference;
import com.obleria.utility.ConnectionsTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Local templates for tests (src/test/resources/template.sql), as a template download leaves them.
 *
 * Template 900001 "Site Inspection" (no BaseDataOptions, so CreateReport asks for the reference by hand):
 * <pre>
 * category 1 "Site Details" (position 0, MandatorySections "1")
 *   section 1 "Site"      (pos 0) column 1 Details (20 text)
 *       item 1 "Site name", item 2 "Site address"
 *   section 2 "Access"    (pos 1) columns 1 Satisfactory (21 yes/no), 2 Comment (20 text)
 *       item 3 "Entrance" (sub text "Main gate"), item 4 "Fire exits" (guidance notes)
 * category 2 "Equipment" (position 1)
 *   section 3 "Machinery" (pos 0) columns 1 Condition (28 dropdown "{Condition}{Good}{Fair}{Poor}"),
 *       2 Quantity (23 number), 3 Last serviced (24 date), 4 Safe to use (21 yes/no), 5 Notes (20 text)
 *       item 5 "Forklift", item 6 "Compressor" (sub text "Workshop")
 *   section 4 "Checklist" (pos 1) column 1 Done (22, FieldOptions "ListItem": the main screen's check row)
 *       item 7 "Guards fitted", item 8 "Signage displayed" (answers "false")
 *   section 5 "Sketch"    (pos 2) column 1 Drawing (29 drawing)
 *       item 9 "Site plan"
 * </pre>
 * One ReportItem per item and column (SubQuestionPosition = FieldPosition), answers "" unless said.
 * All sections Hidden 0, SectionType 1, ParentSectionNumber 0; items IsConditional 0.
 * Report-level ReportOptions: CanDeleteCats "0", CanRenameCats "1", ActionLogCustomField1 (Type 1 text
 * box, Title "Responsible person"), ActionLogCustomField2 (Type 2 radio buttons, Title "Priority",
 * List "~High~~Medium~~Low~"), ActionLogCustomField3 (Type 1 with list, Title "Contractor",
 * List "~Site team~~Electrician~~Plumber~"). One ReportTransfer row (item 1 to "Asset Survey" item 101).
 *
 * Template 900002 "Asset Survey": BaseDataOptions name list "Site" (dictionaryListName "Sites",
 * Ref "Site", AllowManualRef "true", isAutoDownloadBaseData "false"; Site fills item 101, Address
 * item 102). Category 1 "Location": section 1 "Site" (column Details 20; items 101 "Site", 102 "Address"),
 * section 2 "Assets" (column Tagged 21; item 103 "Asset tagged").
 * Stored BaseData for it: template-basedata.sql (FieldID 1 North Depot / 1 Quay Road / P. North,
 * FieldID 2 South Yard / 2 Mill Lane / S. South; fields Site, Address and Contact, the last one not
 * mapped by the template), loaded by loadBaseData.
 */
public final class TemplateFixture {

    public static final int SITE_INSPECTION = 900001;
    public static final int ASSET_SURVEY = 900002;

    private TemplateFixture() {}

    public static void loadTemplates(SQLiteDatabase db) {
        TestSupport.runSql(db, "/template.sql");
    }

    public static void loadBaseData(SQLiteDatabase db) {
        TestSupport.runSql(db, "/template-basedata.sql");
    }

    /**
     * A fresh install with a stored login and the templates, the main screen started on it.
     * The database file is copied from the asset before the main screen is built (what its onCreate
     * would do on a first start, writeDB leaves an existing file alone), so the login and templates
     * are in place when onCreate reads Settings: the main screen then opens directly, no Activation.
     */
    public static InspectionActivity startMainScreen() throws Exception {
        TestSupport.freshInstall();
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("INSPECTIONDATA.db");
        file.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("INSPECTIONDATA.db")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ConnectionsTable.DATABASE_LOCATION = file.getPath();
        SQLiteDatabase db = TestSupport.database();
        TestSupport.storeLogin(db);
        loadTemplates(db);
        db.close();
        return Robolectric.buildActivity(InspectionActivity.class).setup().get();
    }

    /** Create report, the template with that ReportID picked from the list: CreateReport as the user sees it. */
    public static CreateReport pickTemplate(InspectionActivity main, int templateId) {
        main.findViewById(R.id.btnReport).performClick();
        Intent next = shadowOf(main).peekNextStartedActivityForResult().intent;
        CreateReport create = Robolectric.buildActivity(CreateReport.class, next).setup().get();
        templateRow(create, templateId).performClick();
        return create;
    }

    /** The row of the template list showing that template. */
    public static View templateRow(CreateReport create, int templateId) {
        ListView list = create.findViewById(R.id.lv_templates);
        String title = templateId == SITE_INSPECTION ? "Site Inspection" : "Asset Survey";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (TestSupport.texts(row).startsWith(title + "\n")) {
                return row;
            }
        }
        throw new AssertionError("template not listed: " + title);
    }

    /** Hands CreateReport's result back to the main screen as request 20. */
    public static void deliverResult(InspectionActivity main, Activity create) {
        TestSupport.waitFor(create::isFinishing);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
    }

    /**
     * The main screen with a new report made from template 900001 "Site Inspection" open, its
     * reference typed by the user: start, Create report, pick the template, type the reference, Save.
     */
    public static InspectionActivity openNewReport(String reference) throws Exception {
        InspectionActivity main = startMainScreen();
        createReport(main, reference);
        return main;
    }

    /** On the main screen: Create report, pick template 900001, type the reference, Save. */
    public static void createReport(InspectionActivity main, String reference) {
        CreateReport create = pickTemplate(main, SITE_INSPECTION);
        SelectReportReference dialog = (SelectReportReference) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.et_Name.setText(reference);
        dialog.findViewById(R.id.btn_SaveLayoutName).performClick();
        deliverResult(main, create);
    }
}
