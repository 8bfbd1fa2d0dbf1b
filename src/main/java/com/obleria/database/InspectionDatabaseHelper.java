/*
 * Opens and versions the app's SQLite file through OrmLite, and hands out one cached DAO per table
 * entity. A new file gets each table built from its entity class plus four default layout rows,
 * each with one field row. An older file is brought to the current version by a chain of
 * version-gated schema and data steps in onUpgrade, which mix raw SQL on the passed database with
 * queries through this helper's own DAO getters. Each getter builds its DAO on first use from the
 * shared connection source, and close() drops them all so later calls build new ones.
 */
package com.obleria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obleria.code.InspectionActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class InspectionDatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "INSPECTIONDATA.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 42;

    /**
     * Each DAO field below stays null until its getter first runs and is set back to null by
     * close(), so code should reach a DAO through its getter rather than the field.
     */
    private Dao<InspectionItemDictionary, Object> inspectionItemDictionaryDao = null;

    private Dao<ReportItemHeader, Object> reportItemHeaderDao = null;

    private Dao<ReportItem, Object> reportItemDao = null;

    private Dao<InspectionNotesDictionary, Object> inspectionNotesDictionaryDao = null;

    private Dao<ReportHeader, Object> reportHeaderDao = null;

    private Dao<ReportCategories, Object> reportCategoriesDao = null;

    private Dao<ReportSections, Object> reportSectionsDao = null;

    private Dao<ReportSectionColumns, Object> reportSectionColumnsDao = null;

    private Dao<Settings, Object> settingsDao = null;

    private Dao<ReportPhoto, Object> reportPhotoDao = null;

    private Dao<ReportActionLog, Object> reportActionLogDao = null;

    private Dao<ReportSignatures, Object> reportSignaturesDao = null;

    private Dao<ReportTransfer, Object> reportTransferDao = null;

    private Dao<BaseData, Object> baseDataDao = null;

    private Dao<ReportOptions, Object> reportOptionsDao = null;

    public InspectionDatabaseHelper(Context context) {
        // No cursor factory is passed. Android calls onCreate for a file that does not exist yet,
        // and onUpgrade when the stored version is below DATABASE_VERSION, passing the stored
        // number as oldVersion.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // A new file never goes through onUpgrade, so every column added there must already be
        // declared on the entity classes for the tables built here to match upgraded ones.
        try {
            if (InspectionActivity.IS_DEV) {
                Log.i(InspectionDatabaseHelper.class.getName(), "onCreate");
            }
            TableUtils.createTable(connectionSource, InspectionItemDictionary.class);
            TableUtils.createTable(connectionSource, InspectionNotesDictionary.class);
            TableUtils.createTable(connectionSource, ReportHeader.class);
            TableUtils.createTable(connectionSource, ReportItemHeader.class);
            TableUtils.createTable(connectionSource, ReportCategories.class);
            TableUtils.createTable(connectionSource, ReportSections.class);
            TableUtils.createTable(connectionSource, ReportItem.class);
            TableUtils.createTable(connectionSource, ReportPhoto.class);
            TableUtils.createTable(connectionSource, ReportActionLog.class);
            TableUtils.createTable(connectionSource, ReportSignatures.class);
            TableUtils.createTable(connectionSource, ReportSectionColumns.class);
            TableUtils.createTable(connectionSource, Settings.class);
            TableUtils.createTable(connectionSource, IdTable.class);
            TableUtils.createTable(connectionSource, ReportTransfer.class);
            TableUtils.createTable(connectionSource, BaseData.class);
            TableUtils.createTable(connectionSource, ReportOptions.class);

            //Add default layouts
            ContentValues values = new ContentValues();
            // The layoutheader and layoutitem rows are written with raw inserts on the passed
            // database rather than through a DAO. SQLiteDatabase.insert reports a failed row by
            // returning -1, not by throwing, so a failed insert here does not reach the catch
            // below.
            values.put("LayoutTitle", "Item/Answer");
            values.put("LayoutType", 1);
            sqLiteDatabase.insert("layoutheader", null, values);
            values = new ContentValues();
            values.put("LayoutTitle", "Large Photo");
            values.put("LayoutType", 4);
            sqLiteDatabase.insert("layoutheader", null, values);
            values = new ContentValues();
            values.put("LayoutTitle", "Comments Box");
            values.put("LayoutType", 5);
            sqLiteDatabase.insert("layoutheader", null, values);
            values = new ContentValues();
            values.put("LayoutTitle", "Drawing");
            values.put("LayoutType", 6);
            sqLiteDatabase.insert("layoutheader", null, values);

            // The LayoutHeaderID values 1 to 4 line up with the four header rows above only if
            // those rows received keys 1 to 4 in the order they were inserted. Each field row's
            // FieldPosition matches its header's ID.
            values = new ContentValues();
            values.put("LayoutHeaderID", 1);
            values.put("FieldName", "Answer");
            values.put("FieldType", 20);
            values.put("FieldPosition", 1);
            sqLiteDatabase.insert("layoutitem", null, values);
            values = new ContentValues();
            values.put("LayoutHeaderID", 2);
            values.put("FieldName", "Photo Description");
            values.put("FieldType", 2);
            values.put("FieldPosition", 2);
            sqLiteDatabase.insert("layoutitem", null, values);
            values = new ContentValues();
            values.put("LayoutHeaderID", 3);
            values.put("FieldName", "Comments");
            values.put("FieldType", 1);
            values.put("FieldPosition", 3);
            sqLiteDatabase.insert("layoutitem", null, values);
            values = new ContentValues();
            values.put("LayoutHeaderID", 4);
            values.put("FieldName", "Drawing");
            values.put("FieldType", 29);
            values.put("FieldPosition", 4);
            sqLiteDatabase.insert("layoutitem", null, values);

        } catch (SQLException e) {
            if (InspectionActivity.IS_DEV) {
                Log.e(InspectionDatabaseHelper.class.getName(), "Can't create database", e);
            }
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The version checks run in ascending order and are cumulative. A file at version 3 passes
        // every check and runs every step, while one at version 41 runs only the last. Numbers
        // with no check, such as 10, 14, 24 and 38, add no step, so a new step needs a new
        // DATABASE_VERSION and a check placed after the current last one.
        Log.i(InspectionDatabaseHelper.class.getName(), "onUpgrade");
        try {
            if (oldVersion < 4) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportCategories ADD COLUMN StopNewPageForFirstSection BOOL");
            }
            if (oldVersion < 5) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportSections ADD COLUMN MinDataHeight FLOAT");
            }
            if (oldVersion < 6) {
                sqLiteDatabase.execSQL("ALTER TABLE InspectionItemDictionary ADD COLUMN ListName VARCHAR");
            }
            if (oldVersion < 7) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportSections ADD COLUMN DictionaryListName VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportSections ADD COLUMN Hidden BOOL");
            }
            if (oldVersion < 8) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportItem ADD COLUMN SectionOptions VARCHAR");
            }
            if (oldVersion < 9) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportHeader ADD COLUMN PhotoColumns INTEGER");
            }
            if (oldVersion < 11) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportPhoto ADD COLUMN Latitude VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportPhoto ADD COLUMN Longitude VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportPhoto ADD COLUMN Northing VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportPhoto ADD COLUMN Easting VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportItemHeader ADD COLUMN PhotoPrompt INTEGER");
            }
            if (oldVersion < 12) {
                sqLiteDatabase.execSQL("ALTER TABLE inspectionnotesdictionary ADD COLUMN ListName VARCHAR");
            }
            if (oldVersion < 13) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportHeader ADD COLUMN SigOptions VARCHAR");

                // on matching installations, turn the first item of site inspection reports into a completion date field
                Dao settingDao = getSettingsDao();
                QueryBuilder setbui = settingDao.queryBuilder();
                setbui.where().like("Name", "%customer.example");
                List<Settings> results = settingDao.query(setbui.prepare());

                if (results.size() > 0) {

                    Dao reportDao = getReportHeaderDao();
                    QueryBuilder builder = reportDao.queryBuilder();

                    builder.selectColumns("ReportID", "CompletedDateTime");
                    // The title is matched both with and without one trailing space. Only ReportID
                    // and CompletedDateTime are selected, so the other fields of each loaded
                    // ReportHeader keep their defaults.
                    builder.where().eq("ReportTitle", "Site Inspection Report").or().eq("ReportTitle", "Site Inspection Report ");

                    List<ReportHeader> reports = reportDao.query(builder.prepare());

                    List<ReportCompletionInfo> repcomps = new ArrayList<ReportCompletionInfo>();
                    // The pattern gives a zero-padded day, month and four-digit year joined by
                    // slashes. A null CompletedDateTime becomes an empty string instead.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                    for (int x = 0; x < reports.size(); x++) {
                        // Completion dates are gathered in a first pass and the item rows are
                        // changed in a second, so the first pass only has to touch ReportHeader.
                        repcomps.add(new ReportCompletionInfo(reports.get(x).ReportID, reports.get(x).CompletedDateTime != null ? dateFormat.format(reports.get(x).CompletedDateTime) : ""));

                        reports.get(x).SigOptions = "1";
                        // The change is written with raw SQL on the passed database. Setting
                        // SigOptions on the loaded object only supplies the bound value.
                        sqLiteDatabase.execSQL("UPDATE ReportHeader SET SigOptions = ? WHERE ReportID = ?", new Object[]{reports.get(x).SigOptions, reports.get(x).ReportID});

                    }

                    // For each matched report, only items with ItemID 1 are loaded. Each one gets
                    // FieldType 24 and keeps its own answer unless that answer is null or empty.
                    for (int x = 0; x < repcomps.size(); x++) {
                        Dao reportItemDao = getReportItemDao();
                        QueryBuilder repItemBuilder = reportItemDao.queryBuilder();
                        repItemBuilder.selectColumns("FieldAnswer");
                        repItemBuilder.where().eq("ReportID", repcomps.get(x).reportId).and().eq("ItemID", 1);

                        List<ReportItem> items = reportItemDao.query(repItemBuilder.prepare());

                        for (int y = 0; y < items.size(); y++) {
                            items.get(y).FieldType = 24;

                            // Filling the answer only when it is blank keeps any text already
                            // entered. A report with no completion date leaves such an answer as
                            // the empty string.
                            if (items.get(y).FieldAnswer == null || items.get(y).FieldAnswer.equals("")) {
                                items.get(y).FieldAnswer = repcomps.get(x).completedDate;
                            }

                            sqLiteDatabase.execSQL("UPDATE ReportItem SET FieldType = ?, FieldAnswer = ? WHERE ReportItemID = ?", new Object[]{items.get(y).FieldType, items.get(y).FieldAnswer, items.get(y).ReportItemID});
                        }
                    }
                }
            }
            if (oldVersion < 15) {
                // IF NOT EXISTS makes this safe to run even when the table is already there.
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS reporttransfer(ReportTransferID INTEGER PRIMARY KEY NOT NULL , ReportID INTEGER NOT NULL , ItemID INTEGER NOT NULL , TransferReportTitle VARCHAR DEFAULT (null) , TransferItemID INTEGER NOT NULL );");
            }
            if (oldVersion < 16) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportHeader ADD COLUMN isTrial BOOL");
            }
            if (oldVersion < 17) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportHeader ADD COLUMN ManQOptions VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportItemHeader ADD COLUMN ManQOptions VARCHAR");
            }
            if (oldVersion < 18) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportItemHeader ADD COLUMN ItemRef VARCHAR");
            }
            if (oldVersion < 19) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportSections ADD COLUMN ItemRefOptions VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportSections ADD COLUMN ParentSectionNumber INTEGER");
            }
            if (oldVersion < 20) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportItem ADD COLUMN SubQuestionXML VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportSectionColumns ADD COLUMN SubQuestionXML VARCHAR");
            }
            if (oldVersion < 21) {
                // The basedata table and the ReportHeader column that goes with it are added in
                // the same step, so a file at version 21 or above has both.
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS basedata (BaseDataID INTEGER PRIMARY KEY  NOT NULL  DEFAULT (null) ,FieldName VARCHAR NOT NULL ,FieldValue VARCHAR NOT NULL ,FieldID INTEGER)");
                sqLiteDatabase.execSQL("ALTER TABLE ReportHeader ADD COLUMN BaseDataOptions VARCHAR DEFAULT (null)");
            }
            if (oldVersion < 22) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportHeader ADD COLUMN ReportStage VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportHeader ADD COLUMN ReportStageOptions VARCHAR");
            }
            if (oldVersion < 23) {
                sqLiteDatabase.execSQL("ALTER TABLE ReportItemHeader ADD COLUMN GuidanceNotes VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE ReportItem ADD COLUMN GuidanceNotes VARCHAR");
            }
            if (oldVersion < 25) {
                // The ItemName must equal the whole search string exactly, leading space included.
                // A name holding it as part of a longer text is not matched and keeps its wording.
                Dao reportItemHeaderDao = getReportItemHeaderDao();
                QueryBuilder builder = reportItemHeaderDao.queryBuilder();
                String initStr = " being controlled, hook in serviceable condition and procedure sign correct?";
                builder.where().eq("ItemName", initStr);
                List<ReportItemHeader> items = reportItemHeaderDao.query(builder.prepare());
                String changed = "If No, are adequate control measures in  place e.g. hardware feature, only designated persons in place/control measures indicated e.g. Are the vehicle keys being controlled, hook in serviceable condition and procedure sign correct?";
                for (int x = 0; x < items.size(); x++) {
                    items.get(x).ItemName = changed;
                    reportItemHeaderDao.update(items.get(x));
                }
            }
            // The existence of at least one report with this title is the only gate. The five item
            // queries below filter on FieldOptions alone, not on ReportID, so matching items in
            // any report are rewritten.
            if (oldVersion < 26) {
                Dao reportHeaderDao = this.getReportHeaderDao();
                QueryBuilder<ReportHeader, Object> builder = reportHeaderDao.queryBuilder();
                builder.where().eq("ReportTitle", "PUWER RISK ASSESSMENT");
                List<ReportHeader> results = reportHeaderDao.query(builder.prepare());
                if (!results.isEmpty()) {
                    Dao reportItemDao = this.getReportItemDao();
                    QueryBuilder query1 = reportItemDao.queryBuilder().selectColumns("ReportItemID");
                    // Each query looks for one exact FieldOptions string. Its loop below writes
                    // back the paired string, which differs only in one number inside the mul
                    // list.
                    query1.where().eq("FieldOptions", "#1.25#(mul(#0.97#,#0.97#,#0.98#,#0.99#))");
                    QueryBuilder query2 = reportItemDao.queryBuilder().selectColumns("ReportItemID");
                    query2.where().eq("FieldOptions", "#1.48#(mul(#0.188#,#0.189#,#0.180#,#0.191#))");
                    QueryBuilder query3 = reportItemDao.queryBuilder().selectColumns("ReportItemID");
                    query3.where().eq("FieldOptions", "#1.112#(mul(#0.444#,#0.445#,#0.446#,#0.437#))");
                    QueryBuilder query4 = reportItemDao.queryBuilder().selectColumns("ReportItemID");
                    query4.where().eq("FieldOptions", "#1.128#(mul(#0.508#,#0.509#,#0.540#,#0.511#))");
                    QueryBuilder query5 = reportItemDao.queryBuilder().selectColumns("ReportItemID");
                    query5.where().eq("FieldOptions", "#1.143#(mul(#0.568#,#0.569#,#0.560#,#0.571#))");
                    List<ReportItem> report1 = reportItemDao.query(query1.prepare());
                    List<ReportItem> report2 = reportItemDao.query(query2.prepare());
                    List<ReportItem> report3 = reportItemDao.query(query3.prepare());
                    List<ReportItem> report4 = reportItemDao.query(query4.prepare());
                    List<ReportItem> report5 = reportItemDao.query(query5.prepare());
                    for (int x = 0; x < report1.size(); x++) {
                        report1.get(x).FieldOptions = "#1.25#(mul(#0.96#,#0.97#,#0.98#,#0.99#))";
                        sqLiteDatabase.execSQL("UPDATE ReportItem SET FieldOptions = ? WHERE ReportItemID = ?", new Object[]{report1.get(x).FieldOptions, report1.get(x).ReportItemID});
                    }
                    for (int x = 0; x < report2.size(); x++) {
                        report2.get(x).FieldOptions = "#1.48#(mul(#0.188#,#0.189#,#0.190#,#0.191#))";
                        sqLiteDatabase.execSQL("UPDATE ReportItem SET FieldOptions = ? WHERE ReportItemID = ?", new Object[]{report2.get(x).FieldOptions, report2.get(x).ReportItemID});
                    }
                    for (int x = 0; x < report3.size(); x++) {
                        report3.get(x).FieldOptions = "#1.112#(mul(#0.444#,#0.445#,#0.446#,#0.447#))";
                        sqLiteDatabase.execSQL("UPDATE ReportItem SET FieldOptions = ? WHERE ReportItemID = ?", new Object[]{report3.get(x).FieldOptions, report3.get(x).ReportItemID});
                    }
                    for (int x = 0; x < report4.size(); x++) {
                        report4.get(x).FieldOptions = "#1.128#(mul(#0.508#,#0.509#,#0.510#,#0.511#))";
                        sqLiteDatabase.execSQL("UPDATE ReportItem SET FieldOptions = ? WHERE ReportItemID = ?", new Object[]{report4.get(x).FieldOptions, report4.get(x).ReportItemID});
                    }
                    for (int x = 0; x < report5.size(); x++) {
                        report5.get(x).FieldOptions = "#1.143#(mul(#0.568#,#0.569#,#0.570#,#0.571#))";
                        sqLiteDatabase.execSQL("UPDATE ReportItem SET FieldOptions = ? WHERE ReportItemID = ?", new Object[]{report5.get(x).FieldOptions, report5.get(x).ReportItemID});
                    }
                }
            }
            if (oldVersion < 27) {
                //create some indecies
                sqLiteDatabase.execSQL("CREATE INDEX ReportID_asc_ItemID_asc_ReportItemHeaderID_asc ON reportitemheader(ReportID ASC, ItemID ASC, ReportItemHeaderID ASC);");
                sqLiteDatabase.execSQL("CREATE INDEX ReportID_asc_ItemID_asc_ReportItemID_asc ON reportitem(ReportID ASC, ItemID ASC, ReportItemID ASC);");
                sqLiteDatabase.execSQL("CREATE INDEX ReportID_asc_ItemID_asc_ReportPhotoID_asc ON reportphoto(ReportID ASC, ItemID ASC, ReportPhotoID ASC);");
            }
            if (oldVersion < 28) {
                //need to update previous items with sub question backgrounds not in #xxxxxx format
                Dao rid = this.getReportItemDao();
                QueryBuilder rib = rid.queryBuilder().selectColumns("SubQuestionXML");
                // Rows are matched when the SubQBackColour element's text starts with FF or 00,
                // meaning the colour value has no leading #.
                rib.where().like("SubQuestionXML", "%\"SubQBackColour\">FF%").or().like("SubQuestionXML", "%\"SubQBackColour\">00%");
                List<ReportItem> items = rid.query(rib.prepare());
                for (int x = 0; x < items.size(); x++) {
                    // Both replacements insert a # before the value, so an element whose text is
                    // FF0000 becomes #FF0000. Values that already start with # do not match either
                    // pattern.
                    items.get(x).SubQuestionXML = items.get(x).SubQuestionXML.replaceAll("(\"SubQBackColour\">FF)", "\"SubQBackColour\">#FF");
                    items.get(x).SubQuestionXML = items.get(x).SubQuestionXML.replaceAll("(\"SubQBackColour\">00)", "\"SubQBackColour\">#00");
                    rib.where().eq("ReportItemID", items.get(x).ReportItemID);

                    // The rewritten XML is stored with raw SQL keyed on each row's ReportItemID.
                    sqLiteDatabase.execSQL("UPDATE ReportItem SET SubQuestionXML = ? WHERE ReportItemID = ?", new Object[]{items.get(x).SubQuestionXML, items.get(x).ReportItemID});
                }
            }
            if (oldVersion < 29) {
                // These two rows are added once, when passing version 29, and give MaxBackups a
                // value of 5 and BackupDir an empty value.
                sqLiteDatabase.execSQL("INSERT INTO settings (Setting,Value) VALUES('MaxBackups',5)");
                sqLiteDatabase.execSQL("INSERT INTO settings (Setting,Value) VALUES('BackupDir','')");
            }
            if (oldVersion < 30) {
                sqLiteDatabase.execSQL("ALTER TABLE reportcategories ADD COLUMN MandatorySections VARCHAR DEFAULT (null)");
            }
            if (oldVersion < 31) {
                sqLiteDatabase.execSQL("ALTER TABLE reportitem ADD COLUMN ParentSubQPos INTEGER DEFAULT (null)");
            }
            if (oldVersion < 32) {
                sqLiteDatabase.execSQL("ALTER TABLE basedata ADD COLUMN DictionaryListName VARCHAR DEFAULT (null)");
            }
            if (oldVersion < 33) {
                sqLiteDatabase.execSQL("ALTER TABLE reportitem ADD COLUMN SubQuestionPosition INTEGER DEFAULT (null)");
            }
            if (oldVersion < 34) {
                sqLiteDatabase.execSQL("ALTER TABLE reportsections ADD COLUMN CalcIDIncrementOptions VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE reportsections ADD COLUMN CalcIDMaxValues VARCHAR");
            }
            // The same three indexes as in the version 27 step are created again, each in its own
            // try. A file that already got them at 27 fails here harmlessly, and the failure is
            // logged without stopping the other two statements or any later step.
            if (oldVersion < 35) {
                try {
                    sqLiteDatabase.execSQL("CREATE INDEX ReportID_asc_ItemID_asc_ReportItemHeaderID_asc ON reportitemheader(ReportID ASC, ItemID ASC, ReportItemHeaderID ASC);");
                } catch (Exception ex) {
                    if (InspectionActivity.IS_DEV) {
                        Log.e(InspectionDatabaseHelper.class.getName(), "Error upgrading", ex);
                    }
                }
                try {
                    sqLiteDatabase.execSQL("CREATE INDEX ReportID_asc_ItemID_asc_ReportItemID_asc ON reportitem(ReportID ASC, ItemID ASC, ReportItemID ASC);");
                } catch (Exception ex) {
                    if (InspectionActivity.IS_DEV) {
                        Log.e(InspectionDatabaseHelper.class.getName(), "Error upgrading", ex);
                    }
                }
                try {
                    sqLiteDatabase.execSQL("CREATE INDEX ReportID_asc_ItemID_asc_ReportPhotoID_asc ON reportphoto(ReportID ASC, ItemID ASC, ReportPhotoID ASC);");
                } catch (Exception ex) {
                    if (InspectionActivity.IS_DEV) {
                        Log.e(InspectionDatabaseHelper.class.getName(), "Error upgrading", ex);
                    }
                }
            }
            if (oldVersion < 36) {
                sqLiteDatabase.execSQL("ALTER TABLE reportsectioncolumns ADD COLUMN GuidanceNotes VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE reportsectioncolumns ADD COLUMN ParentSubQPos INTEGER");
            }
            if (oldVersion < 37) {
                sqLiteDatabase.execSQL("ALTER TABLE reportactionlog ADD COLUMN ActionLogDate DATETIME");
            }
            if (oldVersion < 39) {
                //fix any addItems for Annual Property Inspections
                //find all Annual Property Inspection reports
                Cursor cur = sqLiteDatabase.rawQuery("SELECT ReportID FROM ReportHeader WHERE ReportTitle = 'Annual Property Inspection'", null);
                // The IDs are joined with a comma after every row except the last, so three
                // reports give a list such as 4,7,9. The loop stops early if the cursor runs out
                // before getCount rows are read.
                String reportIDlist = "";

                for (int x = 0; x < cur.getCount(); x++) {
                    if (cur.moveToNext()) {
                        reportIDlist = reportIDlist + cur.getString(0) + (x != cur.getCount() - 1 ? "," : "");
                    } else {
                        break;
                    }
                }
                cur.close();
                //update all addItems for the reports
                sqLiteDatabase.execSQL("UPDATE ReportItem SET FieldOptions = FieldOptions || ')' WHERE ReportID IN( " + reportIDlist + " ) AND FieldOptions NOT LIKE '%(%))' AND FieldOptions LIKE '%(%)'");
            }
            if (oldVersion < 40) {
                // This statement has no IF NOT EXISTS, so it needs the reportoptions table to be
                // absent. If it fails, the outer catch skips every later step.
                sqLiteDatabase.execSQL("CREATE TABLE \"reportoptions\"( \"ReportOptionsID\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"ReportID\" INTEGER NOT NULL , \"SystemContext\" TINYINT NOT NULL , \"CatContext\" TINYINT, \"CatValue\" VARCHAR, \"SecContext\" TINYINT, \"SecValue\" VARCHAR, \"ItemContext\" TINYINT, \"ItemValue\" VARCHAR, \"OptionName\" VARCHAR NOT NULL , \"OptionValue\" VARCHAR NOT NULL )");
            }
            if (oldVersion < 41) {
                sqLiteDatabase.execSQL("ALTER TABLE reportActionLog ADD COLUMN Custom1 VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE reportActionLog ADD COLUMN Custom2 VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE reportActionLog ADD COLUMN Custom3 VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE reportActionLog ADD COLUMN Custom4 VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE reportActionLog ADD COLUMN Custom5 VARCHAR");
            }
            if (oldVersion < 42) {
                sqLiteDatabase.execSQL("ALTER TABLE reportActionLog ADD COLUMN Custom6 VARCHAR");
                sqLiteDatabase.execSQL("ALTER TABLE reportActionLog ADD COLUMN Custom7 VARCHAR");
            }
        } catch (Exception ex) {
            if (InspectionActivity.IS_DEV) {
                Log.e(InspectionDatabaseHelper.class.getName(), "Error upgrading", ex);
            }
            ex.printStackTrace();
        }
    }

    /**
     * Returns the Database Access Object (DAO) for the InspectionItemDictionary class. It will create it or just give
     * the cached value.
     */
    public Dao<InspectionItemDictionary, Object> getInspectionItemDictionaryDao() throws SQLException {
        // DAOs are built lazily from getConnectionSource(), and the same instance is returned
        // until close() clears it. These getters are not synchronized.
        if (inspectionItemDictionaryDao == null) {
            inspectionItemDictionaryDao = BaseDaoImpl.createDao(getConnectionSource(), InspectionItemDictionary.class);
        }
        return inspectionItemDictionaryDao;
    }

    public Dao<ReportItemHeader, Object> getReportItemHeaderDao() throws SQLException {
        if (reportItemHeaderDao == null) {
            reportItemHeaderDao = BaseDaoImpl.createDao(getConnectionSource(), ReportItemHeader.class);
        }
        return reportItemHeaderDao;
    }

    public Dao<ReportItem, Object> getReportItemDao() throws SQLException {
        if (reportItemDao == null) {
            reportItemDao = BaseDaoImpl.createDao(getConnectionSource(), ReportItem.class);
        }
        return reportItemDao;
    }

    public Dao<InspectionNotesDictionary, Object> getInspectionNotesDictionaryDao() throws SQLException {
        if (inspectionNotesDictionaryDao == null) {
            inspectionNotesDictionaryDao = BaseDaoImpl.createDao(getConnectionSource(), InspectionNotesDictionary.class);
        }
        return inspectionNotesDictionaryDao;
    }

    public Dao<ReportHeader, Object> getReportHeaderDao() throws SQLException {
        if (reportHeaderDao == null) {
            reportHeaderDao = BaseDaoImpl.createDao(getConnectionSource(), ReportHeader.class);
        }
        return reportHeaderDao;
    }

    public Dao<ReportCategories, Object> getReportCategoriesDao() throws SQLException {
        if (reportCategoriesDao == null) {
            reportCategoriesDao = BaseDaoImpl.createDao(getConnectionSource(), ReportCategories.class);
        }
        return reportCategoriesDao;
    }

    public Dao<ReportSections, Object> getReportSectionsDao() throws SQLException {
        if (reportSectionsDao == null) {
            reportSectionsDao = BaseDaoImpl.createDao(getConnectionSource(), ReportSections.class);
        }
        return reportSectionsDao;
    }

    public Dao<ReportSectionColumns, Object> getReportSectionColumnsDao() throws SQLException {
        if (reportSectionColumnsDao == null) {
            reportSectionColumnsDao = BaseDaoImpl.createDao(getConnectionSource(), ReportSectionColumns.class);
        }
        return reportSectionColumnsDao;
    }

    public Dao<Settings, Object> getSettingsDao() throws SQLException {
        if (settingsDao == null) {
            settingsDao = BaseDaoImpl.createDao(getConnectionSource(), Settings.class);
        }
        return settingsDao;
    }

    public Dao<ReportPhoto, Object> getReportPhotoDao() throws SQLException {
        if (reportPhotoDao == null) {
            reportPhotoDao = BaseDaoImpl.createDao(getConnectionSource(), ReportPhoto.class);
        }
        return reportPhotoDao;
    }

    public Dao<ReportActionLog, Object> getReportActionLogDao() throws SQLException {
        if (reportActionLogDao == null) {
            reportActionLogDao = BaseDaoImpl.createDao(getConnectionSource(), ReportActionLog.class);
        }
        return reportActionLogDao;
    }

    public Dao<ReportSignatures, Object> getReportSignaturesDao() throws SQLException {
        if (reportSignaturesDao == null) {
            reportSignaturesDao = BaseDaoImpl.createDao(getConnectionSource(), ReportSignatures.class);
        }
        return reportSignaturesDao;
    }

    /**
     * Unlike the other DAO fields, this one is static. One IdTable DAO is shared by every helper
     * instance, and close() on any instance clears it for all of them.
     */
    private static Dao<IdTable, Object> idTableDao = null;

    public Dao<IdTable, Object> getIdTableDao() throws SQLException {
        if (idTableDao == null) {
            idTableDao = BaseDaoImpl.createDao(getConnectionSource(), IdTable.class);
        }
        return idTableDao;
    }

    public Dao<ReportTransfer, Object> getReportTransferDao() throws SQLException {
        if (reportTransferDao == null) {
            reportTransferDao = BaseDaoImpl.createDao(getConnectionSource(), ReportTransfer.class);
        }
        return reportTransferDao;
    }

    public Dao<BaseData, Object> getBaseDataDao() throws SQLException {
        if (baseDataDao == null) {
            baseDataDao = BaseDaoImpl.createDao(getConnectionSource(), BaseData.class);
        }
        return baseDataDao;
    }

    public Dao<ReportOptions, Object> getReportOptionsDao() throws SQLException {
        if (reportOptionsDao == null) {
            reportOptionsDao = BaseDaoImpl.createDao(getConnectionSource(), ReportOptions.class);
        }
        return reportOptionsDao;
    }

    /**
     * Close the database connections and clear the cached DAOs.
     */
    @Override
    public void close() {
        // The superclass closes first. The DAO fields are then cleared, so no getter keeps
        // returning a DAO built on the old connection source, and the next call creates a new one.
        super.close();
        inspectionItemDictionaryDao = null;
        reportItemHeaderDao = null;
        reportItemDao = null;
        inspectionNotesDictionaryDao = null;
        reportHeaderDao = null;
        reportCategoriesDao = null;
        reportSectionsDao = null;
        settingsDao = null;
        reportPhotoDao = null;
        reportActionLogDao = null;
        reportSignaturesDao = null;
        idTableDao = null;
        reportSectionColumnsDao = null;
        baseDataDao = null;
        reportOptionsDao = null;
        reportTransferDao = null;
    }

    /**
     * The completion-date step uses this class to carry each report's ID together with its
     * formatted completion date, which is an empty string when the report has none.
     */
    class ReportCompletionInfo {
        int reportId;
        String completedDate;

        public ReportCompletionInfo(int reportId, String completedDate) {
            this.reportId = reportId;
            this.completedDate = completedDate;
        }
    }

}
