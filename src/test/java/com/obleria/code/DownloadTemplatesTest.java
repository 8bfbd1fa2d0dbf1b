package com.obleria.code;

import static com.obleria.code.SearchTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's Templates button: the server's template list, and a download into the local templates. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTemplatesTest {

    @Test
    public void templateListStopsAtTheLicenceRefusalThenDownloadsATemplate() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        int serverId = SearchTest.putOnServer(main, TemplateFixture.SITE_INSPECTION, true, null);
        DownloadTemplates templates = openTemplates(main);

        templates.findViewById(R.id.btn_s_showAll).performClick();
        assertEquals("Your account has not been approved yet.", TestSupport.waitForAlertMessage());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        templates.ServerCheck.onSuccessfulOperation();
        ListView list = templates.findViewById(R.id.lv_s_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        int row = SearchTest.titles(list).indexOf("Site Inspection - Ref: ");
        list.getAdapter().getView(row, null, list).performClick();
        assertEquals("Download Template: Site Inspection", ((TextView) templates.findViewById(R.id.tv_s_confirmation)).getText().toString());
        templates.findViewById(R.id.btn_s_continue).performClick();

        assertEquals("Download complete.", TestSupport.waitForAlertMessage());
        // The local template of the same title is replaced by the server's, under the server's ID.
        assertEquals(serverId + " 19 1", templateCounts("Site Inspection"));
    }

    @Test
    public void reDownloadReplacesTheLocalTemplateWithItsIdEvenWhenRenamed() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        int serverId = SearchTest.putOnServer(main, TemplateFixture.SITE_INSPECTION, true, null);
        DownloadTemplates templates = openTemplates(main);
        download(templates, serverId, "Site Inspection");
        SearchTest.putOnServer(main, serverId, true, "Site Inspection v2");

        download(templates, serverId, "Site Inspection v2");

        assertEquals("1", query("SELECT COUNT(*) FROM ReportHeader WHERE ReportID = ?", serverId));
        assertEquals(serverId + " 19 1", templateCounts("Site Inspection v2"));
    }

    @Test
    public void readsPuwerTablesSentAsBase64Lzma() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        int serverId = SearchTest.putOnServer(main, TemplateFixture.ASSET_SURVEY, true, "PUWER RISK ASSESSMENT");
        SoapObject inventory = SearchTest.request("GetInventoryDownload");
        inventory.addProperty("ReportID", serverId);
        assertFalse(((SoapObject) SearchTest.call("GetInventoryDownload", inventory)).getPropertyAsString(4).startsWith("["));

        download(openTemplates(main), serverId, "PUWER RISK ASSESSMENT");

        assertEquals(serverId + " 3 0", templateCounts("PUWER RISK ASSESSMENT"));
        assertEquals("2 3 2", query("SELECT COUNT(*), (SELECT COUNT(*) FROM ReportItemHeader WHERE ReportID = ?1), (SELECT COUNT(*) FROM ReportSectionColumns WHERE ReportID = ?1) FROM ReportSections WHERE ReportID = ?1", serverId));
    }

    /** The main screen's Templates button, and the screen it starts. */
    static DownloadTemplates openTemplates(InspectionActivity main) {
        main.findViewById(R.id.btn_Templates).performClick();
        return Robolectric.buildActivity(DownloadTemplates.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Continue on the confirmation page for a listed template: what the screen runs once the list is there. */
    static void download(DownloadTemplates templates, int serverId, String title) {
        templates.selectedReportID = serverId;
        templates.selectedReportTitle = title;
        templates.findViewById(R.id.btn_s_continue).performClick();
        assertEquals("Download complete.", TestSupport.waitForAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** The ID of the one local template with that title, its item and transfer row counts. */
    static String templateCounts(String title) {
        return query("SELECT ReportID, (SELECT COUNT(*) FROM ReportItem i WHERE i.ReportID = h.ReportID), (SELECT COUNT(*) FROM ReportTransfer t WHERE t.ReportID = h.ReportID)"
                + " FROM ReportHeader h WHERE IsTemplate = 1 AND ReportTitle = ? AND (SELECT COUNT(*) FROM ReportHeader WHERE ReportTitle = ?1) = 1", title);
    }
}
