package com.obleria.code;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.TextPair;
import com.obleria.utility.ut_Dictionary;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements AbsListView.OnScrollListener {

	public String ReportTitle;
	int ReportID;
	int ItemID;
	boolean HasSectionOptions;

	List<QuestionItem> List;
	ArrayList<String> SubQuestionContents;

	class QuestionItem {
		int reportItemId;
		int itemId;
		public String questionText;
		int itemType; // 27 multi choice, 28 dropdown, 34 sub question, 35 calculation, 42 button
		TextPair[] options; // options for the question (optional)
		Condition[] conditions; // conditions for the question options (optional)
		boolean hidden = false; // whether this question is hidden
		String guidanceNotes; // notes about this question
		int sortOrder = -1; // -1 when no sort order is set

		/**
		 * Leaves hidden false and sortOrder -1.
		 */
		public QuestionItem() {
		}

		public QuestionItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String guidanceNotes, int sortOrder) {
			this.reportItemId = reportItemId;
			this.itemId = itemId;
			this.questionText = questionText;
			this.itemType = itemType;
			this.hidden = hidden;
			this.options = options;
			this.conditions = conditions;
			this.guidanceNotes = guidanceNotes;
			this.sortOrder = sortOrder;
		}
	}

	private class MultiOptionQuestion extends QuestionItem {
		String[] choices;
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Integer> codes = new ArrayList<Integer>();

		public MultiOptionQuestion(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String[] choices, String guidanceNotes, int sortOrder) {
			super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, guidanceNotes, sortOrder);
			this.choices = choices;
		}
	}

	class MultiChoiceItem extends MultiOptionQuestion {
		String label;

		public MultiChoiceItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String[] choices, String label, String guidanceNotes, int sortOrder) {
			// Subclasses fix the item type, 27 here, 28 for dropdowns and 42 for buttons.
			super(reportItemId, itemId, questionText, 27, hidden, options, conditions, choices, guidanceNotes, sortOrder);
			this.label = label;
		}
	}

	private class DropdownChoiceItem extends MultiOptionQuestion {
		public DropdownChoiceItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String[] choices, String guidanceNotes, int sortOrder) {
			super(reportItemId, itemId, questionText, 28, hidden, options, conditions, choices, guidanceNotes, sortOrder);
		}
	}

	private class ButtonItem extends QuestionItem {
		String answerText;

		public ButtonItem(int reportItemId, int itemId, String questionText, boolean hidden, TextPair[] options, Condition[] conditions, String answerText, String guidanceNotes, int sortOrder) {
			super(reportItemId, itemId, questionText, 42, hidden, options, conditions, guidanceNotes, sortOrder);
			this.answerText = answerText;
		}
	}

	private class CalcItem extends QuestionItem {
		public String answer = "-1";

		public CalcItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String answer, String guidanceNotes, int sortOrder) {
			super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, guidanceNotes, sortOrder);
			this.answer = answer;
		}
	}

	private class EquationItem extends CalcItem {
		String equation;
		ArrayList<GroupedCalcInput> calcInputs;

		public EquationItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String answer, String equation, String guidanceNotes, int sortOrder) {
			super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, answer, guidanceNotes, sortOrder);
			this.equation = equation;
		}
	}

	// an item backed by a dictionary; a "#Specific#" dictionary disables it
	private class DictionaryItem extends CalcItem {
		public ut_Dictionary dictionary = new ut_Dictionary(ReportEditItem.this);
		String dictionaryKey, dictionaryValues[];
		public boolean dictionaryEnabled = true;

		public DictionaryItem(int reportItemId, int itemId, String questionText, int itemType, boolean hidden, TextPair[] options, Condition[] conditions, String answer, String guidanceNotes, int sortOrder) {
			super(reportItemId, itemId, questionText, itemType, hidden, options, conditions, answer, guidanceNotes, sortOrder);
			dictionary.loadDictionary("");
		}

		public void setDictionary(String dictionary) {
			this.dictionary.loadDictionary(dictionary);
			// A null dictionary name keeps the item enabled; only an exact "#Specific#" match
			// disables it.
			if (this.dictionary.DictionaryName != null) {
				dictionaryEnabled = !this.dictionary.DictionaryName.equals("#Specific#");
			}else{
				dictionaryEnabled = true;
			}
		}
	}

	class AffectedItem {
		TextPair[] options; // setting the options for an item
		TextPair position = null;
	}

	class Condition {
		String label = null, value = null;
		AffectedItem[] groups;

		private Condition() {
		}
	}

	class ItemAdapter extends BaseAdapter {
		List<QuestionItem> items = new ArrayList<QuestionItem>();

		/**
		 * Builds a first list without headers; getCount() replaces it.
		 */
		public ItemAdapter() {
			for (int a = 0; a < List.size(); a++) {
				if (!List.get(a).hidden) {
					if (List.get(a).itemType != 34 && List.get(a).itemType != 35) {
						items.add(List.get(a));
					}
				}
			}
		}

		@Override
		public int getCount() {
			items.clear();
			for (int a = 0; a < List.size(); a++) {
				// This list is cleared and rebuilt on every call, so each call also repeats the
				// side effects below (sub-question answers and auto-calculations). Types 34 and 35
				// are not shown but are still walked here; type 41 is hidden only here, not in the
				// constructor.
				if (!List.get(a).hidden && List.get(a).itemType != 34 && List.get(a).itemType != 35 && List.get(a).itemType != 41) {
					// section headers inserted at fixed positions of the PUWER templates
					if (ReportTitle.equals("PUWER RISK ASSESSMENT") && List.size() > 28) {
						if (a == 0) {
							items.add(new QuestionItem(ReportID, ItemID, "Initial Risk Assessment", 33, false, null, null, null, -1));
						} else if (a == 17) {
							items.add(new QuestionItem(ReportID, ItemID, "Remedial Works Assessment", 33, false, null, null, null, -1));
						} else if (a == 19) {
							items.add(new QuestionItem(ReportID, ItemID, "Forecast of risk based on completion of remedial works above", 40, false, null, null, null, -1));
						} else if (a == 30) {
							items.add(new QuestionItem(ReportID, ItemID, "Final Risk Assessment", 33, false, null, null, null, -1));
						}
					} else if (ReportTitle.equals("PUWER RISK ASSESSMENT V2") && List.size() > 20) {
						if (a == 0) {
							items.add(new QuestionItem(ReportID, ItemID, "Initial Risk Assessment", 33, false, null, null, null, -1));
						} else if (a == 13) {
							items.add(new QuestionItem(ReportID, ItemID, "Remedial Works Assessment", 33, false, null, null, null, -1));
						} else if (a == 15) {
							items.add(new QuestionItem(ReportID, ItemID, "Forecast of risk based on completion of remedial works above", 40, false, null, null, null, -1));
						} else if (a == 22) {
							items.add(new QuestionItem(ReportID, ItemID, "Final Risk Assessment", 33, false, null, null, null, -1));
						}
					}
					items.add(List.get(a));
				} else if (List.get(a).itemType == 34) {
					if (List.get(a).options != null) {
						for (int b = 0; b < List.get(a).options.length; b++) {
							String option = List.get(a).options[b].first;
							if (option.equals("Answer")) {
								// SubQuestionContents is indexed in parallel with List, so it must
								// hold at least List.size() entries or set() throws.
								SubQuestionContents.set(a, List.get(a).options[b].second);
							}
						}
					}
				} else if (List.get(a).itemType == 35 && List.get(a).options != null) {
					for (int b = 0; b < List.get(a).options.length; b++) {
						String option = List.get(a).options[b].first;

						// An "AutoCalc" option set to "true" reruns the equation on each count.
						// Every type 35 item must be an EquationItem, or the cast throws
						// ClassCastException.
						if (List.get(a).options[b].first.equals("AutoCalc") && List.get(a).options[b].second.equals("true")) {
							String result = processEquation(((EquationItem) List.get(a)).equation, ((EquationItem) List.get(a)).calcInputs);
							processCalcResult(a, result, false);
						} else if (option.equals("Answer")) {
							SubQuestionContents.set(a, List.get(a).options[b].second);
						}
					}
				}
			}

			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
	}


	class OptionsLoadTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progress;
		String primary, secondary;

		public OptionsLoadTask(String pick1, String pick2) {
			primary = pick1;
			secondary = pick2;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(ReportEditItem.this);
			progress.setMessage(getResources().getString(R.string.words_saving) + "...");
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			return SetOptionals(primary, secondary);
		}

		@Override
		protected void onPostExecute(String result) {
			finishSave(result);
		}

		protected void finishSave(String result) {
			// The dialog can already be gone, for example dismissed with Back, since only outside
			// touches are blocked.
			if (progress.isShowing()) {
				progress.dismiss();
			}
			// An empty string means the options were set; any other text is shown as the error. A
			// null result would throw here.
			if (result.equals("")) {
				// Items with section options report a different finish code so the caller can
				// react to a section change.
				if (HasSectionOptions) {
					myFinish("SaveWithSectionChange");
				} else {
					myFinish("Save");
				}
			} else {
				new ErrorDialog(ReportEditItem.this, result);
			}
		}
	}

	abstract class SaveItemTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;
		boolean saving = true;
		/**
		 * Field initializers run before the constructor body, so the no-argument form keeps the
		 * saving text.
		 */
		String message = getResources().getString(R.string.words_saving) + "...";

		public SaveItemTask() {
		}

		public SaveItemTask(boolean saving) {
			this.saving = saving;
			// Passing false only changes the dialog text; saveItem still receives the flag.
			if (!this.saving) {
				message = getResources().getString(R.string.words_loading____);
			}
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(ReportEditItem.this);
			progress.setMessage(message);
			// Unlike OptionsLoadTask, Back cannot dismiss this dialog while the save runs.
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return saveItem(saving);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progress.isShowing()) {
				progress.dismiss();
			}
			onSaveResult(result);
		}

		/**
		 * Called on the UI thread after the dialog is dismissed.
		 */
		public abstract void onSaveResult(Boolean result);
	}
}
