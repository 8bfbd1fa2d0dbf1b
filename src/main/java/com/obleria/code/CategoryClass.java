/*
 * Builds a report category that keeps its sections in insertion order and, when constructed, loads
 * its category-level options from the local SQLite database. The constructor opens the database
 * read-only, queries ReportOptions for the current InspectionActivity.ReportID, and copies each
 * name/value row into Options before closing the cursor and database. Sections are added later
 * through addSection and read back by index.
 */
package com.obleria.code;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.TextPair;

import java.util.ArrayList;

/**
 * The Category class holds all the sections under that category
 *
 */
class CategoryClass
{
    private ArrayList<SectionClass> SectionList;
    private int CategoryNumber;
    private String CategoryName;
    private String CategoryDescription;
    private int CategoryPosition;
    public TextPair[] Options;


	/**
	 * Constructor
     * @param CatNo		Category Number
	 * @param CatName	Category Name
	 * @param CatDescr	Category Description
     * @param CatPos	Category Position
	 */
	public CategoryClass(int CatNo, String CatName, String CatDescr, int CatPos)
	{
        CategoryNumber = CatNo;
        CategoryName = CatName;
        CategoryDescription = CatDescr;
        CategoryPosition = CatPos;
		SectionList = new ArrayList<>();


        SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor;

        // A row matches when CatValue equals this category's number, position or name, chosen by
        // CatContext 1, 2 or 3; AND binds tighter than OR, so each pair is tested together. Rows
        // with a non-null SecContext or ItemContext are excluded.
        cursor = db.rawQuery("SELECT OptionName, OptionValue FROM ReportOptions WHERE ReportID = ? AND (CatContext = 1 AND CatValue = ? OR CatContext = 2 AND CatValue = ? OR CatContext = 3 AND CatValue = ? ) AND SecContext IS NULL AND ItemContext IS NULL",
                new String[]{String.valueOf(InspectionActivity.ReportID), String.valueOf(CategoryNumber), String.valueOf(CategoryPosition), CategoryName});

        Options = new TextPair[cursor.getCount()];
        // The array is sized from getCount, and the loop also stops when moveToNext fails, so an
        // empty result leaves Options as a zero-length array.
        for (int i = 0; i < Options.length && cursor.moveToNext(); i++)
        {
            Options[i] = new TextPair();
            Options[i].first = cursor.getString(0);
            Options[i].second = cursor.getString(1);
        }

        cursor.close();
        db.close();

	}

    public void addSection(SectionClass sec) {
        SectionList.add(sec);
    }

    public int getSectionCounter() { return SectionList.size(); }

    public SectionClass getSection(int i)
    {
        return SectionList.get(i);
    }

    public int getCategoryNumber() { return CategoryNumber; }
    public String getCategoryName() { return CategoryName; }
    public String getCategoryDescription() { return CategoryDescription; }
    public int getCategoryPosition() {  return CategoryPosition; }

    @Override
    public String toString()
    {
        return "CategoryClass [CategoryNumber=" + CategoryNumber + ", CategoryName=" + CategoryName + ", CategoryDescription="
                + CategoryDescription + ", SectionList.size()=" + SectionList.size() + "]";
    }



	
}
