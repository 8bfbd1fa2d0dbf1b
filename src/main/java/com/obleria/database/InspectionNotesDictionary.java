/*
 * ORMLite mapping of a dictionary note tied to a required InspectionCategoryID; the note text and
 * ListName may be null.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class InspectionNotesDictionary {

	@DatabaseField(generatedId = true)
	public int InspectionNotesDictionaryID;

	@DatabaseField(canBeNull = false)
	public int InspectionCategoryID;

	@DatabaseField(canBeNull = true)
	public String InspectionNote;

	@DatabaseField(canBeNull = true)
	public String ListName;
}
