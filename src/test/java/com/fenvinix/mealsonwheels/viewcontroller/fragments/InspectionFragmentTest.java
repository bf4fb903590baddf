/*
 * Runs the vehicle inspection end to end in Robolectric against a fresh StubApiServer with a
 * signed-in driver. The test opens the form from the main screen, cycles the activity's lifecycle
 * and counts the question rows. A save with one question unanswered must be refused; a complete
 * save must upload. It then checks the stub's row count for user 101, the CSV left in the cache
 * directory, the saved user preferences and the return to the home fragment.
 */
package com.fenvinix.mealsonwheels.viewcontroller.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.SignedInDriver;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.viewcontroller.MainActivity;
import com.opencsv.CSVReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubApiServer;

/**
 * The vehicle inspection opened from the title bar, answered, saved and uploaded to the stub.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectionFragmentTest {

    /**
     * Started on any free port for each test with fresh data and stopped in stopStub, so no upload
     * count carries over between tests.
     */
    private StubApiServer stub;
    private DeliveryMapApplication app;

    @Before
    public void signIn() throws Exception {
        stub = StubApiServer.start(0);
        app = (DeliveryMapApplication) RuntimeEnvironment.getApplication();
        SignedInDriver.signIn(app, stub);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    @Test
    public void answeredInspectionIsUploadedAsCsvAndMarksTheTaskDone() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.mainInspectionBtn).performClick();
        idle();
        // The screen goes off and on again: the questions are not added a second time.
        controller.pause().stop().restart().start().resume();
        idle();
        // Question rows are the tagged children of the form that holds the general-operations
        // header. Untagged children, such as headers, are skipped.
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.ifGenOpsHeader).getParent();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i).getTag() != null) {
                rows.add(form.getChildAt(i));
            }
        }
        // Counted after the lifecycle cycle, so 18 here also shows that the questions were not
        // added again on restart.
        assertEquals(18, rows.size());

        // Headlights not OK with a note, the rest OK but the last; saving is refused.
        rows.get(0).findViewById(R.id.iqNotOkBtn).performClick();
        rows.get(0).findViewById(R.id.iqAddNote).performClick();
        // The note dialog opened by iqAddNote is taken as the latest AlertDialog, and its view is
        // expected to be the EditText.
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(note).getView()).setText("Left bulb out");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // subList(1, 17) covers rows 1 to 16, leaving row 17, the last question, unanswered.
        for (View row : rows.subList(1, 17)) {
            row.findViewById(R.id.iqOkBtn).performClick();
        }
        ((EditText) activity.findViewById(R.id.ifVehicleNumValue)).setText("VAN-99");
        ((EditText) activity.findViewById(R.id.ifOdometerEdit)).setText("48211");
        activity.findViewById(R.id.ifSaveBtn).performClick();
        assertEquals(app.getString(R.string.inspectionAllFields), ShadowToast.getTextOfLatestToast());
        // The stub returns null until an inspection upload for the user arrives, so null means the
        // refused save sent nothing.
        assertNull(stub.getInspectionRows(101));

        rows.get(17).findViewById(R.id.iqOkBtn).performClick();
        activity.findViewById(R.id.ifSaveBtn).performClick();
        // Polls up to 200 rounds of idle plus 50 ms sleep, about 10 s, while the inspection
        // fragment is still shown.
        for (int i = 0; i < 200 && shownFragment(activity) instanceof InspectionFragment; i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(shownFragment(activity) instanceof HomeFragment);
        assertEquals(app.getString(R.string.inspectionSuccess), ShadowToast.getTextOfLatestToast());
        // The stub counts the non-blank lines of the uploaded CSV: a header and one answer row
        // give 2.
        assertEquals(Integer.valueOf(2), stub.getInspectionRows(101));

        // The uploaded file: a header row and one answer row, two columns per question.
        CSVReader reader = new CSVReader(new FileReader(new File(activity.getCacheDir(), "example.csv")));
        List<String[]> csv = reader.readAll();
        reader.close();
        assertEquals(2, csv.size());
        String[] head = csv.get(0);
        String[] rec = csv.get(1);
        // 41 columns are 5 leading columns plus 2 per question for 18 questions (5 + 36). Question
        // n (from 0) then has its answer at 5 + 2n and notes at 6 + 2n, so the last question sits
        // at 39 and 40.
        assertEquals(41, head.length);
        assertEquals(41, rec.length);
        assertEquals("driver", head[2]);
        assertEquals("Dana Driver", rec[2]);
        assertEquals("VAN-99", rec[3]);
        assertEquals("48211", rec[4]);
        assertEquals(app.getString(R.string.questionHeadlights), head[5]);
        // The not-OK headlights answer appears as an empty cell, with its note in the next column.
        assertEquals("", rec[5]);
        assertEquals("Left bulb out", rec[6]);
        assertEquals(app.getString(R.string.questionBulges) + " notes", head[40]);
        assertEquals("OK", rec[39]);

        // The Task getter always reports the inspection done, so the saved flag is read.
        String saved = app.getSharedPreferences("mainPrefs", 0).getString("user", "");
        // The raw JSON stored under "user" in "mainPrefs" is searched for the flag.
        assertTrue(saved.contains("\"vehicleInspection\":true"));
        assertEquals("VAN-99", User.loadUser(app).getVehicleNum());
        // The progress overlay must be hidden once the upload is done.
        assertFalse(activity.findViewById(R.id.mainProgressLayout).isShown());
    }

    /**
     * Returns whatever fragment currently fills the main container, or null if none.
     */
    private static Object shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    /**
     * Runs the main looper's pending tasks without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
