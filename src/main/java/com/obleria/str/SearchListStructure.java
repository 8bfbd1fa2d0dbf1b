/*
 * Describes one report row for a search list: the constructor stores the report's ID, title,
 * reference, date with a type code, option string, display text, subtext and stage, and splits the
 * stage options once. Only text and subtext can change afterwards, and toString returns text, so
 * anything that renders objects through toString shows it.
 */
package com.obleria.str;

import java.util.Date;

public class SearchListStructure {

    /**
     * Codes stored in ReportDateType to say which kind of date ReportDate holds.
     */
    public static byte LOCAL_DATE=0,EXPORTED_DATE=1,COMPLETED_DATE=2;

    private String text;
    private String subtext;
    private int ReportID;
    private String ReportTitle;
    private String ReportReference;
    private Date ReportDate;
    private byte ReportDateType;
    private String ManQOptions;
    private int reportStage;
    private String[] ReportStageOptions;

    public SearchListStructure(int reportID, String ReportTitle, String reference, Date date,byte date_type, String optionstring, String text, String subtext, int reportStage, String stageOptions) {
        this.ReportID = reportID;
        this.ReportTitle = ReportTitle;
        this.ReportReference = reference;
        this.ReportDate = date;
        this.ReportDateType = date_type;
        this.ManQOptions = optionstring;
        this.text = text;
        this.subtext = subtext;
        this.reportStage = reportStage;
        // Stage options arrive comma-separated, so "a,b" gives {"a","b"}; null or a string of one
        // character or fewer leaves the array null, and callers of getReportStageOptions must
        // handle that.
        this.ReportStageOptions = (stageOptions != null && stageOptions.length() > 1) ? stageOptions.split(",") : null;
    }

    @Override
    public String toString() {
        return  text;
    }

    public String getText() {
        return text;
    }

    public String getSubtext() {
        return subtext;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }

    public int getReportID() { return ReportID; }

    public String getReportTitle() { return ReportTitle; }

    public Date getReportDate() { return ReportDate; }

    public String getReportReference() { return ReportReference; }

    public byte getReportDateType() { return  ReportDateType; }

    public String getManQOptions() {
        return ManQOptions;
    }

    public int getReportStage() { return this.reportStage; }

    public String[] getReportStageOptions() { return this.ReportStageOptions; }

}
