/*
 * ORMLite mapping of one action log entry, tied to a report and an item by the required ReportID
 * and ItemID. ActionLogDate is a java.util.Date that ORMLite converts to and from its stored
 * column form.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class ReportActionLog {

    @DatabaseField(generatedId = true)
    public int ReportActionLogID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    @DatabaseField(canBeNull = false)
    public int ItemID;

    /**
     * Custom1 through Custom7 are optional string columns with no further rules in this class.
     */
    @DatabaseField(canBeNull = true)
    public String Custom1;

    @DatabaseField(canBeNull = true)
    public String Custom2;

    @DatabaseField(canBeNull = true)
    public String Custom3;

    @DatabaseField(canBeNull = true)
    public String Custom4;

    @DatabaseField(canBeNull = true)
    public String Custom5;

    @DatabaseField(canBeNull = true)
    public String Custom6;

    @DatabaseField(canBeNull = true)
    public String Custom7;

    @DatabaseField(canBeNull = false)
    public String ActionRequired;

    @DatabaseField(canBeNull = true)
    public Date ActionLogDate;
}
