/*
 * Holds the SQLite schema for the inspection report database as one CREATE TABLE string per table,
 * plus methods that create the database file, build its tables or remove them. Each method opens
 * INSPECTIONDATA.db through the Activity's Context, runs its statements in a fixed order and
 * closes the handle again, so no connection is shared between calls. Every create uses IF NOT
 * EXISTS and every drop uses IF EXISTS, so createTables and dropTables can be run repeatedly.
 * Running dropTables and then createTables yields empty tables with the current column sets. The
 * reportheader, reportitem and reportitemheader columns match the field names of ReportHeader,
 * ReportItem and ReportItemHeader one for one.
 */
package com.obleria.database;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

/**
 * These methods call Context methods such as openOrCreateDatabase and getApplicationContext, so
 * they work only on an instance the Android system has created and attached, not on one made with
 * new.
 */
public class CreateDatabase extends Activity {

	/**
	 * Text columns use VARCHAR without a length; SQLite gives them text affinity and does not
	 * enforce any size.
	 */
	final static public String CREATE_INSPECTION_ITEM_DICTIONARY_SQL = "create table if not exists inspectionitemdictionary(InspectionItemDictionaryID INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "
			+ "ItemName VARCHAR NOT NULL , SubText VARCHAR , ListName VARCHAR );";

	final static public String CREATE_INSPECTION_NOTES_DICTIONARY_SQL = "create table if not exists inspectionnotesdictionary(InspectionNotesDictionaryID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
			+ "InspectionCategoryID INTEGER NOT NULL ,InspectionNote VARCHAR NOT NULL );";

	final static public String CREATE_LAYOUT_HEADER_SQL = "create table if not exists  layoutheader (LayoutHeaderID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,LayoutTitle VARCHAR ,LayoutType INTEGER NOT NULL);";

	/**
	 * Items point back to their layout header only through the LayoutHeaderID value; no REFERENCES
	 * clause is declared, so SQLite does not check that the header exists.
	 */
	final static public String CREATE_LAYOUT_ITEM_SQL = "create table if not exists layoutitem(LayoutItem INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,LayoutHeaderID INTEGER NOT NULL ,FieldName VARCHAR NOT NULL ,"
			+ "FieldType INTEGER NOT NULL , FieldPosition INTEGER NOT NULL );";

	/**
	 * BOOL and DATETIME are not SQLite storage classes: both get numeric affinity, and the column
	 * stores whatever value is written, so these declared types are hints rather than checks.
	 */
	final static public String CREATE_REPORT_HEADER_SQL = "CREATE TABLE IF NOT EXISTS reportheader(ReportHeaderID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,ReportID INTEGER NOT NULL ,"
			+ "ReportReference VARCHAR ,ReportTitle VARCHAR NOT NULL ,ReportDisplayTitle VARCHAR NOT NULL ,LocalCreatedDateTime DATETIME NOT NULL ,ExportedDateTime DATETIME ,"
			+ "CompletedDateTime DATETIME ,IsTemplate DATETIME NOT NULL, IsLandscape BOOL ,ShowReportHeading BOOL ,ShowReference BOOL ,SignatureStyle INTEGER ,"
			+ "LogoPosition INTEGER ,PhotosAtEnd BOOL ,DrawingsAtEnd BOOL ,ShowSignatureTitle BOOL ,ReportTitleAlignment INTEGER ,CategoryAlignment INTEGER ,"
			+ "CategoryDescriptionAlignment INTEGER ,SectionAlignment INTEGER ,SectionDescriptionAlignment INTEGER ,PhotoColumns INTEGER ,SigOptions VARCHAR ,"
			+ "isTrial BOOL ,ManQOptions VARCHAR ,BaseDataOptions VARCHAR ,ReportStage INTEGER ,ReportStageOptions VARCHAR );";

	final static public String CREATE_REPORT_CATEGORIES_SQL = "create table if not exists reportcategories (ReportCategoriesID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
			+ "ReportID INTEGER NOT NULL ,CategoryNumber INTEGER ,CategoryName VARCHAR ,CategoryDescription VARCHAR ,CategoryPosition INTEGER ,OnNewPage BOOL ,"
			+ "ShowCategoryTitle BOOL ,StopNewPageForFirstSection BOOL);";

