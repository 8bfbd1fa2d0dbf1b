package com.obleria.code;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItemHeader;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.TemplateOption;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class InspectionActivity extends OrmLiteBaseActivity<com.obleria.database.InspectionDatabaseHelper>
        implements ViewSwitcher.ViewFactory {

    public static int ReportID;
    public static int SelectedCat_Section;
    public static GpsSignalReceiver gps_signalReciver;
    public static int insertItemParentPos;
    public static int REPORT_STAGE;
    public static String REPORT_STAGE_NAME;
    private int GlobalSectionPointer;
    int MAX_GlobalSelectionPointer;
    TemplateOption[] TemplateOptions;
    ImageView imGPS;
    LinearLayout ll_menuButtons1;
    LinearLayout ll_menuButtons2;
    LinearLayout ll_menuList;
    LinearLayout ll_menuWelcome;
    private TextSwitcher ts_category;
    private TextSwitcher ts_section;
    TextView tv_ReportID;
    ArrayList<CategoryClass> ReportContent = null;
    private ArrayList<TextSubtext> CategorySectionList = null;
    int CurrentCategory = -1;
    int CurrentSection = -1;

    /**
     * Returns the ItemPosition for a new item in the given section, or -1 when the top-level
     * lookup fails. Top-level items go after the highest stored position. When insertItemParentPos
     * is not -1, the item goes after the parent's last child, and later rows are shifted down to
     * make room.
     */
    private int getNextItemPos(Integer sectionNumber) {
        int nextItemPos = -1;
        List<ReportItemHeader> queryResult = null;

        boolean isChildItem = (insertItemParentPos != -1);
        if (!isChildItem) {
            try {
                // get a reference to the database
                InspectionDatabaseHelper dbHelper = getHelper();
                Dao<ReportItemHeader, Object> dao = dbHelper.getReportItemHeaderDao();
                QueryBuilder<ReportItemHeader, Object> queryBuilder = dao.queryBuilder();

                // build and run the query
                queryBuilder.where()
                        .eq("ReportID", ReportID).and()
                        .eq("CategoryNumber", ReportContent.get(CurrentCategory).getCategoryNumber()).and()
                        .eq("SectionNumber", sectionNumber);
                // Sorting descending with a limit of 1 returns only the highest position. If the
                // highest is 7, the new item gets 8.
                queryBuilder.orderBy("ItemPosition", false);
                queryBuilder.limit(1l);
                queryResult = dao.query(queryBuilder.prepare());

            } catch (SQLException e) {
                e.printStackTrace();
                new ErrorDialog(this, e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                new ErrorDialog(this, e.toString());
            }

            // queryResult stays null only when the query threw, so nextItemPos keeps -1.
            if (queryResult != null) {
                if (queryResult.size() == 0) {
                    // this is the first item for the section create and return 1
                    nextItemPos = 1;
                } else {
                    nextItemPos = queryResult.get(0).ItemPosition + 1;
                }
            }
        } else {
            // child items are placed two positions after the parent's stored position
            int parentItemPos = insertItemParentPos + 2;

            Dao<ReportItemHeader, Object> dao;
            try {
                // get a reference to the database
                InspectionDatabaseHelper dbHelper = getHelper();
                dao = dbHelper.getReportItemHeaderDao();

                // retrieve the ItemNRef for the item being inserted after
                String[] itemRef = ReportContent.get(CurrentCategory)
                        .getSection(CurrentSection)
                        .getItemHeaderClass(insertItemParentPos).getItemRef()
                        .split("\\.");
                // The first two dot-separated parts of the parent's ItemRef form the prefix for
                // its children. For example, "3.2.1" gives "3.2". The ItemRef must contain at
                // least one dot.
                String SearchString = itemRef[0] + "." + itemRef[1];

                // build a query to find the last item under the Parent
                StringBuffer query = new StringBuffer();
                query.append("SELECT ItemPosition FROM ReportItemHeader ");
                query.append("WHERE ReportID = ");
                query.append(InspectionActivity.ReportID);
                query.append(" AND CategoryNumber = ");
                query.append(ReportContent.get(CurrentCategory).getCategoryNumber());
                query.append(" AND SectionNumber = ");
                query.append(ReportContent.get(CurrentCategory).getSection(
                        CurrentSection).getSectionNumber());
                query.append(" AND ItemRef LIKE ? ");
                query.append("ORDER BY ItemPosition DESC;");

                // get details of the last child item in the Parent
                GenericRawResults<String[]> rc;
                // The trailing % turns the bound parameter into a prefix match on ItemRef.
                rc = dao.queryForAllRaw(query.toString(), SearchString + "%");
                List<String[]> result = rc.getResults();

                if (result.size() > 0) {
                    // there are other child items
                    // use the returned value +1
                    nextItemPos = Integer.parseInt(result.get(0)[0]) + 1;
                } else {
                    // there are no child items -
                    // use the Parent Value
                    nextItemPos = parentItemPos;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                // If the lookup fails, the parent-based position is returned and no rows are
                // shifted.
                return parentItemPos;
            }

            // This must run after nextItemPos is known. "gt nextItemPos - 1" matches every row at
            // or after the new slot. With nextItemPos 5, rows at 5 and 6 move to 6 and 7, which
            // leaves 5 free. If the update fails, the position is still returned.
            try {
                // move all indexes under the selected item down by one
                UpdateBuilder<ReportItemHeader, Object> updateBuilder = dao
                        .updateBuilder();

                // build and run the query
                updateBuilder.where()
                        .eq("ReportID", ReportID).and()
                        .eq("CategoryNumber", ReportContent.get(CurrentCategory).getCategoryNumber()).and()
                        .eq("SectionNumber",ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber()).and()
                        .gt("ItemPosition", nextItemPos - 1);
                // The increment is evaluated by the database for each matched row, not from values
                // read into memory.
                updateBuilder.updateColumnExpression("ItemPosition", "ItemPosition+1");
                dao.update(updateBuilder.prepare());

            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return nextItemPos;
    }

    // get the next Item Reference for the next item
    private String getNextItenRef(Integer ItemNNum, Integer sectionNumber) {
        String ItemRefOptions = ReportContent.get(CurrentCategory)
                .getSection(CurrentSection).getItemRefOptions();

        String n_ItemRef = null;
        int offset = 0;
        Document dom = null;
        // check for template options in the section that contain information
        // about the item
        if (!TextUtils.isEmpty(ItemRefOptions)) {
            // if the options can not be parsed they are used as the reference pattern
            n_ItemRef = ItemRefOptions;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                String xmlRecords = ItemRefOptions;
                // Both this getBytes and the String built from the output use the platform default
                // charset, so the round trip keeps the same text.
                InputStream is = new ByteArrayInputStream(xmlRecords.getBytes());
                dom = db.parse(is);

                Node template = dom.getElementsByTagName("Template").item(0);
                // Without an Offset attribute, dom is cleared so the #OffsetIncrement# write-back
                // below is skipped.
                if (template.getAttributes().getNamedItem("Offset") != null) {
                    offset = Integer.parseInt(template.getAttributes()
                            .getNamedItem("Offset").getNodeValue());
                } else {
                    dom = null;
                }
                // The Template element's text is the reference pattern that the tokens are
                // replaced in.
                n_ItemRef = template.getTextContent();

            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                n_ItemRef = null;
                dom = null;
            }
            if (n_ItemRef.contains("CN")) {
                n_ItemRef = n_ItemRef.replace("CN", String
                        .valueOf(ReportContent.get(CurrentCategory)
                                .getCategoryNumber()));
            }
            if (n_ItemRef.contains("CP")) {
                // CP is the list index plus one. Category index 0 gives "1".
                n_ItemRef = n_ItemRef.replace("CP",
                        String.valueOf(CurrentCategory + 1));
            }
            if (n_ItemRef.contains("SN")) {
                n_ItemRef = n_ItemRef.replace("SN", String
                        .valueOf(ReportContent.get(CurrentCategory)
                                .getSection(sectionNumber)
                                .getSectionNumber()));
            }
            if (n_ItemRef.contains("SP")) {
                n_ItemRef = n_ItemRef.replace("SP", String
                        .valueOf(ReportContent.get(CurrentCategory)
                                .getSection(sectionNumber)
                                .getSectionPosition() + 1));
            }
            // Reads the last item in the section, so the section must already hold at least one
            // item.
            if (n_ItemRef.contains("II")) {
                n_ItemRef = n_ItemRef.replace("II",
                        String.valueOf(ReportContent.get(CurrentCategory)
                                .getSection(sectionNumber)
                                .getItemHeaderClass(ReportContent.get(CurrentCategory)
                                        .getSection(sectionNumber)
                                        .itemHeaderCounter() - 1)
                                .getItemID() + 1));
            }
            // IPE is tested before IP because "IP" also occurs inside "IPE". The else-if makes
            // sure only one of them is applied.
            if (n_ItemRef.contains("IPE")) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                        ConnectionsTable.DATABASE_LOCATION, null,
                        SQLiteDatabase.OPEN_READONLY);

                // Counts distinct non-conditional item names in the section, excluding field types
                // 37 and 38, and adds one. With 4 names the first candidate is 5.
                String sql_UnConditionedElements = "SELECT COUNT(DISTINCT ItemName) + 1 "
                        + "FROM ReportItemHeader AS RIH "
                        + "INNER JOIN ReportItem AS RI "
                        + "ON RIH.ReportID = ? AND RIH.SectionNumber = ? "
                        + "AND IsConditional = 0 AND RI.ReportID = RIH.ReportID "
                        + "AND RI.ItemID = RIH.ItemID "
                        + "AND FieldType NOT IN(37, 38)";
                String[] queryParams = {String.valueOf(ReportID),
                        String.valueOf(sectionNumber)};
                Cursor c = db.rawQuery(sql_UnConditionedElements, queryParams);
                c.moveToNext();
                Integer itemNumber = c.getInt(0);
                c.close();

                String ipeTemplate = n_ItemRef;
                boolean ItemRefFound = true;
                // The number keeps increasing until the generated reference is not already present
                // in the section. If 5 is taken, 6 is tried next.
                while (ItemRefFound) {

                    n_ItemRef = ipeTemplate.replace("IPE",
                            String.valueOf(itemNumber));
                    itemNumber++;

                    // check that the value does not already exist
                    Cursor itemRef_Cursor = db
                            .rawQuery(
                                    "SELECT 1 FROM ReportItemHeader WHERE ReportID = ? AND SectionNumber = ? AND ItemRef = ?",
                                    new String[] { String.valueOf(ReportID),
                                            String.valueOf(sectionNumber),
                                            n_ItemRef });
                    ItemRefFound = itemRef_Cursor.getCount() == 1;
                    itemRef_Cursor.close();

                }
                db.close();
            } else if (n_ItemRef.contains("IP")) {
                // The offset from the template is added to the caller's number. ItemNNum 3 with
                // Offset 10 gives 13.
                n_ItemRef = n_ItemRef.replace("IP",
                        String.valueOf((ItemNNum + offset)));
            }

            // This runs only when the template parsed and had an Offset. The current offset goes
            // into the reference, and offset + 1 is written back. With Offset="4", the reference
            // gets 4 and 5 is stored for the next call.
            if (dom != null && n_ItemRef.contains("#OffsetIncrement#")) {
                // record that the offset has been used from the offset value

                // put the offset into the ItemRef
                n_ItemRef = n_ItemRef.replace("#OffsetIncrement#", String.valueOf(offset));

                // increase offset value for next items
                dom.getElementsByTagName("Template").item(0).getAttributes()
                        .getNamedItem("Offset")
                        .setNodeValue(String.valueOf(offset + 1));
                dom.toString();

                // save the updated Results to the section Details
                try {
                    Transformer transformer = TransformerFactory.newInstance()
                            .newTransformer();
                    // Omitting the declaration stores only the element markup, in the same shape
                    // that is parsed next time.
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                            "yes");
                    DOMSource source = new DOMSource(dom);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    StreamResult result = new StreamResult(baos);
                    transformer.transform(source, result);
                    String updatedDoc = new String(baos.toByteArray());
                    baos.close();

                    ContentValues updateDetails = new ContentValues(1);
                    updateDetails.put("ItemRefOptions", updatedDoc);

                    // update the database
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(
                            ConnectionsTable.DATABASE_LOCATION, null,
                            SQLiteDatabase.OPEN_READWRITE);
                    // If saving fails, the reference returned still carries the offset, but the
                    // stored Offset is unchanged, so the next call gets the same value.
                    int count = db.update(
                            "ReportSections",
                            updateDetails,
                            "ReportID = ? AND SectionNumber = ?",
                            new String[] { String.valueOf(ReportID),
                                    String.valueOf(sectionNumber) });
                    db.close();
                    // The in-memory options are replaced only when exactly one section row was
                    // updated. This keeps memory and database in step.
                    if (count == 1) {
                        ReportContent.get(CurrentCategory)
                                .getSection(CurrentSection)
                                .setItemRefOptions(updatedDoc);
                    }
                } catch (Exception e) {
                    // failing to store the new offset is ignored
                }
            }
        }
        return n_ItemRef;
    }

    // close report and reset app
    private void closeReport() {
        // -1 is the value showCategorySectionDialog tests for (ReportID > -1) before opening
        // anything.
        ReportID = -1; // no report is selected
        CurrentCategory = -1; // no category has been displayed
        CurrentSection = -1; // no section has been displayed
        tv_ReportID.setText(getResources().getString(R.string.report_none));
        REPORT_STAGE = 0;
        REPORT_STAGE_NAME = "";
        ts_category.setText("");
        ts_section.setText("");

        // Setting this to null makes showCategorySectionDialog rebuild the list for the next
        // report.
        CategorySectionList = null; // reset Category Section List
        // set arrow buttons
        ((ImageButton) findViewById(R.id.im_mainRA)).setEnabled(false);
        ((ImageButton) findViewById(R.id.im_mainLA)).setEnabled(false);
        TemplateOptions = null;
        loadReportContent();

        // set display to default
        ll_menuButtons1.setVisibility(View.VISIBLE);
        ll_menuWelcome.setVisibility(View.VISIBLE);
        ll_menuButtons2.setVisibility(View.GONE);
        ll_menuList.setVisibility(View.GONE);

        // if GPS is available close it
        if (InspectionActivity.gps_signalReciver != null) {
            // Updates are stopped before the reference is dropped. The best location is cleared so
            // none carries over to the next report.
            InspectionActivity.gps_signalReciver.stopUpdates();
            InspectionActivity.gps_signalReciver = null;
            imGPS.setImageResource(R.drawable.gps_no_pos);
            ((InspectionAPP) this.getApplication()).setBestLocation(null);
        }

    }

    // create and display a dialog for selection a category or section
    public void showCategorySectionDialog(View v) {
        if (ReportID > -1) {
            if (CategorySectionList == null) {
                generateCategorySectionList();
            }

            SelectCategorySection dialog;
            // The static is reset before showing, so a dismiss without a selection leaves it at -1
            // and starts no background task.
            SelectedCat_Section = -1;
            dialog = new SelectCategorySection(this, CategorySectionList, 1);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (SelectedCat_Section != -1) {
                        new BackgroundTask(SelectedCat_Section) {
                            @Override
                            public void onFinished() {
                                // check arrow buttons
                                if (GlobalSectionPointer == 0) {
                                    ((ImageButton) InspectionActivity.this
                                            .findViewById(R.id.im_mainLA))
                                            .setEnabled(false);
                                } else {
                                    ((ImageButton) InspectionActivity.this
                                            .findViewById(R.id.im_mainLA))
                                            .setEnabled(true);
                                }
                                // The right arrow is disabled on the last index,
                                // MAX_GlobalSelectionPointer - 1. The left arrow is disabled on
                                // index 0.
                                if (GlobalSectionPointer == MAX_GlobalSelectionPointer - 1) {
                                    ((ImageButton) InspectionActivity.this
                                            .findViewById(R.id.im_mainRA))
                                            .setEnabled(false);
                                } else {
                                    ((ImageButton) InspectionActivity.this
                                            .findViewById(R.id.im_mainRA))
                                            .setEnabled(true);
                                }
                            }
                        }.start(false);
                    }
                }
            });
            dialog.show();
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.error_report_none_open),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // generate the section and category lists for display
    final void generateCategorySectionList() {
        // Categories are tagged "c" and sections "s", followed by a running index over all
        // sections in all categories. Subsections advance the index even though they are not
        // listed. A category with sections x0 (top) and x1 (child), followed by another category,
        // gives c0, s0, c2, and so on. A category's tag equals the index of its first section.
        CategorySectionList = new ArrayList<TextSubtext>();
        int InsertPointer = 0;
        for (int i = 0; i < ReportContent.size(); i++) {
            CategoryClass tmpCat = ReportContent.get(i);

            // create text values for category
            CategorySectionList.add(new TextSubtext(tmpCat.getCategoryName(),
                    "c" + InsertPointer));

            // create text values for section
            for (int x = 0; x < tmpCat.getSectionCounter(); x++) {
                // Only top-level sections, those with ParentSectionNumber 0, are listed.
                if (tmpCat.getSection(x).getParentSectionNumber() == 0) {
                    String subDetails = "";
                    // The description is appended on a second line only when it is not blank.
                    if (!tmpCat.getSection(x).getSectionDescription().trim()
                            .equals("")) {
                        subDetails = "\n"
                                + tmpCat.getSection(x)
                                .getSectionDescription();
                    }
                    CategorySectionList.add(new TextSubtext(tmpCat
                            .getSection(x).getSectionName()
                            + subDetails, "s" + InsertPointer));
                }
                InsertPointer++;
            }
        }
    }

}
