package com.obleria.code;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.Settings;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obleria.utility.TextPair;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements ViewSwitcher.ViewFactory
{
	public static int ReportID;
	public static boolean USE_GPS;
	public static Calendar cal_CheckUpdate;

	ImageView imGPS;

	/**
	 * bHideMenuOption needs at least seven slots. Entries are only ever set to true, and unknown
	 * option names are ignored.
	 */
	private void roGetHideMenuOptions(TextPair[] sHideMenuOption, boolean[] bHideMenuOption){
		for (int i=0; i<sHideMenuOption.length;i++){
			if (sHideMenuOption[i].first.equals("HideMenuOption") == true) {
				if (sHideMenuOption[i].second.equals("Report Details") == true) {
					bHideMenuOption[0] = true;
				} else if (sHideMenuOption[i].second.equals("Review") == true) {
					bHideMenuOption[1] = true;
				} else if (sHideMenuOption[i].second.equals("Action Log") == true) {
					bHideMenuOption[2] = true;
				} else if (sHideMenuOption[i].second.equals("Edit Group") == true) {
					bHideMenuOption[3] = true;
				} else if (sHideMenuOption[i].second.equals("Edit Section") == true) {
					bHideMenuOption[4] = true;
				} else if (sHideMenuOption[i].second.equals("Copy Group") == true) {
					bHideMenuOption[5] = true;
				} else if (sHideMenuOption[i].second.equals("Copy Section") == true) {
					bHideMenuOption[6] = true;
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (imGPS != null) {
			// When ReportID is zero or less, the GPS icon keeps its current visibility.
			if ( ReportID > 0){
				if (USE_GPS == true && getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)){
					if (USE_GPS == true) {
						imGPS.setVisibility(View.VISIBLE);
					}
				} else {
					imGPS.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// cal_CheckUpdate must be set before the first resume, and it matches only on the day of
		// the month.
		if (cal_CheckUpdate.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
			boolean bNewVersion = false;
			// Rolling before the query means a failed or empty lookup is not retried until the
			// next day. roll only changes the day field and wraps within the month, so the 31st
			// becomes the 1st of the same month.
			cal_CheckUpdate.roll(Calendar.DAY_OF_MONTH, true);
			try {
				Dao<Settings, Object> daoSetting = this.getHelper().getSettingsDao();

				QueryBuilder<Settings, Object> qbSetting = daoSetting.queryBuilder();
				qbSetting.where().eq("Setting","Ver");

				List<Settings> lstSetting = daoSetting.query(qbSetting.prepare());
				if(lstSetting.size() > 0){
					byte bCounter = 0;
					String s = lstSetting.get(0).Value;
					String[] sVerServer = s.split("\\.");
					String myVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
					String[] sVerLocal = myVersion.split("\\.");
					// Starts at the index of the last part of the longer version, e.g. "2.10"
					// against "2.9.1" gives 3, so the loop begins at index 2.
					bCounter = (byte)(sVerServer.length > sVerLocal.length ? sVerServer.length : sVerLocal.length);
					// walk the version parts from the last one down, comparing the stored version with the installed one
					for (bCounter -= 1; bCounter > -1; bCounter--){
						if (bCounter >= sVerLocal.length || Integer.parseInt(sVerServer[bCounter]) > Integer.parseInt(sVerLocal[bCounter])){
							if (bCounter > 0){
								// A newer version is reported only when this part and the part
								// before it are both higher on the stored side.
								if (Integer.parseInt(sVerServer[bCounter-1]) > Integer.parseInt(sVerLocal[bCounter-1])){
									bNewVersion = true;
									break;
								}
							}
						}
					}
					if (bNewVersion == true){
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setTitle(this.getString(R.string.dialog_update_new));
						dialog.setMessage(this.getString(R.string.dialog_message_update_new) + " ("+ s.toString() + ")");
						// The dialog can only be closed with its two buttons.
						dialog.setCancelable(false);
						dialog.setPositiveButton(this.getString(R.string.words_update), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								final Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obleria"));
								InspectionActivity.this.startActivity(intent);
								dialog.dismiss();
						}});
						dialog.setNegativeButton(getResources().getString(R.string.words_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}});
						AlertDialog alert = dialog.create();
						alert.show();
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void LaunchDialog(CharSequence[] items, String title, DialogInterface.OnClickListener arrChoice){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle(title);
		alt_bld.setItems(items, arrChoice);
		alt_bld.setNegativeButton(this.getResources().getString(R.string.words_cancel), null);
		AlertDialog alert = alt_bld.create();
		alert.show();

		Drawable d = getResources().getDrawable(R.drawable.red_cross);
		// setCompoundDrawables draws using the drawable's own bounds, so without this 28x28 pixel
		// box the icon would not appear.
		d.setBounds(new Rect(0, 0, 28, 28));
		// getButton returns the button only after show() has run, so this must stay after
		// alert.show().
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawables(d, null, null, null);
	}

}
