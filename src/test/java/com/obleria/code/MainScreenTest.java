/*
 * Robolectric tests drive the main inspection screen through its own views and dialogs. They cover
 * moving between sections, adding, renaming, duplicating and ticking items, copying sections and
 * groups, starting the menu and settings screens and taking their results, and the update prompt.
 * Each test builds its report with TemplateFixture and may change rows directly with SQL on
 * TestSupport.database(). It then clicks as a user would and checks both what the screen shows,
 * through place, and what was stored, through one. Most helpers idle the main looper after a click
 * so that posted work has run before anything is read.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;
import com.obleria.dia.SelectReportReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The main screen with a login stored, as a successful activation leaves it, and a report made from
 * template 900001 "Site Inspection" (TemplateFixture): sections 1 Site, 2 Access (group Site Details),
 * 3 Machinery, 4 Checklist, 5 Sketch (group Equipment).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // Static fields outlive a single test, so the update-check time is set back to now before
        // each test; the update tests set it again before every activity they build.
        InspectionActivity.cal_CheckUpdate = Calendar.getInstance();
    }

    @Test
    public void welcomeMenuThenReportOpensAndMovesThroughSections() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_m_wellcome).getVisibility());
        // TestSupport.texts ends each text with a newline, so the four welcome buttons read as
        // four lines.
        assertEquals("Create Report\nSearch\nTemplates\nSettings\n", TestSupport.texts(main.findViewById(R.id.ll_m_buttons1)));

        CreateReport create = TemplateFixture.pickTemplate(main, TemplateFixture.SITE_INSPECTION);
        // Picking a template starts the report creator for a result with request code 20.
        assertEquals(20, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        // The reference dialog is the latest dialog shown; its name becomes the second line of the
        // report title.
        SelectReportReference reference = (SelectReportReference) ShadowDialog.getLatestDialog();
        reference.et_Name.setText("Unit 4");
        reference.findViewById(R.id.btn_SaveLayoutName).performClick();
        TemplateFixture.deliverResult(main, create);
        assertEquals("Report 1 - Site Inspection \nUnit 4", text(main, R.id.tv_main_reportId));
        assertEquals("Site Details|Site Site particulars|[1.1 Site name, 1.2 Site address]", place(main));
        // The left arrow is disabled on the first section.
        assertFalse(main.findViewById(R.id.im_mainLA).isEnabled());

        main.findViewById(R.id.im_mainRA).performClick();
        assertEquals("Site Details|Access Ways in and out|[2.1 Entrance Main gate, 2.2 Fire exits]", place(main));
        // From section 2, three more steps reach section 5, the last one.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.im_mainRA).performClick();
        }
        assertEquals("Equipment|Sketch Drawings|[5.1 Site plan]", place(main));
        // On the last section the right arrow is disabled.
        assertFalse(main.findViewById(R.id.im_mainRA).isEnabled());

        // A jump back to section 4 through the navigation list leaves a section on each side, so
        // both arrows are enabled.
        navigate(main, "Checklist");
        assertEquals("Equipment|Checklist Tick when done|[4.1 Guards fitted, 4.2 Signage displayed]", place(main));
        assertTrue(main.findViewById(R.id.im_mainLA).isEnabled() && main.findViewById(R.id.im_mainRA).isEnabled());
    }

    @Test
    public void closeReportThenSearchResultOpensIt() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        // Section 2 is shown before closing, yet after reopening the screen shows section 1.
        main.findViewById(R.id.im_mainRA).performClick();

        closeReport(main);
        // ReportID of -1 is how the screen records that no report is open.
        assertEquals(-1, InspectionActivity.ReportID);
        assertEquals("No report open", text(main, R.id.tv_main_reportId));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_m_wellcome).getVisibility());

        searchResult(main);
        assertEquals("Site Details|Site Site particulars|[1.1 Site name, 1.2 Site address]", place(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_m_buttons2).getVisibility());
    }

    @Test
    public void addItemFromTheSectionDictionary() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        // Section 1 gets a dictionary list name and reference options. The change comes after the
        // report is open, so the report is closed and found again below to make the screen load
        // it.
        TestSupport.database().execSQL("UPDATE ReportSections SET DictionaryListName = 'Rooms', ItemRefOptions = '<Template>SN.IP</Template>'"
                + " WHERE ReportID = 1 AND SectionNumber = 1");
        // Only Kitchen is filed under Rooms; Shed belongs to Garden.
        TestSupport.database().execSQL("INSERT INTO InspectionItemDictionary (ItemName, SubText, ListName)"
                + " VALUES ('Kitchen', 'Ground floor', 'Rooms'), ('Shed', '', 'Garden')");
        TestSupport.database().execSQL("UPDATE ReportSectionColumns SET SubQuestionXML = '<XML><Properties><Property name=\"Answer\"></Property>"
                + "<Property name=\"IsManQ\">true</Property><Property name=\"IsManSQ\">true</Property></Properties></XML>' WHERE ReportID = 1 AND SectionNumber = 1");
        closeReport(main);
        searchResult(main);

        main.findViewById(R.id.btnAddItem).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner dictionary = dialog.findViewById(R.id.sp_Items);
        // The spinner holds two entries, and Kitchen is at position 1.
        assertEquals(2, dictionary.getAdapter().getCount());
        dictionary.setSelection(1);
        // Spinner selection callbacks are posted, so the looper must run before the subtext field
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Ground floor", text(dialog, R.id.et_ai_Subtext));
        dialog.findViewById(R.id.btn_ai_save).performClick();
        ShadowLooper.idleMainLooper();

        // The new item is the third in section 1 and is listed as 1.3.
        assertEquals("Site Details|Site Site particulars|[1.1 Site name, 1.2 Site address, 1.3 Kitchen Ground floor]", place(main));
        // The fixture report holds nine item headers, so the new item takes ID 10. Position 3 and
        // reference 1.3 follow from being third in section 1.
        assertEquals("10|Kitchen|Ground floor|1|1|3|1.3", one("SELECT ItemID, ItemName, SubText, SectionNumber, CategoryNumber, ItemPosition, ItemRef"
                + " FROM ReportItemHeader WHERE ReportID = 1 AND ItemID = 10"));
        // A column whose sub-question properties mark it mandatory makes the item a ManQ item.
        assertEquals("<ManQ Answered=\"False\" ByQuestion=\"False\" Enabled=\"True\"><ManQSubQs><ManQSubQ CellPos=\"0\"/></ManQSubQs></ManQ>",
                one("SELECT ManQOptions FROM ReportItemHeader WHERE ReportID = 1 AND ItemID = 10"));
        // Section 1 has one column, so the new item gets one field row, named Details, with an
        // empty answer at sub-question position 1.
        assertEquals("Details|20||1", one("SELECT FieldName, FieldType, FieldAnswer, SubQuestionPosition FROM ReportItem WHERE ReportID = 1 AND ItemID = 10"));

        // An XML setting that only names the list, with no inline entries.
        TestSupport.database().execSQL("UPDATE ReportSections SET DictionaryListName = '<List dictionary=\"Rooms\"/>' WHERE ReportID = 1 AND SectionNumber = 1");
        // Once more the report is reopened so that the changed list setting is read; the spinner
        // count must not change.
        closeReport(main);
        searchResult(main);
        main.findViewById(R.id.btnAddItem).performClick();
        assertEquals(2, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_Items)).getAdapter().getCount());
    }

    @Test
    public void insertUnderAnItemCopiesItWithItsOwnCalculationNumbers() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        // Item 1, Site name, is opened in the editor; its first field becomes cell #0.0#.
        ReportEditItem editor = ReportEditItemTest.openItem(main, "Site name");
        TestSupport.database().execSQL("UPDATE ReportItem SET FieldOptions = '#0.0#' WHERE ReportID = 1 AND ItemID = 1");
        // Four more fields are added to item 1: three cells and a Score that multiplies all four
        // cells.
        TestSupport.database().execSQL("INSERT INTO ReportItem (ItemID, ReportID, FieldType, FieldName, FieldAnswer, SubQuestionPosition, FieldOptions) VALUES"
                + " (1, 1, 20, 'B', '', 2, '#0.1#'), (1, 1, 20, 'C', '', 3, '#0.2#'), (1, 1, 20, 'D', '', 4, '#0.3#'), (1, 1, 20, 'Score', '', 5, '#1.0#(mul(#0.0#,#0.1#,#0.2#,#0.3#))')");
        // What the editor's Yes to "any additional hazards?" ends with: the main screen asks for an item to insert.
        editor.myFinish("PUWER RISK ASSESSMENT");
        ReportEditItemTest.backToMain(main, editor);
        // The dialog that asks for the item to insert is named and saved as a new item.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_ai_ItemName)).setText("Site name 2");
        dialog.findViewById(R.id.btn_ai_save).performClick();
        ShadowLooper.idleMainLooper();

        // The section held two items, so the copy numbers its columns from 2 * 12 and its product from 2 * 3.
        assertEquals("#0.24#|#0.25#|#0.26#|#0.27#|#1.6#(mul(#0.24#,#0.25#,#0.26#,#0.27#))",
                one("SELECT group_concat(FieldOptions, '|') FROM ReportItem WHERE ReportID = 1 AND ItemID = 10"));
    }

    @Test
    public void addItemWithoutANameIsRefused() throws Exception {
        // The fixture report opens with nine item headers, which the last check counts.
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        main.findViewById(R.id.btnAddItem).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.btn_ai_save).performClick();

        // A refused save leaves the dialog open.
        assertTrue(dialog.isShowing());
        assertEquals("Please enter an item name.", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.btn_ai_cancel).performClick();
        // Cancelling adds nothing, so the count stays at the fixture's nine headers.
        assertEquals("9", one("SELECT COUNT(*) FROM ReportItemHeader WHERE ReportID = 1"));
    }

    @Test
    public void renameAndDuplicateByLongPressAndTickAListItem() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        // Item 1 gets an answer so the duplicate can be checked for it later.
        TestSupport.database().execSQL("UPDATE ReportItem SET FieldAnswer = 'Depot' WHERE ReportID = 1 AND ItemID = 1");

        // Row 1 is Site address; option 0 renames it.
        itemOptions(main, 1, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        rename.findViewById(R.id.btn_edit_text_dialog_save).performClick();
        // Saving a name that has not changed is refused with a toast.
        assertEquals("Item name is either unchanged or empty please give the item a new name", ShadowToast.getTextOfLatestToast());
        ((TextView) rename.findViewById(R.id.et_dlg_rename_item_name)).setText("Postal address");
        rename.findViewById(R.id.btn_edit_text_dialog_save).performClick();
        ShadowLooper.idleMainLooper();

        // Row 0 is Site name; option 1 duplicates it.
        itemOptions(main, 0, 1);
        Dialog duplicate = ShadowDialog.getLatestDialog();
        ((CheckBox) duplicate.findViewById(R.id.cb_edit_text_dialog)).setChecked(true);
        duplicate.findViewById(R.id.btn_edit_text_dialog_save).performClick();
        ShadowLooper.idleMainLooper();

        // The section has no ItemRefOptions, so the duplicate gets no reference.
        assertEquals("Site Details|Site Site particulars|[1.1 Site name, 1.2 Postal address, Site name]", place(main));
        // The renamed item keeps ID 2 and position 2. The duplicate takes the next free ID, 10,
        // and position 3.
        assertEquals("2:Postal address:2;10:Site name:3", one("SELECT group_concat(ItemID || ':' || ItemName || ':' || ItemPosition, ';')"
                + " FROM ReportItemHeader WHERE ReportID = 1 AND ItemID IN (2, 10)"));
        assertEquals("Depot", one("SELECT FieldAnswer FROM ReportItem WHERE ReportID = 1 AND ItemID = 10"));

        navigate(main, "Checklist");
        ListView list = main.findViewById(R.id.lv_mainList);
        // A fresh row view is built from the adapter and clicked, as the list would do.
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.cb_mlv)).isChecked());
        // Items 7 and 8 are the two checklist items. The click stores "true" for item 7 only, and
        // item 8 stays "false".
        assertEquals("true|false", one("SELECT group_concat(FieldAnswer, '|') FROM ReportItem WHERE ReportID = 1 AND ItemID IN (7, 8)"));
    }

    @Test
    public void copySectionWithAnswersAndCopyGroupWithout() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        // Item 7 is answered and item 1 gets an answer. The section copy below includes answers,
        // so item 7's "true" should carry over. The group copy does not, so item 1's Depot should
        // not.
        TestSupport.database().execSQL("UPDATE ReportItem SET FieldAnswer = 'true' WHERE ReportID = 1 AND ItemID = 7");
        TestSupport.database().execSQL("UPDATE ReportItem SET FieldAnswer = 'Depot' WHERE ReportID = 1 AND ItemID = 1");

        navigate(main, "Checklist");
        menu(main, "Copy Section");
        pick("Checklist Tick when done");
        Dialog name = ShadowDialog.getLatestDialog();
        ((TextView) name.findViewById(R.id.et_name)).setText("Gate checks");
        ((CheckBox) name.findViewById(R.id.cb_inc_answers)).setChecked(true);
        name.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        // The copy goes after the group's last section and is shown.
        assertEquals("Equipment|Gate checks Tick when done|[4.1 Guards fitted, 4.2 Signage displayed]", place(main));
        // The copy is now the last section of the report, so the right arrow is disabled.
        assertFalse(main.findViewById(R.id.im_mainRA).isEnabled());
        // The copies take IDs 10 and 11 and carry the answers of items 7 and 8.
        assertEquals("true|false", one("SELECT group_concat(FieldAnswer, '|') FROM ReportItem WHERE ReportID = 1 AND ItemID IN (10, 11)"));

        navigate(main, "Site");
        menu(main, "Copy Group");
        pick("Site Details");
        name = ShadowDialog.getLatestDialog();
        ((TextView) name.findViewById(R.id.et_name)).setText("Second site");
        // The answers box stays clear for the group copy.
        name.findViewById(R.id.btn_save).performClick();
        // The group copy shows a progress dialog, so the test waits until no progress dialog is
        // showing before it reads any rows.
        TestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));

        // The new group is placed between Site Details and Equipment.
        assertEquals("Site Details|Second site|Equipment", one("SELECT group_concat(CategoryName, '|') FROM"
                + " (SELECT CategoryName FROM ReportCategories WHERE ReportID = 1 ORDER BY CategoryPosition)"));
        // The copied group is category 3 and holds copies of Site and Access in their original
        // order.
        assertEquals("Site|Access", one("SELECT group_concat(SectionName, '|') FROM"
                + " (SELECT SectionName FROM ReportSections WHERE ReportID = 1 AND CategoryNumber = 3 ORDER BY SectionPosition)"));
        // Six field rows are copied after ID 11. Joined together their answers come to nothing, so
        // Depot from item 1 was not copied.
        assertEquals("6|", one("SELECT COUNT(*), group_concat(FieldAnswer, '') FROM ReportItem WHERE ReportID = 1 AND ItemID > 11"));
        // The first section is shown again with its items, also when it was the one shown before.
        assertEquals("Site Details|Site Site particulars|[1.1 Site name, 1.2 Site address]", place(main));
        // The copied group's first section shows the same items as the original's.
        navigate(main, "Second site");
        assertEquals("Second site|Site Site particulars|[1.1 Site name, 1.2 Site address]", place(main));
    }

    @Test
    public void copySectionPickerRefusesAGroup() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        menu(main, "Copy Section");

        // A group row is picked in the section picker.
        pick("Site Details");

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The picker stays open and a toast explains why.
        assertEquals("Please select a section, not a group.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuAndSettingsStartTheirScreensAndTakeTheirResults() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        // Section 2 is shown first, so the later pointer result has to move the screen.
        main.findViewById(R.id.im_mainRA).performClick();
        // Each row holds a menu label, the screen it starts and the request code, or -1 for a
        // plain start without a result.
        String[][] menu = {{"Report Details", "ReportDetails", "24"}, {"Review", "Review", "-1"}, {"Action Log", "ActionLog", "-1"},
                {"Edit Group", "EditSectionCat", "25"}, {"Edit Section", "EditSectionCat", "25"}};
        for (String[] entry : menu) {
            menu(main, entry[0]);
            // The label is the assertion message, so a failure names the entry.
            assertEquals(entry[0], entry[1] + ":" + entry[2], started(main));
        }
        // The settings entries are listed in the order they appear in the dialog, so index i
        // clicks entry i.
        String[] settings = {"LoginDetails:-1", "Dictionaries:-1", "Backup:-1", "Preferences:89"};
        for (int i = 0; i < settings.length; i++) {
            main.findViewById(R.id.btn_Settings).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            ShadowLooper.idleMainLooper();
            assertEquals(settings[i], started(main));
        }

        // A ReportDetails result carrying a new reference updates the title in place.
        shadowOf(main).receiveResult(new Intent(main, ReportDetails.class), Activity.RESULT_OK, new Intent().putExtra("ReportReference", "Unit 5"));
        assertEquals("Report 1 - Site Inspection \nUnit 5", text(main, R.id.tv_main_reportId));
        // Pointer 3 selects the fourth section, Checklist.
        shadowOf(main).receiveResult(new Intent(main, EditSectionCat.class), Activity.RESULT_OK, new Intent().putExtra("GlobalSectionPointer", 3));
        assertEquals("Equipment|Checklist Tick when done|[4.1 Guards fitted, 4.2 Signage displayed]", place(main));
        main.findViewById(R.id.btnExport).performClick();
        IntentForResult export = shadowOf(main).getNextStartedActivityForResult();
        // Export asks for a result with request code 23 and passes the open report's ID.
        assertEquals(23, export.requestCode);
        assertEquals(1, export.intent.getIntExtra("ReportID", 0));
        // An OK result from export closes the report.
        shadowOf(main).receiveResult(export.intent, Activity.RESULT_OK, new Intent());
        assertEquals("No report open", text(main, R.id.tv_main_reportId));
    }

    @Test
    public void updatePromptOnResumeOncePerDayWhenTheStoredVersionIsNewer() throws Exception {
        // The first start leaves a login and a database behind, where the stored version is then
        // set.
        TemplateFixture.startMainScreen();
        // The installed version is 1.2.40. Compared part by part, 1.10 is newer because 10 is
        // greater than 2, even though it sorts lower as text.
        TestSupport.setting(TestSupport.database(), "Ver", null, "1.10");
        InspectionActivity.cal_CheckUpdate = Calendar.getInstance();
        // setup runs the screen's start-up through resume, which is where the prompt appears.
        InspectionActivity main = Robolectric.buildActivity(InspectionActivity.class).setup().get();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of the app is available. Would you like to update now? (1.10)", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Yes opens the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.obleria", shadowOf(main).getNextStartedActivity().getDataString());
        // Resuming again on the same day adds no second dialog.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updatePromptComparesTheVersionPartByPart() throws Exception {
        TemplateFixture.startMainScreen();
        // The installed version is 1.2.40.
        for (String version : new String[]{"1.2.4", "1.2.40", "0.9.99.9", "1.2.40.1"}) {
            TestSupport.setting(TestSupport.database(), "Ver", null, version);
            InspectionActivity.cal_CheckUpdate = Calendar.getInstance();
            Robolectric.buildActivity(InspectionActivity.class).setup();
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(1.2.40.1)"));
    }

    // --- what the user sees and does ---

    /** Category, section and item rows shown: "category|section|[ref name subtext, ...]". */
    private static String place(InspectionActivity main) {
        // The looper runs first so that list and title updates posted by the last action are
        // shown.
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.lv_mainList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row whose texts are "1.1\nSite name\n" becomes "1.1 Site name" after trimming and
            // replacing newlines.
            rows.add(TestSupport.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
        }
        return switcher(main, R.id.ts_main_category) + "|" + switcher(main, R.id.ts_main_section) + "|" + rows;
    }

    /**
     * The text a TextSwitcher was last given. Robolectric's ViewAnimator shadow keeps its own shown
     * child and leaves the real one at 0, so setText always writes the view getNextView returns.
     */
    private static String switcher(InspectionActivity main, int id) {
        return ((TextView) ((TextSwitcher) main.findViewById(id)).getNextView()).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Menu, then the entry with that label. */
    private static void menu(InspectionActivity main, String label) {
        main.findViewById(R.id.btnMenu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Menu entries are compared by their string value, so the label must match exactly.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing label fails the test instead of doing nothing.
        throw new AssertionError("no menu entry " + label);
    }

    /** A tap on the category and section titles opens the navigation list; then that row. */
    private static void navigate(InspectionActivity main, String text) {
        ((View) main.findViewById(R.id.ts_main_category).getParent()).performClick();
        // The tap goes to the container that holds the category switcher, which opens the picker.
        pick(text);
    }

    /** The row of the group and section picker whose text starts so. */
    private static void pick(String text) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_csd_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The newline after the text makes "Site" match only a row that starts "Site\n", not
            // one that starts "Site Details\n".
            if (TestSupport.texts(list.getAdapter().getView(i, null, list)).startsWith(text + "\n")) {
                // No row view is passed; the position is also used as the row ID.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("not listed: " + text);
    }

    /** Long press on the item row, then that entry of the item options (0 rename, 1 duplicate). */
    private static void itemOptions(InspectionActivity main, int row, int entry) {
        ListView list = main.findViewById(R.id.lv_mainList);
        // The long press is made on a freshly built view of that row.
        list.getAdapter().getView(row, null, list).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        ShadowLooper.idleMainLooper();
    }

    private static void closeReport(InspectionActivity main) {
        menu(main, "Close Report");
        // Closing asks for confirmation, which is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Search, and report 1 picked there: Search's result (request 22) as it returns it. */
    private static void searchResult(InspectionActivity main) {
        main.findViewById(R.id.btnSearch).performClick();
        IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        // Search is started for a result with request code 22.
        assertEquals(22, search.requestCode);
        // The extras mimic what Search returns when report 1 is picked.
        Intent data = new Intent().putExtra("ReportID", 1).putExtra("ReportTitle", "Site Inspection").putExtra("ReportReference", "Unit 4");
        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, data);
    }

    /** The screen started last and its request code: "Class:code", -1 without a result. */
    private static String started(InspectionActivity main) {
        // A start made for a result is taken first and removed, so the next call sees the start
        // after it. Otherwise the last plain start is read.
        IntentForResult forResult = shadowOf(main).peekNextStartedActivityForResult();
        if (forResult != null) {
            shadowOf(main).getNextStartedActivityForResult();
            // For com.obleria.code.ReportDetails the short name is ".code.ReportDetails", and
            // removing ".code." leaves "ReportDetails".
            return forResult.intent.getComponent().getShortClassName().replace(".code.", "") + ":" + forResult.requestCode;
        }
        return shadowOf(main).getNextStartedActivity().getComponent().getShortClassName().replace(".code.", "") + ":-1";
    }

    private static String one(String sql) {
        // Only the first row is read. Its columns are joined with "|" and nulls become empty
        // strings, so "Details|20||1" means an empty third column. A query with no rows gives an
        // empty string.
        Cursor c = TestSupport.database().rawQuery(sql, null);
        StringBuilder b = new StringBuilder();
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                b.append(i > 0 ? "|" : "").append(c.getString(i) == null ? "" : c.getString(i));
            }
        }
        // The cursor is closed before returning so that no query stays open on the test database.
        c.close();
        return b.toString();
    }
}
