/*
 * Checks MainActivity under Robolectric: the title and EULA flow with its stored preference keys,
 * headings from the rotation vector and from accelerometer plus magnetometer, the eight direction
 * names, the calibration and no-sensor dialogs, sensor registration across the lifecycle, and the
 * back, share and info buttons. Each test builds a fresh activity with launch after adding the
 * sensors it needs. It then feeds sensor events through the shadow SensorManager and reads views,
 * dialogs, started intents and toasts. Helpers come from Launch, and click idles the main looper
 * so that a dialog opened by a button is showing before the next assertion.
 */
package prime.nnkhire.marathicompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prime.nnkhire.marathicompass.Launch.addSensors;
import static prime.nnkhire.marathicompass.Launch.dialogText;
import static prime.nnkhire.marathicompass.Launch.rotationEvent;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int[] ALL_SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR};

    /**
     * The application's default preferences, where the activity stores its EULA keys. Robolectric
     * starts each test with a fresh application, so they begin empty.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Kept so that a test can drive pause, resume, stop and destroy on the activity it launched.
     */
    private ActivityController<MainActivity> controller;

    /**
     * setup() takes the activity through create, start and resume, so the EULA dialog and sensor
     * registration have already happened on return.
     */
    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Clicks a framework or appcompat AlertDialog's button (android.R.id.button1, 2 or 3). */
    private static void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        // Lets the click handler's posted work run, so a dialog that follows is already showing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Events reach the listeners synchronously, so the azimuth text already reflects this heading
     * on return.
     */
    private static String heading(MainActivity activity, SensorManager sensorManager, int degrees) {
        shadowOf(sensorManager).sendSensorEventToListeners(rotationEvent(sensorManager, degrees));
        return activity.azimuthText.getText().toString();
    }

    @Test
    public void launchShowsTitleWithVersionAndTheEula() {
        addSensors(ALL_SENSORS);
        MainActivity activity = launch();
        assertEquals("Marathi Compass by Jordan Vale v3.2", activity.titleText.getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Marathi Compass v 3.2\n"));
    }

    @Test
    public void eulaAcceptStoresKeyThenThankYouAndIsNotAskedAgain() {
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button1);
        assertTrue(prefs.getBoolean("appeula7", false));
        Dialog version = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(version).startsWith("Thank you\nThank you for installing Marathi Compass\n"));
        click(version, android.R.id.button1);
        assertTrue(prefs.getBoolean("app_updated", false));

        ShadowAlertDialog.reset();
        launch();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eulaBranches_updateTextAndCancelStoringNothing() {
        // With app_updated already true, accepting leads to the update notes instead of the
        // thank-you text.
        prefs.edit().putBoolean("app_updated", true).commit();
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button1);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).startsWith("Updated to v3.2(7)\nNew features in this version\n"));

        prefs.edit().clear().commit();
        ShadowAlertDialog.reset();
        MainActivity activity = launch();
        // The negative button finishes the activity and writes no key, so the next launch asks
        // again.
        click(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button2);
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getAll().isEmpty());
        ShadowAlertDialog.reset();
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void rotationVectorShowsHeadingAndTurnsImage() {
        SensorManager sensorManager = addSensors(ALL_SENSORS);
        MainActivity activity = launch();
        // Heading 95 falls in the east window. The image turns by the negative of the heading,
        // here -95.
        assertEquals("95° पूर्व", heading(activity, sensorManager, 95));
        assertEquals(-95f, activity.compassImage.getRotation(), 0f);
    }

    @Test
    public void accelerometerAndMagnetometerComputeNothingUntilBothHaveRead() {
        SensorManager sensorManager = addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = launch();
        // phone lying flat with its top towards magnetic east
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] {-30, 0, -40}).build());
        assertEquals("0° उत्तर", activity.azimuthText.getText().toString());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, 9.81f}).build());
        assertEquals("90° पूर्व", activity.azimuthText.getText().toString());
    }

    @Test
    public void eightPointWindowEdges() {
        SensorManager sensorManager = addSensors(ALL_SENSORS);
        MainActivity activity = launch();
        // Each cardinal name covers ten degrees either side, for example 81 to 100 for east and
        // 350 to 10 for north, wrapping through 0. The diagonal names fill the gaps between, for
        // example 11 to 80 for north-east.
        String[][] edges = {{"10", "उत्तर"}, {"11", "ईशान्य"}, {"80", "ईशान्य"}, {"81", "पूर्व"},
                {"100", "पूर्व"}, {"101", "आग्नेय"}, {"170", "आग्नेय"}, {"171", "दक्षिण"},
                {"190", "दक्षिण"}, {"191", "नैऋत्य"}, {"260", "नैऋत्य"}, {"261", "पश्चिम"},
                {"280", "पश्चिम"}, {"281", "वायव्य"}, {"349", "वायव्य"}, {"350", "उत्तर"}};
        for (String[] edge : edges) {
            assertEquals(edge[0] + "° " + edge[1], heading(activity, sensorManager, Integer.parseInt(edge[0])));
        }
    }

    @Test
    public void calibrationHintOnlyWhenFirstEventIsZero() {
        SensorManager sensorManager = addSensors(ALL_SENSORS);
        MainActivity activity = launch();
        // A first reading of exactly 0 opens the calibration dialog.
        heading(activity, sensorManager, 0);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).startsWith("Calibrate compass\n"));

        // Relaunches with the same sensors. Counting shown dialogs before and after proves that a
        // 0 arriving after another heading opens nothing new.
        activity = launch();
        int shown = ShadowDialog.getShownDialogs().size();
        heading(activity, sensorManager, 95);
        heading(activity, sensorManager, 0);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noSensorShowsDialog() {
        // No sensors are added, so the activity has no compass sensor and shows its unsupported
        // dialog. The message is the second line of dialogText.
        launch();
        assertEquals("It looks like your device does not support the compass sensor.",
                dialogText(ShadowDialog.getLatestDialog()).split("\n")[1]);
    }

    @Test
    public void pauseResumeDestroyUnregisterAndRegisterTheSensor() {
        SensorManager sensorManager = addSensors(ALL_SENSORS);
        MainActivity activity = launch();
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // With all three sensors present, the listener is registered on the rotation vector
        // sensor.
        assertTrue(shadowOf(sensorManager).hasListener(activity, rotation));
        controller.pause();
        // Pausing removes the listener from every sensor, and resume registers it again.
        // Destroying after the full pause and stop leaves it unregistered.
        assertFalse(shadowOf(sensorManager).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(activity, rotation));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(sensorManager).hasListener(activity));
    }

    @Test
    public void backAsksBeforeExit() {
        MainActivity activity = launch();
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(exit).startsWith("Exit Marathi Compass?\n"));
        // The negative button only closes the exit question, and the positive one finishes the
        // activity.
        click(exit, android.R.id.button2);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareButtonStartsChooserOfPlainTextSend() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_share).performClick();
        // The chooser wraps a plain-text send intent whose text starts with the app's name in
        // English and Marathi.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Marathi Compass ( मराठी होकायंत्र / दिशा दर्शक )"));
    }

    @Test
    public void infoButtonDialogOpensStorePagesAndCloses() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_info).performClick();
        assertEquals("Marathi Compass\nThank you for installing Marathi Compass v3.2 (7)\nApp by Jordan Vale",
                dialogText(ShadowDialog.getLatestDialog()));
        // The neutral button opens the developer store page, the positive one opens the app's
        // store page and shows a thank-you toast, and the negative one just dismisses the dialog.
        click(ShadowDialog.getLatestDialog(), android.R.id.button3);
        Intent moreApps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertEquals("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID", moreApps.getDataString());

        activity.findViewById(R.id.btn_info).performClick();
        click(ShadowDialog.getLatestDialog(), android.R.id.button1);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.marathicompass", rate.getDataString());
        assertEquals("Thank you for giving us a 5-Star rating...", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        click(info, android.R.id.button2);
        assertFalse(info.isShowing());
    }
}
