/*
 * Public-field holder for a photo string with its report and item IDs, position strings and
 * caption.
 */
package com.obleria.str;

public class PhotoUpload {
	public int ReportID;
	public int ItemID;
    public String ItemPhoto;
    public String Latitude;
    public String Longitude;
	public String Easting,Northing;

    public String PhotoCaption;
}
