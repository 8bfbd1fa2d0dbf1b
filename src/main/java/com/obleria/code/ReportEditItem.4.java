package com.obleria.code;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.AbsListView;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.TextPair;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements AbsListView.OnScrollListener
{
	public String ReportTitle;

	// Question types
	static final int ASB = 2;
	static final int RTI = 22;
	static final int TBL = 27;
	static final int TCU = 31;
	static final int TNR = 34;
	static final int TPB = 35;
	static final int BUD = 42;

	// Serialized as an Affected element: position gives positionName and positionValue, and each
	// option becomes a Property.
	class AffectedItem
	{
		TextPair[] options;

		TextPair position = null;
	}

	class QuestionItem
	{
		/**
		 * Stays -1 unless set. Above zero it links this item to a parent answer; see saveItem.
		 */
		int sortOrder = -1;

		int reportItemId;

		int itemId;

		public String questionText;

		boolean hidden = false;

		int itemType;

		TextPair[] options;

		Condition[] conditions;

		String guidanceNotes;

		public QuestionItem()
		{
		}

		public QuestionItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden,
				TextPair[] options, Condition[] conditions, String guidanceNotes, int sortOrderInt)
		{
			this.reportItemId = reportItemId;
			this.itemId = itemId;
			this.questionText = questionText;
			this.itemType = itemType;
			this.hidden = hidden;
			this.options = options;
			this.conditions = conditions;
			this.guidanceNotes = guidanceNotes;
			this.sortOrder = sortOrderInt;
		}

	}

	private class ButtonItem extends QuestionItem
	{
		String answerText;

		public ButtonItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options,
				Condition[] conditions, String answerText, String guidanceNotes, int sortOrderInt)
		{
			// A ButtonItem always has type BUD. saveItem casts on that type.
			super(reportItemId, itemId, questionText, BUD, hidden, options, conditions, guidanceNotes, sortOrderInt);

			this.answerText = answerText;
		}
	}

	class MultiChoiceItem extends MultiOptionQuestion
	{
		String label;

		public MultiChoiceItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options,
				Condition[] conditions, String[] contentStrings, String label, String guidanceNotes, int sortOrderInt)
		{
			// A MultiChoiceItem always has type TBL. saveItem casts on that type.
			super(reportItemId, itemId, questionText, TBL, hidden, options, conditions, contentStrings, guidanceNotes,
					sortOrderInt);

			this.label = label;
		}
	}

	private class EquationItem extends CalcItem
	{
		ArrayList<GroupedCalcInput> calcInputs;

		String equation;

		public EquationItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden,
				TextPair[] options, Condition[] conditions, String guidanceNotes, String equation, String answerXML, int sortOrderInt)
		{
			super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, guidanceNotes, answerXML,
					sortOrderInt);

			this.equation = equation;
		}
	}

	boolean HasSectionOptions;

	//misc
	String ItemName;
	int ItemID;
	int ReportID;

	// Set during saveItem, from ManQ groups when ManQ is on, otherwise from saved answers.
	boolean bQuestionAnswered;

	//list
	List<QuestionItem> List;

	//sub questions
	ArrayList<String> SubQuestionContents;

	boolean isManQ;
	boolean manByQuestion;

	// Each entry is one ManQ group of List indexes. Index 0 is the cell processManQ matches on.
	ArrayList<short[]> MQSQs;

	private boolean saveItem(boolean showErrors)
	{

			// Parent answers are rebuilt from their sub questions below. ParentSubQPos is 1-based,
			// so clearing slot ParentSubQPos - 1 first stops a repeated save from appending the
			// same sub answers onto text already built by an earlier save.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);

			Cursor itemCursor = db.query(true, "reportitem", new String[]{"ParentSubQPos"}, "ReportID = ? AND ItemID = ? AND (ParentSubQPos " +
					"IS NOT NULL AND ParentSubQPos > 0 )", new String[] { String.valueOf(ReportID), String.valueOf(ItemID)}, null, null, null, null);

			// Remove previous entries where necessary
			while(itemCursor.moveToNext())
				if(itemCursor.getInt(0) > 0)
					SubQuestionContents.set((itemCursor.getInt(0) - 1), "");

			itemCursor.close();
			db.close();

		{
			// Append each sub question's answer to its parent question's answer
			for (int Loop = 0; Loop < SubQuestionContents.size(); Loop++)
			{
				// A sortOrder above zero marks a sub question whose parent answer sits at index
				// sortOrder - 1. A newline is added only when the next item is also a sub
				// question. For example, sub answers "A" and "B" under parent index 0 give "A\nB".
				// The loop is bounded by SubQuestionContents but indexes List, so both lists must
				// be at least the same length.
				if (List.get(Loop).sortOrder > 0)
				{
					String temp = SubQuestionContents.get(List.get(Loop).sortOrder - 1);
					if (temp.equals("Empty"))
						temp = "";

					String temp2 = SubQuestionContents.get(Loop);
					if (temp2.equals("Empty"))
						temp2 = "";
					SubQuestionContents.set(List.get(Loop).sortOrder - 1, temp + temp2
							+ (Loop + 1 < SubQuestionContents.size() ? (List.get(Loop + 1).sortOrder != 0 ? "\n" : "") : ""));
				}
			}
		}
		QuestionItem item;
		boolean bProcessItems = true;

		String answer;

		for (int Loop = 0; Loop < List.size(); Loop++)
		{
			// Everything from the first type 150 or ASB item onward is skipped for section options
			// and calculations. The later item loop stops only at 150, so an ASB item is still
			// saved there.
			if (List.get(Loop).itemType == 150 || List.get(Loop).itemType == ASB)
			{
				break;
			}

			// For this report, the answer is cut at the first "<br>" so only the text before it is
			// kept.
			if (ReportTitle.equals("PUWER RISK ASSESSMENT V2") && List.get(Loop).questionText.equals("Degree of Risk"))
			{
				int ArrowPos = SubQuestionContents.get(Loop).indexOf("<br>");
				if (ArrowPos > -1)
				{
					SubQuestionContents.set(Loop, SubQuestionContents.get(Loop).substring(0, ArrowPos));
				}
			}

			item = List.get(Loop);
			answer = SubQuestionContents.get(Loop);
			if(!ReportTitle.equals("Legionella Risk Assessment") && item.itemType == TBL)
			{
				// Outside the Legionella report, every TBL item must be a MultiChoiceItem or this
				// cast throws.
				MultiChoiceItem multiChoiceItem = (MultiChoiceItem) item;

				if(showErrors && answer != null && !answer.equals("Empty") && multiChoiceItem.label != null && multiChoiceItem.label.length() > 0)
				{
					// deal with section options ...
					HasSectionOptions = true;
					// The label is passed as the option source. Starting the task makes saveItem
					// return false.
					OptionsLoadTask optionsLoadTask = new OptionsLoadTask(answer, multiChoiceItem.label);
					optionsLoadTask.execute();
					bProcessItems = false;
				}
			}
			else if (item.itemType == BUD)
			{
				// Every BUD item must be a ButtonItem.
				ButtonItem buttonItem = (ButtonItem)item;

				if (showErrors && answer != null && !answer.equals("Empty") && !TextUtils.isEmpty(buttonItem.answerText))
				{
					// deal with section options ...
					HasSectionOptions = true;
					OptionsLoadTask optionsLoadTask = new OptionsLoadTask(answer, buttonItem.answerText);
					optionsLoadTask.execute();
					bProcessItems = false;
				}
			}
			else if ((item.itemType == TCU || item.itemType == TPB))
			{
				boolean isCalc = true;

				if (List.get(Loop).options != null)
				{
					for (int Loop2 = 0; Loop2 < List.get(Loop).options.length; Loop2++)
					{
						// An "Enabled" or "AutoCalc" option set to "false" turns off the
						// calculation. TPB results are calculated even when hidden.
						if ((List.get(Loop).options[Loop2].first.equals("Enabled") || List.get(Loop).options[Loop2].first
								.equals("AutoCalc")) && List.get(Loop).options[Loop2].second.equals("false"))
						{
							isCalc = false;
							break;
						}
					}
				}

				if (isCalc && (item.itemType == TPB || !item.hidden))
				{
					processCalcResult(Loop, processEquation(((EquationItem) List.get(Loop)).equation,
							((EquationItem) List.get(Loop)).calcInputs), showErrors);
				}
			}
		}

		//manQ check
		if (!ReportTitle.equals("Legionella Risk Assessment"))
		{
			//see if all questions manQ questions are answered
			if (isManQ && showErrors)
			{
				ArrayList<short[]> outstandingQuestions = new ArrayList<short[]>();
				short numUnanswered = 0;
				boolean bFullyAnswered;

				//go through all harvested manQ questions
				for (short Loop = 0; Loop < MQSQs.size(); Loop++)
				{
					short[] MQSQ = MQSQs.get(Loop);

					if (MQSQ != null)
					{
						bFullyAnswered = false;
						for (short Loop2 = 0; Loop2 < MQSQ.length; Loop2++)
						{
							// && binds tighter than ||, so a group member counts as answered when
							// any of these holds: it is a non-RTI item with non-empty content
							// other than "Empty"; it is an RTI item whose content is not "false";
							// or it is hidden. The counter therefore tallies satisfied groups, not
							// unanswered ones.
							if (SubQuestionContents.get(MQSQ[Loop2]) != null
									&& SubQuestionContents.get(MQSQ[Loop2]).length() > 0
									&& !SubQuestionContents.get(MQSQ[Loop2]).equals("Empty")
									&& List.get(MQSQ[Loop2]).itemType != RTI || List.get(MQSQ[Loop2]).itemType == RTI
									&& !SubQuestionContents.get(MQSQ[Loop2]).equals("false")
									|| List.get(MQSQ[Loop2]).hidden)
							{
								numUnanswered++;
								bFullyAnswered = true;
								break;
							}
						}

						if (!bFullyAnswered)
							outstandingQuestions.add(MQSQ);
					}
				}

				// Null group entries are skipped but still count in MQSQs.size(), so any null
				// entry leaves this false.
				bQuestionAnswered = numUnanswered == MQSQs.size();

				//write new info to xml
				//save
				saveManQ(bQuestionAnswered, (short) 0);

				//show result message
				if (manByQuestion && !bQuestionAnswered)
				{
					//show error
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Outstanding Questions");

					StringBuilder message = new StringBuilder();
					for (short Loop = 0; Loop < outstandingQuestions.size(); Loop++)
					{
						for (int Loop2 = 0; Loop2 < outstandingQuestions.get(Loop).length; Loop2++)
						{
							String label = List.get(outstandingQuestions.get(Loop)[Loop2]).questionText;
							if (label.length() == 0)
								label = ItemName;
							// Alternatives within one group are joined by " Or", and groups are
							// separated by blank lines. A question with empty text is shown by the
							// item name.
							message.append("\"" + label + "\"");
							if (Loop2 < outstandingQuestions.get(Loop).length - 1)
								message.append(" Or\n");
							else if (outstandingQuestions.get(Loop).length > 1)
								message.append("\n");
						}
						message.append("\n");
					}
					builder.setMessage("You need to answer the following questions before you can save:\n\n" + message.toString());
					builder.setNegativeButton("Close", null);
					builder.show();

					return false;
				}

			}
			else
			{
				//otherwise save as not answered
				saveManQ(false, (short) 0);
			}
		}

		//item loop
		for (int Loop = 0; Loop < List.size(); Loop++)
		{
			if (List.get(Loop).itemType == 150)
			{
				break;
			}

			item = List.get(Loop);
			//deal with options...
			if (List.get(Loop).options == null || List.get(Loop).options.length == 0)
			{
				List.get(Loop).options = new TextPair[1];
				List.get(Loop).options[0] = new TextPair();
				List.get(Loop).options[0].first = "Hidden";

				if (List.get(Loop).hidden)
				{
					List.get(Loop).options[0].second = "true";
				}
				else
				{
					List.get(Loop).options[0].second = "false";
				}
			}

			if ((List.get(Loop).options != null && List.get(Loop).options.length > 0)
					|| (List.get(Loop).conditions != null && List.get(Loop).conditions.length > 0))
			{
				try
				{
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

					Document xmlDoc = docBuilder.newDocument();

					Element root = xmlDoc.createElement("XML");
					xmlDoc.appendChild(root);

					// Conditions
					if (List.get(Loop).conditions != null)
					{
						Element conditionsRoot = xmlDoc.createElement("Conditions");

						root.appendChild(conditionsRoot);

						Element[] conditionEs = new Element[List.get(Loop).conditions.length];

						for (int LoopCond = 0; LoopCond < List.get(Loop).conditions.length; LoopCond++)
						{
							conditionEs[LoopCond] = xmlDoc.createElement("Condition");

							if (List.get(Loop).conditions[LoopCond].label != null)
								conditionEs[LoopCond].setAttribute("equation", List.get(Loop).conditions[LoopCond].label);
							conditionEs[LoopCond].setAttribute("value", List.get(Loop).conditions[LoopCond].value);

							conditionsRoot.appendChild(conditionEs[LoopCond]);

							Element[] affectedItemEs = new Element[List.get(Loop).conditions[LoopCond].groups.length];

							for (int LoopGroup = 0; LoopGroup < List.get(Loop).conditions[LoopCond].groups.length; LoopGroup++)
							{
								affectedItemEs[LoopGroup] = xmlDoc.createElement("Affected");

								affectedItemEs[LoopGroup].setAttribute("positionName",
										List.get(Loop).conditions[LoopCond].groups[LoopGroup].position.first);
								affectedItemEs[LoopGroup].setAttribute("positionValue",
										List.get(Loop).conditions[LoopCond].groups[LoopGroup].position.second);

								conditionEs[LoopCond].appendChild(affectedItemEs[LoopGroup]);

								Element[] propertyEs = new Element[List.get(Loop).conditions[LoopCond].groups[LoopGroup].options.length];

								for (int LoopOption = 0; LoopOption < List.get(Loop).conditions[LoopCond].groups[LoopGroup].options.length; LoopOption++)
								{
									propertyEs[LoopOption] = xmlDoc.createElement("Property");
									propertyEs[LoopOption].setAttribute("name",
											List.get(Loop).conditions[LoopCond].groups[LoopGroup].options[LoopOption].first);
									propertyEs[LoopOption].setTextContent(
											List.get(Loop).conditions[LoopCond].groups[LoopGroup].options[LoopOption].second);

									affectedItemEs[LoopGroup].appendChild(propertyEs[LoopOption]);
								}
							}
						}
					}

					// Options
					if (List.get(Loop).options != null)
					{
						Element itemPropertiesRoot = xmlDoc.createElement("Properties");

						root.appendChild(itemPropertiesRoot);

						Element[] propertyEs = new Element[List.get(Loop).options.length];

						for (int LoopOption = 0; LoopOption < List.get(Loop).options.length; LoopOption++)
						{
							propertyEs[LoopOption] = xmlDoc.createElement("Property");

							if (LoopOption < List.get(Loop).options.length)
							{
								propertyEs[LoopOption].setAttribute("name", List.get(Loop).options[LoopOption].first);
								// The Hidden property is written from the item's current hidden
								// flag, not from the stored option value.
								if (List.get(Loop).options[LoopOption].first.equals("Hidden"))
									propertyEs[LoopOption].setTextContent(List.get(Loop).hidden ? "true" : "false");
								else
									propertyEs[LoopOption].setTextContent(List.get(Loop).options[LoopOption].second);
							}

							itemPropertiesRoot.appendChild(propertyEs[LoopOption]);
						}
					}
					try
					{
						// Serialize the document to a string

						DOMSource domSource = new DOMSource(xmlDoc);
						StreamResult streamResult = new StreamResult(new ByteArrayOutputStream());

						TransformerFactory tf = TransformerFactory.newInstance();
						Transformer serializer = tf.newTransformer();
						// The XML declaration is omitted, so the stored column holds only the
						// <XML> element.
						serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
						try
						{
							serializer.transform(domSource, streamResult);

							byte[] bytes = ((ByteArrayOutputStream) streamResult.getOutputStream()).toByteArray();

							String xml = new String(bytes);

							try
							{
								Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
								UpdateBuilder<ReportItem, Object> updateBuilder = reportItemDao.updateBuilder();

								// set the criteria like you would a QueryBuilder
								updateBuilder.where().eq("ReportItemID", item.reportItemId);
								// update the value of your field(s)
								updateBuilder.updateColumnValue("SubQuestionXML", xml);

								PreparedUpdate<ReportItem> preparedUpdate = updateBuilder.prepare();

								reportItemDao.update(preparedUpdate);
							}
							catch (SQLException e)
							{
								e.printStackTrace();
								new ErrorDialog(ReportEditItem.this, e.toString());
							}
						}
						catch (TransformerException e)
						{
							e.printStackTrace();
						}
					}
					catch (TransformerConfigurationException e)
					{
						e.printStackTrace();
					}
					catch (TransformerFactoryConfigurationError e)
					{
						e.printStackTrace();
					}
				}
				catch (ParserConfigurationException e)
				{
					e.printStackTrace();
				}
			}
			//end options

			//NDC report special update
			if (ReportTitle.equals("NDC Compliance") && SubQuestionContents.size() == 15 && Loop == SubQuestionContents.size() - 1)
			{
				SubQuestionContents.set(12,
						!SubQuestionContents.get(13).equals("Empty") && Float.parseFloat(SubQuestionContents.get(13)) != 0.0f ?
								SubQuestionContents.get(10) : "0");

				try
				{
					Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
					UpdateBuilder<ReportItem, Object> updateBuilder = reportItemDao.updateBuilder();

					// set the criteria like you would a QueryBuilder
					updateBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID).and().eq("FieldName", "Applicable Default Score");
					// update the value of your field(s)
					updateBuilder.updateColumnValue("FieldAnswer", SubQuestionContents.get(12));

					PreparedUpdate<ReportItem> preparedUpdate = updateBuilder.prepare();

					reportItemDao.update(preparedUpdate);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					new ErrorDialog(ReportEditItem.this, e.toString());
				}
			}

			//Contents Special (All)
			answer = SubQuestionContents.get(Loop);
			if (answer != null && !answer.equals("Empty"))
			{
				//save answer
				try
				{
					Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
					QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
					queryBuilder.where().eq("ReportItemID", item.reportItemId);
					// get(0) throws if no row has this ReportItemID. Null and "Empty" answers are
					// never written, so the stored answer stays as it was.
					ReportItem reportItem = reportItemDao.query(queryBuilder.prepare()).get(0);
					reportItem.FieldAnswer = answer;

					reportItemDao.update(reportItem);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					new ErrorDialog(ReportEditItem.this, e.toString());
				}

				// When ManQ is off, any saved answer on an item that is neither TNR nor TPB marks
				// the item answered. Nothing in this loop resets the flag to false.
				if(!isManQ && (List.get(Loop).itemType != TNR && List.get(Loop).itemType != TPB))
				{
					bQuestionAnswered = true;
				}
			}
			//Special case
			else if(item.itemType == ASB)
			{
				// A photo question counts as answered only once at least one photo exists.
				bQuestionAnswered = getPhotosAmt() > 0;
			}
		}
		//now process all the conditions ...
		for (int Loop = 0; Loop < List.size(); Loop++)
		{
			boolean process;
			// Hidden items are skipped, except TPB items and items whose ForceProcess option is
			// "true". This loop covers the whole list, including items after type 150.
			if (!List.get(Loop).hidden || List.get(Loop).itemType == TPB)
			{
				process = true;
			}
			else
				process = false;

			if (List.get(Loop).options != null)
			{
				for (int Loop2 = 0; Loop2 < List.get(Loop).options.length; Loop2++)
				{
					if (List.get(Loop).options[Loop2].first.equals("ForceProcess") && List.get(Loop).options[Loop2].second.equals("true"))
					{
						process = true;
					}
				}
			}

			if (process)
			{
				processConditions(Loop, List.get(Loop).conditions, true);
			}
		}

		// Returns false when an OptionsLoadTask was started, so the caller should not treat the
		// save as finished.
		return bProcessItems;
	}

	// Checks only the ManQ group whose first cell is originCellPos. Returns false only when the
	// outstanding-questions dialog is shown. If no group starts at that cell, nothing is saved and
	// true is returned.
	final boolean processManQ(boolean showErrors, int originCellPos)
	{
		boolean popup = true;
		if (isManQ && showErrors)
		{
			short[] MQSQ = null;
			for (short LoopA = 0; LoopA < MQSQs.size(); LoopA++)
			{
				if (originCellPos == MQSQs.get(LoopA)[0])
				{
					MQSQ = MQSQs.get(LoopA);
					break;
				}
			}

			if (MQSQ != null)
			{
				short Loop2 = 0;
				//look for any question in the group that has content
				for (; Loop2 < MQSQ.length; Loop2++)
				{
					// Uses the same answered rule as saveItem, but here an empty string is
					// rejected explicitly.
					if ((SubQuestionContents.get(MQSQ[Loop2]) != null
							&& !SubQuestionContents.get(MQSQ[Loop2]).equals("") && !SubQuestionContents.get(MQSQ[Loop2]).equals("Empty")
							&& List.get(MQSQ[Loop2]).itemType != RTI) || (List.get(MQSQ[Loop2])
							.itemType == RTI && !SubQuestionContents.get(MQSQ[Loop2]).equals("false")) || List.get(MQSQ[Loop2]).hidden)
					{
						break;
					}
				}

				if (Loop2 < MQSQ.length)
				{
					//write new info to xml
					//save
					saveManQ(true, (short) 0);

					popup = true;
				}
				else
				{
					//save
					saveManQ(false, (short) 0);

					//show result message
					if (manByQuestion)
					{
						//show error
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Outstanding Questions");
						String message = "";

						for (Loop2 = 0; Loop2 < MQSQ.length; Loop2++)
							message = message + List.get(MQSQ[Loop2]).questionText + "\n";

						builder.setMessage("You need to answer at least one of the following questions before you can save:\n" + message);
						builder.setNegativeButton("Close", null);

						final AlertDialog dialog = builder.create();
						dialog.show();

						popup = false;
					}
				}
			}
		}
		else
		{
			//save
			saveManQ(true, (short) 0);
		}

		return popup;
	}

	// Writes <ManQ Enabled Answered ByQuestion><ManQSubQs> to ManQOptions for this report item. A
	// null MQSQs gives an empty ManQSubQs.
	private void saveManQ(boolean isAnswered, short GroupID)
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document manQXMLDoc = docBuilder.newDocument();

			Element manQ = manQXMLDoc.createElement("ManQ");
			manQ.setAttribute("Enabled", isManQ ? "True" : "False");
			manQ.setAttribute("Answered", isAnswered ? "True" : "False");
			manQ.setAttribute("ByQuestion", manByQuestion ? "True" : "False");
			manQXMLDoc.appendChild(manQ);

			Element manQSubQs = manQXMLDoc.createElement("ManQSubQs");
			List<Element> subQs = new ArrayList<Element>();
			if (MQSQs != null)
			{
				for (short LoopA = 0; LoopA < MQSQs.size(); LoopA++)
				{
					subQs.add(manQXMLDoc.createElement("ManQSubQ"));
					subQs.get(subQs.size() - 1).setAttribute("CellPos", Short.toString(MQSQs.get(LoopA)[0]));

					// Only members of multi-cell groups get a GroupID, and all of them share the
					// one passed in. For example, [[3],[5,6]] with GroupID 0 gives CellPos 3,
					// CellPos 5 GroupID 0, and CellPos 6 GroupID 0.
					if (MQSQs.get(LoopA).length > 1)
					{
						subQs.get(subQs.size() - 1).setAttribute("GroupID", Short.toString(GroupID));
						manQSubQs.appendChild(subQs.get(subQs.size() - 1));
						for (short LoopB = 1; LoopB < MQSQs.get(LoopA).length; LoopB++)
						{
							subQs.add(manQXMLDoc.createElement("ManQSubQ"));
							subQs.get(subQs.size() - 1).setAttribute("CellPos", Short.toString(MQSQs.get(LoopA)[LoopB]));
							subQs.get(subQs.size() - 1).setAttribute("GroupID", Short.toString(GroupID));
							manQSubQs.appendChild(subQs.get(subQs.size() - 1));
						}
					}
					else
					{
						manQSubQs.appendChild(subQs.get(subQs.size() - 1));
					}
				}
			}

			manQ.appendChild(manQSubQs);

			try
			{
				// Serialize the document to a string

				DOMSource domSource = new DOMSource(manQXMLDoc);
				StreamResult streamResult = new StreamResult(new ByteArrayOutputStream());

				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer serializer = tf.newTransformer();
				serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				try
				{
					serializer.transform(domSource, streamResult);

					byte[] bytes = ((ByteArrayOutputStream) streamResult.getOutputStream()).toByteArray();

					String xml = new String(bytes);

					try
					{
						Dao<ReportItemHeader, Object> reportHeaderDao = getHelper().getReportItemHeaderDao();
						UpdateBuilder<ReportItemHeader, Object> updateBuilder = reportHeaderDao.updateBuilder();

						// set the criteria like you would a QueryBuilder
						updateBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID);
						// update the value of your field(s)
						updateBuilder.updateColumnValue("ManQOptions", xml);

						PreparedUpdate<ReportItemHeader> preparedUpdate = updateBuilder.prepare();

						reportHeaderDao.update(preparedUpdate);
					}
					catch (SQLException e)
					{
						e.printStackTrace();
						new ErrorDialog(ReportEditItem.this, e.toString());
					}
				}
				catch (TransformerException e)
				{
					e.printStackTrace();
				}
			}
			catch (TransformerConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (TransformerFactoryConfigurationError e)
			{
				e.printStackTrace();
			}
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
	}
}
