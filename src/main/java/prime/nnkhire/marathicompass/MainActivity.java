/*
 * Compass screen that reads the device heading and turns it into an azimuth in whole degrees from
 * 0 to 359. It uses the rotation-vector sensor when one exists; otherwise it combines
 * accelerometer and magnetometer readings. Each sensor event rotates the compass image by the
 * negative azimuth and shows the degrees with one of eight direction labels. Sensors are
 * registered in onResume and unregistered in onPause and onDestroy. onCreate first shows the
 * license dialog, then starts ads, fills in the title and loads the banner. Extra dialogs handle
 * back-press confirmation, sharing and app info.
 */
package prime.nnkhire.marathicompass;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends AppCompatActivity implements
        SensorEventListener
{

    // user messages
    AlertDialog.Builder alertDialog;
    // layout components
    ImageView compassImage;
    TextView azimuthText;
    TextView titleText;
    // sensor manager
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private Sensor accelerometer;
    private Sensor magnetometer;
    boolean sensorsRegistered = false;
    /**
     * Counts sensor events; the calibration hint can only appear while this is still 0, that is,
     * on the first event.
     */
    int calibrationCount = 0;
    // compute the rotation matrix: merge and translate the data
    float[] rotationMatrix = new float[9];
    /**
     * Filled by getOrientation with azimuth, pitch and roll in radians; only index 0, the azimuth,
     * is used.
     */
    float[] orientation = new float[3];
    // store accelerometer and magnetometer sensor values
    private float[] accelValues = new float[3];
    /**
     * The latest reading from each fallback sensor is kept, because accelerometer and magnetometer
     * events arrive separately.
     */
    private float[] magnetValues = new float[3];
    private boolean hasAccelValues = false;
    /**
     * Both flags must be true before the fused heading is computed, so nothing is derived from an
     * all-zero array.
     */
    private boolean hasMagnetValues = false;
    // azimuth
    int azimuth;
    // adView
    private AdView adView;
    /**
     * Overwritten on every sensor event before it is shown, because the eight ranges together
     * cover 0 through 359.
     */
    String direction = "DIRECTION";

    /**
     * Same lookup as in the license dialog: returns null only if the own-package lookup throws.
     */
    private PackageInfo getAppInfo(){

        PackageInfo pinfo = null;
        try {
            pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e1) {
            // own package is always installed
        }
        return pinfo;
    }

    /**
     * Keeps the builder in alertDialog and shows it; Close has no listener, so it only dismisses
     * the dialog.
     */
    public void showNoSensorDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("It looks like your device does not support the compass sensor.")
                .setCancelable(true)
                .setNegativeButton("Close",null);
        alertDialog = alert;
        alertDialog.show();
    }

    /**
     * Prefers the rotation-vector sensor. Falls back to the accelerometer and magnetometer only
     * when both exist; otherwise it shows the no-sensor dialog. Only the first branch sets
     * rotationSensor, which unregisterSensors uses to decide what to remove. Both branches request
     * events at SENSOR_DELAY_UI.
     */
    public void registerSensors(){
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) {
            if ((sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) && (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                // Register listeners
                sensorsRegistered = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            } else {
                showNoSensorDialog();
            }
        } else {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorsRegistered = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Undoes registerSensors and is called from onPause, so sensor events stop while the screen is
     * hidden.
     */
    public void unregisterSensors(){
        // the rotation sensor is only set when it was the one registered
        if(rotationSensor != null){
            sensorManager.unregisterListener(this, rotationSensor);
        } else {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, magnetometer);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Replaces the default back action with a confirmation dialog. Exit finishes the activity; No
     * has an empty listener, so it only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Exit Marathi Compass?")
                .setMessage("Are you sure you want to exit the app?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                )
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alert.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        EulaDialog eulaDialog = new EulaDialog(MainActivity.this);
        // Shown before anything else is set up, and only when the current version code has not
        // been accepted yet.
        eulaDialog.showEula();

        // banner ad initialization
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // Nothing here waits for initialization; the banner request below is made straight
            // away.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // get sensors
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // layout
        compassImage = findViewById(R.id.img_compass);
        azimuthText = findViewById(R.id.txt_azimuth);
        titleText = findViewById(R.id.tv_title);
        PackageInfo pinfo = getAppInfo();
        // The title text includes the installed version name read from the package info.
        titleText.setText("Marathi Compass by Jordan Vale v" + pinfo.versionName);
        // set adView
        adView = findViewById(R.id.banner_ad);
        // A default request with no extra targeting, loaded into the banner declared in the
        // layout.
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // onResume runs after onCreate and calls registerSensors as well, which shows the no-sensor
        // dialog where it is needed.
        if ((sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) && (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)) {
            registerSensors();
        }
    }

    /**
     * Stops sensor updates and releases the banner's resources when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSensors();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Paired with onResume, which registers the sensors and resumes the banner again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterSensors();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSensors();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Handles events from either source. The cast to int applies to degrees + 360 before the
     * modulo: an azimuth of -90° gives (int)270 % 360 = 270, and -0.4° gives (int)359.6 = 359, so
     * results run from 0 to 359.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // For Rotation sensor - Rotation Vector
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Calculate the rotation matrix
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            // Get the direction
            SensorManager.getOrientation(rotationMatrix, orientation);
            azimuth = (int) (Math.toDegrees(orientation[0]) + 360) % 360;
        }
        // For Accelerometer and Magnetometer
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are copied into the field arrays instead of keeping event.values, so each
            // reading survives until the other sensor reports.
            System.arraycopy(event.values, 0, accelValues, 0, event.values.length);
            hasAccelValues = true;
        } else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
            System.arraycopy(event.values, 0, magnetValues, 0, event.values.length);
            hasMagnetValues = true;
        }
        if(hasAccelValues && hasMagnetValues){
            // The inclination matrix is not needed, so null is passed for it.
            SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);
            SensorManager.getOrientation(rotationMatrix, orientation);
            azimuth = (int)(Math.toDegrees(orientation[0])+360)%360;
        }
        // The image turns opposite to the heading: at an azimuth of 90 it is rotated by -90
        // degrees.
        compassImage.setRotation(-azimuth);
        // Show calibration message
        if (calibrationCount==0 && azimuth ==0) {
            // Calibration Dialog and work
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // The hint appears only if the very first event reads exactly 0 degrees.
            alert.setTitle("Calibrate compass")
                    .setMessage("To calibrate compass, tilt and rotate your phone back and forth.")
                    .setPositiveButton("Ok",null);
            alert.show();
            calibrationCount++;
        }
        // Because the counter grows on every event, the hint is never shown again during this
        // activity's life.
        calibrationCount++;

        // North wraps across 0 and covers 350 to 10. With the other cardinal ranges, this gives
        // four narrow sectors around 0, 90, 180 and 270 and four wide sectors between them. For
        // example, 275 falls in (260, 280] and 300 in (280, 350).
        if ((azimuth>=350) || (azimuth<=10)){
            direction="उत्तर";
        }
        if ((azimuth<350) && (azimuth>280)){
            direction="वायव्य";
        }
        if ((azimuth<=280) && (azimuth>260)){
            direction="पश्चिम";
        }
        if ((azimuth<=260) && (azimuth>190)){
            direction="नैऋत्य";
        }
        if ((azimuth<=190) && (azimuth>170)){
            direction="दक्षिण";
        }
        if ((azimuth<=170) && (azimuth>100)){
           direction="आग्नेय";
        }
        if ((azimuth<=100) && (azimuth>80)){
            direction="पूर्व";
        }
        if ((azimuth<=80) && (azimuth>10)){
            direction="ईशान्य";
        }

        // Shows the whole-degree azimuth, a degree sign and the direction label for the current
        // sector.
        azimuthText.setText(azimuth + "°" + " " + direction);

    }

    /**
     * Sends a plain-text description with a store link through the system chooser, so the user
     * picks the target app.
     */
    public void onShareApp(View view){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Marathi Compass ( मराठी होकायंत्र / दिशा दर्शक ) - App that shows directions in Indian Regional Languages\n" +
                "https://play.google.com/store/apps/details?id=com.example.marathicompass";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via..."));

    }

    /**
     * Shows the app name, version name and version code. More Apps and Rate App each open a web
     * link with ACTION_VIEW. The Rate App toast appears right after the link is started, whatever
     * the user then does.
     */
    public void showAppInfo(View view){

        PackageInfo pinfo = getAppInfo();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.app_name))
                    .setMessage("Thank you for installing " + getString(R.string.app_name) + " v" + pinfo.versionName + " (" + pinfo.versionCode + ")" +
                            "\n" + "App by Jordan Vale")
                    .setNeutralButton("More Apps", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id){
                            String otherStoreURL = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(otherStoreURL));
                            startActivity(browserIntent);
                        }
                    }
                    )
                    .setNegativeButton("Okay",null)
                    .setPositiveButton("Rate App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id){
                            String googlePlayURL = "https://play.google.com/store/apps/details?id=com.example.marathicompass";
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayURL));
                            startActivity(browserIntent);
                            Toast.makeText(MainActivity.this, "Thank you for giving us a 5-Star rating...", Toast.LENGTH_SHORT).show();
                        }
                    }
                    );
            alert.show();
    }
}
