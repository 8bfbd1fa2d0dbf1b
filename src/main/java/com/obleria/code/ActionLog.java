/*
 * Shows the action-log entries of one report, passed in as the ReportID intent extra, grouped
 * under section headers. The adapter loads all rows once with a read-only raw SQL query. The user
 * can then edit an entry through ActionLogDial or delete it through the ORMLite DAO from the
 * activity's helper. Each change is mirrored into the in-memory list and followed by
 * notifyDataSetChanged, with no reload from the database.
 */
package com.obleria.code;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportActionLog;
import com.obleria.dia.ActionLogDial;
import com.obleria.utility.ConnectionsTable;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

public class ActionLog extends OrmLiteBaseActivity<InspectionDatabaseHelper> {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_log);

		((TextView)findViewById(R.id.tv_title)).setText(InspectionActivity.ActionLogTitle);

		findViewById(R.id.btn_al_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActionLog.this.finish();
			}
		});

		ListView lv_al_list = (ListView)findViewById(R.id.lv_al_list);
		// getExtras() must be non-null; if the ReportID key is absent, getInt yields 0.
		lv_al_list.setAdapter(new ActionLogAdapter(this, getIntent().getExtras().getInt("ReportID")));
	}

	private class ActionLogAdapter extends BaseAdapter {
		ArrayList<ActionLogItem> items = new ArrayList<ActionLogItem>();
		Context context;
		int reportId;
		private LayoutInflater inflater;

		public ActionLogAdapter(Context c, int reportId) {
			context = c;
			this.reportId = reportId;
			inflater = LayoutInflater.from(context);
			// The database is opened directly from its file path, separately from the ORMLite
			// helper, and is closed once the rows have been copied into items.
			SQLiteDatabase SQLdb = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
			// The ORDER BY keeps the rows of one category next to each other, which the
			// section-header logic in getView relies on; category names become the section labels.
			Cursor cursor = SQLdb.rawQuery("SELECT RA.ItemID, CategoryName, ItemName, ActionRequired"
					+ " FROM ReportActionLog AS RA"
					+ " INNER JOIN ReportItemHeader AS RIH ON RIH.ReportID = RA.ReportID AND RIH.ItemID = RA.ItemID"
					+ " INNER JOIN ReportCategories AS RC ON RC.ReportID = RIH.ReportID AND RC.CategoryNumber = RIH.CategoryNumber"
					+ " WHERE RA.ReportID = ? ORDER BY RC.CategoryPosition, RIH.CategoryNumber, RIH.SectionNumber, RIH.ItemPosition", new String[]{String.valueOf(reportId)});
			// Reads at most getCount rows and stops early if moveToNext fails; the cursor starts
			// before the first row, so the first moveToNext lands on row 0.
			for (short i = 0; i < cursor.getCount(); i++) {
				if (cursor.moveToNext()) {
					// The column order ItemID, CategoryName, ItemName, ActionRequired matches the
					// constructor's parameters (itemId, section, itemName, actionRequired).
					items.add(new ActionLogItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
				} else {
					break;
				}
			}
			cursor.close();
			SQLdb.close();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the ActionLogItem, so callers must index items
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView sectionView;
			TextView itemNameView;
			TextView actionRequiredView;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new view caches its three TextViews in a ViewHolder tag, and a
			// reused view takes them back from the tag.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.action_log_row, null);

				holder = new ViewHolder();
				holder.sectionView = (TextView) convertView.findViewById(R.id.tv_alr_section);
				holder.itemNameView = (TextView) convertView.findViewById(R.id.tv_alr_itemName);
				holder.actionRequiredView = (TextView)convertView.findViewById(R.id.tv_alr_actionRequired);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Visibility is set in both branches because a recycled row may carry the other state.
			// For example, rows in sections A, A, B show a header at positions 0 and 2 and hide it
			// at position 1.
			if (null != holder.sectionView) {
				// Show the section header only on the first row of each section
				if (position - 1 > -1 && items.get(position).getSection().equals(items.get(position - 1).getSection())) {
					holder.sectionView.setVisibility(View.GONE);
				}
				else {
					holder.sectionView.setVisibility(View.VISIBLE);
					holder.sectionView.setText(items.get(position).getSection());

					// Outside WA mode the header also gets an opaque black background.
					if (!InspectionActivity.isWA) {
						holder.sectionView.setBackgroundColor(0xff000000);
					}
				}
			}
			if (null != holder.itemNameView) {
				holder.itemNameView.setText(items.get(position).getItemName());
			}
			if (null != holder.actionRequiredView) {
				holder.actionRequiredView.setText(items.get(position).getActionRequired());
			}
			// A fresh listener is attached on every bind, so after a removal and
			// notifyDataSetChanged, the captured position refers to the rebound row.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This local array shadows the adapter's items list, which is why the list is
					// reached through ActionLogAdapter.this below.
					final CharSequence[] items = {getResources().getString(R.string.words_edit), getResources().getString(R.string.words_delete)};

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(getResources().getString(R.string.words_options));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The chosen option is identified by comparing its label text, not by
							// its index.
							if (items[item].equals(getResources().getString(R.string.words_edit))) {
								try {
									// No list name: the dialog falls back to the "Action Log" dictionary.
									final ActionLogDial dial = new ActionLogDial(ActionLog.this, getHelper().getReportActionLogDao(), getHelper().getInspectionNotesDictionaryDao(), reportId, ActionLogAdapter.this.items.get(position).getItemId2(), null);
									dial.setOnDismissListener(new DialogInterface.OnDismissListener() {
										public void onDismiss(DialogInterface dialog) {
											// An operationPerformed of 1 drops the row and 2
											// copies the dialog's edited text into it; any other
											// value changes nothing before the refresh.
											if (dial.operationPerformed == 1)
											{
												ActionLogAdapter.this.items.remove(position);
											}
											else if (dial.operationPerformed == 2)
											{
												ActionLogAdapter.this.items.get(position).setActionRequired(dial.et_ActionLog.getText().toString());
											}
											notifyDataSetChanged();
										}
									});
									dial.show();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
							else if (items[item].equals(getResources().getString(R.string.words_delete))) {
								try {
									Dao<ReportActionLog, Object> reportActionLogDao = getHelper().getReportActionLogDao();
									DeleteBuilder<ReportActionLog, Object> deleteBuilder = reportActionLogDao.deleteBuilder();
									// Deletes by the pair ReportID and ItemID, the same keys the
									// load query joined on.
									deleteBuilder.where().eq("ReportID", reportId).and().eq("ItemID", ActionLogAdapter.this.items.get(position).getItemId2());
									reportActionLogDao.delete(deleteBuilder.prepare());
								} catch (SQLException e) {
									e.printStackTrace();
								}
								// The row is also taken out of the in-memory list, so the view
								// updates without querying again.
								ActionLogAdapter.this.items.remove(position);
								notifyDataSetChanged();
							}
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.words_cancel), null);
					AlertDialog alert = builder.create();
					alert.show();

					// The cancel button exists only after show(), so the icon is set afterwards.
					// Bounds of 28 by 28 are set because setCompoundDrawables draws with the
					// drawable's own bounds.
					Drawable img = context.getResources().getDrawable(R.drawable.red_cross);
					img.setBounds(new Rect(0, 0, 28, 28));
					alert.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawables(img, null, null, null);
				}
			});
			return convertView;
		}

		/**
		 * Holds one query row: itemId is the report item key used for editing and deletion, and
		 * section is the category name shown in the headers.
		 */
		class ActionLogItem {
			String section;
			int itemId;
			String itemName;
			String actionRequired;

			public ActionLogItem(int itemId, String section, String itemName, String actionRequired) {
				this.section = section;
				this.itemId = itemId;
				this.itemName = itemName;
				this.actionRequired = actionRequired;
			}

			public String getSection() {
				return section;
			}

			public int getItemId2() {
				return itemId;
			}

			public String getItemName() {
				return itemName;
			}

			public String getActionRequired() {
				return actionRequired;
			}

			public void setActionRequired(String actionRequired) {
				this.actionRequired = actionRequired;
			}
		}
	}
}