	/**
	 * Sections are tied to a report and a category only by the ReportID and CategoryNumber values
	 * they carry, and MinDataHeight gets real affinity from FLOAT.
	 */
	final static public String CREATE_REPORT_SECTIONS_SQL = "create table if not exists reportsections (ReportSectionsID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
			+ "ReportID INTEGER NOT NULL ,CategoryNumber INTEGER ,SectionNumber INTEGER ,SectionName VARCHAR ,OnNewPage BOOL ,ShowColumnHeadings BOOL ,FieldCount INTEGER ,"
			+ "ItemTitle VARCHAR ,ShowGridLines BOOL ,ShowSectionTitle BOOL ,ShowRefColumn BOOL ,ShowPhotoRefColumn BOOL ,SectionType INTEGER ,"
			+ "SectionDescription VARCHAR ,SectionPosition INTEGER ,ColumnLayoutDownThenAcross BOOL ,ColumnHeadingsVertical BOOL ,LargeColumnIndex INTEGER ,"
			+ "MinDataHeight FLOAT ,DictionaryListName VARCHAR ,Hidden BOOL ,ItemRefOptions VARCHAR ,ParentSectionNumber INTEGER ,CalcIDIncrementOptions VARCHAR ,"
			+ "CalcIDMaxValues VARCHAR );";

	final static public String CREATE_REPORT_ITEM_HEADER_SQL = "create table if not exists reportitemheader(ReportItemHeaderID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,ReportID INTEGER NOT NULL ,"
			+ "ItemName VARCHAR NOT NULL ,SubText VARCHAR ,SectionNumber INTEGER NOT NULL ,CategoryNumber INTEGER NOT NULL ,ItemPosition INTEGER NOT NULL ,"
			+ "IsConditional BOOL ,ItemID INTEGER NOT NULL ,PhotoPrompt INTEGER ,ManQOptions VARCHAR ,ItemRef VARCHAR ,GuidanceNotes VARCHAR );";

	/**
	 * ParentSubQPos and SubQuestionPosition default to null, so a row inserted without those
	 * columns stores NULL rather than 0.
	 */
	final static public String CREATE_REPORT_ITEM_SQL = "create table if not exists reportitem(ReportItemID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
			+ "ItemID INTEGER NOT NULL ,ReportID INTEGER NOT NULL ,FieldType INTEGER NOT NULL ,FieldName VARCHAR NOT NULL , FieldAnswer VARCHAR , FieldOptions VARCHAR , "
			+ "SectionOptions VARCHAR , SubQuestionXML VARCHAR ,GuidanceNotes VARCHAR ,ParentSubQPos INTEGER DEFAULT (null) ,SubQuestionPosition INTEGER DEFAULT (null) );";

	/**
	 * ItemPhoto keeps the photo bytes inline in the row as a BLOB, and the four location columns
	 * are stored as text, not numbers.
	 */
	final static public String CREATE_REPORT_PHOTO_SQL = "create table if not exists reportphoto(ReportPhotoID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , ItemPhoto BLOB , "
			+ "ReportID INTEGER , ItemID INTEGER ,PhotoCaption VARCHAR ,Latitude VARCHAR ,Longitude VARCHAR ,Northing VARCHAR ,Easting VARCHAR);";

	final static public String CREATE_REPORT_ACTION_LOG_SQL = "create table if not exists reportactionlog(ReportActionLogID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , ReportID INTEGER , "
			+ "ItemID INTEGER , ActionRequired VARCHAR , ActionLogDate DATETIME );";

	final static public String CREATE_REPORT_SIGNATURES_SQL = "create table if not exists reportsignatures(ReportSignaturesID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , ReportID INTEGER , "
			+ "SignatureTitle VARCHAR , SignatureName VARCHAR ,SignatureData BLOB ,SignatureDate DATETIME );";

	final static public String CREATE_REPORT_SECTION_COLUMNS_SQL = "create table if not exists reportsectioncolumns(ReportSectionColumnsID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , ReportID INTEGER NOT NULL ,"
			+ "SectionNumber INTEGER NOT NULL ,LayoutTitle VARCHAR NOT NULL ,FieldName VARCHAR NOT NULL ,FieldType INTEGER NOT NULL ,FieldPosition INTEGER NOT NULL ,FieldOptions VARCHAR ,SubQuestionXML VARCHAR ,GuidanceNotes VARCHAR ,ParentSubQPos INTEGER DEFAULT (null) );";

	/**
	 * Setting is a text primary key, so each setting name can appear once; a second plain insert
	 * with the same name fails with a constraint error unless it is written as a replace or
	 * update.
	 */
	final static public String CREATE_SETTINGS_SQL = "create table if not exists settings(Setting VARCHAR PRIMARY KEY  NOT NULL ,Name VARCHAR ,Value VARCHAR );";

