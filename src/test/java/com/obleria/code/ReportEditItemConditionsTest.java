/*
 * Robolectric tests of ReportEditItem for behaviour driven by answers: rows that appear or vanish,
 * second questions written to other items, a generated item, section options and mandatory
 * questions. Each test opens the report, edits one item through helpers shared from
 * ReportEditItemTest, saves, and then checks the database rows the save wrote. query and count run
 * SQL with one placeholder that the helper binds, and answer reads a field's stored answer by item
 * ID and field name. The tests run on a 480 by 3000 dp screen.
 */
package com.obleria.code;

import static com.obleria.code.ReportEditItemTest.answer;
import static com.obleria.code.ReportEditItemTest.backToMain;
import static com.obleria.code.ReportEditItemTest.choose;
import static com.obleria.code.ReportEditItemTest.count;
import static com.obleria.code.ReportEditItemTest.openItem;
import static com.obleria.code.ReportEditItemTest.openReport;
import static com.obleria.code.ReportEditItemTest.press;
import static com.obleria.code.ReportEditItemTest.query;
import static com.obleria.code.ReportEditItemTest.row;
import static com.obleria.code.ReportEditItemTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.obleria.R;
import com.obleria.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Conditions, second questions, sub-answers, generated questions, section options and mandatory questions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class ReportEditItemConditionsTest {

    @Test
    public void answersDriveRowsPromptsSecondQuestionsAndAGeneratedQuestion() throws Exception {
        InspectionActivity main = openReport();
        ReportEditItem editor = openItem(main, "Leak");
        // The Detail row does not exist until Leak found is answered.
        assertNull(row(editor, "Detail"));

        // Choosing the first option of Leak found brings the Detail row in.
        choose(editor, "Leak found", 0);
        assertNotNull(row(editor, "Detail"));
        choose(editor, "Area", 0);
        // editor is reassigned further down, so the lambda needs this effectively final copy.
        ReportEditItem leak = editor;
        // The Roof space row appears some time after the Area choice, so the test polls for it
        // instead of checking at once.
        TestSupport.waitFor(() -> row(leak, "Roof space") != null);
        type(editor, "Detail", "Drip at valley");
        type(editor, "Part", "Ceiling stain");
        type(editor, "Roof space", "Hatch");
        editor.findViewById(R.id.b_rei_save).performClick();
        // Save first asks for a photo; declining it lets the save go on.
        assertEquals("This item needs a photo. Please take one now.", TestSupport.waitForAlertMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        backToMain(main, editor);

        // The typed Part text is stored as the Summary answer of item 21, and Details of item 2 is
        // set to a fixed text, showing that one save writes answers to other items.
        assertEquals("Ceiling stain", answer(21, "Summary"));
        assertEquals("Owner's yard", answer(2, "Details"));
        // The Detail row was shown, so its sub-question XML records Hidden as false.
        assertEquals("<XML><Properties><Property name=\"Hidden\">false</Property></Properties></XML>",
                query("SELECT SubQuestionXML FROM ReportItem WHERE ReportID = ? AND ItemID = 21 AND FieldName = 'Detail'"));
        // The Roof space answer goes to the Roof access field of item 22.
        assertEquals("Hatch", answer(22, "Roof access"));
        // Item 21's Generated field holds the ID of the item the save created, 26, which is added
        // to section 2 with its own name and takes the Detail text as its Repair answer.
        assertEquals("26", answer(21, "Generated"));
        assertEquals("Leak at 1.4", query("SELECT ItemName FROM ReportItemHeader WHERE ReportID = ? AND ItemID = 26 AND SectionNumber = 2"));
        assertEquals("Drip at valley", answer(26, "Repair"));

        editor = openItem(main, "Leak");
        // The second option hides Detail again, which removes the condition that created item 26.
        choose(editor, "Leak found", 1);
        assertNull(row(editor, "Detail"));
        editor.findViewById(R.id.b_rei_save).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        backToMain(main, editor);

        // Both the header and every answer row of the generated item are deleted, not just hidden.
        assertEquals(0, count("SELECT COUNT(*) FROM ReportItemHeader WHERE ReportID = ? AND ItemID = 26"));
        assertEquals(0, count("SELECT COUNT(*) FROM ReportItem WHERE ReportID = ? AND ItemID = 26"));
    }

    @Test
    public void sectionOptionsHideASectionAndAnItem() throws Exception {
        InspectionActivity main = openReport();
        ReportEditItem editor = openItem(main, "Machinery on site");
        // The second Machinery option is the one that hides section 3 and item 6.
        choose(editor, "Machinery", 1);

        editor.findViewById(R.id.b_rei_save).performClick();

        // A save that changes sections reports SaveWithSectionChange instead of Save in the result
        // extras.
        assertEquals("SaveWithSectionChange", backToMain(main, editor).getString("Operation"));
        // count reads the single integer returned: Hidden is 1 for section 3.
        assertEquals(1, count("SELECT Hidden FROM ReportSections WHERE ReportID = ? AND SectionNumber = 3"));
        // Item 6 is marked conditional instead of being deleted.
        assertEquals(1, count("SELECT IsConditional FROM ReportItemHeader WHERE ReportID = ? AND ItemID = 6"));
    }

    @Test
    public void outstandingMandatoryQuestionsBlockTheSave() throws Exception {
        InspectionActivity main = openReport();
        ReportEditItem editor = openItem(main, "Serial plate");

        editor.findViewById(R.id.b_rei_save).performClick();
        // Questions that share a group are joined by Or and any one of them is enough; a blank
        // line separates the blocks, and Serial number stands alone in the first block before Make
        // and Model.
        assertEquals("You need to answer the following questions before you can save:\n\n"
                + "\"Serial number\"\n\"Make\" Or\n\"Model\"\n\n\"GC number\" Or\n\"Appliance ID\" Or\n\"Asset tag\"\n\n", TestSupport.waitForAlertMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining the message leaves the editor open, so nothing was saved through to main.
        assertFalse(editor.isFinishing());
        // Even a refused save stores ManQOptions, with Answered set to False.
        assertTrue(query("SELECT ManQOptions FROM ReportItemHeader WHERE ReportID = ? AND ItemID = 24").startsWith("<ManQ Answered=\"False\""));

        // Serial number plus one question from each Or group (Model, then Asset tag) meets every
        // requirement.
        type(editor, "Serial number", "SN-1042");
        type(editor, "Model", "X2");
        type(editor, "Asset tag", "T-7");
        editor.findViewById(R.id.b_rei_save).performClick();
        backToMain(main, editor);

        // Cells 1 and 2 form group 0 and cells 3 to 5 form group 1, while cell 0 has no group and
        // must be answered itself.
        assertEquals("<ManQ Answered=\"True\" ByQuestion=\"True\" Enabled=\"True\"><ManQSubQs><ManQSubQ CellPos=\"0\"/>"
                + "<ManQSubQ CellPos=\"1\" GroupID=\"0\"/><ManQSubQ CellPos=\"2\" GroupID=\"0\"/>"
                + "<ManQSubQ CellPos=\"3\" GroupID=\"1\"/><ManQSubQ CellPos=\"4\" GroupID=\"1\"/><ManQSubQ CellPos=\"5\" GroupID=\"1\"/></ManQSubQs></ManQ>",
                query("SELECT ManQOptions FROM ReportItemHeader WHERE ReportID = ? AND ItemID = 24"));
        // The item's tick box on the main list is set once its mandatory questions are answered.
        assertTrue(((CheckBox) ReportEditItemTest.mainRow("Serial plate").findViewById(R.id.cb_mlv)).isChecked());
        assertNotNull(ReportEditItemTest.mainRow("Boiler"));
    }
}
