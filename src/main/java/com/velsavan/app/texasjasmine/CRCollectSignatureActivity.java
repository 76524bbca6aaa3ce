/*
 * Builds a drawing screen in code: a SignatureView fills the space above a row of three
 * equal-width buttons for cancel, clear and OK. The view records touch strokes in one Path and
 * tracks whether anything was drawn. OK renders the view to a bitmap and writes it as PNG to the
 * output Uri through the content resolver. Only after that write succeeds does it call the
 * callback and finish. Cancel finishes without writing or calling back.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.OutputStream;
import java.io.Serializable;

/**
 * Lets the user draw a signature, writes it as a PNG to the Uri given in CRSIG_EXTRA_OUTPUT_URI
 * and hands the picture and the Uri to the CRCSIG_EXTRA_CALLBACK callback.
 */
public class CRCollectSignatureActivity extends BaseActivity {

    /** Receives the captured signature; passed as an intent extra, so it is Serializable. */
    public interface SignatureCallback extends Serializable {
        void onSignatureCaptured(Bitmap preview, Uri sigFile);
    }

    private SignatureView signatureView;
    private Uri outputUri;
    private SignatureCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read once here. A missing callback is allowed, since saveSignature
        // checks it for null before use.
        outputUri = getIntent().getParcelableExtra("CRSIG_EXTRA_OUTPUT_URI");
        callback = (SignatureCallback) getIntent().getSerializableExtra("CRCSIG_EXTRA_CALLBACK");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        signatureView = new SignatureView(this);
        // Height 0 with weight 1 lets the drawing area take all the height the button row leaves.
        layout.addView(signatureView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(createButton(R.string.global_cancel, v -> finish()));
        buttons.addView(createButton(R.string.global_clear, v -> signatureView.clear()));
        buttons.addView(createButton(R.string.global_ok, v -> saveSignature()));
        layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private Button createButton(int textRes, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(textRes);
        button.setOnClickListener(listener);
        // Zero width with weight 1 gives each of the three buttons an equal share of the row.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /** Writes the PNG, tells the callback and closes; nothing is written for an empty signature. */
    void saveSignature() {
        // OK on a blank pad does nothing and leaves the screen open, so the user can still draw or
        // cancel.
        if (signatureView.isEmpty()) {
            return;
        }
        Bitmap signature = signatureView.toBitmap();
        // try-with-resources closes the stream even when compress fails. Any exception keeps the
        // screen open after a toast, and the callback is not told.
        try (OutputStream out = getContentResolver().openOutputStream(outputUri)) {
            signature.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e("readr", "Failed to save the signature to " + outputUri, e);
            Toast.makeText(this, R.string.filechooser_no_saving, Toast.LENGTH_LONG).show();
            return;
        }
        if (callback != null) {
            // The bitmap just written to the Uri is passed on as the preview.
            callback.onSignatureCaptured(signature, outputUri);
        }
        finish();
    }

    /** Draws the strokes of the finger in black on white. */
    static class SignatureView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A new stroke starts at the touch point without joining the previous stroke.
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                path.lineTo(event.getX(), event.getY());
                // ACTION_UP also draws, so a single tap leaves a dot and marks the pad as signed.
                empty = false;
            }
            invalidate();
            // Returning true claims the whole gesture, so the move and up events keep arriving.
            return true;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        boolean isEmpty() {
            return empty;
        }

        Bitmap toBitmap() {
            // Bitmap.createBitmap rejects a zero size, so a view not yet laid out still yields a 1
            // by 1 bitmap. The draw call paints the white background under the path.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
