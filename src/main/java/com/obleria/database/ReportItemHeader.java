/*
 * ORMLite mapping of an item's header row, which places the item in a report by ReportID,
 * CategoryNumber, SectionNumber and ItemPosition, all required along with ItemName and ItemID.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class ReportItemHeader {

    @DatabaseField(generatedId = true)
    public int ReportItemHeaderID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    @DatabaseField(canBeNull = false)
    public String ItemName;

    @DatabaseField(canBeNull = true)
    public String SubText;

    @DatabaseField(canBeNull = false)
    public int SectionNumber;

    @DatabaseField(canBeNull = false)
    public int CategoryNumber;

    @DatabaseField(canBeNull = false)
    public int ItemPosition;

    @DatabaseField(canBeNull = true)
    public boolean IsConditional;

    @DatabaseField(canBeNull = false)
    public int ItemID;

    @DatabaseField(canBeNull = true)
    public int PhotoPrompt;

    /**
     * ManQOptions, ItemRef and GuidanceNotes are optional strings whose format this class does not
     * define.
     */
    @DatabaseField(canBeNull = true)
    public String ManQOptions;

    @DatabaseField(canBeNull = true)
    public String ItemRef;

    @DatabaseField(canBeNull = true)
    public String GuidanceNotes;

}
