/*
 * A full-screen camera screen that takes one photo and hands it to PreviewActivity. onResume opens
 * the camera, sets flash and focus modes, gives the camera to CameraView and registers the
 * accelerometer; onPause detaches, releases and unregisters all of them. Each accelerometer
 * reading updates a four-way orientation code. When the JPEG callback fires, the photo is decoded
 * and rotated with that code on a background thread. The bitmap is then stored in the application
 * object and PreviewActivity is launched. cameraBusy ignores further shutter presses until
 * onResume clears it again.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.util.FontLoader;
import com.fenvinix.mealsonwheels.util.ImageTools;
import com.fenvinix.mealsonwheels.util.Util;
import com.fenvinix.mealsonwheels.view.CameraView;

import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity implements SensorEventListener {

    private static final String TAG = "CameraActivity";
    private Camera mCamera;
    private CameraView mCameraView;
    /**
     * Set by takePhotoBtn and cleared only in onResume.
     */
    private boolean cameraBusy = false;
    private DeliveryMapApplication app;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private List<String> filePaths = new ArrayList<String>();
    private int photosTaken;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Holds the last angle in the range 0–359, or ORIENTATION_UNKNOWN (-1) when the device lay too
     * flat to measure.
     */
    public int mOrientationDeg;    //last rotation in degrees
    public int mOrientationRounded = 0; //last orientation int from above
    /**
     * Holds one of PORTRAIT..LANDSCAPE_RIGHT once a tilted reading has arrived, and 0 before that;
     * it keeps its old bucket across unknown readings.
     */
    int tempOrientRounded = 0;
    private int ORIENTATION_UNKNOWN = -1;

    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE_LEFT = 2;
    public static final int UPSIDE_DOWN = 3;
    public static final int LANDSCAPE_RIGHT = 4;

    /**
     * Indices into SensorEvent.values for the three accelerometer axes.
     */
    private static final int _DATA_X = 0;
    private static final int _DATA_Y = 1;
    private static final int _DATA_Z = 2;

    int defaultCameraId;
    OrientationEventListener myOrientationEventListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so this order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        photosTaken = 0;
        app = (DeliveryMapApplication)getApplication();
        setContentView(R.layout.camera);
        mCameraView = findViewById(R.id.camPreview);
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // This is only the last cached GPS fix and can be null, in which case latitude and
        // longitude stay 0.0.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        int numCameras = Camera.getNumberOfCameras();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            findViewById(R.id.cameraFlash).setVisibility(View.GONE);
        CameraInfo cInfo = new CameraInfo();
        // When several cameras face back, the loop keeps the index of the last one.
        for (int i = 0; i < numCameras; ++i) {
            Camera.getCameraInfo(i, cInfo);
            if (cInfo.facing == CameraInfo.CAMERA_FACING_BACK)
                defaultCameraId = i;
        }

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        myOrientationEventListener
                = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
            }
        };

        findViewById(R.id.cameraTake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhotoBtn(view);
            }
        });
        findViewById(R.id.cameraCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.cameraCancel)).setTypeface(FontLoader.getInstance(this).getRobotoMedium());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // rotation() sets an absolute angle, so running this on every start does not add up past
        // 270 degrees.
        findViewById(R.id.cameraFlash).animate().rotation(270f);
        findViewById(R.id.cameraCancel).animate().rotation(270f);
        findViewById(R.id.cameraTake).animate().rotation(270f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened again on each resume because onPause releases it.
        mCamera = Camera.open();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Camera.Parameters p = mCamera.getParameters();
            // Flash starts in auto; once the checkbox is toggled, the listener only switches
            // between on and off.
            p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            mCamera.setParameters(p);
            ((CheckBox) findViewById(R.id.cameraFlash)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Camera.Parameters p = mCamera.getParameters();
                    if (isChecked) {
                        // Parameters are written back only when the mode actually changes, which
                        // avoids extra setParameters calls on repeated toggles.
                        if (!p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            mCamera.setParameters(p);
                        }
                    } else {
                        if (!p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            mCamera.setParameters(p);
                        }
                    }
                }
            });

        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            Camera.Parameters p = mCamera.getParameters();
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(p);
        }
        mCameraView.setCamera(mCamera);
        // Re-arms the shutter after a pause and resume, because takePhotoBtn never clears the flag
        // itself.
        cameraBusy = false;
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view is detached first so that it holds no reference to the camera after release;
        // setting mCamera to null lets the next onResume open a fresh one.
        if (mCamera != null) {
            mCameraView.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        int orientation = ORIENTATION_UNKNOWN;
        // The axes are negated, and magnitude is the squared size of the in-screen (X, Y)
        // component.
        float X = -values[_DATA_X];
        float Y = -values[_DATA_Y];
        float Z = -values[_DATA_Z];
        float magnitude = X * X + Y * Y;
        // Don't trust the angle if the magnitude is small compared to the z value
        if (magnitude * 4 >= Z * Z) {
            // This is the number of degrees per radian, used to convert atan2's result.
            float OneEightyOverPi = 57.29577957855f;
            float angle = (float) Math.atan2(-Y, X) * OneEightyOverPi;
            orientation = 90 - Math.round(angle);
            // normalize to 0 - 359 range
            while (orientation >= 360) {
                orientation -= 360;
            }
            while (orientation < 0) {
                orientation += 360;
            }
        }

        //only if orientation is different from last time, set flag
        if (orientation != mOrientationDeg) {
            mOrientationDeg = orientation;
            //normalize to 0, 90, 180 or 270
            if (mOrientationDeg != ORIENTATION_UNKNOWN)
            if ((mOrientationDeg <= 45) || (mOrientationDeg > 315))
                tempOrientRounded = PORTRAIT;               //0
            else if ((mOrientationDeg > 45) && (mOrientationDeg <= 135))
                tempOrientRounded = LANDSCAPE_LEFT;         //90
            else if ((mOrientationDeg > 135) && (mOrientationDeg <= 225))
                tempOrientRounded = UPSIDE_DOWN;            //180
            else if ((mOrientationDeg > 225) && (mOrientationDeg <= 315))
                tempOrientRounded = LANDSCAPE_RIGHT;        //270
        }

        // mOrientationRounded is the value read by the photo thread in previewDialog.
        if (mOrientationRounded != tempOrientRounded)
            mOrientationRounded = tempOrientRounded;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Do nothing
    }

    /**
     * Runs off the UI thread. The JPEG bytes are decoded within 768×1024 bounds, then scaled to
     * 1024 and turned by the current orientation code. The bitmap is passed through the
     * application object rather than the Intent, while deliveryId is forwarded, or -1 if the
     * caller sent none.
     */
    public void previewDialog(final byte[] bytes) {
        Util.performOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = ImageTools.decodeSampledBitmap(bytes, 768, 1024);
                bitmap = ImageTools.scaleAndResize(bitmap, 1024, mOrientationRounded);
                app.setTempPhoto(bitmap);
                Intent i = new Intent(CameraActivity.this, PreviewActivity.class);
                i.putExtra("deliveryId", getIntent().getIntExtra("deliveryId", -1));
                startActivity(i);
                finish();
            }
        });
    }

    public void doneBtn(View v) {
        finish();
    }

    /**
     * The shutter and raw callbacks do nothing; only the JPEG callback acts on the picture.
     */
    ShutterCallback scb = new ShutterCallback() { @Override public void onShutter() { }};
    PictureCallback pcbRaw = new PictureCallback() { @Override public void onPictureTaken(byte[] bytes, Camera camera) { }};
    PictureCallback pcbJpg = new PictureCallback() { @Override public void onPictureTaken(byte[] bytes, Camera camera) {
        // The preview stays stopped while the photo is decoded, so further shutter presses stay
        // ignored until onResume starts it again.
        previewDialog(bytes);
    }};

    public void takePhotoBtn(View v) {
        // The flag stays set after the shot, so only one photo can be taken per resume.
        if (!cameraBusy) {
            cameraBusy = true;
            mCamera.takePicture(scb, pcbRaw, pcbJpg);
            photosTaken++;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through doneBtn, which just finishes, so the screen closes without starting
        // PreviewActivity.
        doneBtn(null);
    }

    protected void toggleFlash() {
    }
}
