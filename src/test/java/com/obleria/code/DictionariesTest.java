/*
 * Drives the dictionary settings screen and the ut_Dictionary reader under Robolectric, checking
 * each change both on screen and in the database. setUp starts a main activity once, writes a
 * login and dictionary rows straight into the database, then builds the main activity that the
 * tests use. openDictionaries must run first, because every screen helper reads the screen field
 * it sets. select and click idle the main looper after acting, so the screen's listeners have run
 * before the next step reads anything. rows checks the stored tables directly, and read checks
 * what a fresh ut_Dictionary loads for a list name.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.obleria.R;
import com.obleria.TestSupport;
import com.obleria.utility.ut_Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Settings → Dictionary: item and comment lists, and ut_Dictionary, which reads them where comments are typed. */
@RunWith(RobolectricTestRunner.class)
public class DictionariesTest {

    private InspectionActivity main;
    private Dictionaries screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        // The activity is built once before any table is written, so the inserts below run against
        // the database that this first start leaves behind.
        Robolectric.buildActivity(InspectionActivity.class).setup();
        SQLiteDatabase db = TestSupport.database();
        TestSupport.storeLogin(db);
        // Two 'Gate' rows: one with a NULL ListName, which the tests find under General, and one
        // in 'Sites'. Deleting the Sites copy must leave the General one untouched.
        db.execSQL("INSERT INTO InspectionItemDictionary (ItemName, SubText, ListName) VALUES ('Gate', NULL, NULL), ('Gate', 'main', 'Sites')");
        // 'Rusty' appears both in General (NULL ListName) and in 'Metal', so deleting it from
        // Metal must not remove it from the General list that read("") returns.
        db.execSQL("INSERT INTO InspectionNotesDictionary (InspectionCategoryID, InspectionNote, ListName) VALUES (0, 'Rusty', NULL), (0, 'Rusty', 'Metal'), (0, 'Replace', 'Action Log')");
        // The handle is closed before the main activity is built, so that activity opens the
        // database with the seeded rows already there.
        db.close();
        main = Robolectric.buildActivity(InspectionActivity.class).setup().get();
    }

    private void openDictionaries() {
        main.findViewById(R.id.btn_Settings).performClick();
        // Chooses the second entry of the Settings dialog, since clickOnItem is zero-based.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        screen = Robolectric.buildActivity(Dictionaries.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void select(int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // A spinner's selection listener runs through the main looper, so the list would still
        // show the previous section without this idle.
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /** The add page: type the entry (and sub-text for items), Save, then Back to the list. */
    private void add(String entry, String subText) {
        click(R.id.ButtonDictionaryAdd);
        type(R.id.EditTextDictionaryADD, entry);
        if (subText != null) {
            type(R.id.EditTextDictionaryADD2, subText);
        }
        click(R.id.ButtonDictionarySave);
        // Back returns to the list page, so the helpers that follow read the refreshed ListView
        // rather than the add form.
        click(R.id.ButtonDictionaryBack);
    }

    /** Taps a row; the screen takes the row's id while it redraws the highlighted row. */
    private void pick(String entry) {
        ListView list = screen.findViewById(R.id.ListViewDictionary);
        // The position is taken from the displayed rows and passed as both position and id.
        int row = shown().indexOf(entry);
        list.performItemClick(null, row, row);
        // Measuring and laying out at a fixed 480x800 makes the ListView build its row views. The
        // screen records the picked row's id only while those rows are drawn, so without this Edit
        // and Delete would act on no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private List<String> entries(int spinner) {
        Spinner s = screen.findViewById(spinner);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) {
            // String.valueOf turns a null item into "null" instead of throwing.
            out.add(String.valueOf(s.getItemAtPosition(i)));
        }
        return out;
    }

    private List<String> shown() {
        ListView list = screen.findViewById(R.id.ListViewDictionary);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    /**
     * Each row becomes its columns joined by '|', and SQL NULL appears as "null". For example, a
     * row ('Gate', NULL, NULL) becomes "Gate|null|null", while an empty SubText gives
     * "Fence||Sites".
     */
    private static List<String> rows(String sql) {
        SQLiteDatabase db = TestSupport.database();
        Cursor c = db.rawQuery(sql, null);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                b.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            out.add(b.toString());
        }
        c.close();
        db.close();
        return out;
    }

    private List<String> read(String listName) {
        // A new ut_Dictionary is built on the main activity, so the result reflects only what is
        // stored now and not any screen's cached list.
        ut_Dictionary dictionary = new ut_Dictionary(main);
        dictionary.loadDictionary(listName);
        return dictionary.lst_DictionaryEntries;
    }

    @Test
    public void itemDictionariesAddEditDelete() {
        openDictionaries();
        select(R.id.spinnerDictionaryCategory, 1);   // Items
        // Position 0 is the prompt, and the General entry comes before the stored list names.
        assertEquals("[Select Section, General, Sites]", entries(R.id.spinnerInspectionItems).toString());

        select(R.id.spinnerInspectionItems, 1);      // General
        add("Fire door", "self-closing");
        pick("Fire door");
        click(R.id.ButtonDictionaryEdit);
        assertEquals("Fire door", text(R.id.EditTextDictionaryEDIT));
        assertEquals("self-closing", text(R.id.EditTextDictionaryEDIT2));
        type(R.id.EditTextDictionaryEDIT, "Fire exit door");
        type(R.id.EditTextDictionaryEDIT2, "self-closing, signed");
        click(R.id.ButtonDictionarySaveEDIT);
        // The General list shows the edited entry and the seeded NULL-list 'Gate', but not the
        // 'Gate' stored under 'Sites'.
        assertEquals("[Fire exit door, Gate]", shown().toString());

        select(R.id.spinnerInspectionItems, 2);      // Sites
        add("Fence", null);
        pick("Gate");
        click(R.id.ButtonDictionaryDelete);
        assertEquals("[Fence]", shown().toString());

        // Edits made under General are stored with a NULL ListName. An item added without sub-text
        // is stored as an empty string, not NULL.
        assertEquals("[Fence||Sites, Fire exit door|self-closing, signed|null, Gate|null|null]",
                rows("SELECT ItemName, SubText, ListName FROM InspectionItemDictionary ORDER BY ItemName").toString());
    }

    /** Each comment list of the screen is the list ut_Dictionary gives the screens where comments are typed. */
    @Test
    public void commentDictionariesAddEditDeleteAndShowWhereCommentsAreTyped() {
        openDictionaries();
        select(R.id.spinnerDictionaryCategory, 2);   // Comments
        // The Comments spinner lists 'Action Log' before 'Metal'.
        assertEquals("[Select Section, General, Action Log, Metal]", entries(R.id.spinnerInspectionComments).toString());

        select(R.id.spinnerInspectionComments, 1);
        add("Loose", null);
        select(R.id.spinnerInspectionComments, 2);
        add("Repaint", null);
        pick("Replace");
        click(R.id.ButtonDictionaryEdit);
        type(R.id.EditTextDictionaryEDIT, "Replace at once");
        click(R.id.ButtonDictionarySaveEDIT);
        select(R.id.spinnerInspectionComments, 3);
        add("Bent", null);
        pick("Rusty");
        click(R.id.ButtonDictionaryDelete);
        assertEquals("[Bent]", shown().toString());

        // An empty list name reads the General notes in insertion order: the seeded 'Rusty', then
        // 'Loose'. The Metal 'Rusty' deleted above does not affect this.
        assertEquals("[Rusty, Loose]", read("").toString());
        assertEquals("[Replace at once, Repaint]", read("Action Log").toString());
        assertEquals("[Bent]", read("Metal").toString());
        // A tilde-delimited string is read as its own entries, "a" and "b", and not as the name of
        // a stored list.
        assertEquals("[a, b]", read("~a~~b~").toString());
    }

    @Test
    public void addToDictionarySavesTheTextAsEditedInItsDialog() {
        ut_Dictionary dictionary = new ut_Dictionary(main);
        // dlgDictAdd starts from the text in et_Input, so an input field is supplied here.
        dictionary.et_Input = new EditText(main);
        dictionary.et_Input.setText("Rusty hinge on the gate");
        dictionary.loadDictionary("Metal");

        dictionary.dlgDictAdd();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) dialog.getView()).setText("Rusty hinge");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("[Rusty, Rusty hinge]", dictionary.lst_DictionaryEntries.toString());
        // LIKE 'Rusty %' requires a space after the word, so the seeded 'Rusty' is excluded and
        // exactly one new row is expected.
        assertEquals("[Rusty hinge]", rows("SELECT InspectionNote FROM InspectionNotesDictionary WHERE ListName = 'Metal' AND InspectionNote LIKE 'Rusty %'").toString());

        // An inline definition that only names a stored list.
        dictionary.loadDictionary("<Dictionary dictionary=\"Metal\"/>");
        // The result is the same two entries that loading "Metal" by name gave above.
        assertEquals("[Rusty, Rusty hinge]", dictionary.lst_DictionaryEntries.toString());
    }
}
