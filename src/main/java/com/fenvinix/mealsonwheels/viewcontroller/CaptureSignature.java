/*
 * Collects a finger-drawn signature and hands it back to the caller. onCreate puts a SignatureView
 * at the bottom of the signaturePad frame and wires Clear and Done. done() turns the drawn pad
 * into PNG bytes and keeps them on the application. With no delivery id it finishes at once;
 * otherwise it uploads on a background thread and comes back to the UI thread to record the
 * returned URL on the held delivery before finishing. SignatureView keeps one Path that gathers
 * every stroke until clear() resets it.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.util.Util;

import java.io.ByteArrayOutputStream;

/**
 * The recipient signs with a finger. Done stores the PNG in the app's temp signature, uploads it
 * for the delivery whose server id is the "deliveryId" extra (when one is given) and returns
 * RESULT_OK with "status" = "done".
 */
public class CaptureSignature extends Activity {

    private DeliveryMapApplication app;
    private SignatureView signatureView;
    /**
     * -1 when the caller passed no deliveryId extra; done() then skips the upload and only keeps
     * the PNG on the application.
     */
    private int deliveryId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DeliveryMapApplication) getApplication();
        deliveryId = getIntent().getIntExtra("deliveryId", -1);
        setContentView(R.layout.capture_signature);
        // Added at index 0, so it is drawn first and any other children of the pad frame lie above
        // it.
        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signaturePad)).addView(signatureView, 0);

        findViewById(R.id.signatureClearBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        findViewById(R.id.signatureDoneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    private void done() {
        // signed turns true only after a move or up event, so a pad that was never touched, or was
        // cleared since, is refused here.
        if (!signatureView.isSigned()) {
            Toast.makeText(this, R.string.signatureEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        // getPng sizes the bitmap from the view's current width and height, so it needs the pad to
        // be laid out.
        final byte[] png = signatureView.getPng();
        // Stored before any upload, so the application holds the signature even when there is no
        // delivery id or the upload later fails.
        app.setTempSignature(png);
        if (deliveryId == -1) {
            finishDone();
            return;
        }
        // Busy is set before the thread starts, so Done cannot start a second upload of the same
        // pad and Clear cannot empty it mid-upload.
        setBusy(true);
        Util.performOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Blocks this background thread; a null URL is taken as failure.
                final String url = PreviewActivity.uploadImage(app, "widgetserver/apiDM/order_signature", deliveryId, png);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (url == null) {
                            // the signature stays on the pad, so the driver can try again
                            setBusy(false);
                            Toast.makeText(CaptureSignature.this, R.string.signatureUploadFailed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The URL goes on the delivery the app holds now; when none has this id
                        // the URL is dropped and the screen still finishes with done.
                        Delivery delivery = PreviewActivity.findDelivery(app, deliveryId);
                        if (delivery != null) {
                            delivery.setSignatureUrl(url);
                        }
                        finishDone();
                    }
                });
            }
        });
    }

    private void finishDone() {
        Intent intent = new Intent();
        intent.putExtra("status", "done");
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setBusy(boolean busy) {
        findViewById(R.id.signatureProgress).setVisibility(busy ? View.VISIBLE : View.GONE);
        findViewById(R.id.signatureDoneBtn).setEnabled(!busy);
        findViewById(R.id.signatureClearBtn).setEnabled(!busy);
    }

    /**
     * Draws the finger's path in black on white.
     */
    public static class SignatureView extends View {
        /**
         * One path for all strokes; each ACTION_DOWN starts a new subpath with moveTo, so separate
         * strokes are never joined.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint();
        private boolean signed = false;

        public SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // 3 dp, for example 6 px at density 2.0.
            paint.setStrokeWidth(Util.dpToPx(context, 3));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                // Returning true on down is what makes the view receive the later move and up
                // events of the same gesture.
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // A move event batches the points seen since the last one; replaying the
                    // history keeps a fast stroke from becoming a straight chord.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(event.getX(), event.getY());
                    // A tap with no movement also counts, since its up event adds a zero-length
                    // segment.
                    signed = true;
                    invalidate();
                    return true;
                // Other actions, such as a second finger going down, are not drawn.
                default:
                    return false;
            }
        }

        public boolean isSigned() {
            return signed;
        }

        public void clear() {
            path.reset();
            signed = false;
            invalidate();
        }

        /**
         * The pad as it shows, as PNG bytes.
         */
        public byte[] getPng() {
            // createBitmap throws for a zero width or height, so this only works once the view has
            // a size.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // draw() paints the white background and then onDraw's path, so the PNG matches what
            // is on screen.
            draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }
    }
}
