package com.obleria.code;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportSectionColumns;
import com.obleria.database.ReportSections;
import com.obleria.dia.ErrorDialog;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements ViewSwitcher.ViewFactory
{
	// Used to hold overall Report Content
	ArrayList<CategoryClass> ReportContent = null;
	// Used to keep a separate list of the Sub Sections
	ArrayList<CategoryClass> ReportSubSections = null;
	// Used to identify which part of the report is current
	private int GlobalSectionPointer;
	// Used to identify the number of curenntly displayed pages
	int MAX_GlobalSelectionPointer;
	// Used to indentify the numerical ID of the current report
	public static int ReportID;
	// Used to store the Report Title
	static String ReportTitle;

	// Used to store the left and right arrows
	ImageButton imgbtn_la, imgbtn_ra;

	// Used to copy Sections
	final void copySection(int srcCategoryIndex, int categoryNumber, int categoryPosition, int srcSectionNumber, int newParentSectionNumber, String copySectionName, String copySectionDescription, boolean copyMode1, boolean nextPosition, int parentCategoryPosition)
	{
		// Copies one section of the current report into category categoryNumber (zero-based;
		// stored as categoryNumber + 1). It copies the section's columns, item headers, options,
		// photos and item rows, then its direct child sections. copyMode1 keeps the answers.
		// nextPosition keeps the source's position instead of appending. A newParentSectionNumber
		// above 0 makes the copy a child of that section.
		try
		{
			int originalCategoryIndex = 0;
			int originalCategoryPosition = 0;

			// This looks up the source category by its 1-based number. If none matches, index 0
			// and position 0 are used.
			for (short i = 0; i < ReportContent.size(); i += 1)
			{
				if (ReportContent.get(i).getCategoryNumber() == srcCategoryIndex+1)
				{
					originalCategoryIndex = i;
					originalCategoryPosition = ReportContent.get(i).getCategoryPosition();

					break;
				}
			}

			// Find the next SectionNumber
			int newSectionNumber = -1;
			try
			{
				Dao<ReportSections, Object> sectionsDao = getHelper().getReportSectionsDao();
				QueryBuilder<ReportSections, Object> qbTableRS = sectionsDao.queryBuilder();
				qbTableRS.where().eq("ReportID", ReportID);
				// Descending order with a limit of 1 returns the highest SectionNumber in the
				// report. The copy uses the next one, for example 12 gives 13.
				qbTableRS.orderBy("SectionNumber", false);
				qbTableRS.limit(1);
				
				List<ReportSections> convList = sectionsDao.query(qbTableRS.prepare());
				if (convList == null)
					newSectionNumber = -1;
				else
					newSectionNumber = convList.get(0).SectionNumber + 1;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			// Find the next SectionPosition
			int newSectionPosition = 1;
			Dao<ReportSections, Object> convoDao1 = getHelper().getReportSectionsDao();

			if (!nextPosition)
			{
				// Sections are filtered here by categoryPosition + 1. The copy goes after the last
				// section, for example after 7, so it gets 8.
				GenericRawResults<String[]> rawResults1 = convoDao1.queryForAllRaw("SELECT SectionPosition FROM reportsections WHERE ReportID = '"+ReportID+"' AND CategoryNumber = '"+(categoryPosition+1)+"' ORDER BY " +
						"SectionPosition DESC LIMIT 1");

				 newSectionPosition = Integer.parseInt(rawResults1.getResults().get(0)[0]) + 1;
			}

			// This opens a gap by moving every section of the report at or after the new position
			// down by one. It must run before the new section is inserted, or the copy would be
			// shifted too. With nextPosition set, newSectionPosition is 1, so every position is
			// moved.
			String sql2 = "UPDATE reportsections SET SectionPosition = SectionPosition + 1 WHERE ReportID = '"+ReportID+"' AND SectionPosition >= '"+newSectionPosition+"'";

			// If the section is copied to a different category then leave the positions of that category alone
			if (srcCategoryIndex != categoryNumber)
				sql2 += " AND CategoryNumber <> '"+(categoryNumber+1)+"'";

			convoDao1.queryForAllRaw(sql2);

			// get items that match the selection criteria as specififed above
			List<ReportSectionColumns> reportSColRecords = null;
			try
			{
				Dao<ReportSectionColumns, Object> columnsDao = getHelper().getReportSectionColumnsDao();
				QueryBuilder<ReportSectionColumns, Object> qbTable = columnsDao.queryBuilder();
				qbTable.where().eq("ReportID", ReportID).and().eq("SectionNumber", srcSectionNumber);
				reportSColRecords = columnsDao.query(qbTable.prepare());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			// Copy the database records to the new names
			SQLiteDatabase mydatabase = this.openOrCreateDatabase("INSPECTIONDATA.db",MODE_PRIVATE,null);
			if ((reportSColRecords != null) && (reportSColRecords.size() > 0))
			{
				// One column definition is inserted per source column, under the new
				// SectionNumber.
				for (int columnCounter = 0; columnCounter < reportSColRecords.size(); columnCounter += 1)
				{
					ContentValues values = new ContentValues();
					values.put("ReportID", ReportID);
					values.put("SectionNumber", newSectionNumber);
					values.put("LayoutTitle", reportSColRecords.get(columnCounter).LayoutTitle);
					values.put("FieldName", reportSColRecords.get(columnCounter).FieldName);
					values.put("FieldType", reportSColRecords.get(columnCounter).FieldType);
					values.put("FieldPosition", reportSColRecords.get(columnCounter).FieldPosition);
					values.put("FieldOptions", reportSColRecords.get(columnCounter).FieldOptions);
					values.put("SubQuestionXML", reportSColRecords.get(columnCounter).SubQuestionXML);
					values.put("GuidanceNotes", reportSColRecords.get(columnCounter).GuidanceNotes);
					values.put("ParentSubQPos", reportSColRecords.get(columnCounter).ParentSubQPos);

					mydatabase.insert("ReportSectionColumns", null, values);
				}
			}

			// Find the next ItemID
			int newItemID = -1;
			try
			{
				Dao<ReportItemHeader, Object> headerDao = getHelper().getReportItemHeaderDao();
				QueryBuilder<ReportItemHeader, Object> qbTableTI = headerDao.queryBuilder();
				qbTableTI.where().eq("ReportID", ReportID);
				// The highest ItemID in the report plus one, or 1 when there are no headers.
				// Copied headers take consecutive IDs from here: with a highest ID of 40 and three
				// headers, the new IDs are 41, 42 and 43.
				qbTableTI.orderBy("ItemID", false);
				qbTableTI.limit(1);

				List<ReportItemHeader> convListTI = headerDao.query(qbTableTI.prepare());
				if (convListTI.size() <= 0)
					newItemID = 1;
				else
					newItemID = convListTI.get(0).ItemID + 1;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			// Also want to copy the items mapped to this section, and any photos and ref numbers etc attached to those items
			// Dictionary to map old and new ItemIDs
			Dictionary itemMapping = new Hashtable();
			// Keep track of the newly created ItemHeaders for copying any sections under this one later
			ArrayList<ItemHeaderClass> newItemHeaderList = new ArrayList<ItemHeaderClass>();

			// get items that match the selection criteria as specififed above
			List<ReportItemHeader> reportItemRecords = null;
			try
			{
				Dao<ReportItemHeader, Object> headerDao = getHelper().getReportItemHeaderDao();
				QueryBuilder<ReportItemHeader, Object> qbTableTI = headerDao.queryBuilder();
				qbTableTI.where().eq("ReportID", ReportID).and().eq("SectionNumber", srcSectionNumber);
				reportItemRecords = headerDao.query(qbTableTI.prepare());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			// Get the record of the source section
			List<ReportSections> reportSRecords = null;
			try
			{
				// The source row is read after the shift at line 121, so with nextPosition set the
				// copy takes the source's already shifted SectionPosition.
				QueryBuilder<ReportSections, Object> qbTable1 = convoDao1.queryBuilder();
				qbTable1.where().eq("ReportID", ReportID).and().eq("SectionNumber", srcSectionNumber);
				qbTable1.limit(1);
				reportSRecords = convoDao1.query(qbTable1.prepare());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			SectionClass newSection = null;

			if ((reportSRecords != null) && (reportSRecords.size() > 0))
			{
				ContentValues values = new ContentValues();
				values.put("ReportID", ReportID);
				values.put("CategoryNumber", categoryNumber + 1);
				values.put("SectionNumber", newSectionNumber);
				values.put("SectionName", copySectionName);
				values.put("OnNewPage", reportSRecords.get(0).OnNewPage);
				values.put("ShowColumnHeadings", reportSRecords.get(0).ShowColumnHeadings);
				values.put("FieldCount", reportSRecords.get(0).FieldCount);
				values.put("ItemTitle", reportSRecords.get(0).ItemTitle);
				values.put("ShowGridLines", reportSRecords.get(0).ShowGridLines);
				values.put("ShowSectionTitle", reportSRecords.get(0).ShowSectionTitle);
				values.put("ShowRefColumn", reportSRecords.get(0).ShowRefColumn);
				values.put("ShowPhotoRefColumn", reportSRecords.get(0).ShowPhotoRefColumn);
				values.put("SectionDescription", copySectionDescription);
				values.put("SectionType", reportSRecords.get(0).SectionType);
				
				// If they are copying the same screen then dont change the position, otherwise shift the SectionPosition's below the current position
				if (!nextPosition)
					values.put("SectionPosition", newSectionPosition);
				else
					values.put("SectionPosition", reportSRecords.get(0).SectionPosition);

				values.put("ColumnLayoutDownThenAcross", reportSRecords.get(0).ColumnLayoutDownThenAcross);
				values.put("ColumnHeadingsVertical", reportSRecords.get(0).ColumnHeadingsVertical);
				values.put("LargeColumnIndex", reportSRecords.get(0).LargeColumnIndex);
				values.put("MinDataHeight", reportSRecords.get(0).MinDataHeight);
				values.put("DictionaryListName", reportSRecords.get(0).DictionaryListName);
				values.put("Hidden", reportSRecords.get(0).Hidden);
				values.put("ItemRefOptions", reportSRecords.get(0).ItemRefOptions);

				// A value of 0 or less stores NULL, which marks a top-level section.
				if (newParentSectionNumber > 0)
					values.put("ParentSectionNumber", newParentSectionNumber);
				else
					values.putNull("ParentSectionNumber");

				mydatabase.insert("ReportSections", null, values);

				//Reference any copied options
				Cursor newCursor = mydatabase.query("ReportOptions",
						new String[] {
						"ReportID",
						"SystemContext",
						"CatContext",
						"CatValue",
						"SecContext",
						"SecValue",
						"ItemContext",
						"ItemValue",
						"OptionName",
						"OptionValue"
						},
						"ReportID = ? AND ( SecContext = 1 AND SecValue = ? OR SecContext = 2 AND SecValue = ?) AND ItemContext IS NULL",
						new String[]
						{ String.valueOf(ReportID), String.valueOf(reportSRecords.get(0).SectionNumber), String.valueOf(reportSRecords.get(0).SectionPosition) },
						null,
						null,
						"ReportOptionsID ASC");

				if (newCursor != null)
				{
					while (newCursor.moveToNext())
					{
						ContentValues reportOptionCV = new ContentValues();
						reportOptionCV.put("ReportID", ReportID);
						reportOptionCV.put("SystemContext", newCursor.getShort(1));
						// With nextPosition set, CatContext 1 is rewritten to the target category
						// number and CatContext 2 to parentCategoryPosition. Otherwise the stored
						// CatValue is kept.
						byte catContext = (byte)newCursor.getShort(2);
						if (catContext > 0)
						{
							reportOptionCV.put("CatContext", catContext);
							if (nextPosition)
							{
								if (catContext == 1)
								{
									reportOptionCV.put("CatValue", categoryNumber + 1);
								}
								else
								{
									if (catContext == 2)
										reportOptionCV.put("CatValue", parentCategoryPosition);
								}
							}
							else
								reportOptionCV.put("CatValue", newCursor.getString(3));
						}
						byte secContext = (byte)newCursor.getShort(4);
						if (secContext > 0)
						{
							reportOptionCV.put("SecContext", secContext);
							// SecContext 1 always points at the new SectionNumber. SecContext 2
							// points at the new position only when the copy was appended;
							// otherwise it keeps the stored value.
							if (secContext == 1)
							{
								reportOptionCV.put("SecValue", newSectionNumber);
							}
							else
							{
								if ((secContext == 2) && (!nextPosition))
									reportOptionCV.put("SecValue", newSectionPosition);
								else
								{
									if (secContext == 2)
										reportOptionCV.put("SecValue", newCursor.getString(5));
								}
							}
						}
						byte itemContext = (byte)newCursor.getShort(6);
						if (itemContext > 0)
						{
							reportOptionCV.put("ItemContext", itemContext);
							reportOptionCV.put("ItemValue", newCursor.getString(7));
						}
						reportOptionCV.put("OptionName", newCursor.getString(8));
						reportOptionCV.put("OptionValue", newCursor.getString(9));

						mydatabase.insert("ReportOptions", null, reportOptionCV);
					}
				}
				newCursor.close();

				// Also need to create a new section and add to the ReportContent for this category
				newSection = new SectionClass(newSectionNumber,
											  newSectionPosition,
											  copySectionName,
											  copySectionDescription,
											  reportSRecords.get(0).SectionType,
											  reportSRecords.get(0).ItemRefOptions,
											  newParentSectionNumber,
											  reportSRecords.get(0).CalcIDIncrementOptions,
											  reportSRecords.get(0).CalcIDMaxValues,
											  reportSRecords.get(0).DictionaryListName,
											  ReportContent.get(originalCategoryIndex));

				// Add the list of headers to the section header
				newSection.addItemHeaderList(newItemHeaderList);

				// Top-level copies are added to their category in ReportContent. Child copies go
				// into the matching ReportSubSections category, and their headers are also
				// appended to the parent section in the source category.
				for (int categoryIndex = 0; categoryIndex < ReportContent.size(); categoryIndex += 1)
				{
					if (ReportContent.get(categoryIndex).getCategoryNumber() == categoryNumber + 1)
					{
						if (newParentSectionNumber == 0)
						{
							ReportContent.get(categoryIndex).addSection(newSection);
							// This is the last index after adding. For example, a category holding
							// 5 sections gives 4.
							newSectionPosition = ReportContent.get(categoryIndex).getSectionCounter() - 1;
							break;
						}
						else
						{
							if (newParentSectionNumber > 0)
							{
								for (int sectionIndex = 0; sectionIndex < ReportSubSections.size(); sectionIndex += 1)
								{
									if (ReportSubSections.get(sectionIndex).getCategoryNumber() == ReportContent.get(categoryIndex).getCategoryNumber())
									{
										ReportSubSections.get(sectionIndex).addSection(newSection);
										break;
									}
								}
								for (int sectionIndex = 0; sectionIndex < ReportContent.get(originalCategoryIndex).getSectionCounter(); sectionIndex += 1)
								{
									if (ReportContent.get(originalCategoryIndex).getSection(sectionIndex).getSectionNumber() == newParentSectionNumber)
									{
										for (int headerIndex = 0; headerIndex < newItemHeaderList.size(); headerIndex += 1)
											ReportContent.get(originalCategoryIndex).getSection(sectionIndex).addItemHeader(newItemHeaderList.get(headerIndex));
										newSectionPosition = sectionIndex;
									}
								}
							}
						}
					}
				}
			}

			if ((reportItemRecords != null) && (reportItemRecords.size() > 0))
			{
				for (int headerCounter = 0; headerCounter < reportItemRecords.size(); headerCounter += 1)
				{
					ContentValues value = new ContentValues();
					value.put("ItemName", reportItemRecords.get(headerCounter).ItemName);
					value.put("SubText", reportItemRecords.get(headerCounter).SubText);
					value.put("ItemID", newItemID + headerCounter);
					value.put("ItemPosition", reportItemRecords.get(headerCounter).ItemPosition);
					value.put("ReportID", ReportID);
					value.put("SectionNumber", newSectionNumber);
					value.put("CategoryNumber", categoryNumber + 1);
					value.put("IsConditional", reportItemRecords.get(headerCounter).IsConditional);
					value.put("PhotoPrompt", reportItemRecords.get(headerCounter).PhotoPrompt);
					// This records the old-to-new ItemID pair for the item rows copied below.
					itemMapping.put(reportItemRecords.get(headerCounter).ItemID, newItemID + headerCounter);

					// Copy the ManQOptions and get the data back
					boolean copyItemChecked = false;
					boolean itemCheckedByQ = false;
					short[][] copyItemManQArray = null;
					// ManQOptions is XML whose ManQ element carries Enabled, optional ByQuestion
					// and Answered attributes. Its ManQSubQs children each have a CellPos and an
					// optional GroupID. An empty or null value is copied unchanged with no cells.
					if ((reportItemRecords.get(headerCounter).ManQOptions != null) && (!reportItemRecords.get(headerCounter).ManQOptions.equals("")))
					{
						Document doc;
				        NodeList nl, nodes;
				        Node currentItem, ManQNode;

				        // get the ManQOptions data
						String tempOptionsData = reportItemRecords.get(headerCounter).ManQOptions.toString();
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = factory.newDocumentBuilder();
						doc = dBuilder.parse(new ByteArrayInputStream(tempOptionsData.getBytes()));

						ManQNode = doc.getElementsByTagName("ManQ").item(0);

						copyItemChecked = ManQNode.getAttributes().getNamedItem("Enabled").getNodeValue().equals("True");

						if (copyItemChecked)
						{
							nl = ManQNode.getChildNodes();

							for (int i = 0; i < nl.getLength(); i ++)
							{
								if (nl.item(i).getNodeName().equals("ManQSubQs"))
								{
									// A missing ByQuestion attribute counts as false.
									if (ManQNode.getAttributes().getNamedItem("ByQuestion") != null)
										itemCheckedByQ = ManQNode.getAttributes().getNamedItem("ByQuestion").getNodeValue().equals("True");
									else
										itemCheckedByQ = false;

									nodes = nl.item(i).getChildNodes();
									// Each cell that has a GroupID subtracts one for every later
									// cell with the same GroupID. For example, cells at CellPos 1
									// and 2 share GroupID 5 and cell 3 has none: 3 - 1 = 2
									// entries, {1,2} and {3}.
									int countCells = nodes.getLength();
									// Calculate how big the array needs to be
									for (int j1 = 0; j1 < nodes.getLength(); j1 ++)
									{
										currentItem = nodes.item(j1);
										if (currentItem.getAttributes().getNamedItem("GroupID") != null)
										{
											short currentGroupID = Short.parseShort(currentItem.getAttributes().getNamedItem("GroupID").getNodeValue());
											for (int j2 = j1 + 1; j2 < nodes.getLength(); j2 ++)
											{
												if ((nodes.item(j2).getAttributes().getNamedItem("GroupID") != null) && 
														(Short.parseShort(nodes.item(j2).getAttributes().getNamedItem("GroupID").getNodeValue()) == currentGroupID))
												{
													countCells -= 1;
												}
											}
										}
									}
									copyItemManQArray = new short[countCells][];
									int countCellCounter = 0;
									for (int j = 0; j < nodes.getLength(); j ++)
									{
										// If its not a Grouped cell then add as normal
										if (nodes.item(j).getAttributes().getNamedItem("GroupID") == null)
										{
											copyItemManQArray[countCellCounter] = new short[1];
											copyItemManQArray[countCellCounter][0] = Short.parseShort(nodes.item(j).getAttributes().getNamedItem("CellPos").getNodeValue());
											countCellCounter += 1;
										}
										else
										{
											short currentGroupID = Short.parseShort(nodes.item(j).getAttributes().getNamedItem("GroupID").getNodeValue());
											ArrayList<Short> tempArray = new ArrayList<Short>();
											tempArray.add(Short.parseShort(nodes.item(j).getAttributes().getNamedItem("CellPos").getNodeValue()));
											for (int k = j + 1; k < nodes.getLength(); k ++)
											{
												if ((nodes.item(k).getAttributes().getNamedItem("GroupID") != null) && 
														(Short.parseShort(nodes.item(k).getAttributes().getNamedItem("GroupID").getNodeValue()) == currentGroupID))
												{
													tempArray.add(Short.parseShort(nodes.item(k).getAttributes().getNamedItem("CellPos").getNodeValue()));
												}
											}
											copyItemManQArray[countCellCounter] = new short[tempArray.size()];
											for (int k = 0; k < tempArray.size(); k ++)
												copyItemManQArray[countCellCounter][k] = tempArray.get(k);
											countCellCounter += 1;
											// increase j by the size of the tempArray -1
											j += tempArray.size() - 1;
										}
									}
									break;
								}
							}

							// If we arent copying answers then mark the ManQ as not answered
							if (!copyMode1)
							{
								// set the ManQNode answered attribute back to false
								ManQNode.getAttributes().getNamedItem("Answered").setNodeValue("False");
								// Produce the updated ManQNode to a new XML Document
				                TransformerFactory transfac = TransformerFactory.newInstance();
				                Transformer trans = transfac.newTransformer();
				                // The rewritten XML is stored without an XML declaration.
				                trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				                DOMSource source = new DOMSource(doc);
				                StreamResult Str = new StreamResult(new ByteArrayOutputStream());
				                trans.transform(source, Str);

				                // Convert new XML Document into a byte array
				                byte[] serializedXML = ((ByteArrayOutputStream)Str.getOutputStream()).toByteArray();

				                // Update reportItem record with new XML data
					            reportItemRecords.get(headerCounter).ManQOptions = new String(serializedXML);
							}
						}
					}

					value.put("ManQOptions", reportItemRecords.get(headerCounter).ManQOptions);
					value.put("ItemRef", reportItemRecords.get(headerCounter).ItemRef);
					value.put("GuidanceNotes", reportItemRecords.get(headerCounter).GuidanceNotes);

					long tempID = mydatabase.insert("ReportItemHeader", null, value);

					// The column list here leaves out ItemValue, so OptionName and OptionValue sit
					// at indexes 7 and 8, one lower than in the section-option query above.
					Cursor newCursor = mydatabase.query("ReportOptions",
							new String[]
							{
							"ReportID",
							"SystemContext",
							"CatContext",
							"CatValue",
							"SecContext",
							"SecValue",
							"ItemContext",
							"OptionName",
							"OptionValue"
							},
							"ReportID = ? AND ItemContext = 1 AND ItemValue = ?",
							new String[]
							{ String.valueOf(ReportID), String.valueOf(reportItemRecords.get(headerCounter).ItemID) },
							null,
							null,
							"ReportOptionsID ASC");

					if (newCursor != null)
					{
						while (newCursor.moveToNext())
						{
							ContentValues reportOptionCV = new ContentValues();
							reportOptionCV.put("ReportID", ReportID);
							reportOptionCV.put("SystemContext", newCursor.getShort(1));
							byte catContext = (byte)newCursor.getShort(2);
							if (catContext > 0)
							{
								reportOptionCV.put("CatContext", catContext);
								if (nextPosition)
								{
									if (catContext == 1)
									{
										reportOptionCV.put("CatValue", categoryNumber + 1);
									}
									else
									{
										if (catContext == 2)
											reportOptionCV.put("CatValue", parentCategoryPosition);
									}
								}
								else
									reportOptionCV.put("CatValue", newCursor.getString(3));
							}
							byte secContext = (byte)newCursor.getShort(4);
							if (secContext > 0)
							{
								reportOptionCV.put("SecContext", secContext);
								if (secContext == 1)
								{
									reportOptionCV.put("SecValue", newSectionNumber);
								}
								else
								{
									if ((secContext == 2) && (!nextPosition))
										reportOptionCV.put("SecValue", newSectionPosition);
									else
									{
										if (secContext == 2)
											reportOptionCV.put("SecValue", newCursor.getString(5));
									}
								}
							}
							byte itemContext = (byte)newCursor.getShort(6);
							if (itemContext > 0)
							{
								reportOptionCV.put("ItemContext", itemContext);
								// Only ItemContext 1 options are selected, so ItemValue is always
								// re-pointed to the copied header's ItemID.
								if (itemContext == 1)
								{
									reportOptionCV.put("ItemValue", newItemID + headerCounter);
								}
							}
							reportOptionCV.put("OptionName", newCursor.getString(7));
							reportOptionCV.put("OptionValue", newCursor.getString(8));

							mydatabase.insert("ReportOptions", null, reportOptionCV);
						}
					}
					newCursor.close();

					// Keep an array of copied Item Headers in case any sections lie beneath them and need to be copied also
					ItemHeaderClass tempItem = new ItemHeaderClass(
																	(int)tempID,
																	newItemID + headerCounter,
																	reportItemRecords.get(headerCounter).ItemName,
																	reportItemRecords.get(headerCounter).SubText,
																	false,
																	reportItemRecords.get(headerCounter).SectionNumber,
																	reportSRecords.get(0).SectionType,
																	"",
																	copyItemChecked,
																	itemCheckedByQ,
																	copyItemManQArray,
																	reportItemRecords.get(headerCounter).ItemRef,
																	reportItemRecords.get(headerCounter).GuidanceNotes,
																	reportItemRecords.get(headerCounter).ItemPosition,
																	newSection
																	);
					newItemHeaderList.add(tempItem);

					// Finally need to also copy any photos associated to this Item Header
					Cursor srcPhotoCursor = mydatabase.query("ReportPhoto", null, "ReportID = ? AND ItemID = ?",
							new String[]
							{
							String.valueOf(ReportID),
							String.valueOf(reportItemRecords.get(headerCounter).ItemID)
							},
							null,
							null,
							null);
					while (srcPhotoCursor.moveToNext())
					{
						ContentValues values = new ContentValues();
						values.put("ReportID", srcPhotoCursor.getInt(srcPhotoCursor.getColumnIndex("ReportID")));
						values.put("ItemID", newItemID + headerCounter);
						values.put("ItemPhoto", srcPhotoCursor.getBlob(srcPhotoCursor.getColumnIndex("ItemPhoto")));
						values.put("PhotoCaption", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("PhotoCaption")));
						values.put("Latitude", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("Latitude")));
						values.put("Longitude", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("Longitude")));
						values.put("Northing", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("Northing")));
						values.put("Easting", srcPhotoCursor.getString(srcPhotoCursor.getColumnIndex("Easting")));

						mydatabase.insert("ReportPhoto", null, values);
					}
					srcPhotoCursor.close();
				}
			}

			// Get the report items and loop through them
			List<ReportItem> reportItemNRecords = null;
			try
			{
				Dao<ReportItem, Object> itemDao = getHelper().getReportItemDao();
				QueryBuilder<ReportItem, Object> qbTableN = itemDao.queryBuilder();
				// This reads every item row of the report. Rows whose ItemID is not in itemMapping
				// belong to other sections and are skipped.
				qbTableN.where().eq("ReportID", ReportID);
				qbTableN.orderBy("ItemID", true);
				reportItemNRecords = itemDao.query(qbTableN.prepare());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				new ErrorDialog(this, e.toString());
			}

			if ((reportItemNRecords != null) && (reportItemNRecords.size() > 0))
			{
				for (int recordCounterN = 0; recordCounterN < reportItemNRecords.size(); recordCounterN += 1)
				{
					Integer nRecordID = (Integer) itemMapping.get(reportItemNRecords.get(recordCounterN).ItemID);

					if (nRecordID != null)
					{
						ContentValues values4 = new ContentValues();
						values4.put("ReportID", ReportID);
						values4.put("ItemID", nRecordID);
						values4.put("FieldType", reportItemNRecords.get(recordCounterN).FieldType);
						values4.put("FieldName", reportItemNRecords.get(recordCounterN).FieldName);
						values4.put("FieldOptions", reportItemNRecords.get(recordCounterN).FieldOptions);
						
						// When answers are not copied, they are cleared for all field types except
						// 34 and 40, which keep theirs.
						if ((!copyMode1) && (reportItemNRecords.get(recordCounterN).FieldType != 34) && (reportItemNRecords.get(recordCounterN).FieldType != 40))
							values4.put("FieldAnswer", "");
						else
							values4.put("FieldAnswer", reportItemNRecords.get(recordCounterN).FieldAnswer);
						
						if (reportItemNRecords.get(recordCounterN).SectionOptions != null)
							values4.put("SectionOptions", reportItemNRecords.get(recordCounterN).SectionOptions);
						values4.put("SubQuestionXML", reportItemNRecords.get(recordCounterN).SubQuestionXML);
						values4.put("GuidanceNotes", reportItemNRecords.get(recordCounterN).GuidanceNotes);

						mydatabase.insert("ReportItem", null, values4);
					}
				}
			}

			mydatabase.close();

			// Only top level sections add a new page
			if (newParentSectionNumber == 0)
				MAX_GlobalSelectionPointer = MAX_GlobalSelectionPointer + 1;

			// Copying within the same category
			if (srcCategoryIndex == categoryNumber)
			{
				// If its not the same position
				if (!nextPosition)
				{
					imgbtn_la.setEnabled(true);
					// When the copy lands on or after the last page, there is nothing further to
					// move right to.
					if (newSectionPosition >= MAX_GlobalSelectionPointer - 1)
					{
						imgbtn_ra.setEnabled(false);
					}
				}

				if (newParentSectionNumber == 0)
				{
					// Reports with other titles copy the child sections in a BackgroundTask and
					// return. The two titles listed here skip the child copy and move on to the
					// next section instead.
					if (!ReportTitle.equals("PUWER RISK ASSESSMENT") && !ReportTitle.equals("PUWER RISK ASSESSMENT V2"))
					{
						int tempSectionPos;
						if (newSectionPosition > 0)
							tempSectionPos = newSectionPosition;
						else
							tempSectionPos = 0;

						// The anonymous task can only read effectively final locals, so these
						// values are copied here.
						final int sourceCategoryIndex = originalCategoryIndex;
						final int sourceCategoryPosition = originalCategoryPosition;
						final int copiedSectionNumber = newSectionNumber;

						// Copy the sections that lie under the source section
						new BackgroundTask(tempSectionPos)
						{
							@Override
							protected boolean doItems()
							{
								return true;
							}
							
							@Override
							protected void work(ArrayList<OnCreateListener> listeners)
							{
								try
								{
									for (int i1 = 0; i1 < ReportSubSections.size(); i1 += 1)
									{
										if (ReportSubSections.get(i1).getCategoryNumber() == ReportContent.get(sourceCategoryIndex).getCategoryNumber())
										{
											// Then we loop through the sections of the current category to see what arrays are currently added under the src Section
											for (int i2 = 0; i2 < ReportSubSections.get(i1).getSectionCounter(); i2 += 1)
											{
												if (ReportSubSections.get(i1).getSection(i2).getParentSectionNumber() == srcSectionNumber)
												{
													// The nested copy gets copiedSectionNumber as its
													// parent, so it attaches to the new section. Because
													// that parent is nonzero, the nested call skips this
													// block and returns, so only direct children of the
													// source are copied.
													copySection(ReportSubSections.get(i1).getCategoryNumber() -1, ReportContent.get(sourceCategoryIndex).getCategoryNumber() -1, sourceCategoryPosition, ReportSubSections.get(i1).getSection(i2).getSectionNumber(), copiedSectionNumber, ReportSubSections.get(i1).getSection(i2).getSectionName(), ReportSubSections.get(i1).getSection(i2).getSectionDescription(), copyMode1, nextPosition, ReportSubSections.get(i1).getCategoryPosition());
												}
											}
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							
							@Override
							protected void items(int total, int result)
							{
							}
							
							@Override
							protected void done()
							{
								// Exit now if this is an array
								if (newParentSectionNumber != 0)
									return;
							}
						}.execute(false);
						// Returning here keeps the task below from also running.
						return;
					}

					// PUWER reports move on to the next section
					new BackgroundTask(GlobalSectionPointer + 1)
					{
						@Override
						protected boolean doItems()
						{
							return true;
						}
						
						@Override
						protected void work(ArrayList<OnCreateListener> listeners)
						{
						}
						
						@Override
						protected void items(int total, int result)
						{
						}
						
						@Override
						protected void done()
						{
						}
					}.execute(false);
				}
				return;
			}
			else
			{
				// Exit now if this is a copied sub array
				if (newParentSectionNumber != 0)
					return;

				for (int j = 0; j < ReportSubSections.size(); j += 1)
				{
					if (ReportSubSections.get(j).getCategoryNumber() == ReportContent.get(originalCategoryIndex).getCategoryNumber())
					{
						// Then we loop through the categories and sections of the current category to see what arrays are currently added under the src Section
						for (int k = 0; k < ReportSubSections.get(j).getSectionCounter(); k += 1)
						{
							if (ReportSubSections.get(j).getSection(k).getParentSectionNumber() == srcSectionNumber)
							{
								// Following this we are going to copy any sections that are underneath it one by one, but pass onto a Copy Section method for relooping this feed
								copySection(ReportSubSections.get(j).getCategoryNumber() -1, categoryNumber, categoryPosition, ReportSubSections.get(j).getSection(k).getSectionNumber(), newSectionNumber, ReportSubSections.get(j).getSection(k).getSectionName(), ReportSubSections.get(j).getSection(k).getSectionDescription(), copyMode1, nextPosition, ReportSubSections.get(j).getCategoryPosition());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure not caught above ends the copy here. Rows inserted before the failure
			// stay, because none of these writes run in a transaction.
			e.printStackTrace();
			new ErrorDialog(InspectionActivity.this, e.toString());
		}
	}
	
}
