/*
 * ORMLite mapping of a report's header row, covering identity, titles, timestamps and print-layout
 * options, with one field per column of the reportheader table in CreateDatabase. ReportTitle,
 * ReportDisplayTitle and LocalCreatedDateTime are required. The table also declares them NOT NULL,
 * so an insert without them fails.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class ReportHeader {

    @DatabaseField(generatedId = true)
    public int ReportHeaderID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    @DatabaseField(canBeNull = true)
    public String ReportReference;

    @DatabaseField(canBeNull = false)
    public String ReportTitle;

    @DatabaseField(canBeNull = false)
    public String ReportDisplayTitle;

    @DatabaseField(canBeNull = false)
    public Date LocalCreatedDateTime;

    /**
     * ExportedDateTime and CompletedDateTime may be null, unlike LocalCreatedDateTime; ORMLite
     * reads and writes all three through its Date conversion.
     */
    @DatabaseField(canBeNull = true)
    public Date ExportedDateTime;

    @DatabaseField(canBeNull = true)
    public Date CompletedDateTime;

    @DatabaseField(canBeNull = true)
    public boolean IsTemplate;

    @DatabaseField(canBeNull = true)
    public boolean IsLandscape;


    @DatabaseField(canBeNull = true)
    public boolean ShowReportHeading;

    @DatabaseField(canBeNull = true)
    public boolean ShowReference;

    /**
     * These int option fields are primitives, so in Java they start at 0 when never set, and that
     * value is what gets saved.
     */
    @DatabaseField(canBeNull = true)
    public int SignatureStyle;

    @DatabaseField(canBeNull = true)
    public int LogoPosition;

    @DatabaseField(canBeNull = true)
    public boolean PhotosAtEnd;

    @DatabaseField(canBeNull = true)
    public boolean DrawingsAtEnd;

    @DatabaseField(canBeNull = true)
    public boolean ShowSignatureTitle;

    @DatabaseField(canBeNull = true)
    public int ReportTitleAlignment;

    @DatabaseField(canBeNull = true)
    public int CategoryAlignment;

    @DatabaseField(canBeNull = true)
    public int CategoryDescriptionAlignment;

    @DatabaseField(canBeNull = true)
    public int SectionAlignment;

    @DatabaseField(canBeNull = true)
    public int SectionDescriptionAlignment;

    @DatabaseField(canBeNull = true)
    public int PhotoColumns;

    /**
     * SigOptions, ManQOptions, BaseDataOptions and ReportStageOptions are plain strings whose
     * content format is not defined in this class.
     */
    @DatabaseField(canBeNull = true)
    public String SigOptions;

    @DatabaseField(canBeNull = true)
    public boolean isTrial;

    @DatabaseField(canBeNull = true)
    public String ManQOptions;

    @DatabaseField(canBeNull = true)
    public String BaseDataOptions;

    @DatabaseField(canBeNull = true)
    public int ReportStage;


    @DatabaseField(canBeNull = true)
    public String ReportStageOptions;

}
