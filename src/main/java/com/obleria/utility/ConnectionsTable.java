package com.obleria.utility;

import com.obleria.code.InspectionActivity;

/*
 * CLASS:  ConnectionsTable
 * DESCRIPTION:
 *  This class contains all field values that
 *  could potentially be adjusted by users
 * 
 */
public class ConnectionsTable {

	// CONNECTION ADDRESS VALUES
	public static String ServerAddress = "https://ws1.webservice.example";

	// web service name space
	public static String WEBSITE_NAMESPACE = "http://www.webservice.example/";

	// web service file
	public static final String ServiceFile = "/Service.asmx";

	// connection check website
	public static String WEBSITE_CONNECTIONCHECK = "https://ws1.webservice.example/Service.asmx";
	
	// TIM SERVER ADDRESS
	public static final String TIM_SERVER_ADDRESS = "ws1.webservice.example";
	
	// TIM DEV SERVER ADDRESS
	public static final String TIM_DEV_SERVER_ADDRESS = "wsdev.webservice.example";

	// TIM DEV LOCAL SERVER ADDRESS
	public static final String TIM_DEV_SERVER_LOCAL_ADDRESS = "http://192.168.1.9:5000";

	// TIM DEV LOCAL SERVER ADDRESS (ALTERNATE)
	public static final String TIM_DEV_SERVER_LOCAL_ADDRESS_LEE = "http://192.168.1.108:5000/InspectionWS";


	// SET A NEW AND VALID SERVER ADDRESS
	public static void setServerAddress(String address) {
		// Only ServerAddress changes. The connection-check and licence URLs keep their fixed
		// hosts.
		ServerAddress = address;
	}
	
	// CONNECTION TIMEOUT VALUES
	public static int getTimeout() {
		// USER_NAME must be set before this is called. The match is exact and case-sensitive.
		if(!InspectionActivity.USER_NAME.equals("tester@company.example")) {
			// Values are milliseconds: 60000 is 60 seconds, and 1200000 is 20 minutes for the
			// named test account.
			return 60000;
		} else {
			return 1200000;
		}
	}
	
	// webservice methods
	public static String WEBSITE_METHOD_OBTAIN_DATE = "obtainDate";
	/**
	 * Names must match the service operations exactly, including case, which is mixed here. The
	 * SOAP action is WEBSITE_NAMESPACE followed by the name, as shown for GetDictionary.
	 */
	public static String WEBSITE_METHOD_GETSERVERADDRESS = "GetServerAddress";
	public static String WEBSITE_METHOD_REGISTER_TRIAL_USER = "registerTrialUser";
	public static String WEBSITE_METHOD_IS_CORRECT_SUPPORT_CODE = "isCorrectSupportCode";
	public static String WEBSITE_METHOD_SUBMIT_USER_DATABASE = "submitUserDatabase";
	public static String WEBSITE_METHOD_GET_TRIAL_KEY = "getTrialKey";
	public static String WEBSITE_METHOD_GET_VERSION = "getVersion";
	public static String WEBSITE_METHOD_VALIDATE_LOGIN = "ValidateLogin";
	public static String WEBSITE_METHOD_GET_REPORT_HEADER_DATA = "GetReportHeaderData";
	public static String WEBSITE_METHOD_EXPORT_REPORT = "ExportReport";
	public static String WEBSITE_METHOD_EXPORT_PHOTO = "ExportPhoto";
	public static String WEBSITE_METHOD_GET_PHOTO = "GetPhoto";
	public static String WEBSITE_METHOD_VALIDATE_LOGIN_LICENCE = "ValidateLoginLicence";

	public static String WEBSITE_METHOD_BACKUP_DICTIONARY = "BackupDictionary";
	public static String WEBSITE_METHOD_GET_DICTIONARY = "GetDictionary";
	//  SOAP-ACTION: "http://www.webservice.example/GetDictionary"
	public static String WEBSITE_METHOD_GET_DICTIONARY_LIST = "GetDictionaryList";
	public static String WEBSITE_METHOD_GET_BASE_DATA = "GetBaseData";
	public static String WEBSITE_METHOD_GET_INVENTORY_DOWNLOAD = "GetInventoryDownload";
	public static String WEBSITE_METHOD_VALIDATE_LOGIN_SUB = "ValidateLoginSubscription";
	public static String WEBSITE_METHOD_GET_NEW_REPORT_ID = "getNewReportID";
	
	// LICENCE MANAGER
	public static String WEBSITE_LICENSE_SERVICE_PING = "http://webservice.example/qlm/QlmService.asmx/Ping";
	/**
	 * These use plain HTTP on their own host, and setServerAddress leaves them unchanged.
	 */
	public static String WEBSITE_LICENSE_SERVICE_VALIDATE = "http://webservice.example/qlm/QlmService.asmx/ValidateLicenseHttp";

	// WEBSITE PORT NUMBER
	public static final int port = 443;
	
	// DATABASE INFORMATION
	public static String DATABASE_LOCATION;											// database location
	/**
	 * Changing a file name points the app at a different database file.
	 */
	public static final String DATABASE_NAME = "INSPECTIONDATA.db";					// database name
	public static final String WA_TEMPLATE_DB_NAME = "WATemplates.sqlite";	// weather & atmospherics database
	/**
	 * Column name, not a table.
	 */
	public static final String DATABASE_TABLE_REPORT_ID = "ReportID";				// report ID number
	
	// TABLE NAMES
	public static final String DATABASE_TABLE_REPORT_HEADER = "ReportHeader";			// report header information
	/**
	 * Table names must match the database schema exactly.
	 */
	public static final String DATABASE_TABLE_REPORT_SIGNATURES = "ReportSignatures";	// report signatures
	public static final String DATABASE_TABLE_REPORT_ITEM_HEADER = "ReportItemHeader";	// report item header information (section name e.g. Weather & Atmospherics)
	public static final String DATABASE_TABLE_REPORT_ITEM = "ReportItem";				// report in-depth item data
	public static final String DATABASE_TABLE_REPORT_PHOTO = "ReportPhoto";				// report photo information and data (GPS)
	public static final String DATABASE_TABLE_REPORT_SECTION = "ReportSections";		// report section information
	public static final String DATABASE_TABLE_REPORT_SECTION_COLUMNS = "ReportSectionColumns"; // report section columns information (actual fields)
	public static final String DATABASE_TABLE_REPORT_CATEGORY = "ReportCategories";	// report categories e.g. Snapshot, Full, etc..
	
	public static final String DATABASE_TABLE_REFERENCE_FIELDS = "ReferenceFields";	// dictionary data records (TIOs, users, etc..)
	public static final String DATABASE_TABLE_SETTINGS = "Settings";				// app settings information (TIO number, etc..)
	public static final String DATABASE_TABLE_REPORT_ACTION_LOG = "ReportActionLog";// report action log information
	/**
	 * Has no description like the others.
	 */
	public static final String DATABASE_TABLE_MAP_TABLE = "MapTable";
	
	// DATABASE INSERTION STRINGS
	public static final String DATABASE_CMD_INSERT_BASE_DATA_TABLE = "INSERT INTO basedata( FieldID, FieldValue, FieldName, DictionaryListName ) VALUES ( ?,?,?,? )";
}
