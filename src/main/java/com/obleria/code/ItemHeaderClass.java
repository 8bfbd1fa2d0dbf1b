/*
 * Holds one checklist item's header data and, while being built, loads from the local SQLite
 * database the report options that apply to that item. The constructor copies its arguments into
 * fields. It then queries ReportOptions with the current report together with the item's category,
 * section and item number, position and name. Each matching row becomes a name/value TextPair in
 * Options, and a CanDelete row also sets canDelete. Everything else is getters and setters over
 * the stored values.
 */
package com.obleria.code;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.TextPair;

class ItemHeaderClass {
    private int HeaderID;
    private int ItemID;
    private int ItemPosition;
    private String ItemName;
    private String SubText;
    private boolean Answer;
    public String ItemNameDisplayed;
    public String SubTextDisplayed;
    private int sectionNumber;
    private int sectionType;
    private String FieldOptions;
    private boolean isManQ;
    private short[][] ManQs;
    private String ItemRef;
    private String GuidanceNotes;
    private boolean byQuestion;
    public TextPair[] Options;
    /**
     * Starts as true and changes only when a matching CanDelete option row is read.
     */
    public boolean canDelete = true;

    public ItemHeaderClass() {
    }

    public ItemHeaderClass(int headerID, int itemID, String title, String subText, boolean answer, int sectionNumber, int sectionType, String fieldOptions, boolean isManQ, boolean byQuestion, short[][] manQs, String itemRef, String guidanceNotes, int position, SectionClass section) {
        this.HeaderID = headerID;
        this.ItemID = itemID;
        this.ItemPosition = position;
        this.ItemName = title;
        // The displayed copies start equal to the stored text; setItemName and setSubTextName
        // later change only ItemName and SubText, not these.
        this.ItemNameDisplayed = this.ItemName;
        this.SubText = subText;
        this.SubTextDisplayed = this.SubText;
        this.Answer = answer;
        this.sectionNumber = sectionNumber;
        this.sectionType = sectionType;
        this.FieldOptions = fieldOptions;
        this.isManQ = isManQ;
        this.ManQs = manQs;
        this.ItemRef = itemRef;
        this.GuidanceNotes = guidanceNotes;
        this.byQuestion = byQuestion;
        // Flag 1 is SQLiteDatabase.OPEN_READONLY. Each item opens and closes its own connection.
        // The section's weakParent must still resolve to its category, because the query arguments
        // read from it.
        SQLiteDatabase DB = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, 1);
        // Each group passes when its context column is NULL, or when context 1, 2 or 3 matches the
        // value against number, position or name respectively. AND binds tighter than OR, so each
        // "Context = n AND Value = ?" pair is one alternative. For example, a row with CatContext
        // 2 and CatValue '4' applies only to categories at position 4.
        Cursor options = DB.rawQuery("SELECT OptionName, OptionValue FROM ReportOptions WHERE ReportID = ? AND ( SystemContext = 1 OR SystemContext = 3 ) AND ( CatContext IS NULL OR CatContext = 1 AND CatValue = ? OR CatContext = 2 AND CatValue = ? OR CatContext = 3 AND CatValue = ? )" + " AND ( SecContext IS NULL OR SecContext = 1 AND SecValue = ? OR SecContext = 2 AND SecValue = ? OR SecContext = 3 AND SecValue = ? )" + " AND ( ItemContext IS NULL OR ItemContext = 1 AND ItemValue = ? OR ItemContext = 2 AND ItemValue = ? OR ItemContext = 3 AND ItemValue = ? )", new String[]{String.valueOf(InspectionActivity.ReportID), String.valueOf(section.weakParent.get().getCategoryNumber()), String.valueOf(section.weakParent.get().getCategoryPosition()), section.weakParent.get().getCategoryName(), String.valueOf(section.getSectionNumber()), String.valueOf(section.getSectionPosition()), section.getSectionName(), String.valueOf(this.ItemID), String.valueOf(this.ItemPosition), this.ItemName});
        // The array is sized from the cursor's row count, and the loop stops when either the array
        // or the cursor runs out.
        this.Options = new TextPair[options.getCount()];
        for (int i = 0; i < this.Options.length && options.moveToNext(); ++i) {
            this.Options[i] = new TextPair();
            this.Options[i].first = options.getString(0);
            this.Options[i].second = options.getString(1);
            // Only a row named exactly CanDelete affects canDelete; all other rows are just
            // stored.
            if (!this.Options[i].first.equals("CanDelete")) continue;
            if (this.Options[i].second.equals("1")) {
                this.canDelete = true;
                continue;
            }
            if (this.Options[i].second.equals("0")) {
                this.canDelete = false;
                continue;
            }
            // Values other than "1" or "0" go through Boolean.parseBoolean, so "TRUE" gives true
            // and "yes" gives false. If several CanDelete rows match, the last one read wins.
            this.canDelete = Boolean.parseBoolean(this.Options[i].second);
        }
        options.close();
        DB.close();
    }

    public int getItemID() {
        return this.ItemID;
    }

    public int getItemPosition() {
        return this.ItemPosition;
    }

    public String getItemName() {
        return this.ItemName;
    }

    public String getSubText() {
        return this.SubText;
    }

    public boolean isAnswer() {
        return this.Answer;
    }

    public void setItemName(String itemName) {
        this.ItemName = itemName;
    }

    public void setSubTextName(String subText) {
        this.SubText = subText;
    }

    public void setAnswer(boolean answer) {
        this.Answer = answer;
    }

    public int getSectionType() {
        return this.sectionType;
    }

    public int getSectionNumber() {
        return this.sectionNumber;
    }

    public String getFieldOptions() {
        return this.FieldOptions;
    }

    public boolean isManQ() {
        return this.isManQ;
    }

    public boolean byQuestion() {
        return this.byQuestion;
    }

    public short[][] getManQs() {
        return this.ManQs;
    }

    public String getItemRef() {
        return this.ItemRef;
    }

    public String getGuidanceNotes() {
        return this.GuidanceNotes;
    }

    @Override
    public String toString() {
        return "ItemHeaderClass [ItemID=" + this.ItemID + ", ItemName=" + this.ItemName + "]";
    }
}
