/*
 * ORMLite row storing one captioned photo, as raw bytes, for an item of a report, with its
 * position as text in latitude and longitude or easting and northing form.
 */
package com.obleria.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class ReportPhoto {
    @DatabaseField(generatedId = true)
    public int ReportPhotoID;

    @DatabaseField
    public int ReportID;

    @DatabaseField
    public int ItemID;

    @DatabaseField
    public String PhotoCaption;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] ItemPhoto;

    @DatabaseField(canBeNull = true)
    public String Latitude;

    @DatabaseField(canBeNull = true)
    public String Longitude;

    @DatabaseField(canBeNull = true)
    public String Easting;

    @DatabaseField(canBeNull = true)
    public String Northing;

    /**
     * ORMLite builds objects for rows it reads through this no-argument constructor; being
     * package-private, it cannot be called from outside this package.
     */
    ReportPhoto() {}
}
