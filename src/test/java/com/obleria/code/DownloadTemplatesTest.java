/*
 * Tests the template download screen against the local SOAP server on TestSupport.server()'s port.
 * putOnServer sends a local template there with the same ExportReport and ExportPhoto operations
 * the app uses for reports, and it returns the server's new ID. openTemplates starts the screen
 * from the main activity's button. download fills in the two selection fields that a list click
 * would set, then presses Continue. templateCounts then checks that exactly one local template
 * carries the title, and reports its ID, item count and transfer count.
 */
package com.obleria.code;

import static com.obleria.code.SearchTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportHeader;
import com.obleria.database.ReportPhoto;
import com.obleria.str.PhotoUpload;
import com.obleria.utility.ConnectionsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The main screen's Templates button: the server's template list, and a download into the local templates. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTemplatesTest {

    @Test
    public void templateListStopsAtTheLicenceRefusalThenDownloadsATemplate() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        // Uploads the fixture template unchanged, so the server holds a copy under a new server
        // ID.
        int serverId = putOnServer(main, TemplateFixture.SITE_INSPECTION, null);
        DownloadTemplates templates = openTemplates(main);

        templates.findViewById(R.id.btn_s_showAll).performClick();
        // Listing first goes through the server check, which refuses the test account.
        assertEquals("Your account has not been approved yet.", TestSupport.waitForAlertMessage());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Runs what a passed check runs: the template list is fetched in the background.
        templates.ServerCheck.onSuccessfulOperation();
        ListView list = templates.findViewById(R.id.lv_s_list);
        // The adapter fills asynchronously, so the test waits until it has at least one row.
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
        int serverId = putOnServer(main, TemplateFixture.SITE_INSPECTION, null);
        DownloadTemplates templates = openTemplates(main);
        download(templates, serverId, "Site Inspection");
        // Reads the local template, which is now stored under serverId after the first download,
        // and uploads it again under a new title. The returned ID is ignored, and the download
        // below still asks for serverId.
        putOnServer(main, serverId, "Site Inspection v2");

        download(templates, serverId, "Site Inspection v2");

        // Only one header row keeps serverId, so the renamed download replaced the first one
        // instead of adding a second.
        assertEquals("1", query("SELECT COUNT(*) FROM ReportHeader WHERE ReportID = ?", serverId));
        assertEquals(serverId + " 19 1", templateCounts("Site Inspection v2"));
    }

    @Test
    public void readsPuwerTablesSentAsBase64Lzma() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        int serverId = putOnServer(main, TemplateFixture.ASSET_SURVEY, "PUWER RISK ASSESSMENT");
        SoapObject inventory = request("GetInventoryDownload");
        inventory.addProperty("ReportID", serverId);
        // The fifth property of the inventory reply does not start with "[", so the table data is
        // not sent as a plain JSON array and the download must take the encoded path.
        assertFalse(((SoapObject) call("GetInventoryDownload", inventory)).getPropertyAsString(4).startsWith("["));

        download(openTemplates(main), serverId, "PUWER RISK ASSESSMENT");

        // This template has 3 items and no transfer rows.
        assertEquals(serverId + " 3 0", templateCounts("PUWER RISK ASSESSMENT"));
        // ?1 binds serverId in every subquery. The expected result is 2 sections, 3 item headers
        // and 2 section columns.
        assertEquals("2 3 2", query("SELECT COUNT(*), (SELECT COUNT(*) FROM ReportItemHeader WHERE ReportID = ?1), (SELECT COUNT(*) FROM ReportSectionColumns WHERE ReportID = ?1) FROM ReportSections WHERE ReportID = ?1", serverId));
    }

    /** The main screen's Templates button, and the screen it starts. */
    static DownloadTemplates openTemplates(InspectionActivity main) {
        main.findViewById(R.id.btn_Templates).performClick();
        return Robolectric.buildActivity(DownloadTemplates.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Continue on the confirmation page for a listed template: what the screen runs once the list is there. */
    static void download(DownloadTemplates templates, int serverId, String title) {
        // These are the two fields a tap on a list row would set, so Continue works without the
        // list being loaded.
        templates.selectedReportID = serverId;
        templates.selectedReportTitle = title;
        templates.findViewById(R.id.btn_s_continue).performClick();
        assertEquals("Download complete.", TestSupport.waitForAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** The ID of the one local template with that title, its item and transfer row counts. */
    static String templateCounts(String title) {
        // The last condition counts every header row with the title, templates and reports alike.
        // A duplicate title therefore yields no row. For example, "serverId 19 1" means 19 items
        // and 1 transfer row.
        return query("SELECT ReportID, (SELECT COUNT(*) FROM ReportItem i WHERE i.ReportID = h.ReportID), (SELECT COUNT(*) FROM ReportTransfer t WHERE t.ReportID = h.ReportID)"
                + " FROM ReportHeader h WHERE IsTemplate = 1 AND ReportTitle = ? AND (SELECT COUNT(*) FROM ReportHeader WHERE ReportTitle = ?1) = 1", title);
    }

    /**
     * Puts a local template on the replacement server through its own ExportReport and ExportPhoto
     * operations, as a template header (the app has no path that uploads a template).
     */
    static int putOnServer(InspectionActivity main, int reportId, String title) throws Exception {
        InspectionDatabaseHelper h = main.getHelper();
        Gson gson = new Gson();
        ReportHeader header = rows(h.getReportHeaderDao(), reportId).get(0);
        // A null title keeps the stored title.
        header.ReportTitle = title != null ? title : header.ReportTitle;
        SoapObject request = request("ExportReport");
        request.addProperty("ExportReportHeader", gson.toJson(header));
        request.addProperty("ExportReportCategories", gson.toJson(rows(h.getReportCategoriesDao(), reportId)));
        request.addProperty("ExportReportSections", gson.toJson(rows(h.getReportSectionsDao(), reportId)));
        request.addProperty("ExportReportItemHeader", gson.toJson(rows(h.getReportItemHeaderDao(), reportId)));
        request.addProperty("ExportReportItem", gson.toJson(rows(h.getReportItemDao(), reportId)));
        request.addProperty("ExportReportSectionColumns", gson.toJson(rows(h.getReportSectionColumnsDao(), reportId)));
        // Signatures are sent as an empty JSON array, whatever the template holds.
        request.addProperty("ExportReportSignatures", "[]");
        request.addProperty("ExportReportActionLog", gson.toJson(rows(h.getReportActionLogDao(), reportId)));
        request.addProperty("ExportReportTransfer", gson.toJson(rows(h.getReportTransferDao(), reportId)));
        request.addProperty("ExportReportOptions", gson.toJson(rows(h.getReportOptionsDao(), reportId)));
        request.addProperty("ExportInfo", "Android_15:1.2.40:Upload:0");
        SoapObject result = (SoapObject) call("ExportReport", request);
        // Property 2 of the reply must be empty, and property 0 carries the server's ID for the
        // upload.
        assertEquals("", result.getPropertyAsString(2));
        int serverId = Integer.parseInt(result.getPropertyAsString(0));
        List<ReportPhoto> photos = rows(h.getReportPhotoDao(), reportId);
        for (int i = 0; i < photos.size(); i++) {
            PhotoUpload photo = new PhotoUpload();
            photo.ReportID = serverId;
            photo.ItemID = photos.get(i).ItemID;
            // Photo bytes are Base64-encoded so they can travel inside the JSON payload.
            photo.ItemPhoto = Base64.encode(photos.get(i).ItemPhoto);
            photo.PhotoCaption = photos.get(i).PhotoCaption;
            request = request("ExportPhoto");
            request.addProperty("NewReportID", serverId);
            request.addProperty("ExportPhotos", gson.toJson(photo));
            // PhotoTotal and CurrentPhoto are 1-based, so for two photos the calls send 1 of 2,
            // then 2 of 2, with CompleteReport left at 0.
            request.addProperty("PhotoTotal", photos.size());
            request.addProperty("CurrentPhoto", i + 1);
            request.addProperty("CompleteReport", 0);
            // Each photo's reply must be the string "0".
            assertEquals("0", call("ExportPhoto", request).toString());
        }
        return serverId;
    }

    static <T> List<T> rows(Dao<T, Object> dao, int reportId) throws Exception {
        // Loads only the rows whose ReportID column equals the given report.
        return dao.query(dao.queryBuilder().where().eq("ReportID", reportId).prepare());
    }

    static SoapObject request(String method) {
        SoapObject request = new SoapObject(ConnectionsTable.WEBSITE_NAMESPACE, method);
        // Every request carries the test account's user name and password.
        request.addProperty("UN", TestSupport.USER);
        request.addProperty("PW", TestSupport.PASSWORD);
        return request;
    }

    static Object call(String method, SoapObject request) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Turns on ksoap2's .NET mode, which matches the service's .asmx endpoint.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // The SOAP action is the namespace followed by the method name.
        new HttpTransportSE("http://127.0.0.1:" + TestSupport.server() + "/Service.asmx")
                .call(ConnectionsTable.WEBSITE_NAMESPACE + method, envelope);
        return envelope.getResponse();
    }
}
