package com.obleria.code;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import java.util.ArrayList;

public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements ViewSwitcher.ViewFactory {
	private TextSwitcher ts_category,ts_section;
	ArrayList<CategoryClass> ReportContent=null;
	ArrayList<CategoryClass> ReportSubSections=null;
	private ArrayList<TextRange> HiddenTotals = null;

	int CurrentCategory=-1,CurrentSection=-1;

	ImageButton imgbtn_la,imgbtn_ra;
	private int GlobalSectionPointer;
	int MAX_GlobalSelectionPointer;
	public static ListView lv_QuestionItems;

	private class ItemAdapter extends BaseAdapter {
		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ItemRowHolder {
			TextView nameView,subTextView;
			CheckBox checkBox;
			boolean  checked=false;
		};
	};

	/**
	 * Subclasses supply onSectionSelected, which runs last, after the list and titles are updated.
	 */
	abstract class SectionReloader {
		int sectionIndex=0;
		public SectionReloader(int index) {
			sectionIndex=index;
		}
		public void selectSection(boolean Reload) {
			GlobalSectionPointer=sectionIndex;
			int SectionPointer=GlobalSectionPointer;
			// The previous position is kept so the items are rebuilt only when the section really
			// changes or a reload is forced.
			int cat=CurrentCategory,sec=CurrentSection;
			CurrentCategory=-1;
			CurrentSection=-1;
			// Turns the flat section index into a category and a section within it by subtracting
			// each category's section count. With counts 3 and 2, index 4 gives category 1,
			// section 1. If the index passes the total, both stay -1.
			for(int i=0;i<ReportContent.size();i++) {
				int count=ReportContent.get(i).getSectionCounter();
				if (count > SectionPointer) {
					CurrentCategory=i;
					CurrentSection=SectionPointer;
					break;
				} else {
					SectionPointer-=count;
				}
			}
			if(Reload || CurrentCategory!=cat || CurrentSection!=sec) {
				if(ReportContent.size()>0 && ReportContent.get(CurrentCategory).getSectionCounter()>0) {
					// Clearing Sub Sections
					ReportContent.get(CurrentCategory).getSection(CurrentSection).clearItemHeaderClass();
					if(ReportSubSections!=null) {
						subSections:
						for(int i=0;i<ReportSubSections.size();i++) {
							if(ReportSubSections.get(i).getCategoryNumber()==ReportContent.get(CurrentCategory).getCategoryNumber()) {
								for(int j=0;j<ReportSubSections.get(i).getSectionCounter();j++) {
									if(ReportSubSections.get(i).getSection(j).getParentSectionNumber() == ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber()) {
										ReportSubSections.get(i).getSection(j).clearItemHeaderClass();
										// The labelled break ends both loops at the first
										// sub-section whose parent is the current section, so only
										// that one is cleared.
										break subSections;
									}
								}
							}
						}

						// Clearing Sub Sections Ends
						loadListItems();
					}
				}
			}
			GlobalSectionPointer=sectionIndex;
			// The arrow buttons are disabled at the first and last flat section so navigation
			// cannot step past either end.
			if (GlobalSectionPointer == 0)
				imgbtn_la.setEnabled(false);
			else
				imgbtn_la.setEnabled(true);
			if (GlobalSectionPointer == MAX_GlobalSelectionPointer - 1)
				imgbtn_ra.setEnabled(false);
			else
				imgbtn_ra.setEnabled(true);
			for (short i = 0; i < ReportContent.get(CurrentCategory)
					.getSection(CurrentSection).itemHeaderCounter(); i++) {
				String field_options = ReportContent.get(CurrentCategory)
						.getSection(CurrentSection).getItemHeaderClass(i)
						.getFieldOptions();
				// Only items with non-empty field options other than "ListItem" get their
				// displayed name and sub-text recalculated.
				if (field_options != null && field_options.length() > 0
						&& !field_options.equals("ListItem")) {
					int ItemMasterID = ReportContent.get(CurrentCategory)
							.getSection(CurrentSection).getItemHeaderClass(i)
							.getItemID();
					String Item_Name = ReportContent.get(CurrentCategory)
							.getSection(CurrentSection).getItemHeaderClass(i)
							.getItemName();
					String Item_SubText = ReportContent.get(CurrentCategory)
							.getSection(CurrentSection).getItemHeaderClass(i)
							.getSubText();
					String rep[] = processCalculations(getHelper(),ItemMasterID, 0,Item_Name, Item_SubText,field_options);
					ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(i).ItemNameDisplayed=rep[0];
					ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(i).SubTextDisplayed=rep[1];
				}
			}
			((BaseAdapter) lv_QuestionItems.getAdapter()).notifyDataSetChanged();
			// An empty section hides the list and shows the no-records layout instead.
			if(ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter()==0) {
				lv_QuestionItems.setVisibility(View.GONE);
				findViewById(R.id.layout_no_records).setVisibility(View.VISIBLE);
			} else {
				lv_QuestionItems.setVisibility(View.VISIBLE);
				findViewById(R.id.layout_no_records).setVisibility(View.GONE);
			}
			if(CurrentCategory!=-1 && CurrentSection!=-1) {
				ts_category.setText(ReportContent.get(CurrentCategory).getCategoryName());
				ts_section.setText(ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionName()+" "+ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionDescription());
				for(int i=0;HiddenTotals!=null && i<HiddenTotals.size();i++) {
					// Here start is matched against the category number and end against the
					// section number, not list positions.
					if(HiddenTotals.get(i).start==ReportContent.get(CurrentCategory).getCategoryNumber() && HiddenTotals.get(i).end==ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber()) {
						processCalculations(getHelper(), HiddenTotals.get(i).kind,0, null, null, HiddenTotals.get(i).text);
					}
				}
			}
			if(lv_QuestionItems.getCount()>0) { lv_QuestionItems.setSelection(0); }
			onSectionSelected();
		}
		public abstract void onSectionSelected();
	}
}
