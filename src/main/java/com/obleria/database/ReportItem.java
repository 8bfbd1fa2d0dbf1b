/*
 * ORMLite mapping of one field row of an item in a report, holding its type, name, answer and
 * options and matching the reportitem columns one for one.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class ReportItem {

    @DatabaseField(generatedId = true)
    public int ReportItemID;

    @DatabaseField(canBeNull = false)
    public int ItemID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    @DatabaseField(canBeNull = false)
    public int FieldType;

    @DatabaseField(canBeNull = false)
    public String FieldName;

    @DatabaseField(canBeNull = true)
    public String FieldAnswer;

    @DatabaseField(canBeNull = true)
    public String FieldOptions;

    @DatabaseField(canBeNull = true)
    public String SectionOptions;

    @DatabaseField(canBeNull = true)
    public String SubQuestionXML;

    @DatabaseField(canBeNull = true)
    public String GuidanceNotes;

    /**
     * The table gives ParentSubQPos and SubQuestionPosition a null default, but as primitive ints
     * these fields always hold a number and start at 0 in Java.
     */
    @DatabaseField(canBeNull = true)
    public int ParentSubQPos;

    @DatabaseField(canBeNull = true)
    public int SubQuestionPosition;


}
