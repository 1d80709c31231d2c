/*
 * Drives MainActivity from the command line. main hands the headings to the JUnit test through a
 * system property, and run adds the sensors, launches the activity and prints its screen after the
 * launch and after each heading. MainActivityTest also imports the static helpers for sensors,
 * rotation events and dialog text. screen drains the main looper first, so anything the activity
 * posted is visible when it reads the views.
 */
package prime.nnkhire.marathicompass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts MainActivity under Robolectric as Android launches it, on a phone with accelerometer,
 * magnetometer and rotation vector sensor. Each heading given on the command line (degrees) is
 * delivered as a rotation-vector event of a phone lying flat facing that way; the screen is printed
 * after the launch and after each heading. It does the device's and the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * JUnitCore runs the test class with no arguments, so the headings travel as one space-joined
     * system property. Failure traces go to stderr, and the exit status is 0 only when the test
     * passed.
     */
    public static void main(String[] args) {
        // Set before runClasses, since Robolectric reads its system properties when the runner
        // starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("headings", String.join(" ", args));
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // Autoflushing UTF-8 stream on the raw stdout descriptor, so the Devanagari direction
        // names print correctly whatever the platform default charset is.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        // Sensors must exist before setup(), because the activity looks up and registers its
        // sensor while it is created and resumed.
        SensorManager sensorManager = addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        out.println("launched\n" + screen(activity));
        // With no headings the property is empty, and split gives a single empty string, which the
        // next line skips. For example, "95 180" gives two events.
        for (String heading : System.getProperty("headings", "").trim().split("\\s+")) {
            if (heading.isEmpty()) continue;
            // A heading that is not an integer throws NumberFormatException, which fails the test,
            // so main exits with 1.
            shadowOf(sensorManager).sendSensorEventToListeners(rotationEvent(sensorManager, Integer.parseInt(heading)));
            out.println("heading " + heading + "\n" + screen(activity));
        }
    }

    /** Gives the device these sensors; call before the activity is built. */
    static SensorManager addSensors(int... types) {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        return sensorManager;
    }

    /**
     * A rotation vector of a phone lying flat, turned about z so that it faces the middle of that
     * whole degree (the app truncates the azimuth to whole degrees).
     */
    static SensorEvent rotationEvent(SensorManager sensorManager, int heading) {
        // A rotation vector holds the z axis times sin(angle/2) and then cos(angle/2). The angle
        // is negated because azimuth grows clockwise seen from above. For example, heading 95
        // gives angle -95.5°, half -47.75°, and values {0, 0, about -0.740, about 0.672}. The half
        // degree keeps float rounding from truncating to the degree below.
        double half = Math.toRadians(-(heading + 0.5)) / 2;
        return SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)})
                .build();
    }

    /** Title and message of a dialog, framework or appcompat. */
    static String dialogText(Dialog dialog) {
        // An appcompat dialog keeps its title in alertTitle, while a framework AlertDialog's title
        // is read from its shadow instead.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // A dialog without a message view contributes an empty second line.
        TextView message = dialog.findViewById(android.R.id.message);
        return (dialog instanceof android.app.AlertDialog
                ? shadowOf((android.app.AlertDialog) dialog).getTitle() : title.getText())
                + "\n" + (message == null ? "" : message.getText());
    }

    /** What the screen shows: the title, the azimuth text and every dialog that is showing. */
    static String screen(MainActivity activity) {
        // Runs work the activity posted to the main thread, such as showing a dialog, before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder("  title:   " + activity.titleText.getText()
                + "\n  azimuth: " + activity.azimuthText.getText()
                + "\n  image rotation: " + activity.compassImage.getRotation());
        // The shadow's list can still hold dialogs that were since dismissed, so isShowing keeps
        // only the visible ones.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Continuation lines are indented to line up under the text after the "dialog:"
                // label.
                text.append("\n  dialog:  ").append(dialogText(dialog).replace("\n", "\n           "));
            }
        }
        return text.toString();
    }
}
