/*
 * Robolectric tests that open Preferences from the main InspectionActivity, change a setting, and
 * check both the Settings table and what the main screen shows. openPreferences reaches the screen
 * through the Settings dialog and builds it from the intent the main screen started, so it gets
 * the same extras. It only peeks at that started intent; the GPS test later takes the same entry
 * with getNextStartedActivityForResult to hand the result back to main. returnTo replays the
 * lifecycle of the main screen coming back to the front, and setting reads one stored value
 * straight from the database.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings, Preferences: the GPS and photo settings are stored and take effect. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** Settings, Preferences as the user picks it: the started screen, built from the main screen's intent. */
    private static Preferences openPreferences(InspectionActivity main) {
        // Settings opens an AlertDialog list, and list entry 3 is the one that starts Preferences.
        main.findViewById(R.id.btn_Settings).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(settings).clickOnItem(3);
        // Runs the work the item click posted to the main looper, so the start of Preferences is
        // recorded before it is inspected.
        ShadowLooper.idleMainLooper();
        // Peek rather than get: the entry stays queued so a test can later take it and deliver
        // Preferences' result back to main.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Pins the request code the main screen starts Preferences with, so a change there fails
        // here first.
        assertEquals(89, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        // setup() runs create, start and resume, so the checkbox and fields are already filled in
        // when the test reads them.
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    /** The main screen comes back to the front after another screen: stop, then start again. */
    private static void returnTo(InspectionActivity main) {
        // Calls follow Android's order for an activity that was covered and then shown again:
        // pause, stop, restart, start, resume.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
    }

    private static String setting(String name) {
        // The setting name is bound as a parameter; only the Value column of the first matching
        // row is read.
        Cursor c = TestSupport.database().rawQuery("SELECT Value FROM Settings WHERE Setting = ?", new String[]{name});
        // An empty cursor gives null, which the accuracy test uses to show that no row was
        // written.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void gpsOffIsStoredAndHidesTheGpsIcon() throws Exception {
        // Declares a GPS receiver on the device; the first icon check depends on it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        // The icon is checked only after the same return-to-front path the test replays after
        // Preferences closes, so both checks see the main screen in the same state.
        returnTo(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.im_main_gps).getVisibility());

        Preferences preferences = openPreferences(main);
        assertTrue(((CheckBox) preferences.findViewById(R.id.cb_pref_use_gps)).isChecked());
        // Clicking toggles the box from checked to unchecked.
        preferences.findViewById(R.id.cb_pref_use_gps).performClick();
        preferences.findViewById(R.id.btn_pref_save).performClick();
        assertTrue(preferences.isFinishing());
        // Takes the queued start request and delivers Preferences' result code to main with no
        // data intent.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(preferences).getResultCode(), null);
        returnTo(main);

        assertEquals(View.INVISIBLE, main.findViewById(R.id.im_main_gps).getVisibility());
        // GPS off is stored as the string "0" under UseGPS.
        assertEquals("0", setting("UseGPS"));
        // The next start of the app reads the stored setting.
        InspectionActivity.USE_GPS = true;
        Robolectric.buildActivity(InspectionActivity.class).setup();
        assertFalse(InspectionActivity.USE_GPS);
    }

    @Test
    public void accuracyOutsideOneTo127IsRefusedAndNothingStored() throws Exception {
        // A plain main screen is enough here, since only the Preferences screen's own checks are
        // tested.
        InspectionActivity main = TemplateFixture.startMainScreen();
        Preferences preferences = openPreferences(main);

        ((EditText) preferences.findViewById(R.id.et_pref_gps_accuracy)).setText("200");
        preferences.findViewById(R.id.btn_pref_save).performClick();

        // A refused value keeps the screen open instead of finishing it.
        assertFalse(preferences.isFinishing());
        assertEquals("GPS accuracy must be a number of metres from 1 to 127", ShadowToast.getTextOfLatestToast());
        // null means no GPSAccuracy row exists at all, so nothing was written.
        assertEquals(null, setting("GPSAccuracy"));
        // RESULT_CANCELED is an activity's result code until setResult is called, so this shows no
        // result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preferences).getResultCode());
    }
}
