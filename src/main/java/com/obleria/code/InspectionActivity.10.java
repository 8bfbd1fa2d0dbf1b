package com.obleria.code;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewSwitcher;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportCategories;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportSections;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Report editing screen. ReportID and SelectedCat_Section are static, so every instance and task
 * reads the same report and selection.
 */
public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper>
        implements ViewSwitcher.ViewFactory {
    public static int ReportID;
    public static int SelectedCat_Section;
    public static boolean IS_DEV;
    ArrayList<CategoryClass> ReportContent = null;
    int CurrentCategory = -1;
    int CurrentSection = -1;
    public static GpsTracker gps_signalReciver;
    public static byte GPS_ACCURACY;

    ImageButton imgbtn_ra;
    int MAX_GlobalSelectionPointer;

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 until a report is open, a category and a section are selected, and the
            // current category has sections.
            if (ReportID > 0) {
                if (CurrentCategory > -1 && CurrentSection > -1 && ReportContent.size() > 0) {
                    if (ReportContent.get(CurrentCategory).getSectionCounter() > 0) {
                        return ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter();
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

    }

    private class CopyCategoryTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        /**
         * This is the isPaid value, which is passed on to every copySection call.
         */
        boolean flag = false;
        String categoryName;

        public CopyCategoryTask(String CategoryName, boolean isPaid) {
            categoryName = CategoryName;
            flag = isPaid;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(InspectionActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.words_copying) + "...");
            // Back can still dismiss this dialog, unlike the one in BackgroundTask. The task keeps
            // running, which is why finishCopy checks isShowing.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String Result = "";

            int tmpCatNo = ReportContent.get(SelectedCat_Section).getCategoryNumber();
            int lastCat = tmpCatNo - 1;

            try {
                Dao<ReportCategories, Object> catDao =
                        getHelper().getReportCategoriesDao();

                // The new category takes the next unused number: the report's highest
                // CategoryNumber plus one, so a maximum of 7 gives 8. Its number does not reflect
                // where it sits, which is set by CategoryPosition.
                GenericRawResults<String[]> rawrack = catDao.queryForAllRaw("SELECT CategoryNumber FROM reportcategories WHERE ReportID = '" + ReportID + "' ORDER BY CategoryNumber DESC LIMIT 1");
                String[] last_row = rawrack.getResults().get(0);

                int newNumber = Integer.parseInt(last_row[0]) + 1;

                QueryBuilder<ReportCategories, Object> catBuilder = catDao.queryBuilder();
                // lastCat + 1 is the source category's own number, so this loads the source row.
                catBuilder.where().eq("ReportID", ReportID).and()
                        .eq("CategoryNumber", (lastCat+1));
                catBuilder.limit(1);
                List<ReportCategories> groups = catDao.query(catBuilder.prepare());

                // Opens a slot right after the source category by moving every later category down
                // one place, before the new row is created so that it is not shifted too. For
                // example, with the source at position 3, positions 4 and 5 become 5 and 6, and
                // the copy takes 4.
                rawrack = catDao.queryForAllRaw("UPDATE reportcategories SET CategoryPosition = CategoryPosition + 1 WHERE " +
                        "ReportID = '" + ReportID + "' AND CategoryPosition >= '" + (groups.get(0).CategoryPosition + 1) + "'");

                ReportCategories newCat = new ReportCategories();
                newCat.CategoryName = categoryName;
                newCat.CategoryDescription = "";
                newCat.CategoryNumber = newNumber;
                newCat.CategoryPosition = groups.get(0).CategoryPosition + 1;
                // The copy inherits the source category's page-break and title settings.
                newCat.OnNewPage = groups.get(0).OnNewPage;
                newCat.ReportID = ReportID;
                newCat.ShowCategoryTitle = groups.get(0).ShowCategoryTitle;
                newCat.StopNewPageForFirstSection = groups.get(0).StopNewPageForFirstSection;
                catDao.create(newCat);

                // COPY REPORT OPTIONS
                SQLiteDatabase sysDB = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null,
                        SQLiteDatabase.OPEN_READWRITE);
                // Copies only category-level options that point at the source category, either by
                // number (CatContext 1) or by position (CatContext 2). The query requires
                // SecContext and ItemContext to be NULL.
                String[] Args = {String.valueOf(ReportID), String.valueOf(groups.get(0).CategoryNumber), String.valueOf(groups.get(0).CategoryPosition)};
                Cursor optionsCursor = sysDB.query("ReportOptions", new String[]{"ReportID"
                                , "SystemContext", "CatContext", "SecContext", "SecValue"
                                , "ItemContext", "ItemValue", "OptionName", "OptionValue"},
                        "ReportID = ? AND ( CatContext = 1 AND CatValue = ? OR " +
                                "CatContext = 2 AND CatValue = ? ) AND " +
                                "SecContext IS NULL AND ItemContext IS NULL", Args, null, null,
                        "ReportOptionsID ASC");
                if (optionsCursor != null) {
                    // INSERT OPTIONS
                    while (optionsCursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        values.put("ReportID", ReportID);
                        values.put("SystemContext", optionsCursor.getShort(1));
                        // CatValue is rewritten to match its context: the new number for context 1
                        // and the new position for context 2. Section and item values are copied
                        // unchanged.
                        byte Context = (byte) optionsCursor.getShort(2);
                        if (Context > 0) {
                            values.put("CatContext", Context);
                            if (Context == 1) {
                                values.put("CatValue", newNumber);
                            } else if (Context == 2) {
                                values.put("CatValue", newCat.CategoryPosition);
                            }
                        }
                        Context = (byte) optionsCursor.getShort(3);
                        if (Context > 0) {
                            values.put("SecContext", Context);
                            values.put("SecValue", optionsCursor.getString(4));
                        }
                        Context = (byte) optionsCursor.getShort(5);
                        if (Context > 0) {
                            values.put("ItemContext", Context);
                            values.put("ItemValue", optionsCursor.getString(6));
                        }
                        values.put("OptionName", optionsCursor.getString(7));
                        values.put("OptionValue", optionsCursor.getString(8));
                        sysDB.insert("ReportOptions", null, values);
                    }
                }
                optionsCursor.close();
                sysDB.close();

                ReportContent.add(new CategoryClass(newCat.CategoryNumber, newCat.CategoryName,
                        newCat.CategoryDescription, newCat.CategoryPosition));

                // For each source section, the first copy passes the source category index
                // (lastCat) as n_old and later copies pass the new category index. With source
                // number 3 and new number 8, that is 2 for section 0 and 7 for the rest.
                for (int i = 0; i < ReportContent.get(SelectedCat_Section).getSectionCounter(); i++) {
                    int n_new = newCat.CategoryNumber - 1;
                    int n_old;
                    if (i == 0) {
                        n_old = lastCat;
                    } else {
                        n_old = n_new;
                    }
                    copySection(ReportContent.get(SelectedCat_Section).getCategoryNumber() - 1, newCat.CategoryNumber - 1, n_old,
                            ReportContent.get(SelectedCat_Section).getSection(i).getSectionNumber(), 0,
                            ReportContent.get(SelectedCat_Section).getSection(i).getSectionName(), ReportContent.get(SelectedCat_Section).getSection(i).getSectionDescription(),
                            flag, true, newCat.CategoryPosition);
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                Result = ex.toString();
            }
            return Result;
        }

        @Override
        protected void onPostExecute(String result) {
            finishCopy(result);
        }

        protected void finishCopy(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty result means the copy succeeded, and the content is reloaded from the
            // database. Otherwise the exception text is shown.
            if (result.equals("")) {
                loadReportContent();

                new SelectionLoader(0) {
                    @Override
                    public void onLoaded() {
                    }
                }.load(false);
            } else {
                new ErrorDialog(InspectionActivity.this, result);
            }
        }
    }

    private class BackgroundTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        /**
         * These are read in doInBackground, so they must be set before execute().
         */
        String firstValue;
        String answerOne;
        String answerTwo;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(InspectionActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.words_adding) + "...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            int lastID = -1;
            String Result = "Risk Assessment - " + firstValue;

            // Both checks must return an empty string before anything is written. The first checks
            // firstValue, the second checks the full section name. Any other text is returned as
            // the error.
            String checkResult = checkSection(0, 0, 0, 1, firstValue, "", false);

            if (checkResult.length() == 0) {
                checkResult = checkSection(0, 0, 0, 2, Result, "", false);

                if (checkResult.length() == 0) {
                    try {
                        Dao<ReportSections, Object> catDao =
                                getHelper().getReportSectionsDao();

                        // Takes the highest SectionNumber as the section just added and links it
                        // to the one before it as its parent. The in-memory copy is changed to
                        // match: the last section of ReportContent index 1.
                        QueryBuilder<ReportSections, Object> queryBuilder = catDao.queryBuilder();
                        queryBuilder.where().eq("ReportID", ReportID);
                        queryBuilder.orderBy("SectionNumber", false);
                        queryBuilder.limit(1);
                        List<ReportSections> secHeader = catDao.query(queryBuilder.prepare());

                        if (secHeader != null) {
                            lastID = secHeader.get(0).SectionNumber;
                            secHeader.get(0).ParentSectionNumber = lastID - 1;

                            catDao.update(secHeader.get(0));

                            ReportContent.get(1).getSection(ReportContent.get(1).getSectionCounter() - 1).setParentSectionNumber(lastID - 1);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }

                    if (lastID != -1) {
                        try {
                            Dao<ReportItemHeader, Object> ihDao =
                                    getHelper().getReportItemHeaderDao();

                            QueryBuilder<ReportItemHeader, Object> ihBuilder = ihDao.queryBuilder();
                            // Removes items whose ItemRef has at least two dots from the new
                            // section. The headers are read first to get their ItemIDs, the
                            // ReportItem rows are deleted with those IDs, and only then are the
                            // headers deleted.
                            ihBuilder.where().eq("ReportID", InspectionActivity.ReportID).and().eq("SectionNumber", lastID)
                                    .and().like("ItemRef", "%.%.%");
                            List<ReportItemHeader> ihHeaders = ihDao.query(ihBuilder.prepare());

                            for (int i = 0; i < ihHeaders.size(); i++) {
                                Dao<ReportItem, Object> iDao =
                                        getHelper().getReportItemDao();

                                DeleteBuilder<ReportItem, Object> iBuilder = iDao.deleteBuilder();
                                iBuilder.where().eq("ReportID", InspectionActivity.ReportID).and().eq("ItemID", ihHeaders.get(i).ItemID);
                                iDao.delete(iBuilder.prepare());
                            }

                            DeleteBuilder<ReportItemHeader, Object> ihDeleteBuilder = ihDao.deleteBuilder();
                            ihDeleteBuilder.where().eq("ReportID", InspectionActivity.ReportID).and().eq("SectionNumber", lastID)
                                    .and().like("ItemRef", "%.%.%");
                            ihDao.delete(ihDeleteBuilder.prepare());
                        } catch (SQLException e) {
                            e.printStackTrace();
                            return e.getMessage();
                        }
                    }

                    try {
                        Dao<ReportItemHeader, Object> declarationDao =
                                getHelper().getReportItemHeaderDao();
                        // Reads the ItemID of 'ASSET TYPE' in the parent section (lastID - 1) of
                        // category 1. answerOne goes to that ID and answerTwo to ID + 6, so the
                        // item IDs in that section must be consecutive. A start of 40 writes items
                        // 40 and 46.
                        GenericRawResults<String[]> rawrack = declarationDao.queryForAllRaw("SELECT ItemID FROM ReportItemHeader WHERE ReportID = " + ReportID + " AND CategoryNumber = 1 AND SectionNumber = " + (lastID - 1) + " AND ItemName = 'ASSET TYPE'");

                        List<String[]> results = rawrack.getResults();
                        if (results.size() > 0) {
                            int start = Integer.parseInt(results.get(0)[0]);

                            Dao<ReportItem, Object> ItemDao =
                                    getHelper().getReportItemDao();
                            // The answers are bound as parameters. ReportID and ItemID are numbers
                            // added into the SQL text.
                            ItemDao.queryForAllRaw("UPDATE ReportItem SET FieldAnswer = ? WHERE ReportID = " + ReportID + " AND ItemID = " + (start), String.valueOf(answerOne));
                            ItemDao.queryForAllRaw("UPDATE ReportItem SET FieldAnswer = ? WHERE ReportID = " + ReportID + " AND ItemID = " + (start + 6), String.valueOf(answerTwo));
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }

                }

                return checkResult;
            } else {
                return checkResult;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            finishRemoval(result);
        }

        protected void finishRemoval(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // On success the button is enabled again, the content is reloaded, and the selection
            // moves to two before MAX_GlobalSelectionPointer.
            if (result.length() == 0) {
                imgbtn_ra.setEnabled(true);
                loadReportContent();

                new SelectionLoader(MAX_GlobalSelectionPointer - 2) {
                    @Override
                    public void onLoaded() {
                    }
                }.load(false);
            } else {
                new ErrorDialog(InspectionActivity.this, result);
            }
        }
    }

    ImageView imGPS;

    public class GpsTracker {
        private boolean fixed = true;
        private LocationManager locationManager;
        private LocationListener locationListener;

        public GpsTracker() {
            startUpdates();
        }

        /**
         * Clears both references after removal, so a second call does nothing. It does not change
         * fixed.
         */
        public void stopUpdates() {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
                locationManager = null;
            }
        }

        public void startUpdates() {
            Log.d("GPS", "launch_GPS_listener()");

            if (ContextCompat.checkSelfPermission(InspectionActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fixed = false;

                locationManager = (LocationManager)
                        getSystemService(Context.LOCATION_SERVICE);

                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        handleLocation(location);
                    }

                    @Override
                    public void onStatusChanged(String s, int status, Bundle bundle) {
                        Log.d("GPS", "Gps Status changed");
                    }

                    @Override
                    public void onProviderEnabled(String s) {
                        Log.d("GPS", "Gps Enabled");
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                        Log.d("GPS", "Gps Disabled");
                    }
                };

                // minTime is 1 ms and minDistance is GPS_ACCURACY metres. Because the value is a
                // byte, it is at most 127.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, GPS_ACCURACY, locationListener);

                try {
                    // Only the network request is guarded, because LocationManager throws
                    // IllegalArgumentException when the provider does not exist on the device.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, GPS_ACCURACY, locationListener);
                } catch (java.lang.IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                // Without permission no listener is registered and fixed stays true. The static
                // tracker is cleared, and permission is requested with request code 1.
                gps_signalReciver = null;
                ActivityCompat.requestPermissions(InspectionActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }

        private void handleLocation(Location location) {
            ((InspectionAPP) getApplication()).setBestLocation(location);
            // Every fix is stored as the app's best location. Only a fix better than 100 m stops
            // updates and marks the tracker fixed. The icon is switched to OK for any fix.
            if (location.getAccuracy() < 100) {
                fixed = true;

                if (locationManager != null && locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }

                locationListener = null;
                locationManager = null;
            }

            (imGPS).setImageResource(R.drawable.gps_pos_ok);
            if (IS_DEV) {
                Log.d("GPS", "TimeoutTask / makeUseOfNewLocation()");
            }
        }

        boolean isFixed() {
            return fixed;
        }
    }
}
