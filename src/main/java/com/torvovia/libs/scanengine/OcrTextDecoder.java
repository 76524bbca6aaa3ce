package com.torvovia.libs.scanengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import scanner.CaptureMode;
import scanner.CustomDecoderSource;
import scanner.ScannerMode;

/*package local*/ class OcrTextDecoder implements CustomDecoderSource {

    private static final String OCR_SYMBOLOGY = Symbology2.SESYM_OCR.getSymbologyString();
    private final ba.c_2 engine;
    private long startTime;
    private String text;
    private Bitmap bitmap;
    private ScanEngine settings;
    private boolean busy = false;
    private Rect textBounds;
    private boolean targeting;
    private boolean framing;

    /**
     * Targeting and framing are fixed here from the scanner mode. Other modes leave both false, so
     * the whole bitmap is used with no target filter.
     */
    OcrTextDecoder(Context context) {
        settings = ScanEngine.getInstance(context);
        engine = ba.b_2.a(da.a_2.c);
        ScannerMode mode = settings.getScannerMode();
        if (mode == ScannerMode.TARGETING) {
            targeting = true;
            framing = false;
        } else if (mode == ScannerMode.FRAMING) {
            framing = true;
            targeting = false;
        } else if (mode == ScannerMode.FUSION) {
            FusionDefaults config = (FusionDefaults) settings.getScanConfig();
            targeting = config.isTargeting();
            framing = config.isFraming();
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
     * are dropped. With zoom hidden or the front camera, an idle decoder only resets; a job
     * already running still completes.
     */
    private DecodedBarcode[] startDecode(Bitmap bitmap, Rect croppedRect) {
        if ((!settings.isZoomVisible() || settings.isFrontCamera()) && !busy) {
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
        if (targeting) {
            // Copied because textBounds is the same object as croppedRect, and collectText
            // enlarges it. The copy keeps the target area fixed.
            textRect = new Rect(croppedRect);
        }
        Bitmap target = bitmap;
        if (croppedRect != null && framing) {
            target = ViewUtils.cropBitmap(bitmap, croppedRect);
        }
        recognize(target, textRect);
        return null;
    }

    private DecodedBarcode[] finishResult() {
        // Elapsed milliseconds from the start of recognition to the frame that collects the
        // result.
        startTime = System.currentTimeMillis() - startTime;
        DecodedBarcode[] result = new DecodedBarcode[1];
        result[0] = new DecodedBarcode(text, null, OCR_SYMBOLOGY, bitmap, textBounds, null, startTime);
        reset();
        busy = false;
        return result;
    }

    private Rect unionBounds(ba.a_2 data) {
        Rect bounds = new Rect();
        for (ba.a_2.e_2 b : data.b()) {
            bounds.union(b.a());
        }
        return bounds;
    }

    /**
     * Blocks are joined by a blank line, paragraphs by a newline, and words by a space. Only words
     * whose box meets the target are kept, and their boxes are merged into imageBounds. wordRect
     * is a copy because intersect() overwrites it.
     */
    private String collectText(ba.a_2 data, Rect targetArea, Rect imageBounds) {
        String targetText = "";
        for (ba.a_2.e_2 b : data.b()) {
            if (!TextUtils.isEmpty(targetText)) {
                targetText += "\n\n";
            }
            for (ba.a_2.b_2 para : b.d()) {
                if (!TextUtils.isEmpty(targetText)) {
                    targetText += "\n";
                }
                for (ba.a_2.a_3 w : para.d()) {
                    Rect wordRect = new Rect(w.a());
                    if (wordRect.intersect(targetArea)) {
                        targetText += w.d() + " ";
                        imageBounds.union(w.a());
                    }
                }
                targetText = targetText.replaceAll("\\s$", "");
            }
            targetText = targetText.replaceAll("\\n$", "");
        }
        targetText = targetText.replaceAll("\\n\\n$", "");
        return targetText;
    }

    /**
     * Callbacks run later. Empty text clears busy so the next frame starts afresh. When o() is
     * false, all state is cleared.
     */
    private p7.l_2<ba.a_2> recognize(Bitmap bitmap, final Rect targetRect) {
        z9.a_2 image = z9.a_2.a(bitmap, 0);
        return engine.K(image).g(new p7.h_2<ba.a_2>() {
            @Override
            public void b(ba.a_2 o) {
                String recognized = o.a();
                if (!TextUtils.isEmpty(recognized)) {
                    if (targetRect != null) {
                        recognized = collectText(o, targetRect, textBounds);
                    } else {
                        Rect newBounds = unionBounds(o);
                        if (framing) {
                            // Recognition ran on the cropped bitmap, so the bounds are moved by
                            // the crop origin into full-frame coordinates.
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
        }).c(new p7.f_2<ba.a_2>() {
            @Override
            public void a(p7.l_2<ba.a_2> task) {
                if (!task.o()) {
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
    public DecodedBarcode[] decodeBytes(byte[] data) {
        // Byte input is never decoded here; only bitmaps are.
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
