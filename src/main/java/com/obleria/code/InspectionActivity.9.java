package com.obleria.code;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.ViewSwitcher;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportSectionColumns;
import com.obleria.database.ReportSections;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper>
					implements ViewSwitcher.ViewFactory {
	
	public static int ReportID;
	
	// Global Selection Pointer
	
	int MAX_GlobalSelectionPointer;
		
	// Report Content

	ArrayList<CategoryClass> ReportContent = null;
	
	private class BackgroundTask extends AsyncTask {
		
		String firstValue;
		String answerOne;
		String answerTwo;

        /**
         * Copies the section numbered new_section_number into category new_category_number + 1,
         * after the last section of category ref_section_number + 1. It copies its columns, item
         * headers and item fields, and answers are kept only when copy_items is true.
         */
        private String copySection2(final int old_category_number,
        		final int new_category_number,
        		final int ref_section_number,
        		final int new_section_number,
        		final String new_section_name,
        		final String new_section_description,
        		final boolean copy_items) {
        	
        	String errorLog = "";
        	
            int report_section_number = -1;
            
    		Dao<ReportSections, Object> reportSectionsDao = null;
    		
    		try {
    		
        	// Failures here are logged and the copy continues with section number -1.
        	try {    		
        		
        		// Get the next free section number

        		reportSectionsDao = getHelper().getReportSectionsDao();
        		
        		QueryBuilder<ReportSections, Object> queryBuilder_ReportConfiguration = reportSectionsDao.queryBuilder();
        		
	    		queryBuilder_ReportConfiguration.where().eq("ReportID", ReportID);
	    		
	    		queryBuilder_ReportConfiguration.orderBy("SectionNumber", false);
	    		queryBuilder_ReportConfiguration.limit(1);
	
	    		List<ReportSections> reportSectionsList = reportSectionsDao.query(queryBuilder_ReportConfiguration.prepare());
	            
	    		if (reportSectionsList!=null && reportSectionsList.size()>0) {
	            	// The new section number is one above the report's highest; it stays -1 if the
	            	// report has no sections or the query fails.
	            	report_section_number = reportSectionsList.get(0).SectionNumber + 1;
	            }
	    		
        	} catch (SQLException ex) {
				ex.printStackTrace();
				new ErrorDialog(InspectionActivity.this, ex.toString());
			} catch (Exception ex) {
        		ex.printStackTrace();
        		errorLog += ex.toString() + "\n";
        	}

        		// Make room for the new section and copy its columns

        		reportSectionsDao = getHelper().getReportSectionsDao();
        		
                // get section position limit
                
                int sectionPositionLimit = 0;
                
                // Takes the highest SectionPosition in category ref_section_number + 1. If that
                // category has no sections, get(0) throws and the outer catch ends the copy,
                // returning the exception text.
                GenericRawResults<String[]> rawResults = reportSectionsDao.queryForAllRaw("SELECT " + "SectionPosition FROM reportsections " +
                															"WHERE ReportID = " + ReportID + " " +
                															"AND CategoryNumber = " + (ref_section_number + 1) +
                															" ORDER BY SectionPosition DESC LIMIT 1");

                sectionPositionLimit = Integer.parseInt((String) rawResults.getResults().get(0)[0]);
                
                // The new section goes right after the last one in that category. Example: last
                // position 7 puts the new section at 8, and sections at 8 and above move up by
                // one.
                sectionPositionLimit++; // because a new report section is going to be inserted
                
                String sql = ""; 
                
                sql = "UPDATE reportsections SET " + "SectionPosition = SectionPosition + 1 " +
                		"WHERE ReportID = " + ReportID + " " +
                		"AND SectionPosition >=" + sectionPositionLimit;
                
                // When moving to another category, that category's own sections are left out of
                // the shift.
                if (old_category_number != new_category_number) {
                	sql += " AND CategoryNumber <> " + (new_category_number + 1);
                }
                
                // The raw query call is used only to run the UPDATE; its results are not read.
                reportSectionsDao.queryForAllRaw(sql);
                
                SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, 0);
		        ContentValues values = new ContentValues();
		        
		        List<ReportSectionColumns> reportSectionColumnsList = null;
		        
	    		try {
	    			
	    			Dao<ReportSectionColumns, Object> reportSectionColumnsDao = getHelper().getReportSectionColumnsDao();
	    			
		    		QueryBuilder<ReportSectionColumns, Object> query_ReportSectionColumns = reportSectionColumnsDao.queryBuilder();
		    		
		    		query_ReportSectionColumns.where().eq("ReportID", ReportID).and().eq("SectionNumber", new_section_number);
		    		
		    		reportSectionColumnsList = reportSectionColumnsDao.query(query_ReportSectionColumns.prepare());
		    		
				} catch (java.sql.SQLException ex) {
					ex.printStackTrace();
					errorLog += ex.toString() + "\n";
				}
				
	    		if (reportSectionColumnsList!=null && reportSectionColumnsList.size()>0) {
	    			
	    			for (int i=0; i<reportSectionColumnsList.size(); i++) {
	    				
	    				values.put("ReportID", ReportID);
		    			values.put("SectionNumber", report_section_number);
		    			values.put("LayoutTitle", reportSectionColumnsList.get(i).LayoutTitle);
		    			values.put("FieldName", reportSectionColumnsList.get(i).FieldName);
		    			values.put("FieldType", reportSectionColumnsList.get(i).FieldType);
		    			values.put("FieldPosition", reportSectionColumnsList.get(i).FieldPosition);
		    			
		    			db.insert("ReportSectionColumns", null, values);
		    			// The same ContentValues is reused for every table, so it must be cleared
		    			// after each insert or keys would carry over into the next row.
		    			values.clear();
		    			
	    			}
	    		
	            }
	    		
                
	    		// Get the next free item id
	    		
                int report_itemid = -1;
                
	    		try {
	    		
		    		Dao<ReportItemHeader, Object> reportItemHeaderDao = getHelper().getReportItemHeaderDao();
		        	
		    		QueryBuilder<ReportItemHeader, Object> query_reportitemheaderdao = reportItemHeaderDao.queryBuilder();
		    		
		    		query_reportitemheaderdao.where().eq("ReportID", ReportID);
		    		query_reportitemheaderdao.orderBy("ItemID", false);
		    		query_reportitemheaderdao.limit(1);
		    		
		    		List<ReportItemHeader> reportItemHeaderList = reportItemHeaderDao.query(query_reportitemheaderdao.prepare());
		            
		    		if (reportItemHeaderList.size()>0) {
		    			
		    			// Copied items get consecutive IDs above the report's highest ItemID,
		    			// starting at 1 for a report with none.
		    			report_itemid = reportItemHeaderList.get(0).ItemID + 1;
		            	
		            } else {
		            	
		            	report_itemid = 1;
		            
		            }
		    		
	    		} catch (SQLException ex) {
					
	    			ex.printStackTrace();
					errorLog += ex.toString() + "\n";
					
				} catch (Exception ex) {
					
					ex.printStackTrace();
					errorLog += ex.toString() + "\n";
					
				}
	    		
	    		ArrayList<ItemHeaderClass> itemHeaderList = new ArrayList<ItemHeaderClass>();
	    		
	            List<ReportItemHeader> reportItemHeaderList = null;
	            
				try {

					Dao<ReportItemHeader, Object> reportIntermediateDao = getHelper().getReportItemHeaderDao();
					
					QueryBuilder<ReportItemHeader, Object> query_ReportItemHeader = reportIntermediateDao.queryBuilder();
					
		    		query_ReportItemHeader.where().eq("ReportID", ReportID).and().eq("SectionNumber", new_section_number);
		    		
					reportItemHeaderList = reportIntermediateDao.query(query_ReportItemHeader.prepare());
					
				} catch (java.sql.SQLException ex) {
					ex.printStackTrace();
					errorLog += ex.toString() + "\n";
				}
				
				// Get section type from section table

				int section_type = 0;
				
	    		List<ReportSections> reportSectionsList = null;
	    		
				try {
					
					QueryBuilder<ReportSections, Object> queryBuilder_ReportSections = reportSectionsDao.queryBuilder();
	        		
					queryBuilder_ReportSections.where().eq("ReportID", ReportID).and().eq("SectionNumber", new_section_number);
		    		
					queryBuilder_ReportSections.limit(1);
					
					reportSectionsList = reportSectionsDao.query(queryBuilder_ReportSections.prepare());
					
				} catch (SQLException ex) {
					ex.printStackTrace();
					new ErrorDialog(InspectionActivity.this, ex.toString());
				}
	    		
				if (reportSectionsList!=null && reportSectionsList.size()>0) {
					section_type = reportSectionsList.get(0).SectionType; 
				}

				SectionClass section = null;
				
	    		// Copy new section details to the database and the data structure
				
	    		if (reportSectionsList!=null && reportSectionsList.size()>0) {
	    			
	    			values.put("ReportID", ReportID);
	    			values.put("CategoryNumber", new_category_number + 1);
	    			values.put("SectionNumber", report_section_number);
	    			values.put("SectionName", new_section_name);
	    			values.put("OnNewPage", reportSectionsList.get(0).OnNewPage);
	    			values.put("ShowColumnHeadings", reportSectionsList.get(0).ShowColumnHeadings);
	    			values.put("FieldCount", reportSectionsList.get(0).FieldCount);
	    			values.put("ItemTitle", reportSectionsList.get(0).ItemTitle);
	    			values.put("ShowGridLines", reportSectionsList.get(0).ShowGridLines);
	    			values.put("ShowSectionTitle", reportSectionsList.get(0).ShowSectionTitle);
	    			values.put("ShowRefColumn", reportSectionsList.get(0).ShowRefColumn);
	    			values.put("ShowPhotoRefColumn", reportSectionsList.get(0).ShowPhotoRefColumn);
	    			values.put("SectionDescription", new_section_description);
	    			values.put("SectionType", reportSectionsList.get(0).SectionType);
	    			values.put("SectionPosition", sectionPositionLimit);
	    			values.put("ColumnLayoutDownThenAcross", reportSectionsList.get(0).ColumnLayoutDownThenAcross);
	    			values.put("ColumnHeadingsVertical", reportSectionsList.get(0).ColumnHeadingsVertical);
	    			values.put("LargeColumnIndex", reportSectionsList.get(0).LargeColumnIndex);
	    			values.put("MinDataHeight", reportSectionsList.get(0).MinDataHeight);
	    			values.put("DictionaryListName", reportSectionsList.get(0).DictionaryListName);
	    			values.put("Hidden", reportSectionsList.get(0).Hidden);
	    			values.put("ItemRefOptions", reportSectionsList.get(0).ItemRefOptions);
	    			
	    			db.insert("ReportSections", null, values);
	    			values.clear();
	    		    
				    String dictionary_list_name = reportSectionsList.get(0).DictionaryListName;
				    
				    for (int j=0; j<ReportContent.size(); j++) {
				    	// Category numbers are stored one above new_category_number; only the
				    	// first matching category receives the section.
				    	if (ReportContent.get(j).getCategoryNumber()==new_category_number + 1) {
				    		
				    		section = new SectionClass(report_section_number, sectionPositionLimit, new_section_name, new_section_description, section_type, reportSectionsList.get(0).ItemRefOptions, 0, reportSectionsList.get(0).CalcIDIncrementOptions, reportSectionsList.get(0).CalcIDMaxValues, dictionary_list_name, ReportContent.get(j));
				    		
				    		// itemHeaderList is still empty here; the copied items are appended to
				    		// it at line 484.
				    		section.addItemHeaderList(itemHeaderList);
				    			
				    		ReportContent.get(j).addSection(section);
				    			
				    		ReportContent.get(j).getSectionCounter();
				    		
				    		break;
				    		
				    	}
				    }
				    
			    }
	    		
	    		// If the section contains items, copy each section item
	    		
				if (reportItemHeaderList!=null && reportItemHeaderList.size()>0) {
					
					for (int i=0; i<reportItemHeaderList.size(); i++) {
					
						// Create new section item header
	
						values.put("ItemName", reportItemHeaderList.get(i).ItemName);
						values.put("SubText", reportItemHeaderList.get(i).SubText);
						
						// main item id number
						
						int calculated_item_id = report_itemid + i;
						
						values.put("ItemID", calculated_item_id);
						
						values.put("ItemPosition", reportItemHeaderList.get(i).ItemPosition);
				          
						values.put("ReportID", ReportID);
						
						values.put("SectionNumber", report_section_number);
						
						values.put("CategoryNumber", new_category_number + 1);
						
						values.put("IsConditional", reportItemHeaderList.get(i).IsConditional);
						
						values.put("PhotoPrompt", reportItemHeaderList.get(i).PhotoPrompt);
						
						String manq_options = reportItemHeaderList.get(i).ManQOptions;
						
						boolean manq_enabled = false;
						boolean manq_subquestions_byquestion = false;
						
						short[][] subquestion_grouping = null;
						
						if (manq_options!=null && manq_options.length()>0) {
				      
							org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(manq_options.getBytes()));
				      		
				      		//Here comes the root node
				      		org.w3c.dom.Node root = doc.getElementsByTagName("ManQ").item(0);
				      		
				      		//Get all attributes of this root node
				      		NamedNodeMap attr = root.getAttributes();
				      		
				      		org.w3c.dom.Node attribute = attr.getNamedItem("Enabled");
				      		
				      		// Enabled must exist on the ManQ root and must equal "True" exactly;
				      		// any other value disables the question.
				      		manq_enabled = attribute.getNodeValue().equals("True") ? true : false;
				      	
				      		if (manq_enabled) {
				      				
				      			NamedNodeMap thisAttr = root.getAttributes();
				      			attribute = thisAttr.getNamedItem("ByQuestion"); // check if manq sub questions are by question or not
				      			
				      			// ByQuestion is optional and defaults to false.
				      			if (attribute!=null) {
				      				manq_subquestions_byquestion = attribute.getNodeValue().equals("True") ? true : false;
				      			}
				      			
				      			NodeList nList = root.getChildNodes();
				      			
				      			for (int l = 0; l < nList.getLength(); l++) {
				      				
				      				org.w3c.dom.Node properties = nList.item(l);
				      				
				      				if (properties.getNodeName().equals("ManQSubQs")) {
				      					
				      					NodeList propList = properties.getChildNodes();
				      					
				      					// The count starts at the number of child nodes and drops
				      					// by one for each later child sharing a GroupID with an
				      					// earlier one. Example: A, B(g1), C(g1), D gives 4 - 1 = 3
				      					// rows: [A], [B, C], [D].
				      					int num_subquestions = propList.getLength();
				      					
				      					// check property list for linked cells
				      			          for (int m = 0; m < propList.getLength(); m++) {
				      			        	  
				      						    // Every child of ManQSubQs must be an element,
				      						    // because getAttributes() is null for text nodes
				      						    // such as whitespace between tags.
				      						    if (propList.item(m).getAttributes().getNamedItem("GroupID")!=null) {
				      						    	  
				      						    	short group_id = Short.parseShort(propList.item(m).getAttributes().getNamedItem("GroupID").getNodeValue());
				      						    	
			      						    	  	for (int n = m + 1; n < propList.getLength(); n++) {
			      						    		  	if (propList.item(n).getAttributes().getNamedItem("GroupID")!=null) {
			      						    		  		if (Short.parseShort(propList.item(n).getAttributes().getNamedItem("GroupID").getNodeValue())==group_id) {
			      						    		  			num_subquestions--;
			      						    		  		}
			      						    		  	}
			      						    	  	}
				      						    }
				      					  }
				      					  
				      					  subquestion_grouping = new short[num_subquestions][];
				      					   
				      					  int item_counter = 0;
				      					   
				      					  // check property list for linked cells
				      					   
				      					  for(int m = 0; m < propList.getLength(); m++) {
				      					      
				      						  // Each ungrouped child needs a CellPos attribute; it
				      						  // becomes a one-cell row.
				      						  if (propList.item(m).getAttributes().getNamedItem("GroupID")==null) {
				      						      subquestion_grouping[item_counter] = new short[1];
				      						      subquestion_grouping[item_counter][0] = Short.parseShort(propList.item(m).getAttributes().getNamedItem("CellPos").getNodeValue());
				      						      item_counter++;
				      						  } else {
				      						    	short group_id = Short.parseShort(propList.item(m).getAttributes().getNamedItem("GroupID").getNodeValue());
				      						    	
				      						    	List<Short> intList = new ArrayList<Short>();
				      						    	
				      						    	intList.add(Short.parseShort(propList.item(m).getAttributes().getNamedItem("CellPos").getNodeValue()));
				      						    	
				      						    	for (int n = m + 1; n < propList.getLength(); n++) {
				      						    		if (propList.item(n).getAttributes().getNamedItem("GroupID")!=null) {
				      						    			if (Short.parseShort(propList.item(n).getAttributes().getNamedItem("GroupID").getNodeValue())==group_id) {
				      						    				intList.add(Short.parseShort(propList.item(n).getAttributes().getNamedItem("CellPos").getNodeValue()));
				      						    			}
				      						    		}
				      						    	}
				      						      
				      						    	subquestion_grouping[item_counter] = new short[intList.size()];
				      						    
				      						    	for (int n=0; n<intList.size(); n++) {
				      						    		subquestion_grouping[item_counter][n] = intList.get(n);
				      						    	}
				      						    
				      						    	// Skips the grouped cells just collected, which
				      						    	// assumes members of a group are consecutive
				      						    	// children; with B and C in group 1 at indexes 1 and
				      						    	// 2, m jumps from 1 to 2 and the loop moves on to
				      						    	// index 3.
				      						    	m = m + intList.size() - 1;
				      						    	
				      						    	item_counter++;
				      						  }
				      					  }  
				      					   
				      					  // Only the first ManQSubQs child is processed.
				      					  break;
				      					  
				      				}
				      			}
				      		
								if (copy_items==false) {
								      
									// reset the answered flag
								      
								    if(reportItemHeaderList.get(i).ItemName.equals("ASSET TYPE")) {
								    		attribute = attr.getNamedItem("Answered");
								    		attribute.setNodeValue("True");
								    } else {
								    		attribute = attr.getNamedItem("Answered");
								    		attribute.setNodeValue("False");
								    }
								      
								    Transformer trans = TransformerFactory.newInstance()
										.newTransformer();
								    // The rewritten options are stored without an XML declaration.
								    trans.setOutputProperty(
										OutputKeys.OMIT_XML_DECLARATION, "yes");
								    DOMSource source = new DOMSource(doc);
								    StreamResult result = new StreamResult(new java.io.ByteArrayOutputStream());
								    trans.transform(source, result);

								    java.io.ByteArrayOutputStream bs = (java.io.ByteArrayOutputStream)result.getOutputStream();
										
									byte[] ba = bs.toByteArray();
								      
									String manq_options_data = new String(ba);
								      
									reportItemHeaderList.get(i).ManQOptions = manq_options_data;
									
								}
				      		}

						}
						
						values.put("ManQOptions", reportItemHeaderList.get(i).ManQOptions);
						
						values.put("ItemRef", reportItemHeaderList.get(i).ItemRef);
			            values.put("GuidanceNotes", reportItemHeaderList.get(i).GuidanceNotes);
			            
			            long rowId = db.insert("ReportItemHeader", null, values);
				            
			            values.clear();
				            
			            // Create new section item
			            // in order to do this, create an instance of ItemHeaderClass class; this is
			        	// why we create an itemHeaderList
				            
			            ItemHeaderClass item = new ItemHeaderClass((int) rowId, calculated_item_id, reportItemHeaderList.get(i).ItemName, reportItemHeaderList.get(i).SubText, false, reportItemHeaderList.get(i).SectionNumber, reportSectionsList.get(0).SectionType, "", manq_enabled, manq_subquestions_byquestion, subquestion_grouping, reportItemHeaderList.get(i).ItemRef, reportItemHeaderList.get(i).GuidanceNotes, reportItemHeaderList.get(i).ItemPosition, section);
			            
			            itemHeaderList.add(item);
			            
			            // Copy the item's fields
			            
			            List<ReportItem> reportItemList = null;
			            
		        	    try {
			        		
							Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
							
							QueryBuilder<ReportItem, Object> query_ReportItem = reportItemDao.queryBuilder();
							
				    		// Fields are looked up by the source item's ItemID and written under
				    		// calculated_item_id.
				    		query_ReportItem.where().eq("ReportID", ReportID).and().eq("ItemID", reportItemHeaderList.get(i).ItemID);
				    		
							reportItemList = reportItemDao.query(query_ReportItem.prepare());
							
						} catch (java.sql.SQLException ex) {
							ex.printStackTrace();
							errorLog += ex.toString() + "\n";
						}
			            
						if (reportItemList!=null && reportItemList.size()>0) {
							
							for (int j=0; j<reportItemList.size(); j++) {
		    		            
								values.put("ReportID", ReportID);
								
		    		            values.put("ItemID", calculated_item_id);
		    		            
		    		            values.put("FieldType", reportItemList.get(j).FieldType);
		    		            values.put("FieldName", reportItemList.get(j).FieldName);
		    		            values.put("FieldOptions", reportItemList.get(j).FieldOptions);
		    		            
		    		            // Other than sub questions; copy previous answers unless specifically told not to
		    		            
								if (copy_items==false && (reportItemList.get(j).FieldType!=40 || reportItemList.get(j).FieldName.equals("Degree of Risk"))) {
								    // blank out fields as answers
								    values.put("FieldAnswer", "");
								} else {
									// sub questions are always copied
									values.put("FieldAnswer", reportItemList.get(j).FieldAnswer);
								}
			    		            
			    		        if (reportItemList.get(j).SubQuestionXML!=null) {
			    		        	
			    		        	// Only when this field is at index 16 of the query result is
			    		        	// its XML replaced with a fixed document whose answer is a
			    		        	// single space; the same field elsewhere goes through the
			    		        	// normal reset below.
			    		        	if (j == 16 && reportItemList.get(j).FieldName.equals("Degree of Risk")) {
			    		        		reportItemList.get(j).SubQuestionXML = "<XML><Properties><Property name=\"Answer\"> </Property><Property name=\"SubQBackColour\">#FFFFFF</Property><Property name=\"TitleIsBold\">true</Property></Properties></XML>";
			    	            } else {

			    	            	try {
			    	            		
			    	            		org.w3c.dom.Document doc_main = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(reportItemList.get(j).SubQuestionXML.getBytes()));
			    	                     
			    	            		if (doc_main.getElementsByTagName("Properties").getLength()>0) {
			    	            		
				    	                	NodeList nList = doc_main.getElementsByTagName("Properties").item(0).getChildNodes();
				    	                	
				    	                	for (int l = 0; l < nList.getLength(); l++) {
				    	                		
				    	                		// Un-ghost fields
				    	                		if (nList.item(l).getAttributes().item(0).getNodeValue().equals("Enabled")) {
				    	                			nList.item(l).setTextContent("true");
				    	                		} else if (nList.item(l).getAttributes().item(0).getNodeValue().equals("Hidden") && j > 3) {
				    	                			// Hides fields
				    	                			nList.item(l).setTextContent("true");
				    	                		} else if (nList.item(l).getAttributes().item(0).getNodeValue().equals("Answer") && (copy_items==false && reportItemList.get(j).FieldType!=40 || reportItemList.get(j).FieldName.equals("Degree of Risk"))) {
				    	                			// Blank out score/percentage
				    	                			try {
				    	                				// The parsed value is unused; the parse only decides
				    	                				// the reset. A numeric answer such as "75.5" becomes
				    	                				// "0", a non-numeric one such as "High" becomes "".
				    	                				float percentage = Float.parseFloat(nList.item(l).getTextContent());
				    	                				nList.item(l).setTextContent("0");
				    	                			} catch (NumberFormatException ex) {
				    	                				nList.item(l).setTextContent("");
				    	                			}
				    	                		}
				    		                	
				    	                	}
				    	                	
				    	                	DOMSource source_main = new DOMSource(doc_main);
		    			                	StreamResult out_file = new StreamResult(new java.io.ByteArrayOutputStream());
		    			                	
		    			                	try {
		    			                	
		    			                		Transformer trans_main = TransformerFactory.newInstance().newTransformer();
		    			                		
												try {
													
													// If the transform fails, SubQuestionXML keeps its
													// original text and the edits made to the parsed
													// document are dropped.
													trans_main.transform(source_main, out_file);
													
													java.io.ByteArrayOutputStream bs = (java.io.ByteArrayOutputStream)out_file.getOutputStream();
													
													byte[] ba = bs.toByteArray();
													
													String xml_file_string = new String(ba);
													
													reportItemList.get(j).SubQuestionXML = xml_file_string;
													
												} catch (TransformerException ex) {
													ex.printStackTrace();
												}

		    			                	} catch (TransformerConfigurationException ex) {
												ex.printStackTrace();
											} catch (TransformerFactoryConfigurationError ex) {
												ex.printStackTrace();
											}
			    	                	}


			    	                } catch (ParserConfigurationException ex) {
										ex.printStackTrace();
									} catch (SAXException ex) {
										ex.printStackTrace();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
	    	                     
	    		        	}

			    	    	values.put("SubQuestionXML", reportItemList.get(j).SubQuestionXML);
			    	    }
			    		            
			    		        // When SectionOptions is null, the column is left out of the
			    		        // insert.
			    		        if (reportItemList.get(j).SectionOptions!=null) {
			    		        	values.put("SectionOptions", reportItemList.get(j).SectionOptions);
			    		        }
			    	            
			    		        values.put("GuidanceNotes", reportItemList.get(j).GuidanceNotes);
								
			    		        db.insert("ReportItem", null, values);
								
								values.clear();
								
							}
				            
						}

					}
			        
				}
				
				db.close();
	    	
				// Reached only when the whole copy completes without an uncaught exception.
				MAX_GlobalSelectionPointer++;
	        
				// An empty string means no error was logged; otherwise it holds one line per
				// caught failure.
				return errorLog;
				
	        } catch (Exception ex) {
				ex.printStackTrace();
				// Any exception not caught above ends the copy here. Rows inserted before it stay
				// in the database.
				return ex.toString();
	        }
        }
     
    }
	
}
