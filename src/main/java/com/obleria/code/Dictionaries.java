/*
 * Lets the user browse, add, edit and delete entries in two dictionary tables: inspection items (a
 * name plus a subtext) and inspection comments, each grouped into sections by a ListName. A
 * category spinner picks Items or Comments, and the matching section spinner picks General or a
 * named list. BindInspectionItems and BindInspectionComments then query through OrmLite DAOs and
 * fill a display list and lst_DictIDs in index order. Each bind also installs a fresh
 * DictionaryListAdapter, whose getView sets selectedDictID from lst_DictIDs when it redraws the
 * highlighted row. A ViewFlipper switches between the list (child 0), the add form (1) and the
 * edit form (2). Adds and edits go through the DAOs, while deletes open the SQLite file directly
 * and match rows by text.
 */
package com.obleria.code;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.InspectionItemDictionary;
import com.obleria.database.InspectionNotesDictionary;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OpenHelperManager.SqliteOpenHelperFactory;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Dictionaries extends OrmLiteBaseActivity<InspectionDatabaseHelper> {
	Button btnSaveEDIT, btnBackEDIT, btnDelete;
	EditText EditTextAdd, EditTextEdit, EditTextAdd2, EditTextEdit2;
	TextView txtAdd, txtAdd2, txtEdit, txtEdit2;
	ViewFlipper viewFlipper;
	ListView listView;
	static final int GENERAL_ID = 0;
	Button btnEdit, btnAdd;

	/**
	 * Set only when the category spinner leaves position 0. The add, edit, save, delete and cancel
	 * handlers compare it against the literals "Items" and "Comments".
	 */
	String SelectedCatagory = null;
	/**
	 * Text of the item section spinner's current entry. The literal "General" stands for rows
	 * whose ListName is null or empty, and any other value is matched as an exact ListName.
	 */
	String SelectedItemInspectionCategory = null;
	/**
	 * Text of the comment section spinner's entry, read like the item section above. The literals
	 * "Select Section" and "ActionLog" also get their own branches in the handlers.
	 */
	String SelectedCommentInspectionCategory = null;
	ArrayAdapter<String> adapterForItemListSpinner;
	ArrayAdapter<String> adapterForCommentListSpinner;

	/**
	 * Single-slot filter array that is refilled with a 200000-character LengthFilter and applied
	 * to EditTextAdd each time a list is shown.
	 */
	InputFilter[] FilterArray = new InputFilter[1];
	/**
	 * Snapshot of the edit field's text, taken when the edit form opens.
	 */
	String String_modify = null;


	/**
	 * Rows from the last item bind. strInspectionItemDicList holds their ItemName values in the
	 * same order, so index i of one matches index i of the other.
	 */
	List<InspectionItemDictionary> objInspectionItemDicList;
	List<String> strInspectionItemDicList=new ArrayList<String>();
	/**
	 * Rows from the last comment bind, with their InspectionNote texts kept in the same order in
	 * strInspectionNotesDictionaryList.
	 */
	List<InspectionNotesDictionary> objInspectionNotesDictionaryList;
	List<String> strInspectionNotesDictionaryList=new ArrayList<String>();
	
	/**
	 * Primary keys in the same order as whichever list was bound last. Both binders clear and
	 * refill it, so it only describes the list currently on screen.
	 */
	List<Integer> lst_DictIDs=new ArrayList<Integer>();
	/**
	 * Id of the highlighted row, or -1 when nothing is selected. Every spinner change, delete and
	 * cancel resets it, and DictionaryListAdapter.getView sets it.
	 */
	int selectedDictID;

	/**
	 * Row index from the last tap. Delete and edit use it to read the row's text from the string
	 * lists, while the updates go by selectedDictID instead.
	 */
	private int SelectedListItemPosition;


	Spinner spinnerInspectionItems = null;
	ArrayAdapter<String> adapterForInspectionItems = null;
	Spinner spinnerInspectionComments = null;
	ArrayAdapter<String> adapterForInspectionComments = null;
	List<String> strItemsList = new ArrayList<String>();
	/**
	 * Scratch buffer that getDistinctItemListNames and getDistinctCommentListNames each clear and
	 * refill before it is copied into a spinner.
	 */
	List<String> ListNames=new ArrayList<String>();


	static {
		// Make OrmLite create our own database helper.
		OpenHelperManager.setOpenHelperFactory(new SqliteOpenHelperFactory() {
			@Override
			public OrmLiteSqliteOpenHelper getHelper(Context context) {
				return new InspectionDatabaseHelper(context);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary);


		btnAdd = (Button) this.findViewById(R.id.ButtonDictionaryAdd);
		btnDelete = (Button) this.findViewById(R.id.ButtonDictionaryDelete);
		btnEdit = (Button) this.findViewById(R.id.ButtonDictionaryEdit);
		// Add, delete and edit stay hidden until a category and a section past the placeholder are
		// chosen.
		btnAdd.setVisibility(View.INVISIBLE);
		btnDelete.setVisibility(View.INVISIBLE);
		btnEdit.setVisibility(View.INVISIBLE);
		listView = (ListView) findViewById(R.id.ListViewDictionary);

		viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipperDictionary);
		txtAdd = (TextView) findViewById(R.id.TextViewDictionaryADD);
		EditTextAdd = (EditText) findViewById(R.id.EditTextDictionaryADD);
		txtAdd2 = (TextView) findViewById(R.id.TextViewDictionaryADD2);
		EditTextAdd2 = (EditText) findViewById(R.id.EditTextDictionaryADD2);
		txtEdit = (TextView) findViewById(R.id.TextViewDictionaryEDIT);
		EditTextEdit = (EditText) findViewById(R.id.EditTextDictionaryEDIT);
		txtEdit2 = (TextView) findViewById(R.id.TextViewDictionaryEDIT2);
		EditTextEdit2 = (EditText) findViewById(R.id.EditTextDictionaryEDIT2);
		btnSaveEDIT = (Button) findViewById(R.id.ButtonDictionarySaveEDIT);
		btnBackEDIT = (Button) findViewById(R.id.ButtonDictionaryBackEDIT);


		spinnerInspectionItems = (Spinner) findViewById(R.id.spinnerInspectionItems);
		// Must run before the adapter is filled below, because it loads ListNames.
		getDistinctItemListNames();
		adapterForItemListSpinner = new ArrayAdapter<String>(this.getBaseContext(), R.layout.spinner);
		adapterForItemListSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Positions 0 and 1 are fixed as the placeholder and General, so named lists start at
		// position 2. The item spinner listener relies on this: 0 hides, 1 binds General, and
		// above 1 binds by name.
		adapterForItemListSpinner.add(getResources().getString(R.string.section_select));
		adapterForItemListSpinner.add(getResources().getString(R.string.words_general));
		if(ListNames!=null){
		for (int i = 0; i < ListNames.size(); i++) {
			adapterForItemListSpinner.add(ListNames.get(i));
		}}
		spinnerInspectionItems.setAdapter(adapterForItemListSpinner);
		// Emptied after copying; getDistinctCommentListNames clears and refills the same buffer.
		ListNames.clear();

		spinnerInspectionComments = (Spinner) findViewById(R.id.spinnerInspectionComments);
		getDistinctCommentListNames();

		adapterForCommentListSpinner = new ArrayAdapter<String>(this.getBaseContext(), R.layout.spinner);
		// Three fixed entries: placeholder, General and the action log, so named comment lists
		// start at position 3. getDistinctCommentListNames leaves out the action log name, so it
		// is not listed twice.
		adapterForCommentListSpinner.add(getString(R.string.section_select));
		adapterForCommentListSpinner.add(getString(R.string.words_general));
		adapterForCommentListSpinner.add(getString(R.string.words_action_log));
		if(ListNames!=null){
		for (int i = 0; i < ListNames.size(); i++) {
			adapterForCommentListSpinner.add(ListNames.get(i));
		}}
		spinnerInspectionComments.setAdapter(adapterForCommentListSpinner);

		final Spinner spinnerDictionary = (Spinner) findViewById(R.id.spinnerDictionaryCategory);

		// Any category change first hides everything and clears the selection, since the list is
		// about to be replaced.
		spinnerDictionary.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				btnAdd.setVisibility(View.INVISIBLE);
				btnDelete.setVisibility(View.INVISIBLE);
				btnEdit.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.INVISIBLE);
				spinnerInspectionItems.setVisibility(View.GONE);
				spinnerInspectionComments.setVisibility(View.GONE);
				selectedDictID=-1;
				if (position != 0) {
					SelectedCatagory = parentView.getItemAtPosition(position).toString();
					// Reads the section spinner's current entry rather than resetting it, so an
					// earlier section choice is kept when switching back to Items.
					if (SelectedCatagory.equals("Items")) {
						SelectedItemInspectionCategory = (String) spinnerInspectionItems.getSelectedItem();
						spinnerInspectionItems.setVisibility(View.VISIBLE);
						// The literal "General" has to equal the words_general resource text for
						// the unnamed list to bind with "". At position 0 the placeholder text is
						// bound as a list name, but the list stays hidden because the position
						// check below fails.
						if (SelectedItemInspectionCategory.equals("General") == true) {
							BindInspectionItems("");
						} else {
							BindInspectionItems(SelectedItemInspectionCategory);
						}
						// Buttons and list appear only when the section spinner is past its
						// placeholder at position 0.
						if (spinnerInspectionItems.getSelectedItemPosition() > 0) {
							txtAdd.setText(getResources().getString(R.string.items_add));
							btnAdd.setVisibility(View.VISIBLE);
							btnDelete.setVisibility(View.VISIBLE);
							btnEdit.setVisibility(View.VISIBLE);
							listView.setVisibility(View.VISIBLE);
							FilterArray[0] = new InputFilter.LengthFilter(200000);
							EditTextAdd.setFilters(FilterArray);
						}
					} else if (SelectedCatagory.equals("Comments")) {
						SelectedCommentInspectionCategory = (String) spinnerInspectionComments.getSelectedItem();
						spinnerInspectionComments.setVisibility(View.VISIBLE);
						// Here "Select Section" has to match the section_select resource text for
						// the placeholder to skip binding.
						if (SelectedCommentInspectionCategory.equals("General")) {
							BindInspectionComments("");
						} else if (SelectedCommentInspectionCategory.equals("Select Section")) {
							// Do nothing
						} else {
							BindInspectionComments(SelectedCommentInspectionCategory);
						}
						if (spinnerInspectionComments.getSelectedItemPosition() > 0) {
							txtAdd.setText(getResources().getString(R.string.items_add));
							btnAdd.setVisibility(View.VISIBLE);
							btnDelete.setVisibility(View.VISIBLE);
							btnEdit.setVisibility(View.VISIBLE);
							listView.setVisibility(View.VISIBLE);
							FilterArray[0] = new InputFilter.LengthFilter(200000);
							EditTextAdd.setFilters(FilterArray);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		spinnerInspectionItems.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Records the entry text before branching, so the delete, save and cancel handlers
				// see the section even when it is the placeholder.
				SelectedItemInspectionCategory = parentView.getItemAtPosition(position).toString();
				selectedDictID=-1;
				if (position == 0) {
					btnAdd.setVisibility(View.INVISIBLE);
					btnDelete.setVisibility(View.INVISIBLE);
					btnEdit.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.INVISIBLE);
				} else if (position == 1) {
					// Position 1 is General and binds rows with a null or empty ListName.
					BindInspectionItems("");
					txtAdd.setText(getString(R.string.items_add));
					btnAdd.setVisibility(View.VISIBLE);
					btnDelete.setVisibility(View.VISIBLE);
					btnEdit.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
					FilterArray[0] = new InputFilter.LengthFilter(200000);
					EditTextAdd.setFilters(FilterArray);

				} else if (position > 1) {
					BindInspectionItems(SelectedItemInspectionCategory);
					txtAdd.setText(getResources().getString(R.string.items_add));
					btnAdd.setVisibility(View.VISIBLE);
					btnDelete.setVisibility(View.VISIBLE);
					btnEdit.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
					FilterArray[0] = new InputFilter.LengthFilter(200000);
					EditTextAdd.setFilters(FilterArray);

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		spinnerInspectionComments.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The section text is stored only for positions above 0. Position 1 binds General,
				// and any higher position, including the action log at 2, binds by its displayed
				// text.
				selectedDictID=-1;
				if (position == 0) {
					btnAdd.setVisibility(View.INVISIBLE);
					btnDelete.setVisibility(View.INVISIBLE);
					btnEdit.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.INVISIBLE);
				} else if (position != 0) {

					SelectedCommentInspectionCategory = parentView.getItemAtPosition(position).toString();
					if (position == 1) {
						BindInspectionComments("");
						txtAdd.setText(getString(R.string.items_add));
						btnAdd.setVisibility(View.VISIBLE);
						btnDelete.setVisibility(View.VISIBLE);
						btnEdit.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						FilterArray[0] = new InputFilter.LengthFilter(200000);
						EditTextAdd.setFilters(FilterArray);
					} else {
						BindInspectionComments(SelectedCommentInspectionCategory);

						txtAdd.setText(getResources().getString(R.string.items_add));
						btnAdd.setVisibility(View.VISIBLE);
						btnDelete.setVisibility(View.VISIBLE);
						btnEdit.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						FilterArray[0] = new InputFilter.LengthFilter(200000);
						EditTextAdd.setFilters(FilterArray);
					}

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens on an empty list, and a toast asks for a choice when no row is
				// highlighted. Otherwise the text at SelectedListItemPosition is deleted within
				// the current section and the list is rebound.
				if(selectedAdapter.getCount()>0){
					
				if(selectedDictID==-1){
					Toast.makeText(Dictionaries.this, "Please select an element from the list", Toast.LENGTH_SHORT).show();
					return;
				}
				if (SelectedCatagory.equals("Items")) {
					if (SelectedItemInspectionCategory.equals("General") == true) {
						
						// A null list name reaches DeleteDictionary as "", so General rows with
						// that ItemName are removed whether their ListName is null or empty. For
						// example, deleting "Leak" in General removes every General row named
						// "Leak".
						DeleteDictionary(false, null, strInspectionItemDicList.get(SelectedListItemPosition));
						BindInspectionItems("");

					} else {
						DeleteDictionary(false, SelectedItemInspectionCategory, strInspectionItemDicList.get(SelectedListItemPosition));
						BindInspectionItems(SelectedItemInspectionCategory);
					}
				} else if (SelectedCatagory.equals("Comments")) {
					if (SelectedCommentInspectionCategory.equals("General") == true) {
						DeleteDictionary(true, null, strInspectionNotesDictionaryList.get(SelectedListItemPosition));
						BindInspectionComments("");
					} else if (SelectedCommentInspectionCategory.equals("Select Section")) {
						// Do nothing
					} else {
						DeleteDictionary(true, SelectedCommentInspectionCategory, strInspectionNotesDictionaryList.get(SelectedListItemPosition));
						BindInspectionComments(SelectedCommentInspectionCategory);
					}
				}
				// The rebind above changed the row indices, so the old selection no longer
				// applies.
				selectedDictID=-1;
			}
			}
		});

		btnAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only items have a subtext, so the second field is shown for Items and hidden for
				// Comments before flipping to the add form.
				if (SelectedCatagory.equals("Items") == true) {
					EditTextAdd2.setVisibility(View.VISIBLE);
					txtAdd2.setVisibility(View.VISIBLE);
				} else {
					EditTextAdd2.setVisibility(View.GONE);
					txtAdd2.setVisibility(View.GONE);
				}
				viewFlipper.setDisplayedChild(1);
			}

		});

		btnEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same guards as delete. The text comes from the tapped position, while
				// an item's subtext is fetched by selectedDictID; the two agree once the
				// highlighted row has been redrawn.
				if(selectedAdapter.getCount()>0){
					if(selectedDictID==-1){
						Toast.makeText(Dictionaries.this, "Please select an element from the list", Toast.LENGTH_SHORT).show();
						
						return;
					}
				if (SelectedCatagory.equals("Items") == false) {
					EditTextEdit2.setVisibility(View.GONE);
					txtEdit2.setVisibility(View.GONE);
				}
				if (SelectedCatagory.equals("Items") == true) {
					EditTextEdit2.setVisibility(View.VISIBLE);
					txtEdit2.setVisibility(View.VISIBLE);
					txtEdit.setText(getResources().getString(R.string.dictionary_edit_inspection_items_general));
					EditTextEdit.setText(strInspectionItemDicList.get(SelectedListItemPosition));
					// getSubtext looks the row up by primary key and returns "" if none is found.
					EditTextEdit2.setText(getSubtext());
				} else if (SelectedCatagory.equals("Comments")) {
					if (SelectedCommentInspectionCategory.equals("Select Section")) {
						// Do nothing
					} else {
						txtEdit.setText(getResources().getString(R.string.dictionary_edit_inspection_items_general));
						EditTextEdit.setText(strInspectionNotesDictionaryList.get(SelectedListItemPosition));
					}
				}
				String_modify = EditTextEdit.getText().toString();
				viewFlipper.setDisplayedChild(2);
				}
			}
		});

		btnSaveEDIT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty new text is refused with a toast and the edit form stays open.
				if (EditTextEdit.getText().toString().length() == 0) {
					Toast.makeText(Dictionaries.this, getResources().getString(R.string.error_empty_new_string),
							Toast.LENGTH_SHORT).show();
				} else {
					if (SelectedCatagory.length() > 0) {
						if (SelectedCatagory.equals("Items")) {

							if (SelectedItemInspectionCategory.equals("General") == true) {
								UpdateInspectionItem("");
							} else {
								// UpdateInspectionItem changes only a row that has both this
								// ListName and selectedDictID, so a stale id changes nothing.
								UpdateInspectionItem(SelectedItemInspectionCategory);
							}
						} else if (SelectedCatagory.equals("Comments")) {
							
							if (SelectedCommentInspectionCategory.equals("General") == true) {
								// An empty name makes UpdateInspectionComment match rows whose
								// ListName is null.
								UpdateInspectionComment("");
							}
							
							if (SelectedCommentInspectionCategory.equals("ActionLog") == true) {
								UpdateInspectionComment("ActionLog");
							} else if (SelectedCommentInspectionCategory.equals("Select Section")) {
								// Do nothing
							}else {
								UpdateInspectionComment(SelectedCommentInspectionCategory);
							}
						}
					}
					// Returns to the list and rebinds it, so the edited text shows and the
					// selection is cleared.
					Cancel_function(v);
				}
			}
		});
		btnBackEDIT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditTextAdd.setText("");
				// Cancel_function already flips to the list and rebinds the current section.
				Cancel_function(v);
				viewFlipper.setDisplayedChild(0);
				EditTextAdd.setText("");
			}
		});

		Button btnSave = (Button) findViewById(R.id.ButtonDictionarySave);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Duplicates are checked only against the section currently bound, using exact
				// case-sensitive matching. For example, adding "Crack" while General already lists
				// "Crack" only shows the error toast.
				if (SelectedCatagory.equals("Items")) {
					if (EditTextAdd.getText().toString().length() > 0) {
						if (!strInspectionItemDicList.contains(EditTextAdd.getText().toString())) {
							// SaveInspectionItem turns "General" into a null ListName and clears
							// both input fields.
							SaveInspectionItem(EditTextAdd.getText().toString(), EditTextAdd2.getText().toString(),
									SelectedItemInspectionCategory);
							if (SelectedItemInspectionCategory.equals("General") == true) {
								BindInspectionItems("");
							} else {
								BindInspectionItems(SelectedItemInspectionCategory);
							}

							Toast.makeText(Dictionaries.this, getResources().getString(R.string.item_added), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(Dictionaries.this,
									getResources().getString(R.string.error_dictionary_entry_exists), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(Dictionaries.this, getResources().getString(R.string.error_empty_field_first),
								Toast.LENGTH_SHORT).show();
					}
				} else if (SelectedCatagory.equals("Comments")) {
					if (EditTextAdd.getText().toString().length() > 0) {
						if (!strInspectionNotesDictionaryList.contains(EditTextAdd.getText().toString())) {
							// General is passed as null so the comment is stored without a
							// ListName, the same form BindInspectionComments("") looks for.
							SaveInspectionComment(EditTextAdd.getText().toString(),
									SelectedCommentInspectionCategory.equals("General") ? null : SelectedCommentInspectionCategory);
							if (SelectedCommentInspectionCategory.equals("General") == true) {
								BindInspectionComments("");
							} else {
								BindInspectionComments(SelectedCommentInspectionCategory);
							}
							Toast.makeText(Dictionaries.this, getResources().getString(R.string.item_added), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(Dictionaries.this,
									getResources().getString(R.string.error_dictionary_entry_exists), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(Dictionaries.this, getResources().getString(R.string.error_empty_field),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.ButtonDictionaryBack);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the add field, then returns to the list and rebinds it.
				EditTextAdd.setText("");
				Cancel_function(v);
			}
		});


		Button btnHome = (Button) this.findViewById(R.id.btn_dictionary_home);
		btnHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Looks up the item with primary key selectedDictID and returns its SubText. It returns ""
	 * when no row matches or the query throws, in which case an ErrorDialog is built with the
	 * exception text.
	 */
	private String getSubtext() {
		String SubText="";
		List<InspectionItemDictionary> objInspectionItemDicList=null;
		Dao<InspectionItemDictionary, Object> InspectionItemDictionaryDao;
		try {
			InspectionItemDictionaryDao = getHelper().getInspectionItemDictionaryDao();
			 QueryBuilder<InspectionItemDictionary, Object> InspectionItemDictionary =
			 InspectionItemDictionaryDao.queryBuilder();
			  InspectionItemDictionary.where().eq("InspectionItemDictionaryID", selectedDictID);
			  PreparedQuery<InspectionItemDictionary> prep = InspectionItemDictionary.prepare();
			 objInspectionItemDicList = InspectionItemDictionaryDao.query(prep);
		} catch (SQLException e) {
			e.printStackTrace();
			ErrorDialog di=new ErrorDialog(Dictionaries.this, e.toString());

		}
		
		if(objInspectionItemDicList!=null &&objInspectionItemDicList.size()>0){
			SubText=objInspectionItemDicList.get(0).SubText;
		}
		
		return SubText;
		
	}

	/**
	 * Hides the keyboard through InspectionActivity, shows list child 0, drops the selection and
	 * rebinds the current section. It calls equals on SelectedCatagory, so a category must already
	 * be chosen.
	 */
	private void Cancel_function(View v) {
		InspectionActivity.ClickHandlerKeyboard(Dictionaries.this, v);
		viewFlipper.setDisplayedChild(0);
		selectedDictID=-1;
		if (SelectedCatagory.equals("Items")) {
			if (SelectedItemInspectionCategory.equals("General") == true) {
				BindInspectionItems("");
			} else {
				BindInspectionItems(SelectedItemInspectionCategory);
			}
		} else if (SelectedCatagory.equals("Comments")) {
			if (SelectedCommentInspectionCategory.equals("General") == true) {
				BindInspectionComments("");
			} else {
				BindInspectionComments(SelectedCommentInspectionCategory);
			}
		}
	}

	/**
	 * Has the public void (View) shape that Android requires for a layout onClick handler, and
	 * hands off to InspectionActivity's keyboard handler.
	 */
	public void ClickHandlerKeyboard(View v) {
		InspectionActivity.ClickHandlerKeyboard(Dictionaries.this, v);
	}

	/**
	 * Selects distinct ListName values from the item table and puts the non-empty ones in
	 * ListNames. Null and empty names are skipped because the General entry already stands for
	 * them. On SQLException the buffer is left as it was.
	 */
	private void getDistinctItemListNames() {
		List<InspectionItemDictionary> objInspectionItemDicList=null;
		Dao<InspectionItemDictionary, Object> InspectionItemDictionaryDao;
		try {
			InspectionItemDictionaryDao = getHelper().getInspectionItemDictionaryDao();
			 QueryBuilder<InspectionItemDictionary, Object> InspectionItemDictionary = InspectionItemDictionaryDao.queryBuilder();
			 InspectionItemDictionary.distinct().selectColumns("ListName");
			 InspectionItemDictionary.orderBy("ItemName", true);
			 PreparedQuery<InspectionItemDictionary> prep = InspectionItemDictionary.prepare();
			 objInspectionItemDicList = InspectionItemDictionaryDao.query(prep);
			 ListNames.clear();
			 for(int i=0;i<objInspectionItemDicList.size();i++){
				 if(!TextUtils.isEmpty(objInspectionItemDicList.get(i).ListName))
				 ListNames.add(objInspectionItemDicList.get(i).ListName);
			 }
		} catch (SQLException e) {
			e.printStackTrace();
			ErrorDialog di=new ErrorDialog(Dictionaries.this, e.toString());
		}
	}
	
	/**
	 * Same as for items, but with a ne filter that drops the action log name. In SQL that filter
	 * also drops rows whose ListName is NULL, since NULL <> x is not true.
	 */
	private void getDistinctCommentListNames() {
		List<InspectionNotesDictionary> objInspectionNotesDictionaryList=null;
		Dao<InspectionNotesDictionary, Object> InspectionNotesDictionaryDao;
		try {
			InspectionNotesDictionaryDao = getHelper().getInspectionNotesDictionaryDao();
			 QueryBuilder<InspectionNotesDictionary, Object> InspectionNotesDictionary = InspectionNotesDictionaryDao.queryBuilder();
			 InspectionNotesDictionary.distinct().selectColumns("ListName");
			 InspectionNotesDictionary.where().ne("ListName", getString(R.string.words_action_log));
			 InspectionNotesDictionary.orderBy("InspectionNote", true);
			 PreparedQuery<InspectionNotesDictionary> prep = InspectionNotesDictionary.prepare();
			 objInspectionNotesDictionaryList = InspectionNotesDictionaryDao.query(prep);
			 ListNames.clear();
			 for(int i=0;i<objInspectionNotesDictionaryList.size();i++){
				 if(objInspectionNotesDictionaryList.get(i).ListName!=null && !objInspectionNotesDictionaryList.get(i).ListName.equals(""))
				 ListNames.add(objInspectionNotesDictionaryList.get(i).ListName);
			 }
		} catch (SQLException e) {
			e.printStackTrace();
			ErrorDialog di=new ErrorDialog(Dictionaries.this, e.toString());
		}
	}

	/**
	 * An empty name selects rows with a null or empty ListName; any other name must match exactly.
	 * Results are sorted by ItemName ascending. The strings and ids are rebuilt in lockstep, and a
	 * new adapter replaces the old one, so no row is highlighted afterwards.
	 */
	private void BindInspectionItems(String dicListName) {
		
		Dao<InspectionItemDictionary, Object> InspectionItemDictionaryDao;
		try {
			InspectionItemDictionaryDao = getHelper().getInspectionItemDictionaryDao();
			 QueryBuilder<InspectionItemDictionary, Object> InspectionItemDictionary = InspectionItemDictionaryDao.queryBuilder();
			 if(!dicListName.equals("")){
				 InspectionItemDictionary.where().eq("ListName", dicListName);
			 }
			 else{
				 InspectionItemDictionary.where().isNull("ListName").or().eq("ListName", "");
			 }
			 
			 InspectionItemDictionary.orderBy("ItemName", true);
			 PreparedQuery<InspectionItemDictionary> prep = InspectionItemDictionary.prepare();
			 objInspectionItemDicList = InspectionItemDictionaryDao.query(prep);
			strInspectionItemDicList.clear();
			lst_DictIDs.clear();
			

			for(int i=0;i<objInspectionItemDicList.size();i++)
			{
				strInspectionItemDicList.add(objInspectionItemDicList.get(i).ItemName);
				lst_DictIDs.add(objInspectionItemDicList.get(i).InspectionItemDictionaryID);
			}
			// Resource id 0 is passed because DictionaryListAdapter.getView inflates its own row
			// layout.
			selectedAdapter = new DictionaryListAdapter(this, 0, strInspectionItemDicList);
			ListView listView = (ListView) findViewById(R.id.ListViewDictionary);
			listView.setAdapter(selectedAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
						// Redraws the list, and getView for this row then sets selectedDictID from
						// lst_DictIDs.
						selectedAdapter.setSelectedPosition(pos);
					
					SelectedListItemPosition = pos;
				}

			});
		} catch (SQLException e) {
			e.printStackTrace();
			ErrorDialog di=new ErrorDialog(Dictionaries.this, e.toString());
		}
	}

	/**
	 * Works like BindInspectionItems for the notes table, sorting by InspectionNote. Here both
	 * lists are cleared before the query runs rather than after it.
	 */
	private void BindInspectionComments(String dicListName) {
		Dao<InspectionNotesDictionary, Object> InspectionNotesDicDao;
		
		try {
			InspectionNotesDicDao = getHelper().getInspectionNotesDictionaryDao();
			 QueryBuilder<InspectionNotesDictionary, Object> InspectionNotesDic =
			 InspectionNotesDicDao.queryBuilder();
			 // length()>0 is the same test as the !equals("") used for items.
			 if(dicListName.length()>0){
				 InspectionNotesDic.where().eq("ListName", dicListName);
			 }
			 else
				 InspectionNotesDic.where().isNull("ListName").or().eq("ListName", "");
			 InspectionNotesDic.orderBy("InspectionNote", true);
			 strInspectionNotesDictionaryList.clear();
			 lst_DictIDs.clear();
			 PreparedQuery<InspectionNotesDictionary> prep = InspectionNotesDic.prepare();
			 objInspectionNotesDictionaryList = InspectionNotesDicDao.query(prep);
			for(int i=0;i<objInspectionNotesDictionaryList.size();i++)
			{
				strInspectionNotesDictionaryList.add(objInspectionNotesDictionaryList.get(i).InspectionNote);
				lst_DictIDs.add(objInspectionNotesDictionaryList.get(i).InspectionNotesDictionaryID);
			}
			selectedAdapter = new DictionaryListAdapter(this, 0, strInspectionNotesDictionaryList);
			ListView listView = (ListView) findViewById(R.id.ListViewDictionary);
			listView.setAdapter(selectedAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

					selectedAdapter.setSelectedPosition(pos);
					SelectedListItemPosition = pos;
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
			ErrorDialog di=new ErrorDialog(Dictionaries.this, e.toString());

		}
		
	}

	/**
	 * Inserts one item row. The name "General" is stored as a null ListName, and the add fields
	 * are cleared only when the insert succeeds.
	 */
	private void SaveInspectionItem(String itemName, String subText, String listName) {
		Dao<InspectionItemDictionary, Object> InspectionItemDicDao;
		try {
			InspectionItemDicDao = getHelper().getInspectionItemDictionaryDao();
			InspectionItemDictionary ins = new InspectionItemDictionary();
			ins.ItemName=itemName;
			ins.SubText=subText;
			ins.ListName=listName.equals("General")?null:listName;
			InspectionItemDicDao.create(ins);
			EditTextAdd.setText("");
			EditTextAdd2.setText("");
		} catch (SQLException e) {
			e.printStackTrace();
			ErrorDialog di=new ErrorDialog(Dictionaries.this, e.toString());

		}
		
	}
	/**
	 * Finds the row with primary key selectedDictID inside the given section, where "" accepts a
	 * null or empty ListName. It then overwrites ItemName and SubText from the edit fields. When
	 * nothing matches, for instance when the id is -1, no update is made.
	 */
	private void UpdateInspectionItem(String listName) {
		Dao<InspectionItemDictionary, Object> InspectionItemDicDao;
		List<InspectionItemDictionary> InspectionItemDicList;
		try {
			InspectionItemDicDao = getHelper().getInspectionItemDictionaryDao();
			QueryBuilder<InspectionItemDictionary, Object> InspectionItemDicBldr = InspectionItemDicDao.queryBuilder();
			
			if(listName.length()>0){
				InspectionItemDicBldr.where().eq("ListName", listName).and().eq("InspectionItemDictionaryID", selectedDictID);
			}
			else{
				Where<InspectionItemDictionary, Object> where = InspectionItemDicBldr.where();
				where.or(where.isNull("ListName"), where.eq("ListName", "")).and().eq("InspectionItemDictionaryID", selectedDictID);
			}
			InspectionItemDicList = InspectionItemDicDao.query(InspectionItemDicBldr.prepare());
			if(!InspectionItemDicList.isEmpty())
			{
				final InspectionItemDictionary save = InspectionItemDicList.get(0);
				save.ItemName = EditTextEdit.getText().toString();
				save.SubText = EditTextEdit2.getText().toString();
				InspectionItemDicDao.update(save);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			ErrorDialog di=new ErrorDialog(Dictionaries.this, e.toString());
		}
	}
	
	/**
	 * Inserts one comment row. A null or empty list name is stored as null, which matches what the
	 * General bind queries for.
	 */
	private void SaveInspectionComment(String commentText, String listName) {
		Dao<InspectionNotesDictionary, Object> InspectionCommentsDicDao;
		try {
			InspectionCommentsDicDao = getHelper().getInspectionNotesDictionaryDao();
			InspectionNotesDictionary ins = new InspectionNotesDictionary();
			ins.InspectionNote=commentText;
			ins.ListName=TextUtils.isEmpty(listName)?null:listName;
			InspectionCommentsDicDao.create(ins);
			EditTextAdd.setText("");
		} catch (SQLException e) {
			e.printStackTrace();
			ErrorDialog di=new ErrorDialog(Dictionaries.this, e.toString());

		}
	}

	/**
	 * Writes the edit field into InspectionNote for the row with id selectedDictID in the section.
	 * Unlike the item update, "" here matches only a ListName that IS NULL, not an empty string.
	 */
	private void UpdateInspectionComment(String listName) {
		Dao<InspectionNotesDictionary, Object> InspectionCommentsDicDao;
		List<InspectionNotesDictionary> InspectionCommentsDicList;
		try {
			InspectionCommentsDicDao = getHelper().getInspectionNotesDictionaryDao();
			QueryBuilder<InspectionNotesDictionary, Object> InspectionCommentsDicBldr = InspectionCommentsDicDao
					.queryBuilder();
			
			if(listName.length()>0){
				InspectionCommentsDicBldr.where().eq("ListName", listName).and().eq("InspectionNotesDictionaryID", selectedDictID);
			}
			else{
				InspectionCommentsDicBldr.where().isNull("ListName").and().eq("InspectionNotesDictionaryID", selectedDictID);
			}
			InspectionCommentsDicList = InspectionCommentsDicDao.query(InspectionCommentsDicBldr.prepare());
			if(!InspectionCommentsDicList.isEmpty())
			{
				final InspectionNotesDictionary save = InspectionCommentsDicList.get(0);
				save.InspectionNote = EditTextEdit.getText().toString();
				InspectionCommentsDicDao.update(save);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			ErrorDialog di=new ErrorDialog(Dictionaries.this, e.toString());

		}
	}

	/**
	 * Raw ArrayAdapter that remembers one highlighted position, starting at -1, and paints that
	 * row cyan. Its getView also has a side effect on the activity: it updates selectedDictID.
	 */
	class DictionaryListAdapter extends ArrayAdapter {
		TextView itemText;
		private int selectedPosition = -1;
		/**
		 * notifyDataSetChanged makes the list redraw, which is what lets getView pick up the new
		 * highlight and id.
		 */
		public void setSelectedPosition(int pos){
			selectedPosition = pos;
		    notifyDataSetChanged();  
		}
		public int getSelectedPosition(){
		    return selectedPosition;
		}
		public DictionaryListAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its TextView in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(Dictionaries.this).inflate(R.layout.dictionary_row, null);
				itemText = (TextView) convertView.findViewById(R.id.txtdictionaryItem);
				convertView.setTag(itemText);
			} else {
				itemText = (TextView) convertView.getTag();
			}
			
			// Tapping row 3 calls setSelectedPosition(3), the list redraws, and getView(3) paints
			// the row cyan and sets selectedDictID to lst_DictIDs.get(3). The size check guards
			// the index because lst_DictIDs is shared by both binders.
			if(selectedPosition == position && itemText!=null){
				itemText.setBackgroundColor(Color.CYAN);
				if(position<lst_DictIDs.size())
					selectedDictID=lst_DictIDs.get(position);
			}
			else if(itemText!=null)
			{
				itemText.setBackgroundColor(Color.WHITE);
			}
			if(itemText!=null)
			itemText.setText(getItem(position).toString());
			return convertView;
		}
	}

	/**
	 * The table name is "inspection" plus "notes" or "item" plus "dictionary", and the column is
	 * the text column for that table. The file is opened with flag 0, which is
	 * SQLiteDatabase.OPEN_READWRITE, and is closed after the delete. With list "Roof", the second
	 * clause fails because 'Roof' = '' is false.
	 */
	private void DeleteDictionary(boolean isComment, String listname, String itemName) {
		String tableName = isComment ? "notes" : "item";
		String Column = isComment ? "InspectionNote" : "ItemName";
		SQLiteDatabase objSQLiteDatabase = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, 0);
		// AND binds tighter than OR, so this reads as (text matches and ListName equals the
		// argument) or (text matches and ListName is null, for General only). Rows are matched by
		// text, not by id, so every row with that text in the matched list is removed.
		objSQLiteDatabase.delete("inspection" + tableName + "dictionary", Column + " = ? AND ListName = ? OR "+ Column +" = ? AND ListName IS NULL AND ? = ''" , 
																	new String[] { itemName, (listname == null ? "" : listname), itemName, (listname == null ? "" : listname) });
		objSQLiteDatabase.close();
	}
	/**
	 * Replaced on every bind. Delete and edit check its count to see whether the shown list has
	 * rows.
	 */
	private DictionaryListAdapter selectedAdapter;
}
