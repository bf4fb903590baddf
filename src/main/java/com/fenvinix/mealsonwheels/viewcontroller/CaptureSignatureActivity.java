/*
 * A screen that launches CaptureSignature for a result and then shows the captured signature. When
 * the result comes back as RESULT_OK with status "done", a toast is shown. The signature bytes are
 * then taken from the application object, cleared there, decoded on a background thread and posted
 * to the image view on the UI thread.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.util.Util;

public class CaptureSignatureActivity extends Activity {

    /**
     * This is the request code that onActivityResult matches to recognise the signature result.
     */
    public static final int SIGNATURE_ACTIVITY = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_signature);
        findViewById(R.id.dbGetSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CaptureSignatureActivity.this, CaptureSignature.class);
                startActivityForResult(intent, SIGNATURE_ACTIVITY);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or cancelled ones, are ignored. On RESULT_OK the
        // Intent is expected to be non-null.
        if((requestCode == SIGNATURE_ACTIVITY)&&(resultCode == RESULT_OK)){
            Bundle bundle = data.getExtras();
            if(bundle!=null){
                // A missing status defaults to "", so the comparison below always has a string to
                // work on.
                String status = bundle.getString("status", "");
                if(status.equalsIgnoreCase("done")) {
                    Toast toast = Toast.makeText(this, R.string.signatureSuccess, Toast.LENGTH_SHORT);
                    // Pins the toast near the top of the screen, 105 pixels across and 50 pixels
                    // down.
                    toast.setGravity(Gravity.TOP, 25 + 80, 50);
                    toast.show();
                    setSignatureImage();
                }
            }
        }
    }

    public void setSignatureImage() {
        Util.performOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // The bytes are read and then cleared, so each signature is used once.
                // CaptureSignature must have stored the bytes before returning "done", since
                // decoding reads tmpSig.length.
                final byte[] tmpSig = ((DeliveryMapApplication)getApplication()).getTempSignature();
                ((DeliveryMapApplication)getApplication()).setTempSignature(null);
                final ImageView sigView = findViewById(R.id.dbSignatureView);
                final Bitmap bm = BitmapFactory.decodeByteArray(tmpSig, 0, tmpSig.length);
                // Decoding happens off the UI thread, but setImageBitmap must run on the UI
                // thread, so the result is posted back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sigView.setImageBitmap(bm);
                    }
                });
            }
        });
    }
}
