package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

/**
 * Each row is one field of a report section. It is linked by ReportID plus SectionNumber, not by a
 * section's generated ID.
 */
public class ReportSectionColumns {
    @DatabaseField(generatedId = true)
    public int ReportSectionColumnsID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    @DatabaseField(canBeNull = false)
    public int SectionNumber;

    @DatabaseField(canBeNull = false)
    public String FieldName;

    //position of the field in the parent
    @DatabaseField(canBeNull = true)
    public int FieldPosition;

    /**
     * The nullable int columns here map to primitives, so they cannot hold null in Java.
     */
    @DatabaseField(canBeNull = true)
    public int FieldType;

    @DatabaseField(canBeNull = true)
    public String SubQuestionXML;

    //string representing the options
    @DatabaseField(canBeNull = true)
    public String FieldOptions;

    //title of layout
    @DatabaseField(canBeNull = false)
    public String LayoutTitle;

    //guidance notes
    @DatabaseField(canBeNull = true)
    public String GuidanceNotes;

    //position within parent field
    @DatabaseField(canBeNull = true)
    public int ParentSubQPos;
}
