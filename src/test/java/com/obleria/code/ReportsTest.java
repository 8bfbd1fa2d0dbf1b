/*
 * Covers the report screens end to end under Robolectric: creating reports from local templates
 * and from base data, report details, review, the section and category editor, and the action log.
 * Each test starts from TemplateFixture's main screen and, where a case needs unusual data,
 * changes the database directly. It then builds the screen from the intent that menu() caught when
 * the main screen's Menu started it. The helpers at the end turn shown lists into text: rows and
 * grids join texts with |, labels joins an options dialog's entries, and row and choose tap a list
 * row and then pick an option by its label. Checks read the database back as strings through
 * TestSupport.value, often joining several counts with || into one string.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;
import com.obleria.dia.ActionLogDial;
import com.obleria.dia.SelectReferenceFromList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Reports: create, details, review, edit sections and categories, action log. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Test
    public void createFromLocalTemplateOpensTheNewReport() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");

        // The first report created gets ReportID 1.
        assertEquals(1, InspectionActivity.ReportID);
        String header = ((TextView) main.findViewById(R.id.tv_main_reportId)).getText().toString();
        assertTrue(header.contains("Site Inspection") && header.endsWith("Unit 4"));
        assertEquals(2, InspectionActivity.lv_QuestionItems.getAdapter().getCount());
        SQLiteDatabase db = TestSupport.database();
        // SQLite's || joins the reference and the IsTemplate flag, so one comparison checks both;
        // 0 marks a report, not a template.
        assertEquals("Unit 4|0", TestSupport.value(db, "SELECT ReportReference || '|' || IsTemplate FROM ReportHeader WHERE ReportID = 1"));
        // Counts for report 1, in order: 2 categories, 5 sections, 10 section columns, 9 item
        // headers, 19 item rows and 11 options, followed by IdTable's CounterNumber.
        assertEquals("2|5|10|9|19|11|1", TestSupport.value(db, "SELECT (SELECT COUNT(*) FROM ReportCategories WHERE ReportID = 1) || '|' || (SELECT COUNT(*) FROM ReportSections WHERE ReportID = 1)"
                + " || '|' || (SELECT COUNT(*) FROM ReportSectionColumns WHERE ReportID = 1) || '|' || (SELECT COUNT(*) FROM ReportItemHeader WHERE ReportID = 1)"
                + " || '|' || (SELECT COUNT(*) FROM ReportItem WHERE ReportID = 1) || '|' || (SELECT COUNT(*) FROM ReportOptions WHERE ReportID = 1)"
                + " || '|' || (SELECT CounterNumber FROM IdTable)"));
        db.close();
    }

    /** A template whose ManQ options leave out Enabled still makes a report, without mandatory questions. */
    @Test
    public void createFromATemplateWhoseManQOptionsLackEnabled() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        SQLiteDatabase db = TestSupport.database();
        // Replaces the template's ManQ options with ByQuestion alone, so Enabled and the other
        // attributes are absent.
        db.execSQL("UPDATE ReportHeader SET ManQOptions = '<ManQ ByQuestion=\"False\"/>' WHERE ReportID = 900001");
        db.close();
        TemplateFixture.createReport(main, "Unit 5");

        assertEquals(1, InspectionActivity.ReportID);
        // isManQ stays false, showing that a missing Enabled is read as off.
        assertFalse(InspectionActivity.isManQ);
    }

    /** The stored records also carry a Contact field that the template does not map: it fills nothing. */
    @Test
    public void createFromStoredBaseDataSearchesPicksAndPrefills() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        SQLiteDatabase db = TestSupport.database();
        TemplateFixture.loadBaseData(db);
        CreateReport create = TemplateFixture.pickTemplate(main, TemplateFixture.ASSET_SURVEY);
        // Picking the Asset Survey template opens the reference dialog.
        SelectReferenceFromList dialog = (SelectReferenceFromList) ShadowDialog.getLatestDialog();

        dialog.tv_AutoCompleteTextView.setText("yard");
        // Typing "yard" narrows the suggestions to the single entry South Yard, so the match
        // ignores case and can fall inside the name.
        TestSupport.waitFor(() -> dialog.tv_AutoCompleteTextView.getAdapter().getCount() == 1);
        assertEquals("South Yard", dialog.tv_AutoCompleteTextView.getAdapter().getItem(0));
        // btn_ShowList lists every stored reference. Position 1, the second entry, is South Yard,
        // and picking it fills the text field.
        dialog.findViewById(R.id.btn_ShowList).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        list.getListView().performItemClick(null, 1, 1);
        assertEquals("South Yard", dialog.tv_AutoCompleteTextView.getText().toString());
        // Saving finishes CreateReport, and deliverResult passes its result to the main screen,
        // which opens the new report.
        dialog.findViewById(R.id.btn_SaveLayoutName).performClick();
        TemplateFixture.deliverResult(main, create);

        assertTrue(((TextView) main.findViewById(R.id.tv_main_reportId)).getText().toString().endsWith("South Yard"));
        // Answers in ItemID order: the two mapped fields take the record's values and the third
        // stays empty, leaving a trailing separator.
        assertEquals("South Yard|2 Mill Lane|", TestSupport.value(db, "SELECT group_concat(FieldAnswer, '|') FROM (SELECT FieldAnswer FROM ReportItem WHERE ReportID = 1 ORDER BY ItemID)"));
        db.close();
    }

    @Test
    public void createFromBaseDataTakesAManualReference() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        createAssetSurvey(main, "East Gate");

        SQLiteDatabase db = TestSupport.database();
        assertEquals("East Gate", TestSupport.value(db, "SELECT ReportReference FROM ReportHeader WHERE ReportID = 1"));
        // A typed reference prefills nothing: all three answers are empty, so only the two
        // separators remain.
        assertEquals("||", TestSupport.value(db, "SELECT group_concat(FieldAnswer, '|') FROM ReportItem WHERE ReportID = 1"));
        db.close();
    }

    @Test
    public void automaticBaseDataDownloadBeginsBehindTheLicenceCheck() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        SQLiteDatabase db = TestSupport.database();
        // No WHERE clause, so every template's base-data options switch to automatic download.
        db.execSQL("UPDATE ReportHeader SET BaseDataOptions = replace(BaseDataOptions, 'isAutoDownloadBaseData=\"false\"', 'isAutoDownloadBaseData=\"true\"')");
        CreateReport create = TemplateFixture.pickTemplate(main, TemplateFixture.ASSET_SURVEY);

        // The licence check fails first with this message, and BaseData is still empty at that
        // point.
        assertEquals("Your account has not been approved yet.", TestSupport.waitForAlertMessage());
        assertEquals("0", TestSupport.value(db, "SELECT COUNT(*) FROM BaseData"));

        // Calling the check's success callback directly lets the download go ahead. The reference
        // dialog then offers the 2 downloaded records.
        create.ServerCheck.onSuccessfulOperation();
        TestSupport.waitFor(() -> create.dlg_BaseData.isShowing());
        assertEquals(2, create.dlg_BaseData.tv_AutoCompleteTextView.getAdapter().getCount());
        // BaseData now holds three field values from those records.
        assertEquals("North Depot|South Yard|A. Inspector", TestSupport.value(db, "SELECT group_concat(FieldValue, '|') FROM BaseData"));
        db.close();
    }

    @Test
    public void longPressRemovesALocalTemplate() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        main.findViewById(R.id.btnReport).performClick();
        // btnReport starts CreateReport, which is built here from the intent the main screen sent.
        CreateReport create = Robolectric.buildActivity(CreateReport.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Long-pressing the template row asks for confirmation, and the positive button removes
        // the template.
        TemplateFixture.templateRow(create, TemplateFixture.SITE_INSPECTION).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the posted work updates the list and the database before they are checked.
        ShadowLooper.idleMainLooper();

        // One template is left in the list.
        assertEquals(1, ((ListView) create.findViewById(R.id.lv_templates)).getAdapter().getCount());
        SQLiteDatabase db = TestSupport.database();
        // Adding the four counts checks in one value that the template's header, item, option and
        // transfer rows are all gone.
        assertEquals("0", TestSupport.value(db, "SELECT (SELECT COUNT(*) FROM ReportHeader WHERE ReportID = 900001) + (SELECT COUNT(*) FROM ReportItem WHERE ReportID = 900001)"
                + " + (SELECT COUNT(*) FROM ReportOptions WHERE ReportID = 900001) + (SELECT COUNT(*) FROM ReportTransfer WHERE ReportID = 900001)"));
        db.close();
    }

    @Test
    public void reportDetailsChangesTheReference() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        // menu() only returns the intent, so ReportDetails is built from it on the next line.
        Intent details = menu(main, main.getString(R.string.report_details));
        ReportDetails screen = Robolectric.buildActivity(ReportDetails.class, details).setup().get();
        EditText reference = screen.findViewById(R.id.et_Reference);
        assertEquals("Unit 4", reference.getText().toString());

        reference.setText("Unit 5");
        screen.findViewById(R.id.btn_rd_save).performClick();
        // receiveResult hands the details screen's result to the main screen, which then shows the
        // new reference in its header.
        shadowOf(main).receiveResult(details, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // The header ends with the reference on its own line.
        assertTrue(((TextView) main.findViewById(R.id.tv_main_reportId)).getText().toString().endsWith("\nUnit 5"));
        SQLiteDatabase db = TestSupport.database();
        assertEquals("Unit 5", TestSupport.value(db, "SELECT ReportReference FROM ReportHeader WHERE ReportID = 1"));
        db.close();
    }

    @Test
    public void createFromBaseDataRefusesAnUnlistedReferenceUnlessManualIsAllowed() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        SQLiteDatabase db = TestSupport.database();
        // No WHERE clause, so every template now refuses references that are not on the list.
        db.execSQL("UPDATE ReportHeader SET BaseDataOptions = replace(BaseDataOptions, 'AllowManualRef=\"true\"', 'AllowManualRef=\"false\"')");
        CreateReport create = TemplateFixture.pickTemplate(main, TemplateFixture.ASSET_SURVEY);
        SelectReferenceFromList dialog = (SelectReferenceFromList) ShadowDialog.getLatestDialog();

        dialog.tv_AutoCompleteTextView.setText("East Gate");
        // The typed reference is not on the list, so saving is refused: a toast appears, the
        // dialog stays open and no report row is created.
        dialog.findViewById(R.id.btn_SaveLayoutName).performClick();

        assertEquals("Please select an item from the list", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("0", TestSupport.value(db, "SELECT COUNT(*) FROM ReportHeader WHERE IsTemplate = 0"));
        db.close();
    }

    @Test
    public void reviewShowsTheAnswersSectionBySection() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        SQLiteDatabase db = TestSupport.database();
        db.execSQL("UPDATE ReportItem SET FieldAnswer = 'North Depot' WHERE ReportID = 1 AND ItemID = 1");
        // Fills item 5's sub-answers by SubQuestionPosition: positions 1 to 4 get the listed
        // values, and every other position gets Oiled.
        db.execSQL("UPDATE ReportItem SET FieldAnswer = CASE SubQuestionPosition WHEN 1 THEN 'Good' WHEN 2 THEN '3' WHEN 3 THEN '01/02/2024' WHEN 4 THEN 'Yes' ELSE 'Oiled' END WHERE ReportID = 1 AND ItemID = 5");
        db.close();
        Review review = Robolectric.buildActivity(Review.class, menu(main, main.getString(R.string.words_review))).setup().get();
        // Each grid reads as its section title, then its column titles, then each row's answers.
        // An empty cell adds no text, so the unanswered Site address leaves only a trailing |.
        assertEquals("Site Site particulars|Item|Details|Site name|North Depot|Site address|", grids(review));

        review.findViewById(R.id.btn_OpenNavMenu).performClick();
        ListView outline = ShadowDialog.getLatestDialog().findViewById(R.id.lv_csd_list);
        // Outline row 3 is the Equipment heading; tapping position 4, just after it, brings the
        // review to the Equipment category.
        assertEquals("Equipment", ((TextView) outline.getAdapter().getView(3, null, outline).findViewById(R.id.tv_title)).getText().toString());
        outline.performItemClick(null, 4, 4);

        assertEquals("Equipment", ((TextView) review.findViewById(R.id.category_name)).getText().toString());
        // Forklift's five sub-answers follow the column titles, and Compressor's row is empty.
        assertEquals("Machinery Powered equipment|Machine|Condition|Quantity|Last serviced|Safe to use|Notes|Forklift|Good|3|01/02/2024|Yes|Oiled|Compressor|", grids(review));
    }

    /** Review over an empty first category and a section whose Hidden is unset; a category's second section keeps its title. */
    @Test
    public void reviewFindsEachCategorysSections() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        SQLiteDatabase db = TestSupport.database();
        // Adds a category with no sections at position -1, placing it first.
        db.execSQL("INSERT INTO ReportCategories (ReportID, CategoryNumber, CategoryName, CategoryPosition) VALUES (1, 3, 'Empty', -1)");
        // A NULL Hidden on the Site section must still count as shown.
        db.execSQL("UPDATE ReportSections SET Hidden = NULL WHERE ReportID = 1 AND SectionNumber = 1");
        db.close();
        Review review = Robolectric.buildActivity(Review.class, menu(main, main.getString(R.string.words_review))).setup().get();
        // The review opens on Site Details, past the empty category.
        assertEquals("Site Details", ((TextView) review.findViewById(R.id.category_name)).getText().toString());
        assertTrue(grids(review).startsWith("Site Site particulars|"));

        review.findViewById(R.id.btn_OpenNavMenu).performClick();
        ListView outline = ShadowDialog.getLatestDialog().findViewById(R.id.lv_csd_list);
        // Outline row 6 is a Checklist section, and tapping it shows Equipment, the category that
        // holds it.
        assertTrue(((TextView) outline.getAdapter().getView(6, null, outline).findViewById(R.id.tv_title)).getText().toString().startsWith("Checklist"));
        outline.performItemClick(null, 6, 6);
        assertEquals("Equipment", ((TextView) review.findViewById(R.id.category_name)).getText().toString());
    }

    /** Moving a section swaps the two stored positions, also when they are not the list's indexes. */
    @Test
    public void editSectionsMoveKeepsTheStoredOrder() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        SQLiteDatabase db = TestSupport.database();
        // Shifts category 2's stored positions up by 3, so they no longer equal the list indexes.
        db.execSQL("UPDATE ReportSections SET SectionPosition = SectionPosition + 3 WHERE ReportID = 1 AND CategoryNumber = 2");
        EditSectionCat edit = Robolectric.buildActivity(EditSectionCat.class, menu(main, main.getString(R.string.section_edit))).setup().get();
        ListView sections = edit.findViewById(R.id.lv_edit);
        ((Spinner) edit.findViewById(R.id.sp_category)).setSelection(1);
        // Spinner index 1 shows category 2; idling lets the list reload before rows are tapped.
        ShadowLooper.idleMainLooper();
        // Moving list row 2 up swaps its stored position with row 1's, giving Machinery, Sketch,
        // Checklist in position order.
        choose(row(sections, 2), "Order: Move up");
        String order = "SELECT group_concat(SectionName, '|') FROM (SELECT SectionName FROM ReportSections WHERE ReportID = 1 AND CategoryNumber = 2 ORDER BY SectionPosition)";
        assertEquals("Machinery|Sketch|Checklist", TestSupport.value(db, order));

        // With every position equal, moving row 1 up still changes the stored values, because
        // Sketch sorts first afterwards.
        db.execSQL("UPDATE ReportSections SET SectionPosition = 0 WHERE ReportID = 1");
        choose(row(sections, 1), "Order: Move up");
        assertEquals("Sketch", TestSupport.value(db, order.replace("group_concat(SectionName, '|')", "SectionName")));
        db.close();
    }

    /** PUWER sections with more than 28 fields: an Initial grid plus a Remedial one at stage 0, a Final grid later. */
    @Test
    public void reviewSplitsPuwerGridsByStage() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        SQLiteDatabase db = TestSupport.database();
        // Section 3's columns and items 5 and 6 are replaced by generated data.
        db.execSQL("DELETE FROM ReportSectionColumns WHERE ReportID = 1 AND SectionNumber = 3");
        db.execSQL("DELETE FROM ReportItem WHERE ReportID = 1 AND ItemID IN (5, 6)");
        // 44 fields is above the 28 at which the grids split by stage.
        db.execSQL("UPDATE ReportSections SET FieldCount = 44, SectionDescription = '' WHERE ReportID = 1 AND SectionNumber = 3");
        // The recursive CTE counts x from 1 to 44, giving columns C1 to C44 of type 20 at
        // positions 1 to 44.
        db.execSQL("WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 44) INSERT INTO ReportSectionColumns (ReportID, SectionNumber, FieldName, FieldPosition, FieldType, LayoutTitle) SELECT 1, 3, 'C' || x, x, 20, 'C' || x FROM n");
        // Item 5 gets one answer per column, a1 to a44, at the same positions.
        db.execSQL("WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 44) INSERT INTO ReportItem (ItemID, ReportID, FieldType, FieldName, FieldAnswer, SubQuestionPosition) SELECT 5, 1, 20, 'C' || x, 'a' || x, x FROM n");
        db.close();
        // The report title goes in as an extra, and the ReportStage added below chooses which
        // grids appear.
        Intent puwer = new Intent(main, Review.class).putExtra("ReportID", 1).putExtra("ReportTitle", "PUWER RISK ASSESSMENT");

        Review initial = Robolectric.buildActivity(Review.class, puwer.putExtra("ReportStage", 0)).setup().get();
        // Section 3 is loaded and drawn by direct calls instead of through navigation.
        initial.loadData(3);
        initial.drawGridAndSectionName();
        // At stage 0 the Initial grid shows C1 to C11, C16 and C17, and the Remedial grid shows C1
        // to C4, C18 to C24, C29 and C30. Each answer sits under the column with the same number.
        assertEquals("Initial Machinery |Machine|C1|C2|C3|C4|C5|C6|C7|C8|C9|C10|C11|C16|C17|Forklift|a1|a2|a3|a4|a5|a6|a7|a8|a9|a10|a11|a16|a17|"
                + "Remedial Machinery |Machine|C1|C2|C3|C4|C18|C19|C20|C21|C22|C23|C24|C29|C30|Forklift|a1|a2|a3|a4|a18|a19|a20|a21|a22|a23|a24|a29|a30|", grids(initial));

        Review fin = Robolectric.buildActivity(Review.class, puwer.putExtra("ReportStage", 1)).setup().get();
        fin.loadData(3);
        fin.drawGridAndSectionName();
        // At stage 1 a single Final grid shows C1 to C3, C31 to C38, C43 and C44.
        assertEquals("Final Machinery |Machine|C1|C2|C3|C31|C32|C33|C34|C35|C36|C37|C38|C43|C44|Forklift|a1|a2|a3|a31|a32|a33|a34|a35|a36|a37|a38|a43|a44|", grids(fin));
    }

    @Test
    public void editSectionsDeletesRenamesAndMoves() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        Intent request = menu(main, main.getString(R.string.section_edit));
        EditSectionCat edit = Robolectric.buildActivity(EditSectionCat.class, request).setup().get();
        ListView sections = edit.findViewById(R.id.lv_edit);

        choose(row(sections, 0), "Delete");
        // Section 0 is mandatory, so Delete shows an alert instead of removing it.
        assertEquals("Section is mandatory and can not be deleted.", TestSupport.waitForAlertMessage());

        ((Spinner) edit.findViewById(R.id.sp_category)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Within category 2: row 1 moves up, then row 2 is deleted and the delete is confirmed.
        choose(row(sections, 1), "Order: Move up");
        choose(row(sections, 2), "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the delete, row 0 is renamed with a new name and description.
        choose(row(sections, 0), "Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.EditTextRenameSection)).setText("Check list");
        ((EditText) rename.findViewById(R.id.EditTextRenameSectionDescription)).setText("Ticks");
        rename.findViewById(R.id.ButtonSaveRename).performClick();

        SQLiteDatabase db = TestSupport.database();
        // Four sections remain with these stored positions.
        assertEquals("Site 0|Access 1|Machinery 1|Check list 0", TestSupport.value(db, "SELECT group_concat(SectionName || ' ' || SectionPosition, '|') FROM ReportSections WHERE ReportID = 1"));
        // The renamed section is section 4.
        assertEquals("Ticks", TestSupport.value(db, "SELECT SectionDescription FROM ReportSections WHERE ReportID = 1 AND SectionNumber = 4"));
        // The deleted section's item 9 and its columns, stored as section 5, are gone.
        assertEquals("0|0", TestSupport.value(db, "SELECT (SELECT COUNT(*) FROM ReportItem WHERE ReportID = 1 AND ItemID = 9) || '|' || (SELECT COUNT(*) FROM ReportSectionColumns WHERE ReportID = 1 AND SectionNumber = 5)"));
        db.close();

        edit.findViewById(R.id.btn_home).performClick();
        // Going Home returns a result that makes the main screen rebuild ReportContent: entry 1
        // then has 2 sections, the first named Check list.
        shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(2, main.ReportContent.get(1).getSectionCounter());
        assertEquals("Check list", main.ReportContent.get(1).getSection(0).getSectionName());
    }

    /** The template's options allow renaming categories but not deleting them; the next report's template has no such options. */
    @Test
    public void editCategoriesFollowsTheTemplateOptions() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        EditSectionCat edit = Robolectric.buildActivity(EditSectionCat.class, menu(main, main.getString(R.string.category_edit))).setup().get();
        ListView categories = edit.findViewById(R.id.lv_edit);

        // Row 1's options have no Delete, as this template's options forbid deleting categories.
        AlertDialog options = row(categories, 1);
        assertEquals("Rename|Order: Move up|Order: Move down", labels(options));
        // After the move, the row renamed Plant at list position 0 is stored at position 0, and
        // Site Details at position 1.
        choose(options, "Order: Move up");
        choose(row(categories, 0), "Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.EditTextRenameSection)).setText("Plant");
        rename.findViewById(R.id.ButtonSaveRename).performClick();

        SQLiteDatabase db = TestSupport.database();
        assertEquals("Site Details 1|Plant 0", TestSupport.value(db, "SELECT group_concat(CategoryName || ' ' || CategoryPosition, '|') FROM ReportCategories WHERE ReportID = 1"));
        db.close();

        // A report from Asset Survey now replaces the open one. Its template has no such options,
        // so Delete is offered again.
        createAssetSurvey(main, "East Gate");
        edit = Robolectric.buildActivity(EditSectionCat.class, menu(main, main.getString(R.string.category_edit))).setup().get();
        assertEquals("Delete|Rename|Order: Move up|Order: Move down", labels(row(edit.findViewById(R.id.lv_edit), 0)));
    }

    @Test
    public void actionLogListsEditsAndDeletesEntries() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        SQLiteDatabase db = TestSupport.database();
        // Three entries on items 5, 3 and 6, plus one note in the Action Log dictionary list.
        db.execSQL("INSERT INTO ReportActionLog (ReportID, ItemID, ActionRequired, ActionLogDate, Custom1) VALUES (1, 5, 'Replace tyre', '2024-03-05 10:00:00.000000', 'J. Smith')");
        db.execSQL("INSERT INTO ReportActionLog (ReportID, ItemID, ActionRequired, ActionLogDate) VALUES (1, 3, 'Repair gate', '2024-03-05 10:00:00.000000')");
        db.execSQL("INSERT INTO ReportActionLog (ReportID, ItemID, ActionRequired, ActionLogDate) VALUES (1, 6, 'Drain tank', '2024-03-05 10:00:00.000000')");
        db.execSQL("INSERT INTO InspectionNotesDictionary (InspectionCategoryID, InspectionNote, ListName) VALUES (0, 'Order part', 'Action Log')");
        ActionLog log = Robolectric.buildActivity(ActionLog.class, menu(main, main.getString(R.string.action_log))).setup().get();
        ListView entries = log.findViewById(R.id.lv_al_list);
        // Entries are listed in report order, not insertion order. Each adapter row is one entry,
        // with its category and item titles shown above it.
        assertEquals("Site Details|Entrance|Repair gate|Equipment|Forklift|Replace tyre|Compressor|Drain tank|", rows(entries));

        // Row 1 is the Replace tyre entry; tapping it opens options that include Edit.
        entries.getAdapter().getView(1, null, entries).performClick();
        choose(ShadowAlertDialog.getLatestAlertDialog(), main.getString(R.string.words_edit));
        Dialog dial = ShadowDialog.getLatestDialog();
        // The dialog opens filled with the entry's action and first custom field, followed by the
        // three priority choices.
        assertTrue(TestSupport.texts(dial.getWindow().getDecorView()).startsWith("Action Log\nReplace tyre\nResponsible person\nJ. Smith\nPriority\nHigh\nMedium\nLow\nContractor\n"));
        dial.findViewById(R.id.im_actlog_dict_show).performClick();
        // Picking from the dictionary appends Order part to the action on a new line.
        choose(ShadowAlertDialog.getLatestAlertDialog(), "Order part");
        // Order tyres is stored in the Action Log dictionary list, and the action text stays as it
        // was.
        dial.findViewById(R.id.im_actlog_dict_add).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Order tyres");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The third custom field takes Electrician from its list, and the first priority radio
        // button stores High.
        dial.findViewById(R.id.im_actlog_custom3_dict_show).performClick();
        choose(ShadowAlertDialog.getLatestAlertDialog(), "Electrician");
        ((RadioGroup) dial.findViewById(R.id.tv_custom2_Radio)).getChildAt(0).performClick();
        dial.findViewById(R.id.btn_al_save).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Replace tyre\nOrder part|J. Smith|High|Electrician", TestSupport.value(db, "SELECT ActionRequired || '|' || Custom1 || '|' || Custom2 || '|' || Custom3 FROM ReportActionLog WHERE ReportID = 1 AND ItemID = 5"));
        assertEquals("Order part Action Log|Order tyres Action Log", TestSupport.value(db, "SELECT group_concat(InspectionNote || ' ' || ListName, '|') FROM InspectionNotesDictionary"));
        // The edited entry now shows both lines of its action.
        assertEquals("Site Details|Entrance|Repair gate|Equipment|Forklift|Replace tyre|Order part|Compressor|Drain tank|", rows(entries));

        entries.getAdapter().getView(0, null, entries).performClick();
        choose(ShadowAlertDialog.getLatestAlertDialog(), main.getString(R.string.words_edit));
        Dialog entry = ShadowDialog.getLatestDialog();
        entry.findViewById(R.id.btn_al_delete).performClick();
        // The negative button declines the delete: the dialog stays open and is dismissed by hand,
        // and the list is unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(entry.isShowing());
        entry.dismiss();
        assertEquals("Site Details|Entrance|Repair gate|Equipment|Forklift|Replace tyre|Order part|Compressor|Drain tank|", rows(entries));

        entries.getAdapter().getView(0, null, entries).performClick();
        // Delete from the row's options removes the entry at once, together with its Site Details
        // heading.
        choose(ShadowAlertDialog.getLatestAlertDialog(), main.getString(R.string.words_delete));
        assertEquals("Equipment|Forklift|Replace tyre|Order part|Compressor|Drain tank|", rows(entries));
        // Only items 5 and 6 still have entries.
        assertEquals("5,6", TestSupport.value(db, "SELECT group_concat(ItemID) FROM (SELECT ItemID FROM ReportActionLog ORDER BY ItemID)"));
        db.close();
    }

    /** Saving needs an action text; the dictionary button of every custom field, up to the seventh, opens its list. */
    @Test
    public void actionLogDialogRules() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        SQLiteDatabase db = TestSupport.database();
        // Gives custom field 7 type 1 and a list, from which Routine is picked below.
        db.execSQL("INSERT INTO ReportOptions (ReportID, OptionName, OptionValue, SystemContext) VALUES (1, 'ActionLogCustomField7Type', '1', 1), (1, 'ActionLogCustomField7List', '~Urgent~~Routine~', 1)");
        ActionLogDial dial = new ActionLogDial(main, main.getHelper().getReportActionLogDao(), main.getHelper().getInspectionNotesDictionaryDao(), 1, 5, null);
        dial.show();

        // Saving with no action text shows the alert and writes nothing.
        dial.findViewById(R.id.btn_al_save).performClick();
        assertEquals("Please enter in a action", TestSupport.waitForAlertMessage());
        assertEquals("0", TestSupport.value(db, "SELECT COUNT(*) FROM ReportActionLog"));

        // The dictionary button of custom field 7 opens its list, and the dialog stays open behind
        // it.
        dial.findViewById(R.id.im_actlog_custom7_dict_show).performClick();
        assertTrue(dial.isShowing());
        choose(ShadowAlertDialog.getLatestAlertDialog(), "Routine");
        dial.et_ActionLog.setText("Check brakes");
        // With an action entered, the save stores it together with the chosen Custom7.
        dial.findViewById(R.id.btn_al_save).performClick();
        assertEquals("Check brakes|Routine", TestSupport.value(db, "SELECT ActionRequired || '|' || Custom7 FROM ReportActionLog WHERE ReportID = 1 AND ItemID = 5"));
        db.close();
    }

    /** Create report, "Asset Survey", a reference typed by hand, Save: the main screen opens the new report. */
    private static void createAssetSurvey(InspectionActivity main, String reference) {
        CreateReport create = TemplateFixture.pickTemplate(main, TemplateFixture.ASSET_SURVEY);
        SelectReferenceFromList dialog = (SelectReferenceFromList) ShadowDialog.getLatestDialog();
        // The reference is typed rather than picked, so the template must allow manual references.
        dialog.tv_AutoCompleteTextView.setText(reference);
        dialog.findViewById(R.id.btn_SaveLayoutName).performClick();
        TemplateFixture.deliverResult(main, create);
    }

    /**
     * Joins every adapter row's texts, turning each newline into |. The assertions expect each
     * text to be followed by |, so rows run together.
     */
    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(TestSupport.texts(list.getAdapter().getView(i, null, list)).replace('\n', '|'));
        }
        return b.toString();
    }

    /** Taps a row of a list whose rows open an options dialog, and returns that dialog. */
    static AlertDialog row(ListView list, int position) {
        // Builds the row's view and passes it, with position used as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String labels(AlertDialog dialog) {
        // Entries are joined by | with no trailing separator, ready to compare with an expected
        // string.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            b.append(i > 0 ? "|" : "").append(dialog.getListView().getAdapter().getItem(i));
        }
        return b.toString();
    }

    /**
     * Matches each entry by its toString. If none matches, it throws an AssertionError naming the
     * label.
     */
    static void choose(AlertDialog dialog, String label) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    static String grids(Review review) {
        // Runs of newlines collapse into one |, so empty lines leave no gap.
        return TestSupport.texts(review.findViewById(R.id.ll_gridLayouts)).replaceAll("\n+", "|");
    }

    /** Picks an entry of the main screen's Menu and returns the screen it starts. */
    static Intent menu(InspectionActivity main, String label) {
        // Opens Menu, taps the entry with the given label and returns the intent it started
        // without building that screen. It throws when no entry matches.
        main.findViewById(R.id.btnMenu).performClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu entry " + label);
    }
}
