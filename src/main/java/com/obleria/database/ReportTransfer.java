/*
 * ORMLite row pairing an ItemID and ReportID with a TransferItemID, all required, plus an optional
 * title text.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class ReportTransfer {
    @DatabaseField(generatedId = true)
    public int ReportTransferID;

    @DatabaseField(canBeNull = false)
    public int ItemID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    @DatabaseField(canBeNull = false)
    public int TransferItemID;

    @DatabaseField(canBeNull = true)
    public String TransferReportTitle;
}
