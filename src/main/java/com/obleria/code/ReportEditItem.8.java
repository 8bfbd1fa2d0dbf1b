package com.obleria.code;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AbsListView;
import android.widget.ListView;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItemHeader;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.TextPair;
import com.obleria.utility.ut_Dictionary;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements AbsListView.OnScrollListener {
	ListView lv_mainItemList;
	int ReportID, questionItemPosition;
	byte photoPrompt, aLPrompt;
	public String ReportTitle, ItemRef;
	public short categoryNumber, sectionNumber;

	private class DictionaryItem extends CalcItem
	{
		public DictionaryItem(int itemID, int itemType, String subQuestionContent, int itemPosition, boolean hidden, TextPair[] options, Condition[] conditions, String answer, String flagColour, int subquestionPosition)
		{
			super(itemID, itemType, subQuestionContent, itemPosition, hidden, options, conditions, answer, flagColour, subquestionPosition);
			// Loading on construction means dictionary is never null. setDictionary reloads it by
			// name.
			dictionary = new ut_Dictionary(ReportEditItem.this);
			dictionary.loadDictionary("");
		}

		String[] dictionaryValues;
		String dictionaryKey;
		public ut_Dictionary dictionary;
		public boolean dictionaryEnabled = true;

		public void setDictionary(String dictionaryName)
		{
			dictionary.loadDictionary(dictionaryName);
			// A "#Specific#" dictionary turns lookups off. A null name keeps them on.
			if (dictionary.DictionaryName != null)
				dictionaryEnabled = !dictionary.DictionaryName.equals("#Specific#");
			else dictionaryEnabled = true;
		}
	}


	class MultiChoiceItem extends MultiOptionQuestion
	{
		public MultiChoiceItem(int itemID, int itemType, String subQuestionContent, boolean hidden, TextPair[] options, Condition[] conditions, String[] choices, String subQuestionXML, String flagColour, int subquestionPosition)
		{
			// Item position is always 27, whatever the caller passes.
			super(itemID, itemType, subQuestionContent, 27, hidden, options, conditions, choices, flagColour, subquestionPosition);
			label = subQuestionXML;
		}
		String label;
	}

	private class EquationItem extends CalcItem
	{
		public EquationItem(int itemID, int itemType, String subQuestionContent, int itemPosition, boolean hidden, TextPair[] options, Condition[] conditions, String answer, String equation, String flagColour, int subquestionPosition)
		{
			super(itemID, itemType, subQuestionContent, itemPosition, hidden, options, conditions, answer, flagColour, subquestionPosition);
			this.equation = equation;
		}

		String equation;
		ArrayList<GroupedCalcInput> calcInputs;
	}

	private class CalcItem extends QuestionItem
	{
		public CalcItem(int itemID, int itemType, String subQuestionContent, int itemPosition, boolean hidden, TextPair[] options, Condition[] conditions, String answer, String flagColour, int subquestionPosition)
		{
			super(itemID, itemType, subQuestionContent, itemPosition, hidden, options, conditions, flagColour, subquestionPosition);
			// The field initializer runs before this line, so the constructor's answer replaces
			// "-1".
			this.answer = answer;
		}
		public String answer = "-1";
	}

	// value is compared with the answer, label is an optional equation to compare instead, and
	// groups lists the items to change.
	class Condition
	{
		String label = null;
		String value = null;
		AffectedItem[] groups;

		private Condition() {}
	}

	class AffectedItem
	{
		/**
		 * position.first is the addressing mode (Relative, RelativeEmbeddedQuestion, Question,
		 * RelativeGlobal), and position.second is its argument.
		 */
		TextPair position = null;
		TextPair[] options;
	}

	// Each condition is checked against the subquestion's answer, or against its calculated label.
	// In the normal pass, matches change in-memory list items and activity prompt flags. With
	// justPrompts, matches are written to the database or create and delete generated questions
	// instead.
	public void processConditions(int subquestionIndex, Condition[] conditions, boolean justPrompts)
	{
		if (conditions != null)
		{
			boolean fromEquality = false;
			for (int i = 0; i < conditions.length; i++)
			{
				String labelValue = null;

				if (conditions[i].label != null && conditions[i].label.length() > 0)
				{
					Object[] calcEqu = prepareEquation(subquestionIndex, conditions[i].label, null);
					//CALCULATE THE TARGET VALUE
					if (calcEqu[0] != null && !((String)calcEqu[0]).equals("") && calcEqu[1] != null)
						labelValue = processEquation((String)calcEqu[0], (ArrayList<GroupedCalcInput>)calcEqu[1]);
				}
				//IF CALCULATED OR THE CURRENT SUBQUESTION'S VALUE MATCHES THE DESIRED LABEL OR LAST UPDATED VALUE
				if ((conditions[i].value.equals(SubQuestionContents.get(subquestionIndex)) && conditions[i].label == null) || (labelValue != null && conditions[i].value.equals(labelValue)) )
				{
					for (int a = 0; a < conditions[i].groups.length; a++)
					{
						if (!justPrompts)
						{
							if (conditions[i].groups[a].position.first.equals("Relative") || conditions[i].groups[a].position.first.equals("RelativeEmbeddedQuestion"))
							{
								int position = Integer.parseInt(conditions[i].groups[a].position.second);
								if (conditions[i].groups[a].position.first.equals("RelativeEmbeddedQuestion"))
								{
									// For embedded questions, the relative position is counted
									// within the current row of fieldCount fields. For example,
									// fieldCount 4, subquestionIndex 9 and relative position 1
									// give row 2 and target 9. fieldCount must be non-zero.
									short row = (short)(subquestionIndex / fieldCount);
									if (row > -1)
										position += fieldCount * row;
								}
								if (List.size() > position)
								{
									//FOR EACH OPTION
									for (int b = 0; b < conditions[i].groups[a].options.length; b++)
									{
										if (List.get(position).options != null)
										{
											for (int c = 0; c < List.get(position).options.length; c++)
											{
												// GeneratedCreated options are skipped here and
												// handled only in the justPrompts pass.
												if (!conditions[i].groups[a].options[b].first.equals("GeneratedCreated") && List.get(position).options[c].first.equals(conditions[i].groups[a].options[b].first))
												{
													//MATCHED OPTION FOUND
													List.get(position).options[c].second = conditions[i].groups[a].options[b].second;

													// Only an exact, case-sensitive "true" hides the
													// item. IsManSQ and IsManQ accept any case.
													if (conditions[i].groups[a].options[b].first.equals("Hidden"))
														List.get(position).hidden = conditions[i].groups[a].options[b].second.equals("true");
													else if (conditions[i].groups[a].options[b].first.equals("Answer"))
													{
														//PUWER CASE
														if (ReportTitle.equals("PUWER RISK ASSESSMENT V2") && (List.get(subquestionIndex).itemType == 31))
														{
															double answer = Float.parseFloat(SubQuestionContents.get(subquestionIndex));
															// Only scores in 1–3, 4–5, 6–12, 15–16 and 20–25 set
															// the target's text. Any other score, such as 13, 14
															// or 17–19, leaves it unchanged. A non-numeric
															// answer throws while parsing.
															if (answer >= 1 && answer <= 3)//
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br>" +
																			"No additional control measures required. Current controls suitable and sufficient to reduce the risk to adequately controlled. Good practice would be to record the assessment and share findings with operators.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Risk level acceptable and no further action is required of the PUWER project assessors (NDC). The RM Project Manager will consider if any additional controls are necessary, for example visual aids.<br>");
															else if (answer >= 4 && answer <= 5)
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br><br>" +
																			"Some additional controls would be beneficial to further reduce the risk. Consideration may be given to a more cost-effective solution or improvement that imposes no additional cost burden. Monitoring is required to ensure that the controls are maintained.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Risk level tolerable and no further action is required of the PUWER project assessors (NDC). The RM Project Manager will consider if any additional controls are necessary, for example safe working instructions &/or visual aids<br>");
															else if (answer >= 6 && answer <= 12)
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br><br>" +
																			"Efforts should be made to reduce the risk, although the costs of prevention should be carefully measured within a cost/benefit analysis to ensure the control is appropriate. Risk reduction measures should be implemented within a defined time period. Where the risk level is associated with Serious and Significant Injuries consequences, further task assessment and/or task redesign may be necessary to achieve suitable control measures.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Further actions are required by the PUWER project assessors (NDC) to identify and implement (where applicable by risk assessment) appropriate work(s)/action(s) to reduce the risk to a tolerable level or below.<br>");
															else if (answer >= 15 && answer <= 16)
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br><br>" +
																			"Task should be prohibited until the risk has been reduced. Resources may have to be allocated to redesign the task in order to reduce the risk. Where the task is already in progress, it should be stopped when it is safe to do so.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Prevent task until appropriate remedial work(s)/action(s) are identified and implemented to reduce the risk to a tolerable level or below.<br>");
															else if (answer >= 20 && answer <= 25)
																SubQuestionContents.set(position, conditions[i].groups[a].options[b].second + "<br><b>Control action and timescale (nominally from BS8800)</b><br><br>" +
																			"Task should be prohibited. If it is not possible to reduce the risk, even with unlimited resources, the work has to remain prohibited. Alternative solutions should be found that avoid the need to complete the origional task.<br><br>" +
																			"<br><b>Action under PUWER Risk Assessment Programme</b><br><br>Prevent task until appropriate remedial work(s)/action(s) are identified and implemented (including, where appropriate, replacement of equipment or the implementation of an alternative solution) to reduce the risk to a tolerable level or below.<br>");
														}
														else
														{
															String changeVal = conditions[i].groups[a].options[b].second;
															if (changeVal.equals("#this#"))
															{
																changeVal = SubQuestionContents.get(subquestionIndex);
															}
															else if (changeVal.equals("#SectionNumber#"))
															{
																changeVal = String.valueOf(sectionNumber);
															}
															else if (changeVal.contains("#Answer"))// RETRIEVE THE ANSWER OF ANOTHER SUBQUESTION
															{
																// A tag such as "#Answer|5#" loses its first and
																// last characters and is split on '|'. That gives
																// cmds ["5"], and the tag is replaced by the answer
																// of subquestion 5. "Empty" becomes "". A comma list
																// of several indexes leaves the tag text unchanged.
																String[] tagCode = changeVal.substring(1, changeVal.length() - 1).split("[|]");
																if (tagCode.length > 1)
																{
																	String[] cmds = tagCode[1].split("[,]");
																	if (cmds.length == 1)//SINGLE VALUE
																	{
																		if (!SubQuestionContents.get(Integer.parseInt(cmds[0])).equals("Empty"))
																			changeVal = SubQuestionContents.get(Integer.parseInt(cmds[0]));
																		else changeVal = "";
																	}
																}
															}
															else if (changeVal.contains("#(")) // Perform calculations
															{
																// The leading '#' is removed before preparing the
																// equation. When there is no equation or there are
																// no inputs, the result is "0".
																Object[] calcEqu = prepareEquation(position, changeVal.substring(1), null);
																if (calcEqu[0] != null && !((String)calcEqu[0]).equals("") && calcEqu[1] != null && ((ArrayList<GroupedCalcInput>)calcEqu[1]).size() > 0)
																	changeVal = processEquation((String)calcEqu[0], (ArrayList<GroupedCalcInput>)calcEqu[1]);
																else changeVal = "0";
															}
															else if (changeVal.equals("#DateTime#"))
															{
																// Local time in 24-hour format.
																changeVal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
															}
															//NORMAL CASES
															List.get(position).options[c].second = changeVal;
															SubQuestionContents.set(position, changeVal);
														}
													}
													else if (conditions[i].groups[a].options[b].first.equals("MultiChoices"))
													{
														((MultiChoiceItem)List.get(position)).choices = fieldOptionsExtractor(conditions[i].groups[a].options[b].second, (byte)3, null);
													}
													else if (conditions[i].groups[a].options[b].first.equals("FieldOptions"))
													{
														if (List.get(position) instanceof EquationItem)
														{
															String fieldOptions = conditions[i].groups[a].options[b].second;
															// The FieldOptions value has the form
															// "#answer#equation". For example, "#0#(a+b)" sets
															// answer "0" and equation "(a+b)". A second '#' is
															// required for the substring to succeed.
															String answer = fieldOptions.substring(1, fieldOptions.indexOf("#", 1));
															((EquationItem)List.get(position)).answer = answer;
															fieldOptions = fieldOptions.substring(fieldOptions.indexOf("#", 1) + 1);
															Object[] calcEqu = prepareEquation(position, fieldOptions, null);
															((EquationItem)List.get(position)).equation = (String)calcEqu[0];
															if (calcEqu[1] != null)
																((EquationItem)List.get(position)).calcInputs = (ArrayList<GroupedCalcInput>)calcEqu[1];
														}
													}
													else if (conditions[i].groups[a].options[b].first.equals("IsManSQ"))
													{
														if (conditions[i].groups[a].options[b].second.toLowerCase().equals("true"))
														{
															//Is it already in the list?
															boolean shouldntAdd = false;
															// MQSQs holds one-element arrays keyed by list
															// position. A position is added only if it is not
															// already present.
															for (int m = 0; m < MQSQs.size(); m++)
															{
																if (MQSQs.get(m)[0] == (short)position)
																{
																	shouldntAdd = true;
																	break;
																}
															}
															if (!shouldntAdd)
															{
																MQSQs.add(new short[]{(short)position});
															}
														}
														else
														{
															//Remove it from the list
															for (int m = 0; m < MQSQs.size(); m++)
															{
																if (MQSQs.get(m)[0] == (short)position)
																{
																	MQSQs.remove(m);
																}
															}
														}
													}
													else if (conditions[i].groups[a].options[b].first.equals("ActionLogPrompt"))
														aLPrompt = Byte.parseByte(conditions[i].groups[a].options[b].second);

													// Any applied option marks the list as changed,
													// which leads to the single notify at the end.
													fromEquality = true;
													//ONLY ONE MATCHING OPTION IS NEEDED, BREAK THE OPTION LOOP
													break;
												}
											}
										}
									}
								}
							}
							else if (conditions[i].groups[a].position.first.equals("Question"))
							{
								// "#this#" targets the current question. The prompt values are
								// parsed as bytes, so they must lie within -128..127.
								if (conditions[i].groups[a].position.second.equals("#this#"))
								{
									for (int b = 0; b < conditions[i].groups[a].options.length; b++)
									{
										if (conditions[i].groups[a].options[b].first.equals("PhotoPrompt"))
											photoPrompt = Byte.parseByte(conditions[i].groups[a].options[b].second);
										else if (conditions[i].groups[a].options[b].first.equals("ActionLogPrompt"))
											aLPrompt = Byte.parseByte(conditions[i].groups[a].options[b].second);
										else if (conditions[i].groups[a].options[b].first.equals("IsManQ"))
											isManQ = conditions[i].groups[a].options[b].second.toLowerCase().equals("true");
										else if (conditions[i].groups[a].options[b].first.equals("ManByQ"))
											manByQuestion = conditions[i].groups[a].options[b].second.toLowerCase().equals("true");
									}
								}
							}
						}
						else
						{
							// In the justPrompts pass, Question and RelativeGlobal targets are
							// written straight to the database rather than to List.
							if (conditions[i].groups[a].position.first.equals("Question") || conditions[i].groups[a].position.first.equals("RelativeGlobal"))
							{
								String fromTable = "ReportItemHeader", whereClause = "";
								ArrayList<String> whereArgs = new ArrayList<String>();
								ContentValues cv = new ContentValues();
								SQLiteDatabase db;
								//DECONSTRUCT THE NAVIGATION
								String[] positionSteps = conditions[i].groups[a].position.second.split(",");
								if (conditions[i].groups[a].position.first.equals("RelativeGlobal"))
								{
									//CATEGORY, SECTION, POSITION, OFFSET

									//FOR EACH OPTION
									//STRING CHECK TO FIND 'ANSWER'
									Calendar cal = null;
									for (int b = 0; b < conditions[i].groups[a].options.length; b++)
									{
										if (conditions[i].groups[a].options[b].first.equals("Answer"))
										{
											String changeVal = conditions[i].groups[a].options[b].second.replace("'", "''");
											if (changeVal.equals("#this#"))
											{
												changeVal = SubQuestionContents.get(subquestionIndex).replace("'", "''");
											}
											else if (changeVal.contains("#Answer"))// RETRIEVE THE ANSWER OF ANOTHER SUBQUESTION
											{
												String[] tagCode = changeVal.substring(1, changeVal.length() - 1).split("[|]");
												if (tagCode.length > 1)
												{
													String[] cmds = tagCode[1].split("[,]");
													if (cmds.length == 1)//SINGLE VALUE
													{
														if (!SubQuestionContents.get(Integer.parseInt(cmds[0])).equals("Empty"))
															changeVal = SubQuestionContents.get(Integer.parseInt(cmds[0]));
														else changeVal = "";
													}
												}
											}
											else if (changeVal.contains("#(")) // Perform calculations
											{
												// Position 0 is passed because a global target has
												// no entry in List.
												Object[] calcEqu = prepareEquation(0, changeVal.substring(1), null);
												if (calcEqu[0] != null && !((String)calcEqu[0]).equals("") && calcEqu[1] != null && ((ArrayList<GroupedCalcInput>)calcEqu[1]).size() > 0)
													changeVal = processEquation((String)calcEqu[0], (ArrayList<GroupedCalcInput>)calcEqu[1]);
												else changeVal = "0";
											}
											else if (changeVal.equals("#DateTime#"))
											{
												changeVal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
											}
											cv.put("FieldAnswer", changeVal);
										}
										else if (conditions[i].groups[a].options[b].first.equals("FieldOptions"))
										{
											cv.put("FieldOptions", conditions[i].groups[a].options[b].second);
										}
										else
										{
											//LOAD THE RELEVANT REPORTITEM AND REPLACE THE MATCHING PROPERTY
											db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
											// At least four steps are needed here: category,
											// section, position and offset, in that order.
											Cursor data = db.rawQuery("SELECT SubQuestionXML FROM ReportItem INNER JOIN ReportItemHeader ON ReportItem.ReportID = ReportItemHeader.ReportID AND ReportItem.ItemID = ReportItemHeader.ItemID WHERE ReportItem.ReportID = ? AND CategoryNumber = ? AND SectionNumber = ? AND ItemPosition = ? LIMIT 1 OFFSET ?",
													new String[]{String.valueOf(ReportID), positionSteps[0], positionSteps[1], positionSteps[2], positionSteps[3]});
											String xML = null;
											if (data.moveToFirst())
											{
												xML = data.getString(0);
											}
											data.close();
											db.close();
											if (xML != null)
											{
												try
												{
													DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
													factory.setExpandEntityReferences(false);
													DocumentBuilder builder = factory.newDocumentBuilder();
													Document doc = builder.parse(new ByteArrayInputStream(xML.getBytes()));
													NodeList properties;
													if (doc.getElementsByTagName("Properties").getLength() > 0)
													{
														if (doc.getElementsByTagName("Properties").item(0).getChildNodes().getLength() > 0)
															properties = doc.getElementsByTagName("Properties").item(0).getChildNodes();
														else properties = null;
													}
													else properties = null;

													if (properties != null)
													{
														//FIRST PASS TO ACQUIRE INITIAL DATE
														SimpleDateFormat format;
														format = new SimpleDateFormat("dd/MM/yyyy");
														for (int c = 0; c < properties.getLength(); c++)
														{
															if (cal == null && properties.item(c).getAttributes().item(0).getNodeValue().equals("StartDate") && properties.item(c).getTextContent().length() > 0)
															{
																cal = Calendar.getInstance();
																cal.setTime(format.parse(properties.item(c).getTextContent()));
																break;
															}
														}
														if (conditions[i].groups[a].options[b].first.equals("StartDate"))
														{
															for (int c = 0; c < properties.getLength(); c++)
															{
																if (properties.item(c).getAttributes().item(0).getNodeValue().equals("StartDate"))
																{
																	String changeVal = conditions[i].groups[a].options[b].second;
																	if (changeVal.equals("#this#"))
																	{
																		changeVal = SubQuestionContents.get(subquestionIndex);
																	}
																	else if (changeVal.equals("#DateTime#"))
																	{
																		changeVal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
																	}
																	properties.item(c).setTextContent(changeVal);
																	// SERIALIZE THE DOCUMENT
																	TransformerFactory transformerFactory = TransformerFactory.newInstance();
																	Transformer transformer = transformerFactory.newTransformer();
																	// The serialized text carries no XML declaration, so
																	// it can be compared with the stored XML and saved
																	// in the same form.
																	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
																	StringWriter writer = new StringWriter();
																	transformer.transform(new DOMSource(doc), new StreamResult(writer));
																	String doc1toString = writer.toString();
																	// The XML column is updated only when the serialized
																	// document differs from what was read.
																	if (doc1toString != null && !xML.equals(doc1toString))
																	{
																		//UPDATE THE REPORT
																		cv.put("SubQuestionXML", doc1toString);
																	}
																	break;
																}
															}
														}
														else if (conditions[i].groups[a].options[b].first.equals("AddDay") || conditions[i].groups[a].options[b].first.equals("AddYear"))
														{
															//SECOND PASS TO UPDATE DATE
															if (cal == null)
																cal = Calendar.getInstance();
															if (conditions[i].groups[a].options[b].first.equals("AddDay"))
																cal.add(Calendar.DATE, Integer.parseInt(conditions[i].groups[a].options[b].second));
															else if (conditions[i].groups[a].options[b].first.equals("AddYear"))
																cal.add(Calendar.YEAR, Integer.parseInt(conditions[i].groups[a].options[b].second));
															// FieldAnswer is written as a date without time. It
															// replaces any value put by an earlier Answer option
															// in the same group, because ContentValues keeps the
															// last put.
															cv.put("FieldAnswer", format.format(cal.getTime()));
														}
														else
														{
															for (int c = 0; c < properties.getLength(); c++)
															{
																if (properties.item(c).getAttributes().item(0).getNodeValue().equals(conditions[i].groups[a].options[b].first))
																{
																	properties.item(c).setTextContent(conditions[i].groups[a].options[b].second);
																	// SERIALIZE THE DOCUMENT
																	TransformerFactory transformerFactory = TransformerFactory.newInstance();
																	Transformer transformer = transformerFactory.newTransformer();
																	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
																	StringWriter writer = new StringWriter();
																	transformer.transform(new DOMSource(doc), new StreamResult(writer));
																	String doc1toString = writer.toString();
																	if (doc1toString != null && !xML.equals(doc1toString))
																	{
																		//UPDATE THE REPORT
																		cv.put("SubQuestionXML", doc1toString);
																	}
																	break;
																}
															}
														}
													}
												}
												catch (Exception ex)
												{
													ex.printStackTrace();
												}
											}
										}
									}
									// The navigation is read from the end: the last step is the
									// row offset, then position, section, and category. For
									// example, "2,#this#,#thisPosition#+1,0" with
									// questionItemPosition 5 and sectionNumber 3 gives category 2,
									// section 3, position 6 and offset 0. With fewer steps, the
									// leading parts stay null and are left out of the WHERE
									// clause.
									int persSteps = positionSteps.length - 1;
									//CHECK FOR OTHER REFERENCING TYPES
									String offset = null, position = null, sectionNumber = null, categoryNumber = null;
									for (int b = persSteps; b > -1; b--)
									{
										if (offset == null)
											offset = positionSteps[b];
										else if (position == null)
										{
											// CHECK FOR RELATIVE POSITIONING
											if (positionSteps[b].startsWith("#thisPosition#"))
											{
												int thisPosition = questionItemPosition;
												// '+' is checked before '-', and only the text after
												// the first sign is parsed. So "#thisPosition#-2"
												// moves back 2, and "#thisPosition#+3" moves forward
												// 3.
												if (positionSteps[b].contains("+"))
												{
													int startPosition = positionSteps[b].indexOf('+') + 1;
													thisPosition += Integer.parseInt(positionSteps[b].substring(startPosition, positionSteps[b].length()).trim());
												}
												else if (positionSteps[b].contains("-"))
												{
													int startPosition = positionSteps[b].indexOf('-') + 1;
													thisPosition -= Integer.parseInt(positionSteps[b].substring(startPosition, positionSteps[b].length()).trim());
												}
												position = String.valueOf(thisPosition);
											}
											else position = positionSteps[b];
										}
										else if (sectionNumber == null)
										{
											//IS THIS?
											if (positionSteps[b].equals("#this#"))
												positionSteps[b] = String.valueOf(this.sectionNumber);
											sectionNumber = positionSteps[b];
										}
										else if (categoryNumber == null)
										{
											//IS THIS?
											if (positionSteps[b].equals("#this#"))
												positionSteps[b] = String.valueOf(this.categoryNumber);
											categoryNumber = positionSteps[b];
										}
									}
									// Placeholders appear in the order category, section,
									// position, offset, and whereArgs below is filled in that same
									// order. Keep the two in step. The offset picks the Nth
									// matching row, counting from 0.
									whereClause = "ReportItemID = ( SELECT ReportItemID FROM reportitemheader INNER JOIN reportitem ON reportitem.ReportID = reportitemheader.ReportID AND reportitem.ItemID = reportitemheader.ItemID " +
											"WHERE reportitemheader.ReportID = " + String.valueOf(ReportID) +
											" AND " + (categoryNumber != null ? "CategoryNumber = ?" : "") +
											(sectionNumber != null ? (categoryNumber != null ? " AND" : "") + " SectionNumber = ?" : "") +
											(position != null ? (sectionNumber != null ? " AND" : "") + " ItemPosition = ?" : "") +
											" LIMIT 1 OFFSET ?)";
									if (categoryNumber != null)
										whereArgs.add(categoryNumber);
									if (sectionNumber != null)
										whereArgs.add(sectionNumber);
									if (position != null)
										whereArgs.add(position);
									whereArgs.add(offset);
									// Global targets update ReportItem, matched through the header
									// join. Question targets stay on ReportItemHeader.
									fromTable = "ReportItem";
								}
								else if (conditions[i].groups[a].position.first.equals("Question"))
								{
									for (int b = 0; b < conditions[i].groups[a].options.length; b++)
									{
										if (conditions[i].groups[a].options[b].first.equals("PhotoPrompt"))
											cv.put("PhotoPrompt", conditions[i].groups[a].options[b].second.equals("true") ? "1" : "0");
										else if (conditions[i].groups[a].options[b].first.equals("IsConditional"))
										{
											// Any IsConditional option sets this flag, whatever
											// its value.
											HasSectionOptions = true;
											cv.put("IsConditional", conditions[i].groups[a].options[b].second.equals("true") ? "1" : "0");
										}
									}
									//POSITION, SECTION AND CATEGORY, READ FROM THE END
									String position = null, categoryNumber = null, sectionNumber = null;
									// Question navigation has no offset, so the last step is the
									// position.
									for (int b = positionSteps.length - 1; b > -1; b--)
									{
										if (position == null)
										{
											// CHECK FOR RELATIVE POSITIONING
											if (positionSteps[b].startsWith("#thisPosition#"))
											{
												int thisPosition = questionItemPosition;
												if (positionSteps[b].contains("+"))
												{
													int startPosition = positionSteps[b].indexOf('+') + 1;
													thisPosition += Integer.parseInt(positionSteps[b].substring(startPosition, positionSteps[b].length()).trim());
												}
												else if (positionSteps[b].contains("-"))
												{
													int startPosition = positionSteps[b].indexOf('-') + 1;
													thisPosition -= Integer.parseInt(positionSteps[b].substring(startPosition, positionSteps[b].length()).trim());
												}
												position = String.valueOf(thisPosition);
											}
											else position = positionSteps[b];
										}
										else if (sectionNumber == null)
										{
											//IS THIS?
											if (positionSteps[b].equals("#this#"))
												positionSteps[b] = String.valueOf(this.sectionNumber);
											sectionNumber = positionSteps[b];
										}
										else if (categoryNumber == null)
										{
											//IS THIS?
											if (positionSteps[b].equals("#this#"))
												positionSteps[b] = String.valueOf(this.categoryNumber);
											categoryNumber = positionSteps[b];
										}
									}
									// split always returns at least one element, so position is
									// set. "#this#" targets the current item by its ItemID.
									if (!position.equals("#this#"))
									{
										whereClause = "ReportID = " + String.valueOf(ReportID) +
												(categoryNumber != null ? " AND CategoryNumber = ?" : "") +
												(sectionNumber != null ? " AND SectionNumber = ?" : "") +
												" AND ItemPosition = ?";
										if (categoryNumber != null)
											whereArgs.add(categoryNumber);
										if (sectionNumber != null)
											whereArgs.add(sectionNumber);
										whereArgs.add(position);
									}
									else whereClause = "ReportID = " + String.valueOf(ReportID) + " AND ItemID = " + ItemID;
								}
								// No database write happens when no option produced a column
								// value.
								if (cv.size() > 0)
								{
									//UPDATE THE DATABASE
									db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
									db.update(fromTable, cv, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
									db.close();
								}
							}
							else if (conditions[i].groups[a].position.first.equals("Relative"))
							{
								int position = Integer.parseInt(conditions[i].groups[a].position.second);
								if (List.size() > position)
								{
									// A generated-question holder has itemType 41, more than one
									// option, and the GeneratedCreated flag as options[0].
									if (List.get(position).itemType == 41 && List.get(position).options.length > 1 && List.get(position).options[0].first.equals("GeneratedCreated"))
									{
										//FOR EACH OPTION
										for (int b = 0; b < conditions[i].groups[a].options.length; b++)
										{
											//CREATE THE GENERATED QUESTION
											if (conditions[i].groups[a].options[b].first.equals("GeneratedCreated") && conditions[i].groups[a].options[b].second.toLowerCase().equals("true"))
											{
												// Category and section numbers are looked for in the
												// target's options, starting at index b+1. The scan
												// stops once both are non-zero or the options run
												// out, so a stored 0 counts as not found.
												int n = b + 1;
												int catNo = 0, secNo = 0;
												boolean searching = true;
												while (searching)
												{
													if (catNo != 0 && secNo != 0)
														searching = false;
													else
													{
														if (n < List.get(position).options.length)
														{
															if (List.get(position).options[n].first.equals("GeneratedCategoryNumber"))
																catNo = Integer.parseInt(List.get(position).options[n].second);
															else if (List.get(position).options[n].first.equals("GeneratedSectionNumber"))
																secNo = Integer.parseInt(List.get(position).options[n].second);
															n++;
														}
														else searching = false;
													}
												}

												int candidate;
												// The holder's answer stores the generated ItemID.
												// When it is empty, the next ItemID is the report's
												// highest plus one, or 1 when the report has none.
												// That value is saved back so later runs reuse it.
												// If the query failed, the value is -1.
												if (SubQuestionContents.get(position) != null && !SubQuestionContents.get(position).equals("Empty") && SubQuestionContents.get(position).length() > 0)
												{
													candidate = Integer.parseInt(SubQuestionContents.get(position));
												}
												else
												{
													List<ReportItemHeader> maxItemID = null;
													try
													{
														Dao<ReportItemHeader, Object> itemDao = getHelper().getReportItemHeaderDao();
														QueryBuilder<ReportItemHeader, Object> qb = itemDao.queryBuilder();
														Where<ReportItemHeader, Object> w = qb.where();
														w.eq("ReportID", ReportID);
														qb.orderBy("ItemID", false);
														qb.limit((long) 1);
														PreparedQuery<ReportItemHeader> pq = qb.prepare();
														maxItemID = itemDao.query(pq);
													}
													catch (SQLException ex)
													{
														ex.printStackTrace();
														new ErrorDialog(ReportEditItem.this, ex.toString());
													}
													catch (Exception ex)
													{
														ex.printStackTrace();
														new ErrorDialog(ReportEditItem.this, ex.toString());
													}
													if (maxItemID != null)
													{
														if (maxItemID.size() == 0)
															candidate = 1;
														else candidate = maxItemID.get(0).ItemID + 1;
														//Assign to value
														SubQuestionContents.set(position, String.valueOf(candidate));
													}
													else candidate = -1;
												}
												// This snapshot is taken after the new ItemID may
												// have been written into SubQuestionContents, so the
												// generated question sees it.
												String[] answers = new String[SubQuestionContents.size()];
												SubQuestionContents.toArray(answers);
												List<ReportItemHeader> maxItemPosition;
												maxItemPosition = null;
												try
												{
													Dao<ReportItemHeader, Object> itemDao = getHelper().getReportItemHeaderDao();
													QueryBuilder<ReportItemHeader, Object> qb = itemDao.queryBuilder();
													Where<ReportItemHeader, Object> w = qb.where();
													w.eq("ReportID", ReportID).and().eq("CategoryNumber", catNo).and().eq("SectionNumber", secNo);
													qb.orderBy("ItemPosition", false);
													qb.limit((long) 1);
													PreparedQuery<ReportItemHeader> pq = qb.prepare();
													maxItemPosition = itemDao.query(pq);
												}
												catch (SQLException ex)
												{
													ex.printStackTrace();
													new ErrorDialog(ReportEditItem.this, ex.toString());
												}
												catch (Exception ex)
												{
													ex.printStackTrace();
													new ErrorDialog(ReportEditItem.this, ex.toString());
												}
												// The new question goes after the highest
												// ItemPosition in the chosen category and section,
												// or at 1 when that section has no items.
												int mIP;
												if (maxItemPosition != null && maxItemPosition.size() > 0)
													mIP = maxItemPosition.get(0).ItemPosition;
												else mIP = 0;
												//spawn a question into this position
												generateQuestion(ReportEditItem.this, ReportID, sectionNumber, candidate, mIP + 1, ItemRef, List.get(position).options, answers);
												break;
											}
											else if (conditions[i].groups[a].options[b].first.equals("GeneratedCreated") && conditions[i].groups[a].options[b].second.toLowerCase().equals("false") && List.get(position).options[0].second.toLowerCase().equals("true"))
											{
												SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
												db.delete("ReportItemHeader", "ReportID = ? AND ItemID = ?", new String[]{String.valueOf(ReportID), SubQuestionContents.get(position)});
												db.delete("ReportItem", "ReportID = ? AND ItemID = ?", new String[]{String.valueOf(ReportID), SubQuestionContents.get(position)});
												db.close();
												//Update subquestion
												List.get(position).options[0].second = "false";
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// The adapter is refreshed once, after all conditions, and only if the normal pass
			// changed something.
			if (!justPrompts && fromEquality)
			{
				// ONLY ONE NOTIFY, AFTER ALL CONDITIONS ARE EVALUATED
				((ReportEditItem.ItemAdapter)lv_mainItemList.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	int ItemID;
	boolean manByQuestion;
	boolean isManQ;
	ArrayList<String> SubQuestionContents;
	ArrayList<short[]> MQSQs;
	List<QuestionItem> List;
	short fieldCount;
	boolean HasSectionOptions;
}