	/**
	 * AUTOINCREMENT makes SQLite hand out ever-increasing CounterID values that are never reused
	 * after deletes, tracked in the sqlite_sequence table.
	 */
	final static public String CREATE_ID_TABLE_SQL = "create table if not exists IdTable(CounterID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , CounterNumber INTEGER );";

	/**
	 * ReportTransferID is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid:
	 * inserting null still assigns an id, but the largest id can be reused once its row is
	 * deleted.
	 */
	final static public String CREATE_REPORT_TRANSFER_SQL = "CREATE TABLE IF NOT EXISTS reporttransfer(ReportTransferID INTEGER PRIMARY KEY NOT NULL , ReportID INTEGER NOT NULL ,"
			+ " ItemID INTEGER NOT NULL , TransferReportTitle VARCHAR DEFAULT (null) , TransferItemID INTEGER NOT NULL );";

	/**
	 * Adds no tables, so createTables must still run before any table is queried.
	 */
	public void ensureDatabase() {
		// Just opening the database creates it, closing it afterwards gets rid
		// of the database object
		SQLiteDatabase db;
		db = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE,
				null);
		db.close();
	}

	/**
	 * Existing tables are left exactly as they are, columns included, so adding a column to one of
	 * the constants does not change a table already on the device unless it is dropped first. If a
	 * statement throws, the exception propagates and the later tables and the close are skipped.
	 */
	public void createTables() {
		SQLiteDatabase db;
		db = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE,
				null);
		db.execSQL(CREATE_INSPECTION_ITEM_DICTIONARY_SQL);
		db.execSQL(CREATE_INSPECTION_NOTES_DICTIONARY_SQL);
		db.execSQL(CREATE_LAYOUT_HEADER_SQL);
		db.execSQL(CREATE_LAYOUT_ITEM_SQL);
		db.execSQL(CREATE_REPORT_HEADER_SQL);
		db.execSQL(CREATE_REPORT_CATEGORIES_SQL);
		db.execSQL(CREATE_REPORT_SECTIONS_SQL);
		db.execSQL(CREATE_REPORT_ITEM_HEADER_SQL);
		db.execSQL(CREATE_REPORT_ITEM_SQL);
		db.execSQL(CREATE_REPORT_PHOTO_SQL);
		db.execSQL(CREATE_REPORT_ACTION_LOG_SQL);
		db.execSQL(CREATE_REPORT_SIGNATURES_SQL);
		db.execSQL(CREATE_REPORT_SECTION_COLUMNS_SQL);
		db.execSQL(CREATE_SETTINGS_SQL);
		db.execSQL(CREATE_ID_TABLE_SQL);
		db.execSQL(CREATE_REPORT_TRANSFER_SQL);
		db.close();
		// Toast.makeText needs a thread with a Looper, so this method must be called from the main
		// thread or from a thread that has prepared a Looper.
		Toast.makeText(getApplicationContext(), "Tables added",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Removes all sixteen tables and every row in them, but the database file itself stays. IF
	 * EXISTS lets it run on a fresh or partly built database without error, and since no foreign
	 * keys are declared, the drop order does not matter.
	 */
	public void dropTables() {
		SQLiteDatabase db;
		db = openOrCreateDatabase("INSPECTIONDATA.db", SQLiteDatabase.OPEN_READWRITE,
				null);
		db.execSQL("DROP TABLE if exists inspectionitemdictionary;");
		db.execSQL("DROP TABLE if exists inspectionnotesdictionary;");
		db.execSQL("DROP TABLE if exists layoutheader;");
		db.execSQL("DROP TABLE if exists layoutitem;");
		db.execSQL("DROP TABLE if exists reportheader;");
		db.execSQL("DROP TABLE if exists reportcategories;");
		db.execSQL("DROP TABLE if exists reportsections;");
		db.execSQL("DROP TABLE if exists reportitemheader;");
		db.execSQL("DROP TABLE if exists reportitem;");
		db.execSQL("DROP TABLE if exists reportphoto;");
		db.execSQL("DROP TABLE if exists reportactionlog;");
		db.execSQL("DROP TABLE if exists reportsignatures;");
		db.execSQL("DROP TABLE if exists reportsectioncolumns;");
		db.execSQL("DROP TABLE if exists settings;");
		db.execSQL("DROP TABLE if exists IdTable;");
		// execSQL accepts a single statement without a trailing semicolon, so this drop behaves
		// like the others.
		db.execSQL("DROP TABLE IF EXISTS reporttransfer");
		db.close();
		Toast.makeText(getApplicationContext(), "Tables deleted",
				Toast.LENGTH_SHORT).show();
	}

}
