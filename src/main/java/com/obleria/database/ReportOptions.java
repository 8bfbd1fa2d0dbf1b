/*
 * ORMLite row holding one named option for a report, tied to it by the required ReportID and keyed
 * by a database-generated ReportOptionsID. Besides name and value it stores a required
 * SystemContext byte and three byte-and-text pairs for Cat, Sec and Item in nullable columns.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class ReportOptions {
    @DatabaseField(generatedId = true)
    public int ReportOptionsID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    @DatabaseField(canBeNull = true)
    public String OptionName;

    @DatabaseField(canBeNull = true)
    public String OptionValue;

    @DatabaseField(canBeNull = false)
    public byte SystemContext;

    @DatabaseField(canBeNull = true)
    public byte CatContext;

    @DatabaseField(canBeNull = true)
    public String CatValue;

    @DatabaseField(canBeNull = true)
    public byte SecContext;

    @DatabaseField(canBeNull = true)
    public String SecValue;

    @DatabaseField(canBeNull = true)
    public byte ItemContext;

    @DatabaseField(canBeNull = true)
    public String ItemValue;
}
