/*
 * Feeds camera bitmaps to ML Kit's Latin text recognizer and returns recognized text as a single
 * OCR-symbology result. decodeBitmap passes each frame to startDecode, which either starts an
 * asynchronous recognize call or, on a later frame, returns the text stored by the callback
 * through finishResult. The fields are shared between the frame path and the recognizer callbacks:
 * busy marks a job in flight, and text is set only by a successful, non-empty recognition. The
 * scanner mode read at construction decides whether the frame is cropped (framing) and whether
 * text is limited to words inside the crop rectangle (targeting).
 */
package com.torvovia.libs.scanengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.torvovia.libs.scanengine.ScanEngine.CaptureMode;
import com.torvovia.libs.scanengine.ScanEngine.CustomDecoderSource;
import com.torvovia.libs.scanengine.ScanEngine.ScannerMode;

/*package local*/ class OcrTextDecoder implements CustomDecoderSource {

    private static final String OCR_SYMBOLOGY = Symbology2.SESYM_OCR.getSymbologyString();
    private final TextRecognizer engine;
    /**
     * Holds the start time while recognition runs, then the elapsed milliseconds once finishResult
     * has computed it.
     */
    private long startTime;
    private String text;
    private Bitmap bitmap;
    private ScanEngine settings;
    private boolean busy = false;
    /**
     * Bounds reported with the result: first the crop rectangle, then replaced or grown in place
     * by the recognizer callback.
     */
    private Rect textBounds;
    private boolean targeting;
    private boolean framing;

    /**
     * Scanner modes other than targeting, framing and fusion leave both flags false, so the whole
     * frame is recognized and all its text kept.
     */
    OcrTextDecoder(Context context) {
        settings = ScanEngine.getInstance(context);
        engine = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        ScannerMode mode = settings.getScannerMode();
        if (mode == ScannerMode.TARGETING) {
            targeting = true;
            framing = false;
        } else if (mode == ScannerMode.FRAMING) {
            framing = true;
            targeting = false;
        } else if (mode == ScannerMode.FUSION) {
            FusionDefaults config = (FusionDefaults) settings.getScanConfig();
            targeting = config.isFusionTargeting();
            framing = config.isFusionFraming();
        }
    }

    private void reset() {
        text = null;
        bitmap = null;
        textBounds = null;
    }

    /**
     * Works across frames. One frame starts recognition and returns null, and a later frame
     * returns the text once the callback has stored it. Frames arriving while busy without text
     * are dropped. While decoding is off or blocked, an idle decoder only resets; a job
     * already running still completes.
     */
    private DecodedBarcode[] startDecode(Bitmap bitmap, Rect croppedRect) {
        if ((!settings.isDecodingEnabled() || settings.isDecodeBlocked()) && !busy) {
            reset();
            return null;
        } else if (text != null && busy) {
            return finishResult();
        } else if (busy) {
            return null;
        }

        busy = true;
        startTime = System.currentTimeMillis();
        textBounds = croppedRect;
        this.bitmap = bitmap;
        Rect textRect = null;
        // Targeting keeps only words touching the crop rectangle; when the bitmap is also cropped,
        // the rectangle moves to (0,0) because word boxes are then relative to the cropped image.
        if (targeting) {
            textRect = new Rect(croppedRect);
            if (croppedRect != null && framing) {
                textRect.offsetTo(0, 0);
            }
        }
        Bitmap target = bitmap;
        // Framing sends only the cropped region to the recognizer; otherwise the full frame is
        // processed.
        if (croppedRect != null && framing) {
            target = DecodeController.cropBitmap(bitmap, croppedRect);
        }
        recognize(target, textRect);
        return null;
    }

    private DecodedBarcode[] finishResult() {
        // startTime now holds the elapsed time, spanning from the frame that started recognition
        // to the frame that collected the text.
        startTime = System.currentTimeMillis() - startTime;
        DecodedBarcode[] result = new DecodedBarcode[1];
        result[0] = new DecodedBarcode(text, null, OCR_SYMBOLOGY, bitmap, textBounds, null, startTime);
        // Clearing the state and busy lets the next frame start a new recognition.
        reset();
        busy = false;
        return result;
    }

    /**
     * Union of all block boxes in the recognized image's coordinates; it stays an empty Rect when
     * there are no blocks.
     */
    private Rect unionBounds(Text data) {
        Rect bounds = new Rect();
        for (Text.TextBlock b : data.getTextBlocks()) {
            bounds.union(b.getBoundingBox());
        }
        return bounds;
    }

    /**
     * Keeps only words whose box overlaps targetArea, joining words with spaces, lines with a
     * newline and blocks with a blank line, and returns "" if no word overlaps. Each kept word's
     * box is added in place to imageBounds, which the callback passes as the shared textBounds.
     */
    private String collectText(Text data, Rect targetArea, Rect imageBounds) {
        String targetText = "";
        for (Text.TextBlock b : data.getTextBlocks()) {
            if (!TextUtils.isEmpty(targetText)) {
                targetText += "\n\n";
            }
            for (Text.Line para : b.getLines()) {
                if (!TextUtils.isEmpty(targetText)) {
                    targetText += "\n";
                }
                for (Text.Element w : para.getElements()) {
                    // intersect shrinks the rect it is called on, so a copy is tested.
                    Rect wordRect = new Rect(w.getBoundingBox());
                    if (wordRect.intersect(targetArea)) {
                        targetText += w.getText() + " ";
                        imageBounds.union(w.getBoundingBox());
                    }
                }
                // Each line drops its trailing space, each block its trailing newline, and the
                // final text its trailing blank line.
                targetText = targetText.replaceAll("\\s$", "");
            }
            targetText = targetText.replaceAll("\\n$", "");
        }
        targetText = targetText.replaceAll("\\n\\n$", "");
        return targetText;
    }

    /**
     * Callbacks run later. Empty text clears busy so the next frame starts afresh. When isSuccessful() is
     * false, all state is cleared.
     */
    private Task<Text> recognize(Bitmap bitmap, final Rect targetRect) {
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        return engine.process(image).addOnSuccessListener(new OnSuccessListener<Text>() {
            @Override
            public void onSuccess(Text o) {
                String recognized = o.getText();
                if (!TextUtils.isEmpty(recognized)) {
                    if (targetRect != null) {
                        recognized = collectText(o, targetRect, textBounds);
                    } else {
                        Rect newBounds = unionBounds(o);
                        // With framing, boxes are relative to the cropped bitmap, so they are
                        // shifted by the crop's top-left: a block at (10,20) inside a crop at
                        // (100,200) is reported at (110,220).
                        if (framing && textBounds != null) {
                            newBounds.offsetTo(textBounds.left + newBounds.left, textBounds.top + newBounds.top);
                        }
                        textBounds = newBounds;
                    }
                }
                if (!TextUtils.isEmpty(recognized)) {
                    text = recognized;
                } else {
                    busy = false;
                }
            }
        }).addOnCompleteListener(new OnCompleteListener<Text>() {
            @Override
            public void onComplete(Task<Text> task) {
                if (!task.isSuccessful()) {
                    reset();
                    busy = false;
                }
            }
        });
    }

    @Override
    public CaptureMode getCaptureMode() {
        return CaptureMode.SECaptureImageModeFull;
    }

    // CustomDecoderSource
    @Override
    public DecodedBarcode[] decodeBuffer(byte[] data) {
        // Only bitmaps are recognized; raw buffers always give no result.
        return null;
    }

    @Override
    public DecodedBarcode[] decodeBitmap(Bitmap bitmap, Rect cropRect) {
        return startDecode(bitmap, cropRect);
    }

    @Override
    public boolean isExclusiveDecoder() {
        return false;
    }
}
