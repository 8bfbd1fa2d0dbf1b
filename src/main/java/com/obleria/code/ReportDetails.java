/*
 * Screen for editing a report's reference text. It reads ReportID from the launching intent and
 * loads the matching ReportHeader through ORMLite to prefill the field. On save, it writes the
 * edited reference back to that header. Only if no SQLException occurred does it finish with
 * RESULT_OK, returning ReportID and the reference; the home button finishes with the default
 * cancelled result and no data.
 */
package com.obleria.code;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportHeader;
import com.obleria.dia.ErrorDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class ReportDetails extends OrmLiteBaseActivity<InspectionDatabaseHelper> {
    /*
     * Controls
     */
    Button btn_Save, btn_Home;
    EditText et_Reference;
    /*
     * Vars
     */
    int ReportID;
    /**
     * Set by SaveReportHeader and read straight afterwards by the save button to decide whether to
     * close the screen.
     */
    boolean headerSaved;

    static {
        // Registered once at class load so that getHelper builds an InspectionDatabaseHelper, the
        // same factory LoginDetails sets.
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
        setContentView(R.layout.report_details);

        // The intent must carry extras; if the ReportID key is missing, getInt returns its default
        // of 0.
        ReportID = getIntent().getExtras().getInt("ReportID");

		/*
         * Controls
		 */
        btn_Save = (Button) findViewById(R.id.btn_rd_save);
        btn_Home = (Button) findViewById(R.id.btn_rd_home);
        et_Reference = (EditText) findViewById(R.id.et_Reference);

		/*
         * Input
		 */
        btn_Home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        btn_Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveReportHeader();
                if (headerSaved) {
                    myFinish();
                }
            }
        });

        // Runs after the listeners are wired; if no header matches, the field stays empty.
        LoadReportHeader();

    }

    private void LoadReportHeader() {

        try {

            Dao<ReportHeader, ?> ReportHeaderDAO = getHelper().getReportHeaderDao();

            QueryBuilder<ReportHeader, ?> headerQueryBuilder = ReportHeaderDAO.queryBuilder();
            // where the ReportID field matches this report
            headerQueryBuilder.where().eq("ReportID", ReportID);
            List<ReportHeader> theH = ReportHeaderDAO.query(headerQueryBuilder.prepare());
            // If several headers share this ReportID, only the first one returned is shown.
            if (theH.size() > 0) {
                Log.d("theH", "LoadReportHeader: " + theH.get(0).ReportReference);
                // show the report reference
                et_Reference.setText(theH.get(0).ReportReference);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            new ErrorDialog(this, e.toString());
        }
    }

    private void SaveReportHeader() {
        try {
            Dao<ReportHeader, ?> ReportHeaderDAO = getHelper().getReportHeaderDao();

            QueryBuilder<ReportHeader, ?> headerQueryBuilder = ReportHeaderDAO.queryBuilder();
            // where the ReportID field matches this report
            headerQueryBuilder.where().eq("ReportID", ReportID);
            List<ReportHeader> theH = ReportHeaderDAO.query(headerQueryBuilder.prepare());
            // Only the first matching header is updated. If none matches, nothing is written.
            if (theH.size() > 0) {
                (theH.get(0)).ReportReference = et_Reference.getText().toString();
                Log.d("theH", "SaveReportHeader: " + theH.get(0).ReportReference);
                ReportHeaderDAO.update(theH.get(0));
            }
            // headerSaved becomes true even when no header matched, so the screen still closes and
            // returns the typed reference.
            headerSaved = true;
        } catch (SQLException e) {
            headerSaved = false;
            e.printStackTrace();
            new ErrorDialog(this, e.toString());
        }

    }

    private void myFinish() {
        Bundle b = new Bundle();
        b.putInt("ReportID", ReportID);
        // The reference is taken from the field rather than re-read from the database, so the
        // caller gets exactly the text that was typed.
        b.putString("ReportReference", et_Reference.getText().toString());
        Intent i = new Intent();
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Wrapper that forwards this activity and the view to InspectionActivity.ClickHandlerKeyboard.
     */
    public void ClickHandlerKeyboard(View v) {
        InspectionActivity.ClickHandlerKeyboard(this, v);
    }
}
