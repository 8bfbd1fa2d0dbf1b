/*
 * Keeps a list of text entries for a note field, read from the InspectionNotesDictionary SQLite
 * table or from an inline definition string, and offers them through dialogs. loadDictionary fills
 * lst_DictionaryEntries, sets DictionaryName to the list that new entries are saved under, and
 * rebinds autocomplete suggestions. dlgDictList and dlgDictAdd share one AlertDialog.Builder and
 * reset its title, view, items and positive button before each show. et_Input must be set before
 * either dialog opens, and dlgDictAdd creates the NewEntry field that the add listener reads.
 */
package com.obleria.utility;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ut_Dictionary
{	
	Context						Ctx;
	AlertDialog.Builder			aldlg_Dict;
	DialogInterface.OnClickListener	di_List, di_Add;
	public String				DictionaryName;
	public ArrayList<String>	lst_DictionaryEntries = new ArrayList<String>();
	public EditText				et_Input;
	EditText					NewEntry;

		public ut_Dictionary(Context Context)
	{
		this.Ctx = Context;
		aldlg_Dict = new AlertDialog.Builder(this.Ctx);
		aldlg_Dict.setTitle("Dictionary Items");
		aldlg_Dict.setNegativeButton("Close", null);
		
		di_Add = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean DoSave;
				
				// A null name saves with no duplicate check, while "#Specific#" or a missing input
				// field blocks saving; otherwise the entry is saved only if the list does not
				// already hold it.
				if (DictionaryName == null)
					DoSave = true;
				else if (DictionaryName.equals("#Specific#"))
					DoSave = false;
				else if (et_Input == null)
					DoSave = false;
				else
					DoSave = lst_DictionaryEntries.indexOf(NewEntry.getText().toString()) == -1;
				
				if (DoSave) {
					String SpecificName = DictionaryName;
					SQLiteDatabase dbInspections = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null,
							SQLiteDatabase.OPEN_READWRITE);
					dbInspections.beginTransaction();
					
					ContentValues cvDict = new ContentValues();
					// An empty name is stored as NULL, so the entry is found by the unnamed-list
					// query "ListName IS NULL OR ListName = ''".
					cvDict.put("ListName", (SpecificName != null && SpecificName.length() > 0) ? SpecificName : null);
					cvDict.put("InspectionCategoryID", 0);
					cvDict.put("InspectionNote", NewEntry.getText().toString());
					// insert returns -1 on failure, and the transaction then ends without being
					// marked successful, so nothing is committed and the in-memory list is not
					// changed.
					if (dbInspections.insert("InspectionNotesDictionary", null, cvDict) > -1) {
						dbInspections.setTransactionSuccessful();
						dictAddEntry(NewEntry.getText().toString());
					}
					dbInspections.endTransaction();
					dbInspections.close();
					}
				}
			};
			
			di_List = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A chosen entry goes on a new line after any existing text, so "Leak" plus
					// "Crack" becomes "Leak\nCrack"; which is an index into lst_DictionaryEntries
					// because dlgDictList builds its items from that list in order.
					if (et_Input.getText().length() > 0)
						et_Input.setText(et_Input.getText() + "\n" + (String)lst_DictionaryEntries.get(which));
					else
						et_Input.setText((String)lst_DictionaryEntries.get(which));
					et_Input.requestFocus();
				}
			};
	}
		
	public String loadDictionary(String ListName)
	{
		String DictionaryValues = "";
		boolean AllowAdd = false;
		String SpecificName = "";
		
		// Always reset for reloads
		lst_DictionaryEntries.clear();
		
		// Null is turned into "" so that the charAt checks below only run after the length test.
		if (ListName == null || ListName.length() == 0)
			DictionaryName = "";
		else
			DictionaryName = ListName;
		
		SQLiteDatabase dbInspections = null;
		Cursor cur = null;
		// A leading '~', '|' or '<' marks an inline definition; any other value is taken as the
		// name of a stored list.
		if (DictionaryName.length() != 0 && (DictionaryName.charAt(0) == '~' || DictionaryName.charAt(0) == '|' || DictionaryName.charAt(0) == '<')) {
			DictionaryValues = DictionaryName;
			if (DictionaryName.charAt(0) == '<') {
				// Inline XML: attributes give the dictionary name or the add flag, the element text holds the entries
				StringReader sr = new StringReader(DictionaryName);
				XmlPullParser xpp = Xml.newPullParser();
				
				try {
					AllowAdd = true;
					xpp.setInput(sr);
					if (xpp.nextTag() == XmlPullParser.START_TAG) {
						if (xpp.getAttributeCount() > 0)
						{
							// A first attribute named "dictionary" names the stored list, and any
							// other first attribute is read as a boolean add flag; a second
							// attribute overrides the flag, which becomes true only when its value
							// is "canadd" in any case.
							if (xpp.getAttributeName(0).toLowerCase().equals("dictionary"))
								SpecificName = xpp.getAttributeValue(0);
							else 
								AllowAdd = Boolean.valueOf(xpp.getAttributeValue(0)).booleanValue();
							if (xpp.getAttributeCount() > 1)
							{
								String TmpStr = xpp.getAttributeValue(1);
								AllowAdd = TmpStr.toLowerCase().equals("canadd");
							}
						}
						DictionaryValues = xpp.nextText();
						// Pipe-separated lists without a dictionary name use the action log
						if (DictionaryValues.length() > 0 && DictionaryValues.charAt(0) == '|' && (SpecificName == null || SpecificName.length() == 0))
							SpecificName = "Action Log";
					}
	
					dbInspections = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null,
							SQLiteDatabase.OPEN_READONLY);
					// The database is opened only in the '<' form, so the '~' and '|' forms yield
					// inline tokens alone.
					if (SpecificName != null && SpecificName.length() > 0) {
						cur = dbInspections.rawQuery("SELECT InspectionNote FROM InspectionNotesDictionary WHERE " +
								"ListName = ?", new String[]{SpecificName});
					} else {
						cur = dbInspections.rawQuery("SELECT InspectionNote FROM InspectionNotesDictionary WHERE " +
								"ListName IS NULL OR ListName = '' ", null);
					}
				} catch (Exception e) {
					// Stored entries are skipped when the definition or the database cannot be read
				} finally {
					sr.close();
				}
			}
			
			String[] strTokens = null;
			if (DictionaryValues.length() > 0 && DictionaryValues.charAt(0) == '~') {
				// The first and last characters are dropped and the rest is split on the doubled
				// delimiter, so "~a~~b~" gives "a" and "b"; the pipe is escaped because split
				// takes a regular expression.
				strTokens = DictionaryValues.substring(1,DictionaryValues.length()-1).split("~~");
			} else if (DictionaryValues.length() > 0 && DictionaryValues.charAt(0) == '|') {
				strTokens = DictionaryValues.substring(1,DictionaryValues.length()-1).split("\\|\\|");
			}
			if (strTokens != null) {
				short I;
				for(I = 0; I < strTokens.length; I++) {
					lst_DictionaryEntries.add(strTokens[I]);
				}
			}
			if (cur != null) {
				byte I;
				for(I=0; I < cur.getCount(); I++) {
					if (cur.moveToNext())
						lst_DictionaryEntries.add(cur.getString(0));
					else
						break;
				}
				cur.close();
				dbInspections.close();
			}
			
			// Adding leaves SpecificName, which may be "" for the unnamed list, as the save
			// target; otherwise "#Specific#" makes di_Add refuse to save.
			if (AllowAdd) {
				DictionaryName = SpecificName;
				
			} else {
				DictionaryName = "#Specific#";
			}
		} else {
			dbInspections = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null,
					SQLiteDatabase.OPEN_READONLY);
			// "#Specific#" passed back in is treated like an empty name and reads the unnamed
			// list.
			if (DictionaryName.length() > 0 && !DictionaryName.equals("#Specific#")) {
				cur = dbInspections.rawQuery("SELECT InspectionNote FROM InspectionNotesDictionary WHERE " +
						"ListName = ?", new String[]{DictionaryName});
			} else {
				cur = dbInspections.rawQuery("SELECT InspectionNote FROM InspectionNotesDictionary WHERE " +
						"ListName IS NULL OR ListName = '' ", null);
			}
			byte I;
			for(I=0; I < cur.getCount(); I++) {
				if (cur.moveToNext())
					lst_DictionaryEntries.add(cur.getString(0));
				else
					break;
			}
			if (cur != null)
				cur.close();
			dbInspections.close();
		}

		// A new adapter is set so that suggestions show the reloaded entries.
		if (et_Input instanceof AutoCompleteTextView)
			((AutoCompleteTextView)et_Input).setAdapter(new ArrayAdapter<String>(Ctx, android.R.layout.simple_dropdown_item_1line, lst_DictionaryEntries));
		
		return "";
	}
	
	public void dictAddEntry(String NewEntry)
	{
		// Null or empty text is ignored, and duplicates are not checked here.
		if (NewEntry != null && NewEntry.length() > 0) {
			lst_DictionaryEntries.add(NewEntry);
			if (et_Input instanceof AutoCompleteTextView)
				((AutoCompleteTextView)et_Input).setAdapter(new ArrayAdapter<String>(Ctx, android.R.layout.simple_dropdown_item_1line, lst_DictionaryEntries));
		}
	}
	
	public void dlgDictAdd()
	{
		aldlg_Dict.setTitle("Add to dictionary");
		// Each call makes a new field filled with the current input, which di_Add later reads.
		NewEntry = new EditText(Ctx);
		NewEntry.setText(et_Input.getText());
		aldlg_Dict.setView(NewEntry);
		// Items left from dlgDictList are cleared, because the builder is shared.
		aldlg_Dict.setItems(null, null);
		aldlg_Dict.setPositiveButton("Add", di_Add);
		aldlg_Dict.show();
	}
	
	public void dlgDictList()
	{
		aldlg_Dict.setTitle("Dictionary Items");
		aldlg_Dict.setView(null);
		// The array holds the list at this moment, so item indexes match lst_DictionaryEntries for
		// di_List.
		CharSequence[] ListEntries = new CharSequence[lst_DictionaryEntries.size()];
		lst_DictionaryEntries.toArray(ListEntries);
		aldlg_Dict.setItems(ListEntries, di_List);
		aldlg_Dict.setPositiveButton(null, null);
		aldlg_Dict.show();
	}
	
	public String returnInputText()
	{
		// Leading and trailing whitespace is trimmed from the returned text.
		return et_Input.getText().toString().trim();
	}
}
