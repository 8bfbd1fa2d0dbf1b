package com.obleria;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.obleria.code.InspectionActivity;
import com.obleria.utility.ConnectionsTable;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import webservice.Server;

/** What the tests share: the replacement server, a fresh install, a stored login, waiting for the UI. */
public final class TestSupport {

    public static final String USER = "inspector@company.example";
    public static final String PASSWORD = "inspect-1";

    /**
     * Starts the replacement server once per test JVM (HTTP on a free port, HTTPS on 443 for the fixed
     * hosts) and returns its HTTP port. Robolectric loads this class once per sandbox, so the port is
     * kept in a system property, which all sandboxes share.
     */
    public static synchronized int server() throws Exception {
        String port = System.getProperty("webservice.httpPort");
        if (port == null) {
            String tls = System.getProperty("javax.net.ssl.trustStore").replace("truststore.p12", "server.p12");
            Server server = Server.start(0, 443, tls, "changeit");
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            port = String.valueOf(server.getHttpPort());
            System.setProperty("webservice.httpPort", port);
        }
        return Integer.parseInt(port);
    }

    /**
     * The statics a previous test may have left, back to what a fresh start of the app has.
     * Activities are not destroyed between tests, so ORMLite's static database helper would still
     * point at the previous test's database file: it is closed and dropped too, and FileProvider's
     * static cache of the previous test's folders is emptied.
     */
    public static void freshInstall() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Field helper = OpenHelperManager.class.getDeclaredField("helper");
            helper.setAccessible(true);
            OrmLiteSqliteOpenHelper old = (OrmLiteSqliteOpenHelper) helper.get(null);
            if (old != null) {
                old.close();
            }
            helper.set(null, null);
            Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
            count.setAccessible(true);
            ((AtomicInteger) count.get(null)).set(0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        InspectionActivity.USER_NAME = "";
        InspectionActivity.USER_PASSWORD = "";
        InspectionActivity.ReportID = -1;
        InspectionActivity.isManQ = false;
        InspectionActivity.LICENCE_DEVICE_ID = null;
        InspectionActivity.USE_GPS = true;
        InspectionActivity.LOC_UNIT = "Latitude & Longitude";
        InspectionActivity.GPS_ACCURACY = 10;
        InspectionActivity.COMPRESS_PHOTOS_QUALITY = 0;
        InspectionActivity.STORE_IN_LOCAL = false;
        InspectionActivity.insertItemParentPos = -1;
        InspectionActivity.gps_signalReciver = null;
        InspectionActivity.REPORT_STAGE = 0;
        InspectionActivity.SUB_LEVEL = -1;
        InspectionActivity.canDeleteCats = true;
        InspectionActivity.canRenameCats = true;
        InspectionActivity.canDuplicateQuestions = true;
        ConnectionsTable.ServerAddress = "https://ws1.webservice.example";
    }

    /** Opens the app's database, copied from its asset as the main screen's onCreate does. */
    public static SQLiteDatabase database() {
        return SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** The Settings rows a successful activation leaves: the login and the server's address. */
    public static void storeLogin(SQLiteDatabase db) throws Exception {
        setting(db, "LoginDetails", USER, PASSWORD);
        setting(db, "ServerAddress", null, "http://127.0.0.1:" + server());
    }

    /** The first column of a query's first row. */
    public static String value(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    public static void setting(SQLiteDatabase db, String setting, String name, String value) {
        db.delete("Settings", "Setting = ?", new String[]{setting});
        ContentValues v = new ContentValues();
        v.put("Setting", setting);
        v.put("Name", name);
        v.put("Value", value);
        db.insert("Settings", null, v);
    }

    /** Runs the SQL statements of a test resource (one per line ending in ';'). */
    public static void runSql(SQLiteDatabase db, String resource) {
        InputStream in = TestSupport.class.getResourceAsStream(resource);
        String sql = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    /** Lets the main looper and background tasks run until the condition holds (at most 30 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits for an alert that is not a progress dialog and returns its message. */
    public static String waitForAlertMessage() {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every text shown in a view tree, one per line, for asserting what a screen shows. */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }
}
