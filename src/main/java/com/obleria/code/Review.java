/*
 * Shows a read-only review of one inspection report as a stack of ruled grids, one section at a
 * time. onCreate reads the report id, title and stage from the launching intent. loadReportContent
 * pulls categories and visible sections through the ORM helper, and generateCategorySectionList
 * flattens them into the navigation list that the dialog shows. loadData then queries the SQLite
 * file directly for the chosen section's columns and answers and turns them into rows of GridCell
 * held in al_dataDisplayed. drawGridAndSectionName rebuilds ll_grids from that list; reports with
 * either PUWER title get stage-dependent column filtering and, at stage 0, an extra remedial grid.
 */
package com.obleria.code;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportCategories;
import com.obleria.database.ReportSections;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Review extends OrmLiteBaseActivity<InspectionDatabaseHelper> {

	/**
	 * Index of the current top-level section; loadReportContent clamps it to
	 * MAX_GlobalSelectionPointer - 1 once the sections are counted.
	 */
	private int GlobalSectionPointer;
	/**
	 * Count of visible top-level sections across all categories, rebuilt by each call to
	 * loadReportContent.
	 */
	private int MAX_GlobalSelectionPointer;
	private ImageView btnCancel;
	private List<ReportSections> SectionSet;
	private final int QUARTER_PAGE=4;
	/**
	 * DIM_X is the usable grid width in pixels: the screen width less 45, set in onCreate before
	 * any grid is drawn.
	 */
	int ReportID,CurrentCategory,DIM_X;
	/**
	 * Stage 0 labels PUWER sections "Initial" and adds the remedial grid; any other value labels
	 * them "Final".
	 */
	int ReportStage;
	String ReportTitle;
	/**
	 * One CategoryClass per report category, in CategoryPosition order, holding only its top-level
	 * sections; generateCategorySectionList reads it.
	 */
	private ArrayList<CategoryClass> 	ReportContent=null;//whole Report
	/**
	 * Holds only categories that have at least one visible subsection, built alongside
	 * ReportContent.
	 */
	private ArrayList<CategoryClass>	ReportSubSections=null;	//all sub-sections
	private ArrayList<TextRange>		HiddenTotals=null;
	/**
	 * Flattened navigation entries: each category followed by its top-level sections, with the
	 * section number each entry loads.
	 */
	private ArrayList<CategorySectionItem>  CategorySectionList=null;
	public static final int OUTLINE_MODE=1;
	final int GRID_LINE_THICKNESS=2;
	/**
	 * Written with -1 in onCreate and when the navigation dialog is closed with its close image.
	 */
	public static int SelectedCat_Section;
	/**
	 * Divisor of DIM_X for the first column's width, so with 4 the first column takes a quarter of
	 * the grid.
	 */
	int firstColumnWidthOption;
	private Button buttonNav;
	/**
	 * Sections built by the last loadData call, drawn in order by drawGridAndSectionName.
	 */
	ArrayList<SectionData> al_dataDisplayed;
	LinearLayout ll_grids;
	private TextView category_view;
	
	static {
	    // Registers a factory so every OrmLite helper lookup builds an InspectionDatabaseHelper;
	    // it runs once when the class loads, before onCreate calls getHelper().
	    OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
	     
	        @Override
	        public OrmLiteSqliteOpenHelper getHelper(Context context) {
	        	OrmLiteSqliteOpenHelper helper = new InspectionDatabaseHelper(context);
	        	return helper;
	        }
	     
	    });
	};

	/**
	 * Sets up the screen in a fixed order: intent extras and views first, then DIM_X, then report
	 * content and the navigation list, and only then the first section's data and grids, since
	 * loadData needs CategorySectionList and the views, and drawing needs DIM_X. The intent must
	 * carry ReportID, ReportTitle and ReportStage extras.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		firstColumnWidthOption = 4;
		al_dataDisplayed = new ArrayList<SectionData>();
		Dictionary<String, Integer> dic_category_details = new Hashtable<String, Integer>();
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.review);
	    
	    category_view = (TextView) findViewById(R.id.category_name);
	    
	    ReportID = getIntent().getExtras().getInt("ReportID");
	    ReportTitle = getIntent().getExtras().getString("ReportTitle");
	    ReportStage = getIntent().getExtras().getInt("ReportStage");
	    ll_grids = (LinearLayout)findViewById(R.id.ll_gridLayouts);
	    buttonNav = (Button)findViewById(R.id.btn_OpenNavMenu);
	    	
	    try {
	    	
		   Dao<ReportCategories, Object> reportCategoriesDao= getHelper().getReportCategoriesDao();
		   QueryBuilder<ReportCategories, Object> queryBuilderReportCategories=reportCategoriesDao.queryBuilder();
		   queryBuilderReportCategories.where().eq( "ReportID", ReportID);
		   queryBuilderReportCategories.orderBy("CategoryPosition", true );
		   List<ReportCategories> listCategoryName=reportCategoriesDao.query(queryBuilderReportCategories.prepare());
		   for(int i=0;i<listCategoryName.size();i++){
			     dic_category_details.put(listCategoryName.get(i).CategoryName, listCategoryName.get(i).CategoryNumber);
			}
		   
		   
	    } catch (SQLException e) {
			if(InspectionActivity.IS_DEV) {
				Log.d("listCategoryName_loadContent","********" + e.getMessage() + "\n********"+ e.getSQLState());
			}
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}catch (Exception e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
	    
	   
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // A 1080-pixel-wide screen gives DIM_X = 1035; drawing code splits this width among the
	    // columns.
	    DIM_X = metrics.widthPixels - 45;
	    
		ReportContent 			= new ArrayList<CategoryClass>();
		ReportSubSections		= new ArrayList<CategoryClass>();
		// loadReportContent sets CategorySectionList to null, so the check below always rebuilds
		// it here.
		loadReportContent();
		
		if(CategorySectionList == null){
			generateCategorySectionList();
		}
		SelectedCat_Section=-1;
		// Opens on the number held by the first navigation entry, which is the first category's
		// entry and so carries its first section's number.
		loadData(CategorySectionList.get(0).getNumber());
		drawGridAndSectionName();
				
		findViewById(R.id.btn_re_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	//a category entry takes the number of the section listed right after it,
	//so selecting a category loads its first section
	private void generateCategorySectionList(){
		// Keys pair a prefix with k, the running count of top-level sections, so a category and
		// its first section share the same number: categories A with two sections and B with one
		// give c0, s0, s1, c2, s2. The dialog tells the two apart by the "c" prefix.
		CategorySectionList = new ArrayList<CategorySectionItem>();
		int k=0;
		
		for(int catcounter=0; catcounter < ReportContent.size(); catcounter++){
			CategoryClass ccc = ReportContent.get(catcounter);
			//Add Category name
			CategorySectionList.add(new CategorySectionItem(ccc.getCategoryName(), "c"+k, -1));//uses k as a key
			for(int k2 = 0; k2 < ccc.getSectionCounter(); k2++){
				
				if(ccc.getSection(k2).getParentSectionNumber() == 0){
					// A non-blank description is added on a second line under the section name in
					// the navigation list.
					CategorySectionList.add(new CategorySectionItem(ccc.getSection(k2).getSectionName()+(!ccc.getSection(k2).getSectionDescription().trim().equals("")?"\n"+ccc.getSection(k2).getSectionDescription():""), "s"+k, ccc.getSection(k2).getSectionNumber()));//uses k as a key
				}
				k++;
			}
		}
		
		// Fills each category entry with the number of the entry right after it. The loop runs
		// backwards, so an empty category followed by another category takes that category's
		// number. A category still at -1 at the end of the list then takes the entry before it.
		for(int catcounter=CategorySectionList.size() - 2; catcounter >= 0; catcounter--){
			// Example: entries c0(-1), s0(5), c1(-1) give start index 1; s0 keeps 5 and c0 takes
			// 5, while c1 at the last index is left to the forward pass below.
			CategorySectionItem csi = CategorySectionList.get(catcounter);
			if(csi.getNumber() == -1){
				csi.setNumber(CategorySectionList.get(catcounter+1).getNumber());
			}
		}
		// Here c1 from the example above takes 5 from s0, so no category entry keeps -1 unless
		// every entry in the list is -1.
		for(int catcounter=1; catcounter < CategorySectionList.size(); catcounter++){
			CategorySectionItem csi = CategorySectionList.get(catcounter);
			if(csi.getNumber() == -1){
				csi.setNumber(CategorySectionList.get(catcounter-1).getNumber());
			}
		}
	}

	/**
	 * Rebuilds the in-memory report from the ORM tables, resetting every cached list first so
	 * stale sections from an earlier load cannot survive. With ReportID of -1 the lists stay
	 * empty.
	 */
	private void loadReportContent(){
		ReportContent.clear();
   	 	ReportSubSections.clear();
   	 	HiddenTotals 	=null;
   	 	CategorySectionList=null;
		
		if (ReportID!=-1){
			SectionSet=null;
			List<ReportCategories> categoriesSet = null;
			try {
				Dao<ReportCategories, Object> reportCategoriesDao= getHelper().getReportCategoriesDao();
				Dao<ReportSections, Object> reportSectionsDao= getHelper().getReportSectionsDao();
				QueryBuilder<ReportCategories, Object> queryBuilderReportCategories=reportCategoriesDao.queryBuilder();
				queryBuilderReportCategories.where().eq( "ReportID", ReportID);
				queryBuilderReportCategories.orderBy("CategoryPosition", true );
				categoriesSet=reportCategoriesDao.query(queryBuilderReportCategories.prepare());
				
				QueryBuilder<ReportSections, Object> queryBuilderSections=reportSectionsDao.queryBuilder();
				Where<ReportSections, Object> where2=queryBuilderSections.where();
				// Matches rows of this report whose Hidden flag is either null or not true, so
				// sections with no flag stored count as visible.
				where2.or(
					where2.and(
						where2.eq("ReportID", ReportID),
						where2.isNull("Hidden")
					),
					where2.and(
						where2.eq("ReportID", ReportID),
						where2.ne("Hidden", true)
					)
				);
				queryBuilderSections.orderBy("SectionPosition", true );
				SectionSet=reportSectionsDao.query(queryBuilderSections.prepare());
				
			} catch (SQLException e) {
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}
			
			// A failed query leaves one of the sets null and skips building, so the lists stay
			// empty after the error dialog.
			if(categoriesSet!=null && SectionSet!=null){
				try {
					// Start off by looping around the categories...
					MAX_GlobalSelectionPointer=0;
					// Each category scans the whole section list, which is sorted by
					// SectionPosition, so sections keep that order inside their category.
					for (int i = 0; i < categoriesSet.size(); i++) {
						
						// Create from this category
						int CategoryNumber=categoriesSet.get(i).CategoryNumber;
						String CategoryName=categoriesSet.get(i).CategoryName;
						String CategoryDescription=categoriesSet.get(i).CategoryDescription;
						int CatSec_Number = categoriesSet.get(i).CategoryPosition;
						
						// Two holders are built per category with the same header data: one for
						// top-level sections, one for subsections.
						CategoryClass newCat_ListSec_List = new CategoryClass(
								CategoryNumber,
								CategoryName,
								CategoryDescription,
								CatSec_Number
						);
						
						// Filled only with subsections and kept only when non-empty.
						CategoryClass newCat_ListSubSec = new CategoryClass(
								CategoryNumber,
								CategoryName,
								CategoryDescription,
								CatSec_Number
						);
						
						// Add the sections to this category
						
						for (int s = 0; s < SectionSet.size(); s++) {
							// Sections are matched to the category by CategoryNumber; a section
							// whose category is absent from this report is never placed.
							if (SectionSet.get(s).CategoryNumber == CategoryNumber) {
								SectionClass sec_item_List=null;
								SectionClass sec_item_ListSubSection=null;
								// Create from this section...
								
								int        SectionNumber		= SectionSet.get(s).SectionNumber;
								String     SectionName			= SectionSet.get(s).SectionName;
								String	   SectionDescription	= SectionSet.get(s).SectionDescription;
								int        SectionType			= SectionSet.get(s).SectionType;
								int			ParentSectionNumber = 0;
								// For either PUWER title the parent number is forced to 0, so
								// every section is treated as top-level and none goes into
								// ReportSubSections.
								ParentSectionNumber = !ReportTitle.equals("PUWER RISK ASSESSMENT") && !ReportTitle.equals("PUWER RISK ASSESSMENT V2") ? SectionSet.get(s).ParentSectionNumber : 0;
								
								if(ParentSectionNumber > 0){//if the section's parents aren't 0,
									//then it's part of a subsection
									
									sec_item_ListSubSection = new SectionClass(
											SectionNumber,
											SectionSet.get(s).SectionPosition,
											SectionName,
											SectionDescription,
											SectionType,
											SectionSet.get(s).ItemRefOptions,
											SectionSet.get(s).ParentSectionNumber,
											SectionSet.get(s).CalcIDIncrementOptions,
											SectionSet.get(s).CalcIDMaxValues,
											SectionSet.get(s).DictionaryListName,
											newCat_ListSec_List);
									
								}else{
									// Passes the local ParentSectionNumber, which is 0 on this
									// branch, so the stored parent is always zero for top-level
									// sections.
									sec_item_List = new SectionClass(
											SectionNumber,
											SectionSet.get(s).SectionPosition,
											SectionName,
											SectionDescription,
											SectionType,
											SectionSet.get(s).ItemRefOptions,
											ParentSectionNumber,
											SectionSet.get(s).CalcIDIncrementOptions,
											SectionSet.get(s).CalcIDMaxValues,
											SectionSet.get(s).DictionaryListName,
											newCat_ListSec_List);
									
								}
									
								// Only non-hidden top-level sections count toward
								// MAX_GlobalSelectionPointer; subsections never do.
								if(ParentSectionNumber == 0){
									if(!sec_item_List.isAppHidden){
										newCat_ListSec_List.addSection(sec_item_List);
										MAX_GlobalSelectionPointer++;
									}
								}else{
									if(!sec_item_ListSubSection.isAppHidden){
										newCat_ListSubSec.addSection(sec_item_ListSubSection);
									}
								}
							}
						}
												
						// Add this new category to the report
						ReportContent.add(newCat_ListSec_List);
						if(newCat_ListSubSec.getSectionCounter() > 0){
							ReportSubSections.add(newCat_ListSubSec);
						}
					}//for categories
					
		 	        // Keeps the pointer within the counted sections, e.g. with 5 sections a
		 	        // pointer of 7 becomes 4.
		 	        if(GlobalSectionPointer >= MAX_GlobalSelectionPointer){
		 	        	GlobalSectionPointer = MAX_GlobalSelectionPointer - 1;
		 	        }
		 	       
				} catch (Exception e){
					e.printStackTrace();
					new ErrorDialog(this, e.toString());
				}

			}
			
		}
	}
	/**
	 * Click handler for a view in the layout; it opens the navigation dialog over the current
	 * CategorySectionList.
	 */
	public void showCategorySectionDialog(View v){
		new CategorySectionDialog(
				this, 
				CategorySectionList, OUTLINE_MODE).show();
	}
	/**
	 * Lists navigation entries; picking one loads and redraws that entry's section, while the
	 * close image dismisses without loading.
	 */
	class CategorySectionDialog extends Dialog implements View.OnClickListener{
		private ArrayList<CategorySectionItem> items;
		private Context context;
		private ListView lv;
		private ImageView close;
		
		public CategorySectionDialog(Context context, ArrayList<CategorySectionItem> items, int mode) { 
			super(context);

			this.context = context;
			this.items = items;
			String title = "";
			String description = "";
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.category_section_dialog);
			
			// Only OUTLINE_MODE fills the title and message; any other mode leaves both empty.
			if(mode==OUTLINE_MODE){
				title = context.getResources().getString(R.string.words_navigation);
				description = context.getResources().getString(R.string.message_select_category_section);
			}
			
			((TextView)findViewById(R.id.tv_o_title)).setText(title);
			((TextView)findViewById(R.id.tv_o_text)).setText(description);
			close = (ImageView) findViewById(R.id.im_csd_close);
			close.setOnClickListener(this);
	        
			lv = (ListView) findViewById(R.id.lv_csd_list);
			lv.setAdapter(new CategorySectionAdapter());
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int which, long arg3) {

					// Both category and section entries carry a section number, so a category pick
					// loads its first section.
					loadData(CategorySectionDialog.this.items.get(which).getNumber());
					drawGridAndSectionName();
					dismiss();
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	        
		}
		

		/**
		 * Records the choice in the static SelectedCat_Section and closes the dialog; the close
		 * image passes -1.
		 */
		public void selectSection(int which){
			SelectedCat_Section = which;
			dismiss();
		}
		
		public class CategorySectionAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				// Reads the list the dialog was given, so entries added to CategorySectionList
				// later appear as well.
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int arg0) {
				return arg0;
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup view) {
				View v;
				// Category entries use the category row layout and section entries the section row
				// layout, chosen by the "c" key prefix.
				if(items.get(pos).key.contains("c")){
					v = LayoutInflater.from(context).inflate(R.layout.csd_category, null);
				}else{
					v = LayoutInflater.from(context).inflate(R.layout.csd_section, null);
				}
				TextView title	= (TextView)v.findViewById(R.id.tv_title);
				String name = items.get(pos).name;
				
				// The null check lets either layout leave out the tv_title view without failing.
				if(title != null){
					title.setText(name);
				}
				
				return v;
			}
			
		}

		@Override
		public void onClick(View v) {
			if(v == close){
				selectSection(-1);
			}
		}
	}
	
	class CategorySectionItem{
		public String name;
		public String key;
		public int number;
		
		public CategorySectionItem(String name, String key, int number){
			this.name = name;
			this.key = key;
			this.number = number;
		}
		
		public String toString(){
			return name;
		}
		
		public String getName() {
			return name;
		}
		public String getKey() {
			return key;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setKey(String key) {
			this.key = key;
		}


		public int getNumber() {
			return number;
		}


		public void setNumber(int number) {
			this.number = number;
		}
		
	}
	

	
	/********************************SQL RETRIEVE FOR MAIN CONTENT********************************/
	
	/**
	 * This function return all the needed information about section/s to build grids
	 * @param db 
	 * @param a_SecNO section number.
	 * @return SectionRow multiple data from a section such as section type, number, etc. 
	 */
	private SectionRow[] getReportSectionsToShow(SQLiteDatabase db, int a_SecNO){
		// Reads visible sections of this report with the given number straight from the database
		// file, outside the ORM helper; the result array has one slot per returned row.
		Cursor c = db.query("ReportSections", 
				new String[] {  "SectionName", 
								"SectionNumber", 
								"SectionType", 
								"SectionDescription",
								"ItemTitle",
								"FieldCount"
							},
				"ReportID = ? AND SectionNumber = ? AND (Hidden IS NULL OR Hidden = 0)",
				new String[] {Integer.toString(ReportID),Integer.toString(a_SecNO) }, 
				null,
				null,
				null);
		
		// Sized from the row count so each moveToNext fills one slot in cursor order.
		SectionRow[] result = new SectionRow[c.getCount()];
		
		
		for(short counter = 0; counter < c.getCount(); counter++){
			if(c.moveToNext()){
				result[counter] = new SectionRow(
										c.getString(0),
										c.getInt(1),
										c.getInt(2),
										c.getString(3),
										c.getString(4),
										c.getInt(5)
							   		  );
			}
		}
		c.close();
		return result;
	}
	
	/**
	 * This function return all column names from specific section
	 * @param db
	 * @param a_SectionNO
	 * @param a_fieldCount
	 * @return List all column names from a section
	 */
	private List<ColumnData> getReportSectionColumnsToShow(SQLiteDatabase db, int a_SectionNO, byte a_fieldCount){
		// Chooses a column filter for the section: PUWER sections with more than 28 fields keep
		// every column, and all others leave out the five field types listed in whereArgs.
		String[] whereArgs;
		String where;
		if(ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")){
			if(a_fieldCount > 28) {
				whereArgs = new String[] {Integer.toString(ReportID),Integer.toString(a_SectionNO)};
				where = "ReportID = ? AND SectionNumber = ?";
			}else {
				whereArgs = new String[] {Integer.toString(ReportID),
											Integer.toString(a_SectionNO),
											Integer.toString(34),
											Integer.toString(35), 
											Integer.toString(37), 
											Integer.toString(38), 
											Integer.toString(41)
										};
				where = "ReportID = ? AND SectionNumber = ?" +
								" AND FieldType NOT IN(?, ?, ?, ?, ?)";
			}
		}else{
			whereArgs = new String[] {Integer.toString(ReportID),
										Integer.toString(a_SectionNO),
										Integer.toString(34),
										Integer.toString(35), 
										Integer.toString(37), 
										Integer.toString(38), 
										Integer.toString(41)
									};
			where = "ReportID = ? AND SectionNumber = ?" +
							" AND FieldType NOT IN(?, ?, ?, ?, ?)";
		}
		Cursor c = db.query("ReportSectionColumns", 
				new String[] {  "FieldName" },
				where,
				whereArgs, 
				null,
				null,
				null);
		
		// One ColumnData per matching row, holding only FieldName, in the order the cursor
		// returns.
		List<ColumnData> result = new ArrayList<Review.ColumnData>(); 
		
		for(short counter = 0; counter < c.getCount(); counter++){
			if(c.moveToNext()){
				result.add(new ColumnData(
										c.getString(0)
							   		  ));
			}
		}
		c.close();
		return result;
	}
	
	/**
	 * This function return all data contained in this section
	 * @param db 
	 * @param a_section 
	 * @return ItemData multiple data from a section such as number, etc. 
	 */
	private ItemData[] getReportItemsToShow(SQLiteDatabase db, SectionRow a_section){
		// Uses the same field-type exclusion as the column query, so answers and header columns
		// line up. Rows with an empty item name or a conditional flag are dropped in every case.
		String where;
		String[] whereArgs;
		if(ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")){
			if(a_section.fieldCount > 28){
				where = " WHERE RIH.ReportID = ? AND RIH.SectionNumber = ? AND RIH.ItemName <> ? AND IsConditional = 0";
				whereArgs = new String[] {Integer.toString(ReportID),Integer.toString(a_section.sectionNumber), "" };
			}else{
				where = " WHERE RIH.ReportID = ? AND RIH.SectionNumber = ? AND RIH.ItemName <> ? AND IsConditional = 0" +
  							" AND FieldType NOT IN( ?, ?, ?, ?, ? )";
				whereArgs = new String[] {Integer.toString(ReportID), Integer.toString(a_section.sectionNumber), "", Integer.toString(34), Integer.toString(35), Integer.toString(37), Integer.toString(38), Integer.toString(41) };
			}
		}else{
			where = " WHERE RIH.ReportID = ? AND RIH.SectionNumber = ? AND RIH.ItemName <> ? AND IsConditional = 0" +
		  				" AND FieldType NOT IN( ?, ?, ?, ?, ? )";
			whereArgs = new String[] {Integer.toString(ReportID),Integer.toString(a_section.sectionNumber), "", Integer.toString(34),
					Integer.toString(35), Integer.toString(37), Integer.toString(38), Integer.toString(41)
										};
		}
		// Sorting by item position and then item id keeps every answer of one item together, which
		// loadData relies on to end a row when itemId changes.
		Cursor c = db.rawQuery(
				"SELECT ItemName, SubText, RIH.ItemID, FieldAnswer, FieldType, SubQuestionXML " +
				"FROM ReportItemHeader AS RIH INNER JOIN ReportItem AS RI " +
				"ON RIH.ReportID = RI.ReportID AND RI.ItemID = RIH.ItemID" +
				where +
				" ORDER BY RIH.ItemPosition ASC, RI.ItemID ASC, RI.ReportItemID ASC",
				
				whereArgs
				);

		ItemData[] result = new ItemData[c.getCount()];
				
		for(int counter = 0; counter < c.getCount(); counter++){
			if(c.moveToNext()){
				result[counter] = new ItemData(
										c.getString(0),
										c.getString(1),
										c.getInt(2),
										c.getString(3),
										c.getInt(4),
										c.getString(5)
							   		  );
			}
		}
		c.close();
		return result;
	}
	
	/**
	 * Rebuilds al_dataDisplayed for one section number: it updates the category label and nav
	 * button, then for each matching section adds a header row from the columns and one row per
	 * item from its answers. It opens its own read-write connection and closes it once all
	 * sections are done; callers redraw afterwards with drawGridAndSectionName.
	 */
	public void loadData(int a_SecNo){
		String name = "";
		al_dataDisplayed.clear();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
		
		SectionRow[] sections = getReportSectionsToShow(db, a_SecNo);
		int lastCategory = 0;
		for(int i = 0; i < CategorySectionList.size(); i++)
		{
			// Remembers the last category entry seen, so at the first section entry that matches,
			// lastCategory points at the category above it.
			if(CategorySectionList.get(i).getKey().substring(0, 1).equals("c"))
			{
				lastCategory = i;
			}
			else if(CategorySectionList.get(i).getNumber() == a_SecNo)
			{
				category_view.setText(CategorySectionList.get(lastCategory).getName());
				buttonNav.setText(CategorySectionList.get(lastCategory).getName());
				// Setting i to the size ends the loop at the first matching section entry.
				i = CategorySectionList.size();
			}
			
		}
		// The section name overwrites the category name written to the button in the loop above.
		buttonNav.setText(sections[0].sectionName);
		
		for(int sectionCounter = 0; sectionCounter < sections.length; sectionCounter++){
			name = sections[sectionCounter].sectionName;
			// A PUWER section with more than 28 fields is labelled by stage, e.g. "Risk" becomes
			// "Initial Risk" at stage 0 and "Final Risk" otherwise.
			if((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && sections[sectionCounter] != null && sections[sectionCounter].fieldCount > 28) {
				if(ReportStage == 0) {
					name = "Initial " + name;
				}else {
					name = "Final " + name;
				}
			}
			SectionData sectionData = new SectionData(name, sections[sectionCounter].sectionNumber, sections[sectionCounter].sectionType, sections[sectionCounter].sectionDescription);
			
			List<ColumnData> columns = getReportSectionColumnsToShow(db, sections[sectionCounter].sectionNumber, (byte)sections[sectionCounter].fieldCount); 
			if(!columns.isEmpty()){
				// The header row starts with the item title cell; type 20 is not handled in
				// formatString or drawGrid, so the text shows as it is.
				GridCell cell = new GridCell(sections[sectionCounter].itemTitle, 20);
				ArrayList<GridCell> newRow = new ArrayList<Review.GridCell>();
				newRow.add(cell);
				boolean displayColumn;
				for(int counter = 0; counter < columns.size(); counter++){
					displayColumn = true;
					if((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && sections[sectionCounter] != null && sections[sectionCounter].fieldCount > 28) {
						if(ReportStage == 0) {
							if(ReportTitle.equals("PUWER RISK ASSESSMENT")) {
								// For PUWER V2 at stage 0 the analogous rule drops indices 9, 10
								// and 13 on, so of 30 columns only 0 to 8, 11 and 12 show.
								displayColumn = !((counter >= 11 && counter <= 14) || counter >= 17);
							}else if(ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
								displayColumn = !((counter >= 9 && counter <= 10) || counter >= 13);
							}
						}else {
							if(ReportTitle.equals("PUWER RISK ASSESSMENT")) {
								displayColumn = !((counter >= 3 && counter <= 29) || (counter >= 38 && counter <= 41));
							}else if(ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
								displayColumn = !((counter >= 3 && counter <= 21) || (counter >= 28 && counter <= 29));
							}
						}
					}
					if(displayColumn) {
						newRow.add(new GridCell(columns.get(counter).fieldName, 20));
					}
				}
				sectionData.content.add(newRow);
			}
	
			ItemData[] items = getReportItemsToShow(db, sections[sectionCounter]);
			if(items.length > 0){
					ArrayList<GridCell> newRow = new ArrayList<Review.GridCell>();
					boolean newLine = true;
					String cellColour = "#FFFFFF";
					int counter = 0;
					// Answers arrive grouped by item, so each item becomes one row: its name cell
					// followed by one cell per shown answer.
					for(int i = 0; i < items.length; i++){
						if(newLine){
							//populate once per new row
							newRow = new ArrayList<Review.GridCell>(); 
							newRow.add(new GridCell(items[i].itemName, 20));
							newLine = false;
							// counter is the answer's position inside the current item, matching
							// the column index used by the header filter.
							counter = 0;
		
						}
						
						boolean displayColumn = true;
						// The same index ranges as the header filter are applied, so cells stay
						// under their column headings.
						if((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && sections[sectionCounter] != null && sections[sectionCounter].fieldCount > 28) {
							if(ReportStage == 0) {
								if(ReportTitle.equals("PUWER RISK ASSESSMENT")) {
									displayColumn = !((counter >= 11 && counter <= 14) || counter >= 17);
								}else if(ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
									displayColumn = !((counter >= 9 && counter <= 10) || counter >= 13);
								}
							}else {
								if(ReportTitle.equals("PUWER RISK ASSESSMENT")) {
									displayColumn = !((counter >= 3 && counter <= 29) || (counter >= 38 && counter <= 41));
								}else if(ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
									displayColumn = !((counter >= 3 && counter <= 21) || (counter >= 28 && counter <= 29));
								}
							}
						}
						if(displayColumn){
							// Only answers whose SubQuestionXml starts with "<XML>" are parsed for
							// a colour; every other cell stays white.
							if(!TextUtils.isEmpty(items[i].subQuestionXml) && items[i].subQuestionXml.startsWith("<XML>")) {
								cellColour = "#FFFFFF";
								XmlPullParser xpp = Xml.newPullParser();
								try
								{
									xpp.setInput(new StringReader(items[i].subQuestionXml));
									// Two nextTag calls step past the root element to its first
									// child, which must be named Properties for a colour to be
									// read.
									xpp.nextTag();
									xpp.nextTag();
									if(xpp.getName().equals("Properties"))
									{
										int nextTag;
							
										// look for the SubQBackColour property until the Properties element ends
										while(true)
										{
											nextTag = xpp.next();
											// Start tags whose first attribute is not
											// SubQBackColour are skipped, along with text and end
											// tags of inner elements.
											if(nextTag == XmlPullParser.START_TAG && !xpp.getAttributeValue(0).equals("SubQBackColour"))
											{
												continue;
											}
											// The loop stops at the SubQBackColour start tag, at
											// the end of Properties, or at the end of the
											// document; only the first case reads the element text
											// as the colour.
											if(nextTag != XmlPullParser.TEXT && (nextTag != XmlPullParser.END_TAG || xpp.getName().equals("Properties")))
											{
												if(xpp.getEventType() == XmlPullParser.START_TAG)
												{
													cellColour = xpp.nextText();
												}
												break;
											}
										}
									}
								}
								catch (Exception exception)
								{
									exception.printStackTrace();
									// Any parser failure falls back to white, so drawGrid's
									// parseColor gets a known colour for this cell.
									cellColour = "#FFFFFF";
								}
							}else{
								cellColour = "#FFFFFF";
							}
							// Sections of type 8 show the item's SubText with bold tags removed;
							// others show the stored answer, typed by FieldType for formatting.
							newRow.add(new GridCell(sections[sectionCounter].sectionType == 8 ? items[i].subText.replace("<b>", "").replace("</b>", "") : items[i].fieldAnswer, items[i].fieldType, cellColour));
						}
						
						// A row ends at the last answer or where the next answer belongs to a
						// different item, e.g. item ids 4, 4, 7 give one row of two answers then a
						// row of one.
						if( i+1 == items.length || items[i+1].itemId != items[i].itemId){
							sectionData.content.add(newRow);
							newLine = true;
						}
						counter++;
					}
			}
		al_dataDisplayed.add(sectionData);
		// Stage-0 PUWER sections get a second, remedial grid right after the initial one, built
		// from the same columns and items.
		if((ReportTitle.equals("PUWER RISK ASSESSMENT") || ReportTitle.equals("PUWER RISK ASSESSMENT V2")) && sections[sectionCounter].fieldCount > 28 && ReportStage == 0) {
			loadRemedialData(sections[sectionCounter], columns, items);
		}
	} 
	db.close();
}
	
	/**
	 * Builds the remedial grid from the data already read for the initial grid. It removes entries
	 * from the list it is given, the same list loadData used for the header, which loadData does
	 * not read again after this call.
	 */
	public void loadRemedialData(SectionRow section, List<ColumnData> columns, ItemData[] items) {
		String name = "";
		name = "Remedial " + section.sectionName;
		SectionData sectionData = new SectionData(name, section.sectionNumber, section.sectionType, section.sectionDescription);
		
		// Saved before removals so the item filter below can still measure positions from the end
		// of the full column list.
		int columnCount = columns.size();
		int j = 0;
		// j counts from the end of the list; with 30 PUWER V2 columns the removals drop indices 20
		// to 29, 16 and 17, and 2 to 10, leaving 0, 1, 11 to 15, 18 and 19.
		for(int i = columns.size() - 1; i >= 0;  i--) {
			if(ReportTitle.equals("PUWER RISK ASSESSMENT")) {
				if(j <= 13 || (j >= 16 & j <= 19) || (j >= 27 & j < 40))
					columns.remove(i);
			}else if(ReportTitle.equals("PUWER RISK ASSESSMENT V2")) {
				if(j <= 9 || (j >= 12 & j <= 13) || (j >= 19 & j < 28))
					columns.remove(i);
			}
			j++;
		}
				
				if(columns != null && columns.size() > 0){
					ArrayList<GridCell> newRow = new ArrayList<Review.GridCell>();
					newRow.add(new GridCell(section.itemTitle, 20));
					for(int counter = 0; counter < columns.size(); counter++){
						newRow.add(new GridCell(columns.get(counter).fieldName, 20));
					}
					sectionData.content.add(newRow);
				}
	
			if(items.length > 0){
					ArrayList<GridCell> newRow = new ArrayList<Review.GridCell>();
					boolean newLine = true;
					int counter = 0;
					for(int i = 0; i < items.length; i++){
						if(newLine){
							//populate once per new row
							newRow = new ArrayList<Review.GridCell>(); 
							newRow.add(new GridCell(items[i].itemName, 20));
							newLine = false;
							counter = 0;
		
						}
						
						// keep only the remedial columns of each row
						int fromEnd = columnCount - 1 - counter;
						// For V2 fromEnd mirrors the column removal, so with 30 columns counter 20
						// gives fromEnd 9 and is dropped, matching its header. Remedial cells use
						// the two-argument constructor and stay white.
						boolean keepCell = ReportTitle.equals("PUWER RISK ASSESSMENT V2")
								? !(fromEnd <= 9 || (fromEnd >= 12 && fromEnd <= 13) || (fromEnd >= 19 && fromEnd < 28))
								: (counter < 4 || counter > 16) && (counter < 24 || counter > 27) && (counter < 30);
						if(keepCell) {
							newRow.add(new GridCell(section.sectionType == 8 ? items[i].subText.replace("<b>", "").replace("</b>", "") : items[i].fieldAnswer, 
									items[i].fieldType));
						}
						
						if( i+1 == items.length || items[i+1].itemId != items[i].itemId){
							sectionData.content.add(newRow);
							newLine = true;
						}
						counter++;
					}
			}
		al_dataDisplayed.add(sectionData);
	}
	
	/**
	 * Redraws every section in al_dataDisplayed as a name bar plus grid, replacing all previous
	 * views. The first row of each section sets the column count used for widths.
	 */
	@SuppressWarnings("deprecation")
	public void drawGridAndSectionName() {
		ll_grids.removeAllViews();
		int firstColumnWidth = DIM_X/firstColumnWidthOption;
		int totalColumnWidth;
		int otherColumnWidth;
		for(int counter = 0; counter < al_dataDisplayed.size(); counter++){
			SectionData sectionData = al_dataDisplayed.get(counter);
			addSectionName(sectionData);
			// Type 9 sections skip the first cell when drawn, so one more cell is left out of the
			// count.
			int check_length = sectionData.sectionType == 9 ? sectionData.content.get(0).size() - 2 : sectionData.content.get(0).size() - 1;
			totalColumnWidth = sectionData.sectionType == 9 ? DIM_X : (DIM_X - DIM_X/firstColumnWidthOption);
			// Example: DIM_X 1035 gives a first column of 258 and 777 for the rest; a first row of
			// 8 cells gives check_length 7 and 111 pixels per other column.
			otherColumnWidth = totalColumnWidth/(check_length);
			drawGrid(sectionData, firstColumnWidth, otherColumnWidth);
		}
	}
	
	
	/**
	 * Adds a grey bar with the section name and description, 10 pixels above its grid.
	 */
	private void addSectionName(SectionData sd){
		LinearLayout ll_section = new LinearLayout(this);
		ll_section.setBackgroundColor(Color.argb(255, 237, 237, 237));
		LinearLayout.LayoutParams lp_ll_section = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lp_ll_section.setMargins(0, 0, 0, 10);
		ll_section.setLayoutParams(lp_ll_section);
		
	    TextView tv_section_name = new TextView(this);
	    tv_section_name.setText(sd.sectionName + " " + sd.sectionDescription);
	    tv_section_name.setTextColor (Color.argb(255, 0, 0, 0));
	    tv_section_name.setTextSize(20);
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 0, 0, 0);
	    tv_section_name.setLayoutParams(params);
	    
		ll_section.addView(tv_section_name);
		ll_grids.addView(ll_section);
	}

	/**
	 * Draws one section as a TableLayout: each content row is preceded by a row of thin black
	 * cells forming the top rule, and each cell is preceded by a black view forming the vertical
	 * rule. A final rule row closes the grid.
	 */
	private void drawGrid(SectionData sd, int firstColumnWidth, int other_column_width){
		int i,j;
		
		TableLayout grid = new TableLayout(this);
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 10);
	    grid.setLayoutParams(params);
		ArrayList<GridCell> content;
		//parameters for table layout
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		for(i = 0; i< sd.content.size(); i++){
			//Draw horizontal line on top of the row
			TableRow grid_line = new TableRow(this);
			grid_line.setLayoutParams(rowParams);
			
			// Rule rows hold 2n+1 views for n cells: even positions are line-width joints, odd
			// positions span a column, with position 1 using the first column's width except in
			// type 9 sections.
			for(j = 0; j< 1 + ((sd.sectionType == 9 ? sd.content.get(i).size()-1 : sd.content.get(i).size())*2); j++){
				TextView lineItem = new TextView(this);
				lineItem.setLayoutParams(new TableRow.LayoutParams((j == 1  && sd.sectionType != 9? firstColumnWidth : (j % 2 == 1) ? other_column_width : GRID_LINE_THICKNESS), GRID_LINE_THICKNESS));			
				lineItem.setBackgroundColor(Color.BLACK);
				lineItem.setText("");
				grid_line.addView(lineItem);
			}
			
			grid.addView(grid_line,new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			// Draw main content - vertical line, then the cell, for each column
			TableRow tableRow = new TableRow(this);
			tableRow.setBackgroundColor(Color.TRANSPARENT);
			tableRow.setLayoutParams(rowParams);

			String answer;
			content = sd.content.get(i);
			TextView tv_vl_indicator;
			CheckBox cb_checkBox_indication;
			int cellWidth;
			// sections of type 9 skip the first cell of each row
			for(j = sd.sectionType == 9 ? 1 : 0; j< content.size(); j++){
				
				// A black view before each cell forms that cell's left border.
				tv_vl_indicator = new TextView(this);
				tv_vl_indicator.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
				tv_vl_indicator.setBackgroundColor(Color.BLACK);
				tv_vl_indicator.setText("");
				tableRow.addView(tv_vl_indicator);
				// Cells of type 22 are disabled checkboxes, ticked only when the stored text is
				// exactly "true".
				if(content.get(j).type==22){// checkbox field
					cb_checkBox_indication = new CheckBox(this);
					cb_checkBox_indication.setChecked(content.get(j).text.equals("true"));
					
					cb_checkBox_indication.setEnabled(false);
					// parseColor expects a colour string, which GridCell defaults to white.
					cb_checkBox_indication.setBackgroundColor(Color.parseColor(content.get(j).color));
					tableRow.addView(cb_checkBox_indication);
				}else{
					answer = content.get(j).text;
					// Only the first cell of a row takes the first column's width; in type 9
					// sections the loop starts at 1, so every cell takes the other width.
					cellWidth = (j == 0 ? firstColumnWidth : other_column_width);
					
					TextView tv_answer = new TextView(this);
					tv_answer.setLayoutParams(new TableRow.LayoutParams(cellWidth, LayoutParams.FILL_PARENT)); 												
					tv_answer.setBackgroundColor(Color.parseColor(content.get(j).color));
					tv_answer.setPadding(5, 5, 5, 5);
					//ADD CONTENT DATA TO THE TABLE
					tv_answer.setText(formatString(content.get(j).type, answer));
					tv_answer.setTextColor(Color.BLACK);
					
					// Header row cells and item-name cells get 18sp text.
					if(i==0 || j==0){
						tv_answer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					}
					tv_answer.setTextAppearance(getApplicationContext(), R.style.boldText);
					tableRow.addView(tv_answer);
				}
			}
			
			// Closes the row with a right border after the last cell.
			TextView tv_lastVerticalLine = new TextView(this);
			tv_lastVerticalLine.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
			tv_lastVerticalLine.setBackgroundColor(Color.BLACK);
			tv_lastVerticalLine.setText("");
			tableRow.addView(tv_lastVerticalLine);
			grid.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		
//		ADD BOTTOM HORIZONTAL LINE
		TableRow tr_hl= new TableRow(this);
		tr_hl.setLayoutParams(rowParams);
		// The bottom rule has 2n+1 wrap-width views sized from the first row's cell count.
		for(j = 0; j< 1 + (sd.content.get(0).size()*2); j++){
			TextView lineItem = new TextView(this);
			lineItem.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, GRID_LINE_THICKNESS));			
			lineItem.setBackgroundColor(Color.BLACK);
			lineItem.setText("");
			tr_hl.addView(lineItem);
		}
		grid.addView(tr_hl, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll_grids.addView(grid);
	}
	
	/**
	 * Reformats stored answers by field type and returns any other type or length unchanged; e.g.
	 * type 24 turns "12345678" into "12/34/5678".
	 */
	private String formatString(int type, String hideous_string)
	{
		String pretty_string = hideous_string;
		switch(type)
		{
		case 24:
			{
				if(hideous_string.length() == 8)
					pretty_string = hideous_string.substring(0,2) + "/" + hideous_string.substring(2,4) + "/" + hideous_string.substring(4);
				break;
			}
		case 25:
			{
				// A type 25 value "0930" becomes "09:30 hr.".
				if(hideous_string.length() == 4) // hh mm
					pretty_string = hideous_string.substring(0,2) + ":" + hideous_string.substring(2,4) + " hr.";
				break;
			}
		case 26:
			{
				// A type 26 value "093012345678" becomes "12/34/5678 - 09:30 hr.".
				if(hideous_string.length() == 12) // hh mm followed by an 8-digit date
					pretty_string = hideous_string.substring(4,6) + "/" + hideous_string.substring(6,8) + "/" + hideous_string.substring(8) + " - " + hideous_string.substring(0,2) + ":" + hideous_string.substring(2,4) + " hr. ";
				break;
			}
		}
		return pretty_string;
	}
	
	/**
	 * One drawn section: its label, type and rows of cells, where the first row is the header when
	 * the section has columns.
	 */
	private class SectionData{
		String sectionName;
		String sectionDescription;
		int sectionNumber;
		int sectionType;
		ArrayList<ArrayList<GridCell>> content;
		
		public SectionData(String sectionName, int sectionNumber, int sectionType, String sectionDescription){
			this.sectionName = sectionName;
			this.sectionNumber=sectionNumber;
			this.sectionType = sectionType;
			this.sectionDescription = sectionDescription;
			content = new ArrayList<ArrayList<GridCell>>();
		}
		
		public String toString(){
			return "KeepData [sectionName=" + sectionName + ",sectionDescription=" + sectionDescription + ", sectionNumber=" + sectionNumber + ", sectionType=" + sectionType + ", content=" + content + "]";
		}
	}
	
	/**
	 * A single grid cell; type picks the checkbox or formatting path in drawGrid, and colour
	 * defaults to white.
	 */
	class GridCell{
		String text;
		int type;
		String color = "#FFFFFF";
		
		public GridCell(String text, int type){
			this.text = text;
			this.type = type;
		}
		
		public GridCell(String text, int type, String color){
			this(text, type);
			this.color = color;
		}
		
		public String toString(){
			return text;
		}
	}
	
	/**
	 * One ReportSections row as read in getReportSectionsToShow; fieldCount above 28 marks the
	 * PUWER sections that get stage handling.
	 */
	class SectionRow{
		String sectionName;
		String sectionDescription;
		int sectionNumber;
		int sectionType;
		String itemTitle;
		int fieldCount;
		
		public SectionRow(String sectionName, int sectionNumber, int sectionType, String sectionDescription, String itemTitle, int fieldCount){
			this.sectionName = sectionName;
			this.sectionNumber=sectionNumber;
			this.sectionType = sectionType;
			this.sectionDescription = sectionDescription;
			this.itemTitle = itemTitle;
			this.fieldCount = fieldCount;
		}
	}
	
	/**
	 * A column heading taken from the FieldName of a ReportSectionColumns row.
	 */
	class ColumnData{
		String fieldName;
		
		public ColumnData(String fieldName){
			this.fieldName = fieldName;
		}
	}
	
	/**
	 * One answer row from the joined item tables; itemId groups answers into grid rows, and
	 * subQuestionXml may carry a cell colour.
	 */
	class ItemData{
		String itemName;
		String subText;
		int itemId;
		String fieldAnswer;
		int fieldType;
		String subQuestionXml;
		
		public ItemData(String itemName, String subText, int itemId, String fieldAnswer, int fieldType, String subQuestionXml){
			this.itemName = itemName;
			this.subText = subText;
			this.itemId = itemId;
			this.fieldAnswer = fieldAnswer;
			this.fieldType = fieldType;
			this.subQuestionXml = subQuestionXml;
		}
	}
}
