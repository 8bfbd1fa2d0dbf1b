package com.obleria.code;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.R;

import java.util.ArrayList;

/**
 * Dialog listing categories and sections; the chosen number goes to
 * InspectionActivity.SelectedCat_Section, and -1 means cancelled.
 */
class SelectCategorySection extends Dialog implements View.OnClickListener {

	private Context ctx;
	private ArrayList<TextSubtext> CategorySectionList; // list of categories and sections shown in the list

	private ImageView btnCancel; // button to dismiss this dialog

	private ListView lv_itemDictionary;
	// constructor
	public SelectCategorySection(Context context, ArrayList<TextSubtext> catSec, final int mode){
		super(context);

		// saving locally the parameters passed in the constructor
		ctx = context;
		CategorySectionList = catSec;

		// must be called before adding any content to the window
		// the feature id constants are defined in Window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setting the content view, in this case, we make this dialog look like the xml
		// category_section_dialog.xml. Hence, we need to identify every component in that xml
		// and use them in this java code.
		setContentView(R.layout.category_section_dialog); // setting the layout file
		
		// setting the title string
		String title = "";
		String message = "";
		if(mode == 1) {
			//go to section
			// changing text to respective title
			// title view
			title = ctx.getResources().getString(R.string.words_navigation);
			// message view
			message = ctx.getResources().getString(R.string.message_select_category_section);
		} else if(mode == 2) {
			//category copy
			title = ctx.getResources().getString(R.string.category_copy);
			message = ctx.getResources().getString(R.string.dialog_message_category_copy);
		} else if(mode == 3) {
			//section copy
			title = ctx.getResources().getString(R.string.section_copy);
			message = ctx.getResources().getString(R.string.dialog_message_section_copy);
		}
		// setting the title
		// changing text to respective title
		TextView textView = (TextView) findViewById(R.id.tv_o_title);
		textView.setText(title);
		
		// message view
		textView = (TextView) findViewById(R.id.tv_o_text);
		textView.setText(message);

		// get the button to cancel this dialog
		btnCancel = (ImageView) findViewById(R.id.im_csd_close);
		btnCancel.setOnClickListener(this); // it will be on the context of the this object

		lv_itemDictionary = (ListView) findViewById(R.id.lv_csd_list);
		lv_itemDictionary.setAdapter(new CategorySectionAdapter());
		lv_itemDictionary.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if(mode == 1){
					// subtext is one marker character followed by the number, so "c3" yields 3.
					returnParameters(Integer.parseInt(CategorySectionList.get(position).subtext.substring(1)));
				} else if(mode == 2) {
					// For a category copy, only rows whose subtext contains "s" can be picked; any
					// other tap does nothing and the dialog stays open.
					if(CategorySectionList.get(position).subtext.contains("s")) {
						returnParameters(Integer.parseInt(CategorySectionList.get(position).subtext.substring(1)));
					}
				} else if(mode == 3) {
					// For a section copy, category rows are refused with a toast and the dialog
					// stays open.
					if(CategorySectionList.get(position).subtext.contains("c")) {
						Toast.makeText(ctx, ctx.getResources().getString(R.string.error_select_category_section_copied),Toast.LENGTH_SHORT).show();
					} else {
						returnParameters(Integer.parseInt(CategorySectionList.get(position).subtext.substring(1)));
					}
				}
			}
		});

	}

	// stores the chosen category or section for InspectionActivity and closes the dialog
	public void returnParameters(int num) {

		// The result is handed over through a static field rather than a callback.
		InspectionActivity.SelectedCat_Section = num;

		// close this dialog
		dismiss();

	}

	@Override
	public void onClick(View v) {
		if (v == btnCancel) {
			returnParameters(-1);
		}

	}

	public class CategorySectionAdapter extends BaseAdapter{

		public CategorySectionAdapter () {

		}

		@Override
		public int getCount() {
			return CategorySectionList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int pos, View ment, ViewGroup arg2) {
			View v;
			// A subtext containing "c" gets the category layout and all others get the section
			// layout; each row is inflated fresh and the recycled view is not reused.
			if(CategorySectionList.get(pos).subtext.contains("c")) {
				v = LayoutInflater.from(ctx).inflate(R.layout.csd_category, null);
			} else {
				v = LayoutInflater.from(ctx).inflate(R.layout.csd_section, null);
			}

			TextView titleView = (TextView) v.findViewById(R.id.tv_title);
			String data = CategorySectionList.get(pos).text;

			if (titleView != null) {
				titleView.setText(data);
			}

			return v;
		}
	}
}
