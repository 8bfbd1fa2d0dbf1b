/*
 * Public-field holder for one signature record: its IDs, date, title, name and data string.
 */
package com.obleria.str;

import java.util.Date;

public class SignatureUpload {
	public int ReportSignaturesID;
	public int ReportID;
    public Date SignatureDate;
	public String SignatureTitle;
	public String SignatureName;
	public String SignatureData;
}
