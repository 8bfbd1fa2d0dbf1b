/*
 * Robolectric tests of starting the app on a fresh install, made anew before each test. The main
 * screen hands over to Activation, and the tests check Activation's screen, its login against the
 * replacement server, and Back closing the app. A last test checks that a database at version 27
 * is upgraded when it is opened.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obleria.R;
import com.obleria.TestSupport;
import com.obleria.database.InspectionDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Starting the app: on a fresh install the launcher hands over to Activation, which asks the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() {
        // Each test starts with no saved login or reports, so the main screen always goes to
        // Activation.
        TestSupport.freshInstall();
    }

    /**
     * The README's start command runs this: with the replacement server up, it prints the first
     * screen's texts and saves a picture of it.
     */
    @Test
    public void freshInstallShowsActivation() throws Exception {
        // Starts the replacement server that Activation talks to.
        TestSupport.server();
        InspectionActivity main = Robolectric.buildActivity(InspectionActivity.class).setup().get();
        // On a fresh install the main screen starts Activation as its first screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Activation.class.getName(), next.getComponent().getClassName());

        Activity activation = Robolectric.buildActivity(Activation.class, next).setup().get();
        View screen = activation.getWindow().getDecorView();
        // Collects the visible texts of the whole window so they can be printed and searched.
        String texts = TestSupport.texts(screen);
        System.out.println("Screen texts:\n" + texts);
        assertTrue(texts.contains("Login"));

        // The class's native graphics mode makes draw produce real pixels for the saved picture.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory of the test run.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());
    }

    @Test
    public void activationLoginStopsAtTheLicenceRefusal() throws Exception {
        TestSupport.server();
        InspectionActivity main = Robolectric.buildActivity(InspectionActivity.class).setup().get();
        ActivityController<Activation> controller = Robolectric.buildActivity(Activation.class, shadowOf(main).getNextStartedActivity()).setup();
        Activation activation = controller.get();
        ((EditText) activation.findViewById(R.id.et_UN)).setText(TestSupport.USER);
        ((EditText) activation.findViewById(R.id.et_PW)).setText(TestSupport.PASSWORD);

        // The Login button is found by its text among all touchable views of the window.
        for (View button : activation.getWindow().getDecorView().getTouchables()) {
            if (button instanceof Button && ((Button) button).getText().toString().equals("Login")) {
                button.performClick();
            }
        }

        // The refusal keeps Activation open and leaves no LoginDetails setting saved.
        assertEquals("Your account has not been approved yet.", TestSupport.waitForAlertMessage());
        assertTrue(!activation.isFinishing());
        android.database.Cursor c = TestSupport.database().rawQuery("SELECT COUNT(*) FROM Settings WHERE Setting = 'LoginDetails'", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void backOnActivationClosesTheApp() {
        InspectionActivity main = Robolectric.buildActivity(InspectionActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        Activation activation = Robolectric.buildActivity(Activation.class, next).setup().get();

        activation.onBackPressed();
        // Activation's Back result is handed to the main screen, which finishes in response.
        shadowOf(main).receiveResult(next, shadowOf(activation).getResultCode(), shadowOf(activation).getResultIntent());

        assertTrue(main.isFinishing());
    }

    /** A database from version 27 is brought up to date when the app opens it. */
    @Test
    public void oldDatabaseIsUpgradedWhole() {
        // Building the main screen once creates the database; the script then fills it with old
        // data and its version is set back to 27.
        Robolectric.buildActivity(InspectionActivity.class).setup();
        SQLiteDatabase db = TestSupport.database();
        TestSupport.runSql(db, "/upgrade-from-27.sql");
        db.setVersion(27);
        db.close();
        TestSupport.freshInstall();

        // Opening the database through the helper runs the upgrade from version 27.
        db = new InspectionDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Checks that the upgrade turned the old data into the current SubQuestionXML, and that
        // the reportactionlog table now has a Custom7 column.
        assertEquals("<Option name=\"SubQBackColour\">#FF0000</Option>", TestSupport.value(db, "SELECT SubQuestionXML FROM reportitem"));
        assertEquals("0", TestSupport.value(db, "SELECT count(Custom7) FROM reportactionlog"));
        db.close();
    }
}
