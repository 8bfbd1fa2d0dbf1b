/*
 * View that holds an hour picker (0–23) and a minute picker (0–59), built by the view itself or
 * taken from existing views.
 */
package com.obleria.utility;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.NumberPicker;

public class TimePickerView extends View {
	public NumberPicker hourPicker;
	public NumberPicker minutePicker;

	/**
	 * Inner listener whose setters write to the outer view's picker fields, so the pickers can be
	 * swapped through it.
	 */
	public class PickerListener implements NumberPicker.OnValueChangeListener  {
		
		public TimePickerView owner;
		
		public PickerListener() { owner = TimePickerView.this; }
		
		public void setHourPicker(NumberPicker picker) {
			hourPicker = picker;
		}
		public void setMinutePicker(NumberPicker picker) {
			minutePicker = picker;
		}
		@Override
		public void onValueChange(NumberPicker arg0, int arg1, int arg2) {
		}
		
	}
	
	public TimePickerView(Context context){
		super(context);
		// NumberPicker exists only from API level 11, so on older devices both picker fields stay
		// null.
		if (android.os.Build.VERSION.SDK_INT>=11){
			hourPicker = new NumberPicker(context);
			if(hourPicker != null) {
				hourPicker.setMinValue(0);
				hourPicker.setMaxValue(23);
			}
			minutePicker = new NumberPicker(context);
			if(minutePicker != null) {
				minutePicker.setMinValue(0);
				minutePicker.setMaxValue(59);
			}
		}
	}
	
	/**
	 * Both views must be NumberPicker instances or null; any other type throws ClassCastException
	 * on the cast.
	 */
	public TimePickerView(View hour, View minute, Context context){
		super(context);
		if (android.os.Build.VERSION.SDK_INT>=11){
			hourPicker = (NumberPicker) hour;
			if(hourPicker != null) {
				hourPicker.setMinValue(0);
				hourPicker.setMaxValue(23);
			}
			minutePicker = (NumberPicker) minute;
			if(minutePicker != null) {
				minutePicker.setMinValue(0);
				minutePicker.setMaxValue(59);
			}			
		}
	}
}
