/*
 * Dialog that lets the user pick a reference, either by typing into an auto-complete field or by
 * choosing from a separate list dialog, and writes the choice into static fields of CreateReport.
 * The references and fieldIDs lists run in parallel, so a reference's position picks its field ID.
 * Save accepts an exact list match, or any text when CreateReport.BaseDataAllowManualRef is the
 * string true, while Cancel resets the static values. A refresh button confirms and then calls
 * updateBaseData on the CreateReport context, and updateReferencesAndFieldIDs swaps in new lists
 * and rebuilds the suggestions.
 */
package com.obleria.dia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.R;
import com.obleria.adapters.ReferenceListAdapter;
import com.obleria.code.CreateReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectReferenceFromList extends Dialog implements android.view.View.OnClickListener {
	
	Context context;
	public TextView tv_Title;
	public AutoCompleteTextView tv_AutoCompleteTextView;
	private Button btn_ShowList;
	private ImageButton btn_UpdateBaseData;
	private Button btn_Cancel;
	private Button btn_Save;

	String title;

	/**
	 * The entry at index i of fieldIDs is the ID for the reference at index i; both fields hold
	 * the caller's list objects, not copies.
	 */
	List<String> references;
	List<Integer> fieldIDs;
	ReferenceListAdapter dropDownListAdapter;

	ArrayList<String> search_data;
	HashMap<Integer, String> search_context;

	
	public SelectReferenceFromList (Context c, String ttl, List<String> refs, List<Integer> fIDs) {
		super(c);
		context = c;

		title = ttl;

		references = refs;
		fieldIDs = fIDs;

		search_data = new ArrayList<String>();

		search_context = new HashMap<Integer, String>();

		// This must run before setContentView, since Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.name_layout_dlg_with_list);
		
		tv_Title = (TextView) findViewById(R.id.tv_titleDialogName);
		tv_Title.setText(title);

        tv_Title.requestFocus();
		
		tv_AutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.tv_AutoCompleteTextView);

		dropDownListAdapter = new ReferenceListAdapter(context, R.layout.dropdown_item_line, references);

		//insert the adapter into the autocompletetextview
		tv_AutoCompleteTextView.setAdapter(dropDownListAdapter);
		//as long as there's 1 letter it will list words
		tv_AutoCompleteTextView.setThreshold(1);

		btn_ShowList = (Button) findViewById(R.id.btn_ShowList);
		btn_ShowList.setOnClickListener(this);

		btn_UpdateBaseData = (ImageButton) findViewById(R.id.btn_UpdateBaseData);
		btn_UpdateBaseData.setOnClickListener(this);
		
		btn_Cancel = (Button) findViewById(R.id.btn_CancelLayoutName);
		btn_Cancel.setOnClickListener(this);
		
		btn_Save = (Button) findViewById(R.id.btn_SaveLayoutName);
		btn_Save.setOnClickListener(this);
		
		
	}

	/**
	 * One listener is attached to all four buttons, so the view is matched by identity to pick the
	 * branch.
	 */
	@Override
	public void onClick(View v) {
		 if (v == btn_ShowList) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select " + title);

			LayoutInflater inflater = LayoutInflater.from(context);
			final View dialogView = inflater.inflate(R.layout.custom_layout, null);

			builder.setView(dialogView);
			 // Built from the current references on every click, so it reflects lists passed to
			 // updateReferencesAndFieldIDs.
			 ArrayAdapter<String> refString = new ArrayAdapter<String>(context,R.layout.list_item_textview,references);
			builder.setAdapter(refString , new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The item index lines up with references because this list's adapter was
					// built from that same list.
					tv_AutoCompleteTextView.setText(references.get(item));
                    // Setting text on an auto-complete field starts filtering, which with a
                    // threshold of 1 can open the suggestions, so they are closed again here.
                    tv_AutoCompleteTextView.dismissDropDown();
					}});

			// Created before the close button is wired, so its final reference lets the listener
			// cancel this exact dialog.
			final AlertDialog alertDialog = builder.create();

			ImageButton btn_Close = (ImageButton) dialogView.findViewById(R.id.btncancel);
			btn_Close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertDialog.cancel();
				}
			});

			alertDialog.show();
		} else if (v == btn_Cancel) {
            // getClass().equals matches CreateReport itself only, not a subclass or a wrapping
            // context, so with any other host the static values are left alone.
            if(context.getClass().equals(CreateReport.class)){
                CreateReport.ReportReference = "";
                CreateReport.baseDataFieldID = -1;
            }
			this.dismiss();
		}else if (v == btn_Save) {

			String addRef = tv_AutoCompleteTextView.getText().toString();

			// The match is exact and case-sensitive, and with a duplicate reference the first
			// position wins. Example: references [A, B] with fieldIDs [7, 9]; typing B gives index
			// 1, so baseDataFieldID becomes 9.
			if (references.indexOf(addRef) > -1) {
                if(context.getClass().equals(CreateReport.class)){
                    CreateReport.ReportReference = addRef;
                    CreateReport.baseDataFieldID = fieldIDs.get(references.indexOf(addRef));
                }
				this.dismiss();
			} else if (CreateReport.BaseDataAllowManualRef.equals("true")) {
                CreateReport.baseDataFieldID = -1;
                // Empty input is saved as No Reference instead of a blank string.
                if(addRef.equals("")){
                    CreateReport.ReportReference = "No Reference";
                }else{
                    CreateReport.ReportReference = addRef;
                }
				this.dismiss();
			} else {
				// The dialog stays open here, so the user can correct the entry.
				Toast.makeText(context,"Please select an item from the list",Toast.LENGTH_SHORT).show();
			}
		} else if(v == btn_UpdateBaseData){
			//confirm desire to update base data
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			// Being not cancelable, back or an outside tap cannot close it; only Yes or No can.
			builder.setCancelable(false);
			builder.setMessage(context.getResources().getString(R.string.dialog_confirmation_update_base_data));


			builder.setPositiveButton(context.getResources().getString(R.string.words_yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Yes does nothing unless the host is exactly CreateReport.
					if(context.getClass().equals(CreateReport.class)){
						((CreateReport)context).updateBaseData();
					}
				}
			});

			builder.setNegativeButton(context.getResources().getString(R.string.words_no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog syncDlg = builder.create();
			syncDlg.show();
		}


	}

	/**
	 * Clears the lists held so far, which are the objects handed in earlier, then points the
	 * fields at the new ones and rebuilds the auto-complete adapter, so suggestions, the Show list
	 * dialog and Save's index lookup all use the new lists.
	 */
	public void updateReferencesAndFieldIDs(List<String> refs, List<Integer> fIDs){
		references.clear();
		fieldIDs.clear();
		references = refs;
		fieldIDs = fIDs;
		dropDownListAdapter = new ReferenceListAdapter(context, R.layout.dropdown_item_line, references);

		//insert the adapter into the autocompletetextview
		tv_AutoCompleteTextView.setAdapter(dropDownListAdapter);
		//as long as there's 1 letter it will list words
		tv_AutoCompleteTextView.setThreshold(1);
	}
}
