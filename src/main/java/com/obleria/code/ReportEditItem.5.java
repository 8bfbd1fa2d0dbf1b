package com.obleria.code;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AbsListView;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportActionLog;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportPhoto;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.Calculation;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.TextPair;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements AbsListView.OnScrollListener {
	private class CalcItem extends QuestionItem {
		public String answer = "-1";
		
		public CalcItem(int reportItemID, int itemID, String questionText, int itemType, boolean hidden, TextPair[] options, TextRange[] conditions, String answer, String guidanceNotes, int sortOrder) {
			super(reportItemID, itemID, questionText, itemType, hidden, options, conditions, guidanceNotes, sortOrder);
			this.answer = answer;
		}
	}
	
	class AffectedItem {
		TextPair position = null;
		TextPair[] options;
	}
	
	class QuestionItem {
		int reportItemID;
		int itemID;
		public String questionText;
		int itemType;
		int sortOrder = -1;
		boolean hidden = false;
		TextPair[] options;
		TextRange[] conditions;
		String guidanceNotes;

		public QuestionItem() {}
		
		public QuestionItem(int reportItemID, int itemID, String questionText, int itemType, boolean hidden, TextPair[] options, TextRange[] conditions, String guidanceNotes, int sortOrder) {
			this.reportItemID = reportItemID;
			this.itemID = itemID;
			this.questionText = questionText;
			this.itemType = itemType;
			this.hidden = hidden;
			this.options = options;
			this.conditions = conditions;
			this.guidanceNotes = guidanceNotes;
			this.sortOrder = sortOrder;
		}
	}
	
	int ReportID;
	int ItemID;
	ArrayList<Integer> SecondQuestionsToLoad;
	ArrayList<String> SubQuestionContents;
	List<QuestionItem> List;
	
	// Returns {trimmed equation, inputs}. The equation must start with '('; only the part up to
	// its matching ')' is kept. Inputs come from listOverride when given, otherwise from List.
	private Object[] prepareEquation(final int currentID, String currentEquation, List<QuestionItem> listOverride) {
		final ArrayList<GroupedCalcInput> result = new ArrayList<GroupedCalcInput>();
		
		final List<QuestionItem> myList = listOverride == null ? List : listOverride;
		
		// Cut the equation after the parenthesis that closes the opening one
		int idParenCount = 1;
		// Stays 1 if no matching ')' exists, so the equation is cut to its first character.
		int endIndex = 1;
		for(int i = 1; i < currentEquation.length(); i++) {
		    if(currentEquation.charAt(i) == '(') {
		        idParenCount++;
		    } else if(currentEquation.charAt(i) == ')') {
		        idParenCount--;
		        if(idParenCount == 0) {
		            endIndex = i + 1;
		            break;
		        }
		    }
		}

		currentEquation = currentEquation.substring(0, endIndex);
		final ArrayList<String> calcIDs = new ArrayList<String>();
		
		int index = 0;
		while(true) {
			final int startIndex = currentEquation.indexOf('#', index) + 1;
			
			// Ends when no further '#' exists, or when the '#' found sits right before the first
			// ')'.
			if(startIndex == currentEquation.indexOf(')') || startIndex == 0)
				break;
			endIndex = currentEquation.indexOf('#', startIndex);
			if(endIndex > -1) {
				final String id = currentEquation.substring(startIndex, endIndex);
								
				if(id.equals("this")) {
					// An answer containing "-1" means the item has no calc ID. In that case
					// "#this#" becomes the item's own content between pipes instead of an ID
					// reference.
					if(myList.get(currentID) instanceof CalcItem && !((CalcItem)myList.get(currentID)).answer.contains("-1")) {
						calcIDs.add(((CalcItem)myList.get(currentID)).answer);
						currentEquation = currentEquation.replaceAll("#this#", "#" + ((CalcItem)myList.get(currentID)).answer + "#");
					} else
						currentEquation = currentEquation.replaceAll("#this#", "|" + SubQuestionContents.get(currentID) + "|");
					
					// The replacement changes the string's length, so the closing '#' has to be
					// found again.
					endIndex = currentEquation.indexOf('#', startIndex);
				} else
					calcIDs.add(currentEquation.substring(startIndex, endIndex));
			}
			
			index = endIndex + 1;
		}
		
		if(currentEquation.length() > 0) {
			for(int x = 0; x < myList.size(); x++) {
				if((myList.get(x)).getClass().equals(CalcItem.class) || (myList.get(x)).getClass().getSuperclass().equals(CalcItem.class)) {
					for(int i = 0; i < calcIDs.size(); i++) {
						final String byGroup = ((CalcItem)myList.get(x)).answer.split("\\.")[0];
						// An ID without a dot names a whole group. For example, "3" matches
						// answers "3.1" and "3.2", while "3.1" matches only itself. Each item is
						// added at most once.
						if(((CalcItem)myList.get(x)).answer.equals(calcIDs.get(i)) || (calcIDs.get(i).split("\\.").length == 1 && byGroup.equals(calcIDs.get(i)))) {
							// The value is the list index in quotes, e.g. "5"; processEquation
							// reads it back as an index into SubQuestionContents.
							processCalcIDs(calcIDs.get(i), ((CalcItem)myList.get(x)).answer, "\"" + String.valueOf(x) + "\"", myList.get(x).reportItemID, result);
							break;
						}
					}
				}
			}
			
			if(result.size() == 0) {
				// If this has no calc dependencies to SELF, check for possible inter-dependencies
				String query = "SELECT ReportItemID, FieldAnswer, FieldOptions FROM ReportItem WHERE ReportID=? AND ItemID <> ? AND FieldOptions LIKE ?";
				final SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor;
				String[] args = new String[] { String.valueOf(ReportID), String.valueOf(ItemID), null };
				
				for(int i = 0; i < calcIDs.size(); i++) {
					// The pattern has no leading '%', so FieldOptions must begin with the ID. For
					// example, ID "3" gives "#3.%#%" and "3.1" gives "#3.1#%".
					args[2] = "#" + calcIDs.get(i) + (calcIDs.get(i).contains(".") ? "#%" : ".%#%");
					cursor = db.rawQuery(query, args);
					while(cursor.moveToNext()) {
						// This item's value depends on an answer received when another item was active.  We need to grab the values from the report's database.
						processCalcIDs(calcIDs.get(i), cursor.getString(2).substring(1, cursor.getString(2).indexOf("#", 1)), "v\"" + cursor.getString(1) + "\"", cursor.getInt(0), result);
					}
					
					cursor.close();
				}
				
				db.close();
			}
		}
		
		return new Object[] { currentEquation, result };
	}
	
	private void processCalcIDs(String id1, String resultID, String resultValue, int resultReportItemID, ArrayList<GroupedCalcInput> result) {
		boolean conditional = false;
		
		try {
			final List<String[]> resultList = getHelper().getReportItemHeaderDao().queryForAllRaw("SELECT IsConditional, [ReportItemHeader].ItemID FROM [ReportItemHeader] INNER JOIN [ReportItem] ON [ReportItemHeader].ItemID = [ReportItem].ItemID WHERE [ReportItemHeader].ReportID = " + ReportID + " AND [ReportItem].ReportItemID = " + resultReportItemID).getResults();
			// Items listed in SecondQuestionsToLoad are never conditional. Any IsConditional other
			// than "0" counts as true. A failed query leaves the flag false.
			if(resultList != null && resultList.size() > 0 && !SecondQuestionsToLoad.contains(Integer.parseInt(resultList.get(0)[1])))
				conditional = resultList.get(0)[0].equals("0") ? false : true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if(id1.split("\\.").length == 1) {
			final String groupID =  resultID.split("\\.")[0];
			int index = -1;
			for(int j = result.size() - 1; j > -1; j--) {
				// Grouped values join the latest entry of the same group as a comma-separated
				// list, e.g. "2","4". Each value gets a matching Hidden flag, so Value and Hidden
				// stay the same length.
				if(groupID.equals(result.get(j).ID.split("\\.")[0])) {
					index = j;
					break;
				}
			}
			
			if(index > -1) {
				result.get(index).Value += "," + resultValue;
				result.get(index).Hidden.add(conditional);
			} else
				result.add(new GroupedCalcInput(id1, resultValue, conditional));
		} else
			result.add(new GroupedCalcInput(id1, resultValue, conditional));
	}
	
	private String processEquation(final String equation, final ArrayList<GroupedCalcInput> calcValues) {
		GroupedCalcInput[] values = new GroupedCalcInput[calcValues.size()];
		
		for(int i = 0; i < calcValues.size(); i++) {
			// Splits "a","b" into its values. The first keeps its opening quote and the last its
			// closing one until they are trimmed below.
			final String[] groupedValues = calcValues.get(i).Value.split("\",\"");
			if(groupedValues.length > 0) {
				// Remove the leading quotation mark from the first value, and the trailing quote character from the last value
				if(groupedValues[0].charAt(0) == '"')
					groupedValues[0] = groupedValues[0].substring(1);
				else if(groupedValues[0].charAt(1) == '"')
					// A value read from the database starts with v"; keep the "v" marker and drop the quote.
					groupedValues[0] = "v" + groupedValues[0].substring(2);
				groupedValues[groupedValues.length - 1] = groupedValues[groupedValues.length - 1].substring(0, groupedValues[groupedValues.length - 1].length() - 1);
			}
			
			// The first Hidden flag goes in through the constructor and the rest are appended in
			// the loop, keeping flags aligned with values.
			values[i] = new GroupedCalcInput(calcValues.get(i).ID, "", calcValues.get(i).Hidden.get(0));
			String calcValue = "";
			for(int x = 0; x < groupedValues.length; x++) {
				String itemValue2;
				
				if(groupedValues[x].charAt(0) != 'v')
					itemValue2 = SubQuestionContents.get(Integer.parseInt(groupedValues[x]));
				else
					itemValue2 = groupedValues[x].substring(1);
				
				// "Empty" is passed to the calculation as an empty string.
				calcValue += "\"" + (itemValue2.equals("Empty") ? "" : itemValue2) + "\"";
				if(x < groupedValues.length - 1)
					calcValue += ",";
				if(x > 0)
					values[i].Hidden.add(calcValues.get(i).Hidden.get(x));
			}
			values[i].Value = calcValue;
		}
		
		String result = Calculation.calc(equation, values);
		// Truncates, without rounding, to at most two decimals: "12.3456" gives "12.34" and "12.3"
		// stays "12.3".
		result = result.substring(0, result.indexOf(".") + 3 > result.length() ? result.indexOf(".") + 2 : result.indexOf(".") +  3);
		return result;
	}
	
	// Removes the item's rows from four tables. Each delete runs separately, so one failure shows
	// a dialog and the remaining deletes still run.
	private void deleteItem(int itemID) {
		try {
			Dao<ReportItem, Object> dataItemDao = getHelper().getReportItemDao();
			DeleteBuilder<ReportItem, Object> deleteBuilder = dataItemDao.deleteBuilder();
			deleteBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
			dataItemDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
		
		try {
			Dao<ReportItemHeader, Object> dataItemHeaderDao = getHelper().getReportItemHeaderDao();
			DeleteBuilder<ReportItemHeader, Object> deleteBuilder = dataItemHeaderDao.deleteBuilder();
			deleteBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
			dataItemHeaderDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
		
		try {
			Dao<ReportActionLog, Object> dataItemLogDao = getHelper().getReportActionLogDao();
			DeleteBuilder<ReportActionLog, Object> deleteBuilder = dataItemLogDao.deleteBuilder();
			deleteBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
			dataItemLogDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
		
		try {
			Dao<ReportPhoto, Object> dataItemPhotoDao = getHelper().getReportPhotoDao();
			DeleteBuilder<ReportPhoto, Object> deleteBuilder = dataItemPhotoDao.deleteBuilder();
			deleteBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", itemID);
			dataItemPhotoDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			new ErrorDialog(this, e.toString());
		}
	}
}
