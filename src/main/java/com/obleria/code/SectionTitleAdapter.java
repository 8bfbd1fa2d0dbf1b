/*
 * Shows one string per row as a section title. Recycled rows are reused through a TextView stored
 * in each row's tag.
 */
package com.obleria.code;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obleria.R;

import java.util.ArrayList;

class SectionTitleAdapter extends BaseAdapter{

	ArrayList<String> items;
	Context context;
	public SectionTitleAdapter(Context ctx, ArrayList<String> sections) {
		items = sections;
		context = ctx;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself, not the string, so callers that want the title must read
		// the list.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int pos, View ment, ViewGroup arg2) {

		TextView title = null;
		View v = ment;
		//If this is our first display, create a new view
		if(ment == null){
			v = LayoutInflater.from(context).inflate(R.layout.inspection_section_row_noarrow, null);
			title = (TextView) v.findViewById(R.id.tv_isr_title);
			v.setTag(title);
		}else{//Otherwise retrieve the title view
			// Recycled views must come from this adapter, because the tag is cast to TextView.
			title = (TextView) ment.getTag();
		}
		String data = items.get(pos);

		//Setting the items
		if( title != null) {
			title.setText(data);

		}

		return v;
	}
}
