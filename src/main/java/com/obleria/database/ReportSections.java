/*
 * ORMLite row describing one section of a report. It holds the section's number, position, type,
 * parent and category numbers and field count, plus display settings such as new-page, hidden,
 * title, grid lines, column headings, reference columns and column layout. The class only maps
 * columns and enforces no link between these numbers.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class ReportSections {
    @DatabaseField(generatedId = true)
    public int ReportSectionsID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    /**
     * ReportID, SectionNumber and SectionName use canBeNull = false, so ORMLite declares their
     * columns NOT NULL.
     */
    @DatabaseField(canBeNull = false)
    public int SectionNumber;

    @DatabaseField
    public int SectionPosition;

    @DatabaseField(canBeNull = true)
    public int SectionType;

    @DatabaseField(canBeNull = false)
    public String SectionName;

    @DatabaseField(canBeNull = true)
    public String SectionDescription;

    @DatabaseField(canBeNull = true)
    public int ParentSectionNumber;

    @DatabaseField(canBeNull = true)
    public int CategoryNumber;

    @DatabaseField(canBeNull = true)
    public int FieldCount;

    @DatabaseField(canBeNull = true)
    public String DictionaryListName;

    @DatabaseField(canBeNull = true)
    public boolean OnNewPage;

    @DatabaseField(canBeNull = true)
    public boolean Hidden;

    @DatabaseField(canBeNull = true)
    public boolean ShowSectionTitle;

    @DatabaseField(canBeNull = true)
    public boolean ShowGridLines;

    /**
     * These option settings are kept as plain text, and nothing in this class parses them.
     */
    @DatabaseField(canBeNull = true)
    public String CalcIDMaxValues;

    @DatabaseField(canBeNull = true)
    public String CalcIDIncrementOptions;

    @DatabaseField(canBeNull = true)
    public boolean ShowColumnHeadings;

    @DatabaseField(canBeNull = true)
    public boolean ShowRefColumn;

    @DatabaseField(canBeNull = true)
    public boolean ShowPhotoRefColumn;

    @DatabaseField(canBeNull = true)
    public boolean ColumnLayoutDownThenAcross;

    @DatabaseField(canBeNull = true)
    public boolean ColumnHeadingsVertical;

    @DatabaseField(canBeNull = true)
    public int LargeColumnIndex;

    @DatabaseField(canBeNull = true)
    public String ItemRefOptions;

    /**
     * A section built in code and never given a value here keeps the Java default of 0.
     */
    @DatabaseField(canBeNull = true)
    public float MinDataHeight;

    @DatabaseField(canBeNull = true)
    public String ItemTitle;


}
