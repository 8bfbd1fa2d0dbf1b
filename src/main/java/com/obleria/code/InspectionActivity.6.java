package com.obleria.code;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.ViewSwitcher;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.utility.ConnectionsTable;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InspectionActivity  extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements ViewSwitcher.ViewFactory {
	
	/**
	 * Static, so it is shared by every instance and by the queries below.
	 */
	public static int ReportID;
	static String ReportTitle;
	Button btnAddItem;
	ArrayList<CategoryClass> ReportContent = null;
	ArrayList<CategoryClass> ReportSubSections = null;
	private ArrayList<TextRange> HiddenTotals = null; // holds the optional items that are used to hold the total
	
	/**
	 * -1 means nothing is selected. loadListItems needs both to be valid indexes first.
	 */
	int CurrentCategory = -1;
	int CurrentSection = -1;

	private void loadListItems(){
		CategoryClass cc = ReportContent.get(CurrentCategory);
		SectionClass currentSection = ReportContent.get(CurrentCategory).getSection(CurrentSection);
		
		btnAddItem.setEnabled(currentSection.canAddQuestions);
		
		//add all child sections and sub usections to list
		ArrayList<SectionClass> subSections = new ArrayList<SectionClass>();
		if(ReportSubSections != null){
			for(int i =0; i < ReportSubSections.size();i++){
				if(ReportSubSections.get(i).getCategoryNumber() == cc.getCategoryNumber()){
					for(int n = 0; n < ReportSubSections.get(i).getSectionCounter();n++){
						if(ReportSubSections.get(i).getSection(n).getParentSectionNumber() == currentSection.getSectionNumber()) subSections.add(ReportSubSections.get(i).getSection(n));
					}
				}
			}
		}
		List<String[]> results;
	
		//get the items - this includes items in sub sections if there are any
		try {
			Dao<ReportItemHeader, Object> ritemData = getHelper().getReportItemHeaderDao();

			String query = "SELECT SubText, ItemName, ItemID, ItemPosition, ReportID, ReportItemHeaderID, SectionNumber, CategoryNumber, IsConditional, PhotoPrompt, ManQOptions, ItemRef, GuidanceNotes FROM ReportItemHeader WHERE ReportID = " + InspectionActivity.ReportID + " AND CategoryNumber = " + cc.getCategoryNumber() + " AND SectionNumber = " + currentSection.getSectionNumber() + " AND ISConditional <> 1 AND ItemName <> '' ORDER BY ItemPosition";
			if(subSections.size() > 0){
				String sections = String.valueOf(subSections.get(0).getSectionNumber());	
				for(int i = 1; i < subSections.size(); i++){
					sections += ", " + subSections.get(i).getSectionNumber();
				}
				// With sub-sections, join ReportSections so items are ordered by section position
				// first, then by item position. Unlike the simple query, a NULL IsConditional is
				// kept here, since "<> 1" alone drops NULL rows in SQL.
				query = "SELECT SubText, ItemName, ItemID, ItemPosition, RIH.ReportID, ReportItemHeaderID, RIH.SectionNumber, RIH.CategoryNumber, IsConditional, PhotoPrompt, ManQOptions, ItemRef, GuidanceNotes "
						+" FROM ReportItemHeader AS RIH INNER JOIN ReportSections ON RIH.ReportID = ReportSections.ReportID AND RIH.SectionNumber = ReportSections.SectionNumber "
						+"WHERE RIH.ReportID =" + InspectionActivity.ReportID + " AND RIH.CategoryNumber = " + cc.getCategoryNumber() + " AND ( RIH.SectionNumber = " + currentSection.getSectionNumber() + " OR RIH.SectionNumber IN (" + sections + ") ) "
						+"AND ( ISConditional IS NULL OR IsConditional <> 1 ) AND ItemName <> '' ORDER BY ReportSections.SectionPosition, ItemPosition";
			}
			// Each row is a String array in SELECT column order. The indexes used below (0
			// SubText, 2 ItemID, 4 ReportID, 6 SectionNumber, 10 ManQOptions and so on) break if
			// the column list is reordered.
			results = ritemData.queryForAllRaw(query).getResults();
		
			for(int i =0; i < results.size();i++){
				int tempint = Integer.parseInt(results.get(i)[2]);
				int repid = Integer.parseInt(results.get(i)[4]);
				int lsection = Integer.parseInt(results.get(i)[6]);
			
				//only apply the sub section to the item if it is one of the sub sections
				SectionClass useSection = null;
				// useSection stays null for items of the current section itself. If several
				// sub-sections match, the last one wins.
				if(subSections.size()>0){
					for(int n = 0; n < subSections.size(); n++){
						if(lsection == subSections.get(n).getSectionNumber()) useSection = subSections.get(n);
					}	
				}
			
				Dao<ReportItem, Object> ritemData1 = getHelper().getReportItemDao();
				QueryBuilder<ReportItem, Object> qb = ritemData1.queryBuilder();
				qb.where().eq("ReportID", InspectionActivity.ReportID).and().eq("ItemID", tempint);
				PreparedQuery<ReportItem> pq1 = qb.prepare();
				List<ReportItem> queryResults1 = ritemData1.query(pq1);
			
				//if questions are set already then don't display as they have been previously answered. loop through all fields for item and if fieldtype > 100 then its an image question that has already been answered
				boolean leaveout = false;
				boolean field_answered = false;
				boolean hiddentotal=false; // marks a hidden total field
				String fieldoptions="";
				// The loop stops at the first answered field, so an item counts as answered if any
				// one of its fields is answered.
				for(int x = 0;x < queryResults1.size() && field_answered == false; x++){
					// Any single field over 100 drops the whole item from the list.
					if(queryResults1.get(x).FieldType > 100){ //field type > 100 is a conditional image - if the report was set up by the user these will not be created anyway.
						leaveout = true;
					}
					else if(queryResults1.get(x).FieldType == 32 || queryResults1.get(x).FieldType == 37 || queryResults1.get(x).FieldType == 38){ //type text or numeric
						fieldoptions = queryResults1.get(x).FieldOptions;
						// items of these types hold the total for a category
						if (queryResults1.get(x).FieldType == 37 || queryResults1.get(x).FieldType == 38) {

							hiddentotal=true;
						}
					} else if(queryResults1.get(x).FieldType == 22 && (queryResults1.get(x).FieldOptions != null && queryResults1.get(x).FieldOptions.equals("ListItem")) ){ //list item
						fieldoptions = "ListItem";
						field_answered = (queryResults1.get(x).FieldAnswer.equals("true"));
					} else if(queryResults1.get(x).FieldType == 2){ //field type image question - this is not set up upfront but when a photo is taken. so need to look up reportphoto
						// A separate read-only connection is opened for each photo question and
						// closed straight after the count.
						SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION,null, SQLiteDatabase.OPEN_READONLY);
						String sql = "SELECT COUNT(*) FROM ReportPhoto WHERE ReportID = ? AND ItemID = ?";
						Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(InspectionActivity.ReportID), String.valueOf(queryResults1.get(x).ItemID)} );
						// An empty cursor counts as not answered.
						field_answered = cursor.moveToNext() && (cursor.getInt(0) > 0);
						cursor.close();
						db.close();
					}
					// These types set their answered state above (or never), so skip the generic
					// check. Every other type, including 32, 37 and 38, is answered when its
					// FieldAnswer is non-empty.
					if((queryResults1.get(x).FieldType == 22 && queryResults1.get(x).FieldOptions != null && queryResults1.get(x).FieldOptions.equals("ListItem")) || queryResults1.get(x).FieldType == 34 || queryResults1.get(x).FieldType == 35  || queryResults1.get(x).FieldType == 40 || queryResults1.get(x).FieldType == 2 || queryResults1.get(x).FieldType == 41) continue;
					field_answered = queryResults1.get(x).FieldAnswer.length() >0;
				}
			
				if(!leaveout){
					//get question text
					//strip the formatting from the text when the section type = heading (8)
					
					String question = results.get(i)[0];
					// Heading sections (type 8) show plain text, so underline, bold, italic and
					// font tags are removed.
					if((lsection == currentSection.getSectionNumber() && currentSection.getSectionType() == 8) || (useSection != null && lsection == useSection.getSectionNumber() && useSection.getSectionType() == 8)) question = question.replace("<u>", "").replace("</u>", "").replace("<b>", "").replace("</b>", "").replace("<i>", "").replace("</i>", "").replaceAll("<font color=[[#][a-z][A-Z][0-9]]*>", "").replace("</font>", "");
				
					//check for the ManQ options
					String manQXML = results.get(i)[10];
					boolean manQ = false, manQByQuestion = false;
					short[][] manQCellPositions = null;
					if(manQXML != null && manQXML.length() > 0){
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc = builder.parse(new ByteArrayInputStream(manQXML.getBytes()));
				
						Node manQNode = doc.getElementsByTagName("ManQ").item(0);
					
						// The XML must contain a ManQ element with an Enabled attribute. Otherwise
						// the exception is caught below and the remaining items are not loaded.
						manQ = manQNode.getAttributes().getNamedItem("Enabled").getNodeValue().equals("True");
						if(manQ){
							manQByQuestion = (manQNode.getAttributes().getNamedItem("ByQuestion") != null && manQNode.getAttributes().getNamedItem("ByQuestion").getNodeValue().equals("True"));
						
							//for these reports the answered state comes from the report items, for all others from the ManQ node
							if(!ReportTitle.equals("PUWER RISK ASSESSMENT") && !ReportTitle.equals("PUWER RISK ASSESSMENT V2") && !ReportTitle.equals("Annual Property Inspection") && !ReportTitle.equals("Legionella Risk Assessment")&& !ReportTitle.equals("Annual Property Inspection V2")&& !ReportTitle.equals("Property Inspection V3")) field_answered = manQNode.getAttributes().getNamedItem("Answered").getNodeValue().equals("True");
						
							//Check for subquestion positions 
							NodeList ls = manQNode.getChildNodes();
							for(int x = 0; x < ls.getLength(); x++){
								if(ls.item(x).getNodeName().equals("ManQSubQs")){
								
									final NodeList subQLs = ls.item(x).getChildNodes();
								
									//work out how many positions for questions
									int ii = subQLs.getLength();
									// Start with one row per sub-question and subtract one for
									// each later node sharing a GroupID. For example, GroupIDs 5,
									// 5 and none give 3 - 1 = 2 rows.
									for(int n = 0; n < subQLs.getLength(); n++){
										if(subQLs.item(n).getAttributes().getNamedItem("GroupID") == null) continue; //not included in a group so no need to do any calculations
										short groupid = Short.parseShort(subQLs.item(n).getAttributes().getNamedItem("GroupID").getNodeValue());
										for(int m = n + 1; m < subQLs.getLength(); m++){
											if(subQLs.item(m).getAttributes().getNamedItem("GroupID") == null) continue;
											if(Short.parseShort(subQLs.item(m).getAttributes().getNamedItem("GroupID").getNodeValue()) == groupid) ii--;
										}
									}
								
									manQCellPositions = new short[ii][];
									int count = 0;
									for(int n = 0; n < subQLs.getLength(); n++){
										if(subQLs.item(n).getAttributes().getNamedItem("GroupID") == null){
											manQCellPositions[count] = new short[1];
											manQCellPositions[count][0] = Short.parseShort(subQLs.item(n).getAttributes().getNamedItem("CellPos").getNodeValue());
											count++;
										}else{								
											short groupid = Short.parseShort(subQLs.item(n).getAttributes().getNamedItem("GroupID").getNodeValue());
										
											//get cell position for current question
											List<Short> cellpos = new ArrayList<Short>();
											cellpos.add(Short.parseShort(subQLs.item(n).getAttributes().getNamedItem("CellPos").getNodeValue()));
										
											//find any others in group
											for(int m = n+1; m < subQLs.getLength(); m++){
												if(subQLs.item(m).getAttributes().getNamedItem("GroupID") == null) continue;
												if(Short.parseShort(subQLs.item(m).getAttributes().getNamedItem("GroupID").getNodeValue()) == groupid) cellpos.add(Short.parseShort(subQLs.item(m).getAttributes().getNamedItem("CellPos").getNodeValue()));
											}
											manQCellPositions[count] = new short[cellpos.size()];
										
											for(int m = 0; m < cellpos.size(); m++){
												manQCellPositions[count][m] = cellpos.get(m);
											}
											// Jump past the rest of the group just read. This
											// relies on members of one group following each other
											// directly in the XML.
											n = n + cellpos.size() - 1;
											count++;
										}
									}
								
									// Only the first ManQSubQs node is used.
									break;
								}
							}
						
						}
					
					}

					// hidden total fields are not added to the list
					// add item
					if (!hiddentotal) {
						int sectionType = currentSection.getSectionType();
						// An item from a sub-section takes that sub-section's type and is added
						// both to the sub-section and to the current section.
						if (useSection != null && lsection == useSection.getSectionNumber()) {
							sectionType = useSection.getSectionType();
							useSection.addItemHeader(new ItemHeaderClass(repid, tempint, results.get(i)[1], question, field_answered, lsection, sectionType, fieldoptions, manQ, manQByQuestion, manQCellPositions, results.get(i)[11], results.get(i)[12], Integer.parseInt(results.get(i)[3]), useSection));
						}
						currentSection.addItemHeader(new ItemHeaderClass(repid, tempint, results.get(i)[1], question, field_answered, lsection, sectionType, fieldoptions, manQ, manQByQuestion, manQCellPositions, results.get(i)[11], results.get(i)[12], Integer.parseInt(results.get(i)[3]), currentSection));
					}
					else {
						// The list is created on first use. Entries record the current section,
						// not the sub-section the item came from.
						if (HiddenTotals == null) HiddenTotals = new ArrayList<TextRange>();
						HiddenTotals.add (new TextRange(cc.getCategoryNumber(), currentSection.getSectionNumber(), tempint, fieldoptions));
				}

				}
			
			}
		
		} catch (SQLException e) {
			// Errors are only printed. Items added before the failure stay in their sections.
			e.printStackTrace();
		}catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	
}
