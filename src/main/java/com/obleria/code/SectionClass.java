/*
 * Holds one section of a category: its identity fields, comma-split calc settings, a list of item
 * headers and section-level report options. The constructor runs a read-only ReportOptions query
 * for the current report, parent category and this section. It stores every row in Options and
 * derives isAppHidden and canAddQuestions from those rows. The item header list is then edited
 * through the add, set, remove and clear methods.
 */
package com.obleria.code;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.TextPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class SectionClass {

	private int SectionNumber; // number of section in Category
	private int SectionPosition; // position of section w.r.t. category
	private String SectionName; // name of section
	private String SectionDescription; // description of section
	private int SectionType; // type of section
	private String ItemRefOptions;
	private int ParentSectionNumber;
	/**
	 * Holds the comma-split increment settings, and is null when none were passed to the
	 * constructor.
	 */
	private String[] CalcIDIncrementOptions;
	private String DictionaryListName; // the name of the dictionary list associated with this section
	private String[] CalcIDMaxValues; // The maximum values for the calc questions

	private ArrayList<ItemHeaderClass> ItemHeaderList; // list of ItemHeader classes

	public TextPair Options[] = null; //Options specific to a section-category context. From ReportOptions
	public boolean isAppHidden = false; // Hidden by the IsHidden option.
	public boolean canAddQuestions = true;
	/**
	 * Held weakly, so keeping a section does not keep its category alive, and get() can return
	 * null once the category is collected.
	 */
	public WeakReference<CategoryClass> weakParent;
	// constructor
	public SectionClass (int scn, int scp, String scname, String scdes, int sct,
                         String ItemOptions, int psn, String calcIDOptions, String calcIDMaxValues, String dListName, CategoryClass parent) {

		// reference to its parent
		weakParent = new WeakReference<CategoryClass>(parent);

		// storing values in the section class.
		SectionNumber = scn;
		SectionPosition = scp;
		SectionName = scname;
		SectionDescription = scdes;
		SectionType = sct;
		ItemRefOptions = ItemOptions;
		ParentSectionNumber = psn;
		DictionaryListName = dListName;


		// Splitting "2,5,10" gives three entries. A null argument leaves the field null, and the
		// getters then return null.
		if (calcIDOptions != null)
			CalcIDIncrementOptions = calcIDOptions.split(",");
		if (calcIDMaxValues != null)
			CalcIDMaxValues = calcIDMaxValues.split(",");


		// creating array list for the itemheader classes
		ItemHeaderList = new ArrayList<ItemHeaderClass>();

		// getting the options for the section from the database
		String sel = "SELECT OptionName, OptionValue FROM ReportOptions WHERE ReportID = ? AND ( SystemContext = 1 OR SystemContext = 3 )"
				+ " AND ( CatContext IS NULL OR CatContext = 1 AND CatValue = ? OR CatContext = 2 AND CatValue = ? OR CatContext = 3 AND CatValue = ? )"
				+ " AND (SecContext = 1 AND SecValue = ? OR SecContext = 2 AND SecValue = ? OR SecContext = 3 AND SecValue = ? )"
				+ " AND ItemContext IS NULL";
		// The fields above must be set first, because SectionNumber, SectionPosition and
		// SectionName are bound into this query.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
		// Bind arguments follow placeholder order: report ID, category number, position and name,
		// then section number, position and name. AND binds tighter than OR, so a category matches
		// when CatContext is null or CatValue equals the value CatContext selects, for example
		// CatContext 2 with the category position.
		Cursor cursor = db.rawQuery(sel, new String[] {String.valueOf(InspectionActivity.ReportID), String.valueOf(parent.getCategoryNumber()),
				String.valueOf(parent.getCategoryPosition()), parent.getCategoryName(), String.valueOf(SectionNumber), String.valueOf(SectionPosition),
				SectionName});
		// The array is sized from the row count. If fewer rows are read, the loop stops and the
		// later slots stay null.
		Options = new TextPair[cursor.getCount()];
		for(int i = 0; i < Options.length; i++) {
			if(cursor.moveToNext()) {
				Options[i] = new TextPair();
				Options[i].first = cursor.getString(0);
				Options[i].second = cursor.getString(1);
			} else {
				break;
			}
			// Rows are read in cursor order, so a later IsHidden or CanAddQuestions row overrides
			// an earlier one.
			if(Options[i].first.equals("IsHidden")) {
				// Values "1" and "0" map directly. Anything else goes through
				// Boolean.parseBoolean, which gives true only for "true" in any case, so "yes"
				// yields false.
				if(Options[i].second.equals("1")) { isAppHidden = true; }
				else if(Options[i].second.equals("0")) { isAppHidden = false; }
				else { isAppHidden = Boolean.parseBoolean(Options[i].second); }
			} else if(Options[i].first.equals("CanAddQuestions")) {
				if(Options[i].second.equals("1")) { canAddQuestions = true; }
				else if(Options[i].second.equals("0")) { canAddQuestions = false; }
				else { canAddQuestions = Boolean.parseBoolean(Options[i].second); }
			}
		}
		cursor.close();
		db.close();
	}

	// method to add an item header by providing the item header class
	// method taking in an ItemHeader class to add it to the ItemHeaderList
	public void addItemHeader(ItemHeaderClass ihc) {
		ItemHeaderList.add(ihc);
	}

	public void addItemHeaderList(ArrayList<ItemHeaderClass> list) {
		// Empties the old list before adopting the caller's list, which is then shared rather than
		// copied.
		ItemHeaderList.clear();
		ItemHeaderList = null;
		ItemHeaderList = list;
	}

	/**
	 * The index-based accessors below throw IndexOutOfBoundsException for any index outside 0 to
	 * itemHeaderCounter()-1.
	 */
	public int itemHeaderCounter() { return ItemHeaderList.size(); }

	public ItemHeaderClass getItemHeaderClass(int i) {return ItemHeaderList.get(i); }

	public void setItemHeaderClass(int i, ItemHeaderClass ihc) {ItemHeaderList.set(i, ihc); }

	public void removeItemHeaderElement(int pos) { ItemHeaderList.remove(pos); }

	public void clearItemHeaderClass() { ItemHeaderList.clear(); }

	public int getSectionNumber() {
		return SectionNumber;
	}

	public int getSectionPosition(){
		return SectionPosition;
	}

	public String getSectionName() {
		return SectionName;
	}

	public void setSectionName(String s) {
		SectionName = s;
	}

	public String getSectionDescription() {
		return SectionDescription;
	}

	public int getSectionType() {
		return SectionType;
	}

	public void setItemRefOptions(String options) {
		ItemRefOptions = options;
	}

	public String getItemRefOptions() {
		return ItemRefOptions;
	}

	public void setParentSectionNumber(int sn) {
		ParentSectionNumber = sn;
	}

	public int getParentSectionNumber() {
		return ParentSectionNumber;
	}

	public String[] getCalcIncrementOptions(){ return CalcIDIncrementOptions; }

	public void setCalcIncrementOptions(String[] options){ CalcIDIncrementOptions = options; }

	public String[] getCalcMaxValues(){
		return CalcIDMaxValues;
	}

	public String getDictionaryListName() { return DictionaryListName; }

	public void setCalcIDMaxValues(String[] dd) {
		CalcIDMaxValues = dd;
	}

	@Override
	public String toString() {
		return "SectionClass [SectionNumber=" + SectionNumber + ", SectionName="
				+ SectionName + ", ItemHeaderList.size()=" + ItemHeaderList.size() + "]";
	}
}
