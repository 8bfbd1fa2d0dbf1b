/*
 * ORMLite mapping of one category within a report, linked by the required ReportID and holding its
 * number, name, description, position and page-layout flags. CategoryName and CategoryPosition
 * must be set before saving.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class ReportCategories {

    @DatabaseField(generatedId = true)
    public int ReportCategoriesID;

    @DatabaseField(canBeNull = false)
    public int ReportID;

    @DatabaseField(canBeNull = true)
    public int CategoryNumber;

    @DatabaseField(canBeNull = false)
    public String CategoryName;

    @DatabaseField(canBeNull = true)
    public String CategoryDescription;

    @DatabaseField(canBeNull = false)
    public int CategoryPosition;

    @DatabaseField(canBeNull = true)
    public String MandatorySections;

    @DatabaseField(canBeNull = true)
    public boolean OnNewPage;

    @DatabaseField(canBeNull = true)
    public boolean ShowCategoryTitle;

    @DatabaseField(canBeNull = true)
    public boolean StopNewPageForFirstSection;

}
