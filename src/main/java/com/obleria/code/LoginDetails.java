/*
 * Screen where the user enters credentials, tests them against the server and saves them. The save
 * and test buttons both call the static testConnection, which runs a ServerTest task on an
 * executor. When that task reports success, the server address is stored and the connection, login
 * and database results are shown. If saving was requested and every check reads OK, saveUserLogin
 * replaces the stored login and the screen finishes with RESULT_OK. The running task is kept in
 * ServerCheck so that a new test, or leaving the screen, can cancel it. Credentials are read from
 * and written back to InspectionActivity's static USER_NAME and USER_PASSWORD.
 */
package com.obleria.code;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.support.session.UserSession;
import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.Settings;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.ServerTest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

public class LoginDetails extends OrmLiteBaseActivity<InspectionDatabaseHelper> {
    /*
     * Controls
     */
    Button btn_Save, btn_Home, btn_Clear, btn_TestConection;
    EditText et_Username, et_Password;
    TextView tv_Results;
    /*
     * Vars
     */
    ServerTest ServerCheck;

    static {
        // This static block runs once when the class loads, and makes OpenHelperManager build an
        // InspectionDatabaseHelper whenever getHelper needs one. ReportDetails registers an
        // equivalent factory.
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
        setContentView(R.layout.login);

		/*
         * Controls
		 */
        btn_Save = (Button) findViewById(R.id.btn_login_save);
        btn_Home = (Button) findViewById(R.id.btn_ld_home);

        // getCallingActivity is non-null only when this screen was started for a result. If the
        // caller was any activity other than InspectionActivity, the home button is relabelled
        // "Back" with the right_arrow icon.
        if (getCallingActivity() != null) {
            if (!getCallingActivity().flattenToShortString().equals("com.obleria/.code.InspectionActivity")) {
                btn_Home.setText("Back");
                btn_Home.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_arrow), null, null, null);
            }
        }

        btn_Clear = (Button) findViewById(R.id.btn_ld_clear);
        btn_TestConection = (Button) findViewById(R.id.btn_ld_testConnection);
        et_Username = (EditText) findViewById(R.id.et_ld_username);
        // set username
        et_Username.setText(InspectionActivity.USER_NAME);
        // Moves the cursor to the end of the prefilled username instead of the start.
        Selection.setSelection(et_Username.getEditableText(), et_Username.getText().length());

        et_Password = (EditText) findViewById(R.id.et_ld_password);
        et_Password.setText(InspectionActivity.USER_PASSWORD);
        tv_Results = (TextView) findViewById(R.id.DiagnosticsResults);

        // Builds the empty results template, one labelled line per check. onSuccessfulOperation
        // rebuilds the same layout with the results appended, so the two must stay in step.
        StringBuilder resText = new StringBuilder(getString(R.string.words_results));
        resText.append('\n');
        resText.append(getString(R.string.words_connection));
        resText.append(':');
        resText.append('\n');
        resText.append(getString(R.string.words_login));
        resText.append(':');
        // The database server line appears only when isWA is false, matching the same check in
        // onSuccessfulOperation.
        if (!InspectionActivity.isWA) {
            resText.append('\n');
            resText.append(getString(R.string.database_server));
            resText.append(':');
        }
        tv_Results.setText(resText.toString());

		/*
         * Input
		 */
        btn_Home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickHandlerKeyboard(v);
                finish();
            }

        });

        btn_Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save and test differ only in the last argument: true makes a fully successful
                // test also store the credentials and close the screen.
                InspectionActivity.ClickHandlerKeyboard(LoginDetails.this, btn_TestConection);
                LoginDetails.testConnection(ServerCheck, LoginDetails.this, et_Username.getText().toString(), et_Password.getText().toString(), tv_Results, true);

            }
        });

        btn_Clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the input fields; the stored login and the static USER_NAME and
                // USER_PASSWORD are left as they are.
                et_Username.setText("");
                et_Password.setText("");
            }

        });
        btn_TestConection.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                InspectionActivity.ClickHandlerKeyboard(LoginDetails.this, btn_TestConection);
                LoginDetails.testConnection(ServerCheck, LoginDetails.this, et_Username.getText().toString(), et_Password.getText().toString(), tv_Results, false);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The task is cancelled only while the screen is on, so navigating away stops the test,
        // but the display turning off leaves it running. The field is then nulled so the next test
        // has no old task to cancel.
        if (pm.isScreenOn()) {
            if ((ServerCheck != null)) {
                ServerCheck.cancel(true);
                ServerCheck = null;
            }
        }
    }

    /**
     * Static, so any ORMLite activity can run the same test. It takes the previous task to cancel,
     * the activity to report into, the credentials, an optional results view (null skips the
     * display) and whether to save on full success.
     */
    @SuppressLint("NewApi")
    public static void testConnection(final ServerTest ServerCheck, final OrmLiteBaseActivity<InspectionDatabaseHelper> activity, final String username, final String password, final TextView resultsView, final boolean saveOnSuccess) {
        // Requests cancellation of the earlier task so it does not keep running alongside the new
        // one.
        if (ServerCheck != null) {
            ServerCheck.cancel(true);
        }
        // The second argument is true only when the activity's class is exactly Activation; a
        // subclass of Activation would give false.
        ServerTest ServerCheck_ = new ServerTest(activity, (activity.getClass() == Activation.class)) {
            @Override
            public void onSuccessfulOperation() {
                // Deletes any ServerAddress rows and then inserts one holding
                // ConnectionsTable.ServerAddress. This runs before the OK checks, so the address
                // is stored even when the login fails.
                SQLiteDatabase conn = activity.openOrCreateDatabase("INSPECTIONDATA.db", 0, null);
                conn.delete("Settings", "Setting = 'ServerAddress'", null);
                ContentValues cv = new ContentValues();
                cv.put("Setting", "ServerAddress");
                cv.put("Value", ConnectionsTable.ServerAddress);
                conn.insert("Settings", null, cv);
                conn.close();
                if (resultsView != null) {
                    StringBuilder resText = new StringBuilder(activity.getString(R.string.words_results));
                    resText.append('\n');
                    resText.append(activity.getString(R.string.words_connection));
                    resText.append(':');
                    resText.append(ConnectionResult);
                    resText.append('\n');
                    resText.append(activity.getString(R.string.words_login));
                    resText.append(':');
                    resText.append(LoginResult);
                    if (!InspectionActivity.isWA) {
                        resText.append('\n');
                        resText.append(activity.getString(R.string.database_server));
                        resText.append(':');
                        resText.append(DatabaseResult);
                    }
                    resultsView.setText(resText);
                }
                // Three conditions must all hold. The connection and login results must equal the
                // localized OK string, and the database result must be either empty or OK, so an
                // empty DatabaseResult does not block saving.
                if (saveOnSuccess && ConnectionResult.equals(activity.getResources().getString(R.string.words_ok)) && LoginResult.equals(activity.getResources().getString(R.string.words_ok)) && (DatabaseResult.length() == 0 || DatabaseResult.equals(activity.getResources().getString(R.string.words_ok)))) {
                    String result;
                    result = saveUserLogin((InspectionDatabaseHelper) activity.getHelper(), activity, username, password);
                    // A non-empty result means a delete or insert step failed: an error dialog is
                    // shown and the screen stays open.
                    if (result.length() > 0) {
                        new ErrorDialog(activity, result);
                    } else {
                        activity.setResult(RESULT_OK);
                        activity.finish();
                    }
                }
            }

            @Override
            public void onRetry() {
                // Retrying starts a fresh task with the same arguments and passes this task as the
                // one to cancel.
                LoginDetails.testConnection(this, activity, username, password, resultsView, saveOnSuccess);
            }

            @Override
            public void onCancelled() {
                if (InspectionActivity.IS_DEV) {
                    Log.i("Testing", "ServerTest isCancelled is " + isCancelled());
                }

            }
        };
        ServerCheck_.Username = username;
        ServerCheck_.Password = password;
        // Only a LoginDetails caller gets the new task stored in its ServerCheck field; other
        // callers receive no reference to it from this method.
        if (activity instanceof LoginDetails) {
            ((LoginDetails) activity).ServerCheck = ServerCheck_;
        }
        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
        // thread pool lets this test run alongside other tasks, while older releases already run
        // execute() on a pool.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ServerCheck_.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ServerCheck_.execute();
        }

    }

    /**
     * Returns an empty string on success, otherwise the accumulated error text. A failed delete
     * does not stop the insert, so both messages can appear together.
     */
    private static String saveUserLogin(InspectionDatabaseHelper inspHelper, Context context, String username, String password) {
        String result = "";
        try {
            Dao<Settings, ?> setDAO = inspHelper.getSettingsDao();
            DeleteBuilder<Settings, ?> setDeleteBuilder = setDAO.deleteBuilder();
            // Removes every existing LoginDetails row, so a successful insert below leaves exactly
            // one stored login.
            setDeleteBuilder.where().eq("Setting", "LoginDetails");
            setDAO.delete(setDeleteBuilder.prepare());
        } catch (Exception e) {
            result = "Error deleting login details \n" + e.getMessage();
            Log.e("Error deleting login details", e.getMessage());
            e.printStackTrace();
        }

        SQLiteDatabase conn = context.openOrCreateDatabase("INSPECTIONDATA.db", 0, null);
        try {
            // pass on the user name that is being replaced
            UserSession.onUserChanged(InspectionActivity.USER_NAME);
            InspectionActivity.USER_NAME = username;
            InspectionActivity.USER_PASSWORD = password;
            ContentValues cv = new ContentValues();
            cv.put("Setting", "LoginDetails");
            // The username is lower-cased for both the static field and the stored row, while the
            // password is kept as typed; for example, "User1" is saved and used as "user1".
            InspectionActivity.USER_NAME = InspectionActivity.USER_NAME.toLowerCase();
            cv.put("Name", InspectionActivity.USER_NAME);
            cv.put("Value", InspectionActivity.USER_PASSWORD);
            conn.insert("Settings", null, cv);
            cv.clear();
        } catch (Exception e) {
            result = result + "Error deleting login details \n" + e.getMessage();
            Log.e("Error adding login details", e.getMessage());
            e.printStackTrace();
        }
        conn.close();
        return result;
    }

    /**
     * Instance wrapper that passes this activity and the view to the static
     * InspectionActivity.ClickHandlerKeyboard; the home button's listener calls it.
     */
    public void ClickHandlerKeyboard(View v) {
        InspectionActivity.ClickHandlerKeyboard(this, v);
    }
}
