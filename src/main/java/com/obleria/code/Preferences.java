/*
 * Preferences screen: onCreate fills the controls from InspectionActivity's static fields, and
 * Back closes the screen without writing anything. Save checks the accuracy first, then deletes
 * the existing rows for the five keys through the ORMLite settings DAO. It then inserts fresh rows
 * over a direct SQLiteDatabase connection and copies the values into the static fields, in that
 * order. The static block registers the helper factory that getHelper() relies on.
 */
package com.obleria.code;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.Settings;
import com.obleria.dia.ErrorDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

/**
 * Edits the GPS and photo settings rows that InspectionActivity.initialiseActivity reads back:
 * UseGPS and StoreInLocal ("1" is on), LocUnit ("Latitude & Longitude" or "OSGB36"),
 * GPSAccuracy (metres, a byte) and ImageQuality (1 low, 0 standard, 3 high). Save also sets the
 * matching static fields, so the change applies at once, and returns RESULT_OK.
 */
public class Preferences extends OrmLiteBaseActivity<InspectionDatabaseHelper> {
    /*
     * Controls
     */
    Button btn_Save, btn_Back;
    CheckBox cb_UseGPS, cb_StoreInLocal;
    RadioGroup rg_LocUnit, rg_ImageQuality;
    EditText et_GPSAccuracy;

    static {
        // Runs once when the class loads, so the factory is registered before any instance of this
        // activity asks for its InspectionDatabaseHelper.
        OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
            @Override
            public OrmLiteSqliteOpenHelper getHelper(Context context) {
                return new InspectionDatabaseHelper(context);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        /*
         * Controls, filled from the values InspectionActivity holds
         */
        cb_UseGPS = (CheckBox) findViewById(R.id.cb_pref_use_gps);
        cb_UseGPS.setChecked(InspectionActivity.USE_GPS);

        rg_LocUnit = (RadioGroup) findViewById(R.id.rg_pref_loc_unit);
        // Any other LOC_UNIT value, null included, selects latitude and longitude, because
        // "OSGB36".equals(null) is false.
        rg_LocUnit.check("OSGB36".equals(InspectionActivity.LOC_UNIT) ? R.id.rb_pref_osgb36 : R.id.rb_pref_lat_long);

        et_GPSAccuracy = (EditText) findViewById(R.id.et_pref_gps_accuracy);
        et_GPSAccuracy.setText(String.valueOf(InspectionActivity.GPS_ACCURACY));

        cb_StoreInLocal = (CheckBox) findViewById(R.id.cb_pref_store_local);
        cb_StoreInLocal.setChecked(InspectionActivity.STORE_IN_LOCAL);

        rg_ImageQuality = (RadioGroup) findViewById(R.id.rg_pref_image_quality);
        // Values other than 1 and 3 show as standard. For example, a stored 2 appears as standard
        // and is written back as 0 on the next save.
        if (InspectionActivity.COMPRESS_PHOTOS_QUALITY == 1) {
            rg_ImageQuality.check(R.id.rb_pref_quality_low);
        } else if (InspectionActivity.COMPRESS_PHOTOS_QUALITY == 3) {
            rg_ImageQuality.check(R.id.rb_pref_quality_high);
        } else {
            rg_ImageQuality.check(R.id.rb_pref_quality_standard);
        }

        /*
         * Input
         */
        btn_Back = (Button) findViewById(R.id.btn_pref_back);
        btn_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickHandlerKeyboard(v);
                // The screen finishes without setResult, so the caller gets the default
                // RESULT_CANCELED and no row or static field changes.
                finish();
            }
        });

        btn_Save = (Button) findViewById(R.id.btn_pref_save);
        btn_Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickHandlerKeyboard(v);
                savePreferences();
            }
        });
    }

    /**
     * Replaces the five settings rows and sets the static fields. The accuracy must be a whole
     * number of metres from 1 to 127, because it is read back as a byte.
     */
    private void savePreferences() {
        byte accuracy;
        try {
            // Byte.parseByte only accepts -128 to 127. Text such as "200", "" or "5.5" throws and
            // becomes 0, while "-5" parses; the check below rejects both cases.
            accuracy = Byte.parseByte(et_GPSAccuracy.getText().toString().trim());
        } catch (NumberFormatException e) {
            accuracy = 0;
        }
        if (accuracy < 1) {
            Toast.makeText(this, "GPS accuracy must be a number of metres from 1 to 127", Toast.LENGTH_LONG).show();
            return;
        }

        boolean useGPS = cb_UseGPS.isChecked();
        // If no radio button is checked, the id is -1, so this falls back to "Latitude &
        // Longitude" and the quality stays 0.
        String locUnit = rg_LocUnit.getCheckedRadioButtonId() == R.id.rb_pref_osgb36 ? "OSGB36" : "Latitude & Longitude";
        boolean storeInLocal = cb_StoreInLocal.isChecked();
        int imageQuality = 0;
        if (rg_ImageQuality.getCheckedRadioButtonId() == R.id.rb_pref_quality_low) {
            imageQuality = 1;
        } else if (rg_ImageQuality.getCheckedRadioButtonId() == R.id.rb_pref_quality_high) {
            imageQuality = 3;
        }

        // Each pair is a Setting key and its Value, both stored as text, with booleans written as
        // "1" or "0".
        String[][] rows = {
                {"UseGPS", useGPS ? "1" : "0"},
                {"LocUnit", locUnit},
                {"GPSAccuracy", String.valueOf(accuracy)},
                {"StoreInLocal", storeInLocal ? "1" : "0"},
                {"ImageQuality", String.valueOf(imageQuality)}};

        try {
            // Every row with a matching Setting key is removed first, so each key ends up with
            // exactly one fresh row even if duplicates existed. If a delete throws, the method
            // returns before any insert or static update, but keys already deleted stay deleted.
            Dao<Settings, Object> settingDao = getHelper().getSettingsDao();
            for (int i = 0; i < rows.length; i++) {
                DeleteBuilder<Settings, Object> dbldr = settingDao.deleteBuilder();
                dbldr.where().eq("Setting", rows[i][0]);
                settingDao.delete(dbldr.prepare());
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorDialog(this, "Error saving preferences \n" + e.toString());
            return;
        }

        // The file is opened by name rather than through the DAO. cv is cleared after each insert,
        // so every row carries only its own Setting and Value.
        SQLiteDatabase conn = openOrCreateDatabase("INSPECTIONDATA.db", 0, null);
        ContentValues cv = new ContentValues();
        for (int i = 0; i < rows.length; i++) {
            cv.put("Setting", rows[i][0]);
            cv.put("Value", rows[i][1]);
            conn.insert("Settings", null, cv);
            cv.clear();
        }
        conn.close();

        // The static fields change only after the database writes, so screens that read them see
        // the new values without reloading Settings.
        InspectionActivity.USE_GPS = useGPS;
        InspectionActivity.LOC_UNIT = locUnit;
        InspectionActivity.GPS_ACCURACY = accuracy;
        InspectionActivity.STORE_IN_LOCAL = storeInLocal;
        InspectionActivity.COMPRESS_PHOTOS_QUALITY = imageQuality;

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Forwards this activity and the clicked view to InspectionActivity's static handler; both
     * buttons call it before acting.
     */
    public void ClickHandlerKeyboard(View v) {
        InspectionActivity.ClickHandlerKeyboard(this, v);
    }
}
