/*
 * ORMLite row holding one signature for a report: a required ReportID and optional name, title,
 * date and signature bytes, which BYTE_ARRAY stores as a raw blob.
 */
package com.obleria.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class ReportSignatures {
    @DatabaseField(generatedId = true)
    public int ReportSignaturesID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    @DatabaseField (canBeNull = true)
    public String SignatureName;

    @DatabaseField (canBeNull = true, dataType = DataType.BYTE_ARRAY)
    public byte[] SignatureData;

    @DatabaseField (canBeNull = true)
    public Date SignatureDate;

    @DatabaseField (canBeNull = true)
    public String SignatureTitle;
}
