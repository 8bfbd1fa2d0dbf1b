package com.obleria.dia;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.code.CreateReport;
import com.obleria.code.Search;

/**
 * Lets the user type a reference. Save puts it into CreateReport.ReportReference or
 * Search.ReportReference, picked by the caller's tag; Cancel leaves it as the caller set it ("").
 */
public class SelectReportReference extends Dialog implements android.view.View.OnClickListener {

	Context context;
	String callerTag;
	public TextView tv_Title;
	public EditText et_Name;
	private Button btn_Cancel;
	private Button btn_Save;

	public SelectReportReference (Context c, String tag) {
		super(c);
		context = c;
		callerTag = tag;

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_report_reference);

		tv_Title = (TextView) findViewById(R.id.tv_titleDialogName);
		et_Name = (EditText) findViewById(R.id.et_Name);

		btn_Cancel = (Button) findViewById(R.id.btn_CancelLayoutName);
		btn_Cancel.setOnClickListener(this);

		btn_Save = (Button) findViewById(R.id.btn_SaveLayoutName);
		btn_Save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btn_Cancel) {
			this.dismiss();
		} else if (v == btn_Save) {
			String addRef = et_Name.getText().toString();
			// As in SelectReferenceFromList's manual entry, an empty reference is saved as
			// "No Reference".
			if (addRef.equals("")) addRef = "No Reference";

			if (callerTag.equals("CreateReport")) {
				CreateReport.ReportReference = addRef;
			} else if (callerTag.equals("Search")) {
				Search.ReportReference = addRef;
			}
			this.dismiss();
		}
	}
}
