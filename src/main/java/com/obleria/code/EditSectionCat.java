/*
 * Lists either the categories of one report or the top-level sections of one of its categories,
 * and lets the user delete, rename or reorder an entry. onCreate reads the report id, mode and
 * section pointer from the intent extras. In section mode it also fills a category spinner through
 * the ORMLite helper, then installs a SectionAdapter filled by load. Each option handler writes
 * its change with raw SQL on a connection it opens and closes itself, then edits the adapter's
 * list in memory. The handlers share ReportID, GlobalSectionPointer, selectedCategory and
 * MandatorySections, and the home button returns ReportID and GlobalSectionPointer as the activity
 * result.
 */
package com.obleria.code;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportCategories;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EditSectionCat extends OrmLiteBaseActivity<InspectionDatabaseHelper> {
	/**
	 * selectedCategory of -1 makes load list categories; section mode replaces it with 0 or the
	 * chosen category's number.
	 */
	int ReportID, GlobalSectionPointer, selectedCategory = -1;
	/**
	 * Comma-separated section numbers, set only by the spinner listener. In category mode it stays
	 * null, so the delete check lets every category through.
	 */
	String[] MandatorySections;
	/**
	 * One list row, either a section or a category; number holds SectionNumber or CategoryNumber,
	 * and hidden is only read for sections.
	 */
	private class SectionItem {
		public String title;
		public String description;
		public int number;
		boolean hidden = false;
	}
	
	static{
		// Runs once when the class loads, so the helper manager builds an InspectionDatabaseHelper
		// before getHelper is first called in onCreate.
		OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
			@Override
			public OrmLiteSqliteOpenHelper getHelper(Context context) {
				return new InspectionDatabaseHelper(context);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit);
		Bundle extras = getIntent().getExtras();
		// Missing int extras read as 0; the extras bundle itself is used without a null check.
		ReportID = extras.getInt("ReportID");
		final boolean isCategory = extras.getBoolean("isCategory", false);
		GlobalSectionPointer = extras.getInt("GlobalSectionPointer");
		// List position of the section currently open, compared in the delete handler to decide
		// whether GlobalSectionPointer is reset.
		final int currentPosition = extras.getInt("CurrentSectionPosition");
		((View) findViewById(R.id.btn_home)).setOnClickListener(new View.OnClickListener() {			
			// Returns GlobalSectionPointer, which a section delete may have set to 0.
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putInt("ReportID", ReportID);
				extras.putInt("GlobalSectionPointer", GlobalSectionPointer);
				intent.putExtras(extras);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		final ListView listView = (ListView) findViewById(R.id.lv_edit);
		if(!isCategory){
			((TextView)findViewById(R.id.tv_title)).setText(R.string.section_edit);
    		// Fallback so load lists sections of category 0 when the report has no categories;
    		// replaced by the first category's number below.
    		selectedCategory = 0;
    		try {
    			Dao<ReportCategories, Object> reportCategoriesDao = getHelper().getReportCategoriesDao();
	    		QueryBuilder<ReportCategories, Object> queryBuilder = reportCategoriesDao.queryBuilder();
				queryBuilder.where().eq("ReportID", ReportID);
				queryBuilder.orderBy("CategoryPosition", true);
				PreparedQuery<ReportCategories> preparedQuery = queryBuilder.prepare();
	    		// Ordered by CategoryPosition, so spinner position i matches categories.get(i) in
	    		// the selection listener.
	    		final List<ReportCategories> categories = reportCategoriesDao.query(preparedQuery);
	    		
				if(categories != null) {
	    			ArrayAdapter<String> adapterCategory = new ArrayAdapter<String>(EditSectionCat.this, R.layout.spinner);
	    			adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			for(int i = 0; i < categories.size(); i++){
	    				adapterCategory.add(categories.get(i).CategoryName);
	    			}
	    			
					// MandatorySections stays null until the spinner reports a selection.
					if(!categories.isEmpty()) selectedCategory = categories.get(0).CategoryNumber;
					findViewById(R.id.tv_categorySelect).setVisibility(View.VISIBLE);
	    			Spinner categorySpinner = (Spinner) findViewById(R.id.sp_category);
	    			categorySpinner.setVisibility(View.VISIBLE);
	    			categorySpinner.setAdapter(adapterCategory);
	    			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
								@Override
								public void onItemSelected(AdapterView<?> parent,View selectedItemView, int position, long id) {
									// On each selection, the category number, its mandatory list
									// and the adapter's rows are all replaced together, so the
									// delete check matches the rows shown.
									if(categories.get(position) != null){
										selectedCategory = categories.get(position).CategoryNumber;
										// When the category has no mandatory list, no section is
										// mandatory.
										if(categories.get(position).MandatorySections != null)
											MandatorySections = categories.get(position).MandatorySections.split(",");
										else
											MandatorySections = null;
										((SectionAdapter)listView.getAdapter()).items = load(selectedCategory);
										((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
									}
								}
			
								@Override
								public void onNothingSelected(AdapterView<?> arg0) {							
								}
	    			});
	    			((TextView)findViewById(R.id.tv_list_title)).setText(R.string.words_sections);	    			
	    		}
    		} catch (SQLException e) {
    			if((InspectionActivity.IS_DEV)) Log.d("loadCategories", "********"+e.getMessage() + "\n********" + e.getSQLState() );
				e.printStackTrace();
    			new ErrorDialog(EditSectionCat.this, e.toString());		
    		} catch (Exception e) {
    			e.printStackTrace();
    			new ErrorDialog(EditSectionCat.this, e.toString());
    		}
		}
		// Built with selectedCategory as it stands here: -1 in category mode lists categories,
		// otherwise the sections of the chosen category.
		listView.setAdapter(new SectionAdapter(load(selectedCategory)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
				final SectionItem item = (SectionItem) adapter.getItemAtPosition(position);			
				ArrayList<String> options = new ArrayList<String>();
				// Section mode always offers Delete and Rename; category mode offers them only
				// when InspectionActivity's flags allow. Because the option count varies, handlers
				// compare the label text rather than the index which.
				if(!isCategory || InspectionActivity.canDeleteCats){
					options.add("Delete");
				}
				if(!isCategory || InspectionActivity.canRenameCats)
					options.add("Rename");
				options.add("Order: Move up");
				options.add("Order: Move down");
				final CharSequence[] sequences = new CharSequence[options.size()];
				options.toArray(sequences);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EditSectionCat.this);
				builder.setTitle(item.title);
				builder.setItems(sequences, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						if(sequences[which].equals("Delete")) {
							boolean canDelete = true;
							// Parses each mandatory entry as an int; e.g. entries {"1","4"} and
							// item.number 4 block the delete and show the mandatory error instead.
							if(MandatorySections != null)
								for(int c = 0; c < MandatorySections.length; c++)
								if(Integer.parseInt(MandatorySections[c]) == item.number){
									canDelete = false;
									break;
								}
							if(canDelete){
							AlertDialog.Builder deleteDialog = new AlertDialog.Builder(EditSectionCat.this);
							deleteDialog.setTitle("Delete " + ((!isCategory) ? "Section" : "Category"));
							deleteDialog.setIcon(R.drawable.warning);
							deleteDialog.setMessage("Are you sure you want to delete \""+item.title+"\"?\n All items and photos within it will also be deleted.");
							deleteDialog.setCancelable(false);
							deleteDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {

									if(!isCategory){
										// Deleting a visible section listed above the currently
										// open one resets the section pointer to 0, which the home
										// button then returns.
										if(!item.hidden && position < currentPosition){
											GlobalSectionPointer = 0;
										}
									}
									// These two strings form the FROM/JOIN and WHERE of every
									// subquery below; in category mode the join through
									// ReportCategories reaches every section of that category.
									// finish ends with ")", closing the "IN(" each statement
									// opens.
									String deleteSectionorCategory = "FROM ReportSections AS RS";
									String finish = " WHERE RS.ReportID = ? AND RS.SectionNumber = ? )";
									if (isCategory){
										deleteSectionorCategory = "FROM ReportCategories AS RC INNER JOIN ReportSections AS RS ON RS.ReportID = RC.ReportID AND RS.CategoryNumber = RC.CategoryNumber";
										finish = " WHERE RC.ReportID = ? AND RC.CategoryNumber = ? )";
									}
									// Binds ReportID and item.number to the two placeholders in
									// finish, and again to the plain deletes further down.
									Object[] selectionArgs = {ReportID, item.number};
									try {
										SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
										// Photos, action logs and items are found by joining
										// through ReportItemHeader and ReportSections, so they are
										// deleted first; headers go last in this block because the
										// earlier subqueries join through them.
										db.execSQL("DELETE FROM ReportPhoto WHERE ReportPhotoID IN( SELECT ReportPhotoID " + deleteSectionorCategory +
												" INNER JOIN ReportItemHeader AS RIH ON RIH.ReportID = RS.ReportID AND RIH.SectionNumber = RS.SectionNumber" +
												" INNER JOIN ReportPhoto AS RP ON RP.ReportID = RIH.ReportID AND RP.ItemID = RIH.ItemID" +
												finish, selectionArgs);
										db.execSQL("DELETE FROM ReportActionLog WHERE ReportActionLogID IN( SELECT ReportActionLogID " + deleteSectionorCategory +
												" INNER JOIN ReportItemHeader AS RIH ON RIH.ReportID = RS.ReportID AND RIH.SectionNumber = RS.SectionNumber" +
												" INNER JOIN ReportActionLog AS RAL ON RAL.ReportID = RIH.ReportID AND RAL.ItemID = RIH.ItemID" +
												finish, selectionArgs);
										db.execSQL("DELETE FROM ReportItem WHERE ReportItemID IN( SELECT ReportItemID " + deleteSectionorCategory +
												" INNER JOIN ReportItemHeader AS RIH ON RIH.ReportID = RS.ReportID AND RIH.SectionNumber = RS.SectionNumber" +
												" INNER JOIN ReportItem AS RI ON RI.ReportID = RIH.ReportID AND RI.ItemID = RIH.ItemID" +
												finish, selectionArgs);
										// substring(1) drops finish's leading space because the
										// join text before it already ends with one.
										db.execSQL("DELETE FROM ReportItemHeader WHERE ReportItemHeaderID IN( SELECT ReportItemHeaderID " + deleteSectionorCategory +
												" INNER JOIN ReportItemHeader AS RIH ON RIH.ReportID = RS.ReportID AND RIH.SectionNumber = RS.SectionNumber " +
												finish.substring(1), selectionArgs);
										db.close();
									} catch (Exception e){
										e.printStackTrace();
										new ErrorDialog(EditSectionCat.this, e.toString());
									}
									try {
										SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
										// Section columns are found through the ReportSections
										// join, so they are removed before the section rows
										// themselves.
										db.execSQL("DELETE FROM ReportSectionColumns WHERE ReportSectionColumnsID IN( SELECT ReportSectionColumnsID " + deleteSectionorCategory +
												" INNER JOIN ReportSectionColumns AS RSC ON RSC.ReportID = RS.ReportID AND RSC.SectionNumber = RS.SectionNumber" + finish, selectionArgs);
										StringBuilder query;
										if(!isCategory) query = new StringBuilder("DELETE FROM ReportSections WHERE ReportID = ? AND SectionNumber = ?");
										else{
											// Category mode removes all sections in the category,
											// then the category row at the shared execSQL below;
											// section mode runs only that single statement.
											query = new StringBuilder("DELETE FROM ReportSections WHERE ReportID = ? AND CategoryNumber = ?");
											db.execSQL(query.toString(), selectionArgs);
											query = new StringBuilder("DELETE FROM ReportCategories WHERE ReportID = ? AND CategoryNumber = ?");
										}
										// The entry leaves the adapter's list only if every
										// statement in this block succeeds; the list is redrawn
										// either way.
										db.execSQL(query.toString(), selectionArgs);
										db.close();										
										((SectionAdapter) listView.getAdapter()).items.remove(item);										
									} catch (Exception e){
										e.printStackTrace();
										new ErrorDialog(EditSectionCat.this, e.toString());
									}									
									((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
								}
							});
							deleteDialog.setNegativeButton("Cancel", null);
							AlertDialog alertDialog = deleteDialog.create();
							alertDialog.show();
							// BUTTON1 and BUTTON2 are the positive and negative buttons, and they
							// can only be fetched after show(), so icons are set here.
							alertDialog.getButton(DialogInterface.BUTTON1).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_cross), null, null, null);
							alertDialog.getButton(DialogInterface.BUTTON2).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.left_arrow), null, null, null);
						}else{
							new ErrorDialog(EditSectionCat.this, "Section is mandatory and can not be deleted.");
						}
						} else if(sequences[which].equals("Rename")) {
							// Prefilled with the current title and description so an unchanged
							// field is saved as it was.
							final Dialog renameDialog = new Dialog(EditSectionCat.this);
							renameDialog.setTitle("Rename " + ((!isCategory) ? "Section" : "Category"));
							renameDialog.setContentView(R.layout.rename_section_dialog);
						    renameDialog.setCancelable(true);

						    final EditText nameTxtBox = (EditText)renameDialog.findViewById(R.id.EditTextRenameSection);
							nameTxtBox.setText(item.title);
							final EditText DesctxtBox = (EditText)renameDialog.findViewById(R.id.EditTextRenameSectionDescription);
							DesctxtBox.setText(item.description);
														
							((Button) renameDialog.findViewById(R.id.ButtonCloseRename)).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									renameDialog.cancel();									
								}
							});
							
							((Button)renameDialog.findViewById(R.id.ButtonSaveRename)).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null,SQLiteDatabase.OPEN_READWRITE);
										// The item is updated in place once the database accepts the
										// new text, and the list is then redrawn without a reload.
										String newTitle = nameTxtBox.getText().toString();
										String newDescription = DesctxtBox.getText().toString();
										// Order matches the four placeholders: name, description,
										// then ReportID and number in the WHERE clause.
										Object[] updateParameters = {newTitle, newDescription, ReportID, item.number};
										if(!isCategory)
											db.execSQL("UPDATE ReportSections SET SectionName = ?, SectionDescription = ? WHERE ReportID = ? AND SectionNumber = ?", updateParameters);
										else
											db.execSQL("UPDATE ReportCategories SET CategoryName = ?, CategoryDescription = ? WHERE ReportID = ? AND CategoryNumber = ?", updateParameters);
										db.close();
										item.title = newTitle;
										item.description = newDescription;
										((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
									} catch (Exception e){
										e.printStackTrace();
										new ErrorDialog(EditSectionCat.this, e.toString());
									}
									// Closes the dialog whether or not the update succeeded.
									renameDialog.cancel();
								}
							});							
							renameDialog.show();
						}else if(sequences[which].equals("Order: Move up") || sequences[which].equals("Order: Move down")) {
							// The first row cannot move up and the last cannot move down;
							// otherwise nothing is changed.
							boolean canReorder = false;
							if(sequences[which].equals("Order: Move up")){
								if(position > 0) canReorder = true;
							}else{
								if(position < adapter.getAdapter().getCount() - 1) canReorder = true;
							}
							if(canReorder == true){
								List<SectionItem> collection = ((SectionAdapter)adapter.getAdapter()).items;
								int move = sequences[which].equals("Order: Move up") ? -1 : 1;
								// Swaps with the neighbour in the move direction. Trace for
								// [A,B,C], B moving up: remove B gives [A,C], add at 0 gives
								// [B,A,C], remove A gives [B,C], add at 1 gives [B,A,C].
								SectionItem relatedItem = (SectionItem)adapter.getItemAtPosition(position + move);
								collection.remove(item);
								collection.add(position + move, item);
								collection.remove(relatedItem);
								collection.add(position, relatedItem);
								
								try {
									SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null,SQLiteDatabase.OPEN_READWRITE);
									if(!isCategory){
										// Only the two swapped rows are rewritten, each taking
										// the other's stored position; two rows that share one
										// are set a step apart.
										String select = "SELECT SectionPosition FROM ReportSections WHERE ReportID = ? AND SectionNumber = ?";
										// readPosition yields 0 when no row matches.
										int itemPosition = readPosition(db, select, item.number);
										int relatedPosition = readPosition(db, select, relatedItem.number);
										// Equal stored positions would make the swap a no-op, so
										// one is shifted by the move direction. Example: both 3
										// and moving down makes the item 4 and its neighbour 3.
										if(itemPosition == relatedPosition) relatedPosition += move;
										db.execSQL("UPDATE ReportSections SET SectionPosition = ? WHERE ReportID = ? AND SectionNumber = ?",
												new Object[]{relatedPosition, ReportID, item.number});
										db.execSQL("UPDATE ReportSections SET SectionPosition = ? WHERE ReportID = ? AND SectionNumber = ?",
												new Object[]{itemPosition, ReportID, relatedItem.number});
									}else{
										// Same swap for categories; the spinner built in onCreate
										// is not rebuilt, so its order stays as loaded.
										String select = "SELECT CategoryPosition FROM ReportCategories WHERE ReportID = ? AND CategoryNumber = ?";
										int itemPosition = readPosition(db, select, item.number);
										int relatedPosition = readPosition(db, select, relatedItem.number);
										if(itemPosition == relatedPosition) relatedPosition += move;
										db.execSQL("UPDATE ReportCategories SET CategoryPosition = ? WHERE ReportID = ? AND CategoryNumber = ?",
												new Object[]{relatedPosition, ReportID, item.number});
										db.execSQL("UPDATE ReportCategories SET CategoryPosition = ? WHERE ReportID = ? AND CategoryNumber = ?",
												new Object[]{itemPosition, ReportID, relatedItem.number});									
									}
									db.close();
								} catch (Exception e){
									e.printStackTrace();
									new ErrorDialog(EditSectionCat.this, e.toString());
								}	
								((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
							}
						}
					}
				});				
				builder.setNegativeButton(getResources().getString(R.string.words_cancel), null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				alertDialog.getButton(DialogInterface.BUTTON2).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_cross), null, null, null);
			}
		});
	}
	
	/**
	 * A category above -1 returns that category's visible top-level sections; -1 returns the
	 * report's categories. Both come in position order. On failure it shows an error and returns
	 * the rows read so far, possibly none.
	 */
	private List<SectionItem> load(int category){
		List<SectionItem> list = new ArrayList<SectionItem>();
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
			Cursor c;
			if(category > -1){
		    	// Excludes rows with Hidden set to anything other than null or 0, and keeps only
		    	// sections whose ParentSectionNumber is 0 or null.
		    	c = db.rawQuery("SELECT SectionName, SectionDescription, SectionNumber, Hidden FROM ReportSections " +
						"WHERE ReportID = ? AND CategoryNumber = ? AND " +
						"( Hidden IS NULL OR Hidden = 0 ) AND ( ParentSectionNumber = 0 OR ParentSectionNumber IS NULL ) " +
						"ORDER BY SectionPosition ASC",
						new String[]{ String.valueOf(ReportID), String.valueOf(category) });
	         }else{
	    		c = db.rawQuery("SELECT CategoryName, CategoryDescription, CategoryNumber FROM ReportCategories " +
					"WHERE ReportID = ? " +
					"ORDER BY CategoryPosition ASC",
					new String[]{ String.valueOf(ReportID) });
	        }
	        while(c.moveToNext()){
	            SectionItem item = new SectionItem();
	    		item.title = c.getString(0);
	    		item.description = c.getString(1);
	    		item.number = c.getInt(2);
	    		// Column 3 exists only in the section query, so hidden is left false for
	    		// categories.
	    		if(category > -1)
	    			item.hidden = (c.getInt(3) == 1);
	    		list.add(item);
	        }
	        if (c != null)
	            c.close();
	        db.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	new ErrorDialog(EditSectionCat.this, e.toString());
	    }
		return list;
	}
	
	/**
	 * The activity reads, replaces and edits items directly, then calls notifyDataSetChanged
	 * itself; the adapter never reloads on its own.
	 */
	public class SectionAdapter extends BaseAdapter {
		public List<SectionItem> items = new ArrayList<SectionItem>();
		public SectionAdapter(List<SectionItem> items) { this.items = items; }
		public int getCount() { return items.size(); }
		public Object getItem(int i) { return getItemAt(i); }
		/**
		 * The id is the row position, so it changes when rows are reordered or removed.
		 */
		public long getItemId(int i) { return i; }
 		public SectionItem getItemAt(int index) { return items.get(index); }
		
		/**
		 * Reuses a recycled row through the RowHolder stored in its tag, looking views up only
		 * when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder;
	        if (convertView == null) {
	            convertView = LayoutInflater.from(EditSectionCat.this).inflate(R.layout.row_edit, null);
	            holder = new RowHolder();
	        	holder.views[0] = (TextView) convertView.findViewById(R.id.tv_name);
	        	holder.views[1] = (TextView) convertView.findViewById(R.id.tv_description);	        	
	            convertView.setTag(holder);
	        } else {
	            holder = (RowHolder) convertView.getTag();
	        }
            if(holder.views[0] != null) holder.views[0].setText(items.get(position).title);
            if(holder.views[1] != null) holder.views[1].setText(" " + items.get(position).description);
            return convertView;
		}
		class RowHolder {
			TextView[] views = new TextView[2];
		}
	}
	
	/**
	 * Binds ReportID and number to the query's two placeholders and returns its first column, or 0
	 * when no row matches.
	 */
	private int readPosition(SQLiteDatabase db, String query, int number){
		Cursor c = db.rawQuery(query, new String[]{ String.valueOf(ReportID), String.valueOf(number) });
		int stored = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return stored;
	}
	
	/**
	 * Passes this activity and the clicked view to InspectionActivity's static handler.
	 */
	public void ClickHandlerKeyboard(View view) {
		InspectionActivity.ClickHandlerKeyboard(this, view);
	}
}
