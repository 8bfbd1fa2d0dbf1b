package com.obleria.code;

import android.widget.ViewSwitcher;

import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportCategories;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportSections;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.Calculation;
import com.obleria.utility.GroupedCalcInput;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Activity backed by an OrmLite helper that loads a report's categories and sections for
 * navigation and evaluates item calculations.
 */
public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements ViewSwitcher.ViewFactory {
	private int GlobalSectionPointer;							// Current position for Report Sections navigation
	
	ArrayList<CategoryClass> ReportContent = null;						// Holds contents of a report used for display, Report > Category > Section
	ArrayList<CategoryClass> ReportSubSections = null;					// Is a copy of Report Content but having Sub-Sections only

	private ArrayList<TextRange> HiddenTotals = null;
	private ArrayList<TextSubtext> CategorySectionList = null;

	// Region: Report presentation properties, settings and data references
	static String ReportTitle;
	public static int ReportID;
	int MAX_GlobalSelectionPointer;

	/**
	 * Rebuilds ReportContent and ReportSubSections from the database. Both lists must exist before
	 * the call.
	 */
	private void loadReportContent() {	// Loads the report and sections names.  Doesn't necessarily load the questions for particular section.
		// ******************************************
		// Clear and Load all categories and sections
		// ******************************************
		ReportContent.clear();
		ReportSubSections.clear();
		// Nulled so nothing built for a previous report is reused.
		HiddenTotals = null;
		CategorySectionList = null;

		
		if (ReportID == -1)	// No inspection ID
			return;
		
		List<ReportCategories> reportCategories = null;
		List<ReportSections> reportSections = null;
		try {
			Dao<ReportCategories, Object> reportCategoriesDao =  getHelper().getReportCategoriesDao();
			Dao<ReportSections, Object> reportSectionsDao =  getHelper().getReportSectionsDao();

			QueryBuilder<ReportCategories, Object> reportCategoriesQB =  reportCategoriesDao.queryBuilder();
			reportCategoriesQB.where().eq("ReportID", ReportID);
			reportCategoriesQB.orderBy("CategoryPosition", true);

			PreparedQuery<ReportCategories> preparedQuery = reportCategoriesQB.prepare();
			reportCategories = reportCategoriesDao.query(preparedQuery);
			
			// Filter out hidden sections
			QueryBuilder<ReportSections, Object> reportSectionsQB =  reportSectionsDao.queryBuilder();
			Where<ReportSections, Object> sectionsWhere = reportSectionsQB.where();
			// Hidden may be NULL, and in SQL a NULL compared with true is never true, so ne()
			// alone would drop sections that never had Hidden set; the first branch keeps them.
			sectionsWhere.or(
				sectionsWhere.and(
					sectionsWhere.eq("ReportID", ReportID),
					sectionsWhere.isNull("Hidden")),
				sectionsWhere.and(
					sectionsWhere.eq("ReportID", ReportID),
					sectionsWhere.ne("Hidden", true)));
			reportSectionsQB.orderBy("SectionPosition", true);

			PreparedQuery<ReportSections> preparedQuerySS = reportSectionsQB.prepare();
			reportSections = reportSectionsDao.query(preparedQuerySS);
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
			
		// If either query failed, both lists stay empty and MAX_GlobalSelectionPointer keeps its
		// previous value.
		if ( (reportCategories != null) && (reportSections != null) ) { // Proceed if both lists are not null
			try {
				MAX_GlobalSelectionPointer = 0;
				
				for (int i = 0; i < reportCategories.size(); i++) {
								
					int categoryNumber = reportCategories.get(i).CategoryNumber;
					String categoryName = reportCategories.get(i).CategoryName;
					String categoryDescription = reportCategories.get(i).CategoryDescription;
	
					// Two buffers for the same category, one collecting top-level sections and the
					// other sub-sections.
					CategoryClass categoryBuffer = new CategoryClass(categoryNumber, categoryName, categoryDescription, reportCategories.get(i).CategoryPosition);
					CategoryClass subCategoryBuffer = new CategoryClass(categoryNumber, categoryName, categoryDescription, reportCategories.get(i).CategoryPosition);

					for (int ii = 0; ii < reportSections.size(); ii++) {
						if (reportSections.get(ii).CategoryNumber == categoryNumber) {
							int sectionNumber = reportSections.get(ii).SectionNumber;
							String sectionName = reportSections.get(ii).SectionName;
							String sectionDescription = reportSections.get(ii).SectionDescription;
							int type = reportSections.get(ii).SectionType;
							
							// Sub-Sections
							int parentNumber = 0;
							// ReportTitle must be set before loading.
							if ( (ReportTitle.equals("PUWER RISK ASSESSMENT")) || (ReportTitle.equals("PUWER RISK ASSESSMENT V2")) )
								parentNumber = 0;	// PUWER does not use Sub-Sections
							else
								parentNumber = reportSections.get(ii).ParentSectionNumber;

							SectionClass sectionBuffer = null;
							SectionClass subSectionBuffer = null;
							if (parentNumber > 0) {
								subSectionBuffer = new SectionClass(sectionNumber,
										reportSections.get(ii).SectionPosition,
										sectionName,
										sectionDescription,
										type,
										reportSections.get(ii).ItemRefOptions,
										reportSections.get(ii).ParentSectionNumber,
										reportSections.get(ii).CalcIDIncrementOptions,
										reportSections.get(ii).CalcIDMaxValues,
										reportSections.get(ii).DictionaryListName,
										categoryBuffer);
							} else {
								sectionBuffer = new SectionClass(sectionNumber,
										reportSections.get(ii).SectionPosition,
										sectionName,
										sectionDescription,
										type,
										reportSections.get(ii).ItemRefOptions,
										parentNumber,
										reportSections.get(ii).CalcIDIncrementOptions,
										reportSections.get(ii).CalcIDMaxValues,
										reportSections.get(ii).DictionaryListName,
										categoryBuffer);
							}
							
							if (parentNumber == 0) {
								if (!sectionBuffer.isAppHidden) {
									categoryBuffer.addSection(sectionBuffer);
									// Only visible top-level sections count towards navigation;
									// sub-sections do not.
									MAX_GlobalSelectionPointer++;
								}
							} else {
								if (!subSectionBuffer.isAppHidden) {
									subCategoryBuffer.addSection(subSectionBuffer);
								}
							}
						}
					}

					ReportContent.add(categoryBuffer);
					// Only categories with sub-sections are added here, so indexes in this list
					// need not match ReportContent.
					if (subCategoryBuffer.getSectionCounter() > 0)	// There is at least one Sub-Section associated with the Category
						ReportSubSections.add(subCategoryBuffer);
				}
				// Keeps the pointer in range after a reload. With no visible sections it becomes
				// -1.
				if (GlobalSectionPointer >= MAX_GlobalSelectionPointer)
					GlobalSectionPointer = MAX_GlobalSelectionPointer - 1;

			} catch (Exception e) {
				e.printStackTrace();
			    new ErrorDialog(this, e.toString());
			}
		}
	
	}

	
	/**
	 * Evaluates one item's calculation options, writes the result to its FieldAnswer and returns
	 * {response, notes}. A SQLException is printed and the values built so far are returned.
	 */
	public static String[] processCalculations(InspectionDatabaseHelper helper, int itemID, int subQuestionPosition, String myResponse, String myNotes, String calcOptions) {
		String[] returnable = {myResponse, myNotes};	// Response, Notes
		
		String queryString;
		
		// Empty options return response and notes unchanged without touching the database.
		if (calcOptions.length() > 0) {
			try {
				int ptr = 2;
				Dao reportItemDao =  helper.getReportItemDao();
				
				// ****************************************
				// Perform calculations based upon IDs only
				// Populate Grouped Calculation input array
				// ****************************************
				queryString = 						"SELECT RI.FieldOptions" +
													", RI.FieldAnswer" +
													", RI.ItemID" +
													", RIH.IsConditional" +
												" FROM reportitem AS RI" +
												" INNER JOIN reportitemheader AS RIH ON RI.ReportID = RIH.ReportID AND RI.ItemID = RIH.ItemID" +
												" WHERE RI.ReportID = '" + ReportID + "' ";
				
				// Skip a leading #...# header of the calculation options
				String subKey_Calculations = calcOptions;
				// Any options starting with '#' lose their first #...# token, e.g. "#R#(#A#+#B#)"
				// becomes "(#A#+#B#)". Starting the scan at index 2 means the token holds at least
				// one character.
				if (subKey_Calculations.charAt(0) == '#') {
					while (subKey_Calculations.charAt(ptr) != '#')
						ptr++;
					subKey_Calculations = subKey_Calculations.substring(ptr+1);
				}
				
				ArrayList<GroupedCalcInput> inputValues = new ArrayList<GroupedCalcInput>();
					
				for (ptr = 0; ptr < subKey_Calculations.length(); ptr++) {
					if (subKey_Calculations.charAt(ptr) == '#') {
						// An opening '#' with no closing one throws
						// StringIndexOutOfBoundsException, which reaches the caller because only
						// SQLException is caught here.
						int ptr2 = ptr + 2;
						while (subKey_Calculations.charAt(ptr2) != '#')
							ptr2++;
		
						String currentSubKey = subKey_Calculations.substring(ptr, ptr2);
		
						// A key without a dot looks for its children, so "#A" matches "#A.%". A
						// dotted key must be followed by '#', so "#A.1" matches "#A.1#%".
						String likePattern = (currentSubKey.split("\\.").length == 1) ? currentSubKey + ".%"
																				: currentSubKey + "#%";
		
						// Ordered by ItemID, so the lowest ItemID starts the group.
						GenericRawResults<String[]> rss = reportItemDao.queryForAllRaw(queryString + "AND ( RI.FieldOptions LIKE ? ) ORDER BY RI.ItemID ASC", likePattern);
						List<String[]> calculationItemList = rss.getResults();	// Gets the result of select
						
						// Check if this is a result with children only and invert the search criteria with wildcard
						if ( (calculationItemList.size() == 0) && (currentSubKey.split("\\.").length == 1) ) {
							queryString = "SELECT RI.FieldOptions" +
									", RI.FieldAnswer" +
									", RI.ItemID" +		// Keeps IsConditional at index 3 for the loop below
									", RIH.IsConditional" +
								" FROM reportitem AS RI" +
								" INNER JOIN reportitemheader AS RIH ON RI.ReportID = RIH.ReportID AND RI.ItemID = RIH.ItemID" +
								" WHERE RI.ReportID = '" + ReportID + "' " + 
								"AND ( RI.FieldOptions LIKE ? ) ORDER BY RI.ItemID ASC";
							
							// An undotted key with no children falls back to matching the key
							// itself, "#A#%".
							rss = reportItemDao.queryForAllRaw(queryString, currentSubKey + "#%");
							calculationItemList = rss.getResults();	// Gets the result of select
						}
						
						if (calculationItemList.size() > 0) {
							// Drops the leading '#' so the key compares with item keys, which have
							// none.
							currentSubKey = currentSubKey.substring(1);
		
							// Captured before the add, so later rows append to the group the first
							// row creates.
							int calculationInputIndex = inputValues.size();
		
							for (int index0 = 0; index0 < calculationItemList.size(); index0++) {
								// Determine if the sub-key is a member of the calculation
								int ptr3 = 3;
								String currentItemsubKey = null;
								while (ptr3 < calculationItemList.get(index0)[0].length()) {
									if (calculationItemList.get(index0)[0].charAt(ptr3) == '#') {
										// The item key is FieldOptions between the leading '#' and
										// the first '#' at index 3 or later, e.g. "#A.2#..." gives
										// "A.2".
										currentItemsubKey = calculationItemList.get(index0)[0].substring(1, ptr3);
										break;
									}
									ptr3++;
								}
		
								// The first item starts a new grouped input
								if (index0 == 0) {
									// Each answer is quoted, and an empty one becomes a quoted
									// space. Answers 3 and empty give the value "3"," ".
									String currentValue;
									if (calculationItemList.get(index0)[1].equals(""))
										currentValue = "\" \"";
									else
										currentValue = "\"" + calculationItemList.get(index0)[1] + "\"";
									// Visible unless IsConditional is "0".
									boolean currentVisibility = !calculationItemList.get(index0)[3].equals("0");
									inputValues.add(new GroupedCalcInput(currentSubKey, currentValue, currentVisibility));
								} else {
									// Only rows whose key before the dot equals the group key join
									// it, so "A.2" joins group "A".
									if (currentItemsubKey.split("\\.")[0].equals(currentSubKey)) {
										String currentValue;
										if (calculationItemList.get(index0)[1].equals(""))
											currentValue = "\" \"";
										else
											currentValue = "\"" + calculationItemList.get(index0)[1] + "\"";
										inputValues.get(calculationInputIndex).Value += ("," + currentValue);
										
										boolean currentVisibilityGroupItem = !calculationItemList.get(index0)[3].equals("0");
											// Hidden sub-values of Legionella still count in Calculations
											currentVisibilityGroupItem = currentVisibilityGroupItem && (!ReportTitle.equals("Legionella Risk Assessment"));
										// Flags are added in the same order as the values appended
										// above.
										inputValues.get(calculationInputIndex).Hidden.add(currentVisibilityGroupItem);
									}
								}
							}
		
							// Base query for the following sub-keys, which append their LIKE
							// clause to it. This also replaces the query the fallback built with
							// its clause already included.
							queryString = "SELECT RI.FieldOptions" +
											", RI.FieldAnswer" +
											", RI.ItemID" +
											", RIH.IsConditional" +
										" FROM reportitem AS RI" +
										" INNER JOIN reportitemheader AS RIH ON RI.ItemID = RIH.ItemID" +
										" WHERE RI.ReportID = '" + ReportID + "' " + 
										"AND RIH.ReportID = '" + ReportID + "' ";
						} else
							break;	// No items for this sub-key: stop collecting inputs
		
						ptr = ptr2;	// Continue after the closing '#'
					}
				}
		
				GroupedCalcInput[] calculationInputArray = new GroupedCalcInput[inputValues.size()];
				inputValues.toArray(calculationInputArray);
				
				// ************************************************
				// The queue is now ready - perform the calculation
				// and assign the value to current Item Field Answer
				// ************************************************
				String calcResult = "";
				if (inputValues.size() > 0) {
					calcResult = Calculation.calc(subKey_Calculations, calculationInputArray);	// Requires at least one input value

				}
				
				// ***************************************
				// Populate Item Field Answer with Calc ID
				// with checks for special case REPORTS
				// ***************************************
				QueryBuilder<ReportItem, Object> reportItemQB =  reportItemDao.queryBuilder();
				// A position of 0 or less matches every row of the item, and only the first row is
				// updated.
				if (subQuestionPosition > 0)
					reportItemQB.where().eq("ReportID", ReportID).and().eq("ItemID", itemID).and().eq("SubQuestionPosition", subQuestionPosition);
				else
					reportItemQB.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
				List<ReportItem> calculationItemList = reportItemDao.query(reportItemQB.prepare());
				
				// Bands are tested in order, so exactly 75 is Cat 2. Returning here means the
				// result gets no " = " suffix and no rounding, prefix or suffix. An empty result
				// falls through to the general path.
				if (ReportTitle.equals("Site Audit Record")) {
					if (calcResult.length() != 0) {
						if (Double.parseDouble(calcResult) < 49.0) {
							returnable[0] = "Score = " + String.format("%.2f", Double.parseDouble(calcResult)) + "%\n\nCat 1: < 49%";
							returnable[1] = "Stop operations immediately, make the site safe, inform the H/S manager and follow incident reporting procedures.";
						} else if ( (Double.parseDouble(calcResult) >= 50.0) && (Double.parseDouble(calcResult) <= 75.0) ) {
							returnable[0] = "Score = " + String.format("%.2f", Double.parseDouble(calcResult)) + "%\n\nCat 2: 50% - 75%";
							returnable[1] = "Resulting actions to be completed within a maximum of 3 working days or ASAP.";
						} else if ( (Double.parseDouble(calcResult) >= 75.0) && (Double.parseDouble(calcResult) <= 95.0) ) {
							returnable[0] = "Score = " + String.format("%.2f", Double.parseDouble(calcResult)) + "%\n\nCat 3: 75% - 95%";
							returnable[1] = "Resulting actions to be completed within a maximum of 7 working days.";
						} else if (Double.parseDouble(calcResult) > 95.0) {
							returnable[0] = "Score = " + String.format("%.2f", Double.parseDouble(calcResult)) + "%\n\nCat 4: Pass > 95%";
							returnable[1] = "Pass no further action required.";
						}
						
						if (calculationItemList.size() > 0) {
							calculationItemList.get(0).FieldAnswer = returnable[0] + "\n" + returnable[1];
							reportItemDao.update(calculationItemList.get(0));
						}
						return returnable;
					}
				}
				
				if (calculationItemList.size() > 0) {
					// Anything not starting with a digit or '-' is stored as an empty answer.
					String filteredResult = "";
					if (calcResult.length() != 0)
						if (Character.isDigit(calcResult.charAt(0)) || (calcResult.charAt(0) == '-'))	// Valid numeric Calc Result
							filteredResult = calcResult;
					calculationItemList.get(0).FieldAnswer = filteredResult;
					reportItemDao.update(calculationItemList.get(0));
					
					
					// Update result with predefined suffix and prefix if applicable
					if ( (calcResult.length() != 0) && (calculationItemList.get(0).SubQuestionXML != null) && (!calculationItemList.get(0).SubQuestionXML.isEmpty()) ) {
						try { // Obtain sub-Question appearance options
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							try {
								factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);	// No DTDs or external entities
							} catch (ParserConfigurationException e) {
								factory.setExpandEntityReferences(false);	// Parser without this feature
							}
							DocumentBuilder builder = factory.newDocumentBuilder();
							ByteArrayInputStream xmlInput = new ByteArrayInputStream(calculationItemList.get(0).SubQuestionXML.getBytes());
							Document doc = builder.parse(xmlInput);
							
							if (doc.getElementsByTagName("Properties").getLength() > 0) {
								NodeList nodesProperties = doc.getElementsByTagName("Properties").item(0).getChildNodes();
								for(int index0 = 0; index0 < nodesProperties.getLength(); index0++) {
									
									String currentPrefix = "";
									String currentSuffix = "";
									
									// Split the result into prefix, number and suffix
									int pp = 0;
									boolean delim = false;
									byte delimCount = 0;
									while (pp < calcResult.length()) {
										if (!Character.isDigit(calcResult.charAt(pp))) {
											if ( (delim) && ((delimCount == 0) && (calcResult.charAt(pp) == '.')) ) {
												delimCount++;
												++pp;
												continue;
											}
											if (delim) {
												currentSuffix = calcResult.substring(pp);
												break;
											} else if (calcResult.charAt(pp) == '-') {
												if ( (pp + 1 < calcResult.length()) && (Character.isDigit(calcResult.charAt(pp + 1))) ) {
													currentPrefix = calcResult.substring(0, pp);
													delim = true;
												}
											}
										} else if (!delim) {
											currentPrefix = calcResult.substring(0, pp);
											delim = true;
										}
										++pp;
									}
									// Each child of Properties is read as an element whose first
									// attribute names the property and whose text is its value.
									String subNodeAttribute = nodesProperties.item(index0).getAttributes().item(0).getNodeValue();
									String subNodeValue = nodesProperties.item(index0).getTextContent();
									
									if (subNodeAttribute.equals("RoundUp")) {
										int decPoints = 0;
										try {
											decPoints = Integer.parseInt(subNodeValue);
										} catch (NumberFormatException ex) {
											ex.printStackTrace();
										}
										// Example: decPoints 2 builds "#.##", and with CEILING
										// 2.341 becomes "2.35" and -2.349 becomes "-2.34". An
										// unparsable value leaves decPoints at 0 and the pattern
										// "#", so 2.1 becomes "3".
										String decPlacesPower = "#" + ((decPoints > 0) ? "." : "");
										for (pp = 0; pp < decPoints; pp++) {
										    decPlacesPower += "#";
										}
										
										DecimalFormat df = new DecimalFormat(decPlacesPower);
										df.setRoundingMode(RoundingMode.CEILING);
										calcResult = df.format(Double.parseDouble(calcResult.substring(currentPrefix.length(), calcResult.length() - currentSuffix.length())));
										calcResult = currentPrefix + calcResult + currentSuffix;
										
										
										filteredResult = "";
										if (calcResult.length() != 0)
											if (Character.isDigit(calcResult.charAt(0)) || (calcResult.charAt(0) == '-'))	// Valid numeric Calc Result
												filteredResult = calcResult;
										calculationItemList.get(0).FieldAnswer = filteredResult;
										reportItemDao.update(calculationItemList.get(0));
									} else if ( (subNodeAttribute.equals("Suffix")) || (subNodeAttribute.equals("StoredSuffix")) ) {
											calcResult = currentPrefix + calcResult + subNodeValue;
											// Plain Suffix or Prefix change only the returned
											// text; the Stored forms also save it in FieldAnswer.
											if (subNodeAttribute.equals("StoredSuffix")) {
												calculationItemList.get(0).FieldAnswer = calcResult;
												reportItemDao.update(calculationItemList.get(0));
											}
									} else if ( (subNodeAttribute.equals("Prefix")) || (subNodeAttribute.equals("StoredPrefix")) ) {
											calcResult = subNodeValue + calcResult + currentSuffix;
											if (subNodeAttribute.equals("StoredPrefix")) {
												calculationItemList.get(0).FieldAnswer = calcResult;
												reportItemDao.update(calculationItemList.get(0));
											}
									}
								}
							}
							
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						}
					}
				}
				// The response always ends with " = " and the result, even when the result is
				// empty or was rounded or decorated above.
				returnable[0] += (" = " + calcResult);
					
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	
	return returnable;
	}


}
