/*
 * ORMLite mapping for one stored field value; columns take the field names, and the database
 * assigns BaseDataID on insert.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class BaseData {

	@DatabaseField(generatedId = true)
	public int BaseDataID;

	@DatabaseField(canBeNull = false)
	public int FieldID;

	@DatabaseField(canBeNull = false)
	public String FieldName;

	@DatabaseField(canBeNull = false)
	public String FieldValue;

	@DatabaseField
	public String DictionaryListName;

}
