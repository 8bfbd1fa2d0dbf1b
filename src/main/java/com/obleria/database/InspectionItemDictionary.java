/*
 * ORMLite mapping of a dictionary item: the ID is generated on insert, ItemName is required, and
 * SubText and ListName may be null.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class InspectionItemDictionary {

	@DatabaseField(generatedId = true)
	public int InspectionItemDictionaryID;

	@DatabaseField(canBeNull = false)
	public String ItemName;

	@DatabaseField(canBeNull = true)
	public String SubText;

	@DatabaseField(canBeNull = true)
	public String ListName;

}
