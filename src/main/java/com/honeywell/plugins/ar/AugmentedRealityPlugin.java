package com.honeywell.plugins.ar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.CanvasIcon;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

////////////////////////////////////////////////////////////////////////////////
/**
 * This class displays a selection view, that draws colored frames and numbers around discovered decode targets and enables
 * selection by touch (or speech where available).
 */
public class AugmentedRealityPlugin extends DecodeBasePlugin implements EarsEventListener, TextToSpeech.OnInitListener {

	private Paint paintFrame;                           /// Paint to draw a colored frame around decoded labels
	private Paint paintText;                            /// Text will be drawn with this paint
	private Paint paintSelected;                        /// Paint to draw a transparent box around the selected frame    
    private Context appContext;                         /// Activity context
    private int viewWidth;                              /// Used to adjust GUI compontents when size changes
    private int viewHeight;                             /// Used to adjust GUI compontents when size changes
	private CanvasIcon touchIcon;                       /// Instructs user to touch the screen
    private CanvasIcon speakIcon;                       /// Instructs user to speak the menu number

    private Ears ears;                                  /// Listens for voice menu selection
    private TextToSpeech mouth;                         /// Speaks the menu selection
    private ArrayList<ARFrame> arFrames;                /// Array containing all AR menu frames
    private Hashtable<String, String> frameNumHashTable;/// Ensures that decode targets hold the same menu number throughout their lifetime
    private boolean speechEnabled = false;              /// True to enable the speech interface
    private boolean touched = false;                    /// True after the user has selected a menu item
    private String speechOverlay;                       /// Speech feedback text when speech is enabled
    private int iFailures;                              /// Cumulative number of decode failures

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Class constructor
     * 
     * @param appContext Context from activity
     * @param enableSpeech True to enable the speech interface
     */
	public AugmentedRealityPlugin(Context appContext, Boolean enableSpeech) {
		super (appContext);

		this.appContext = appContext;

		// Create style for frame graphics
	    paintFrame = new Paint();
	    paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
	    paintFrame.setColor(Color.argb(255,238, 49, 36 ));
	    paintFrame.setStrokeWidth(4);
        // SOLID keeps the stroke opaque and adds a blurred glow only outside it.
        paintFrame.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.SOLID));

	    
	    // Create style for text graphics
	    paintText = new Paint();
	    paintText.setStyle(Paint.Style.FILL_AND_STROKE);
	    paintText.setColor(Color.argb(255,238, 49, 36 ));
	    paintText.setStrokeWidth(4);
	    paintText.setTextSize(60.0f);
	    
        // Draw a transparent box around the selected frame
        paintSelected = new Paint();
        paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
        paintSelected.setColor(Color.YELLOW);
        paintSelected.setStrokeWidth(1);
        // This must follow setColor, because setColor replaces the alpha too. 100 of 255 leaves
        // the barcode under the fill visible.
        paintSelected.setAlpha(100);
	    
		// Save parameters
		enableSpeech(enableSpeech);

		// Load icons to show touch and speech support
		touchIcon = new CanvasIcon(SwiftPluginHelper.loadImageFromResourceDrawable(appContext, "hsm_touch"));
        speakIcon = new CanvasIcon(SwiftPluginHelper.loadImageFromResourceDrawable(this.appContext, "hsm_speak"));
	}
	
    ////////////////////////////////////////////////////////////////////////////
    /**
	 * Returns the frame number (hashed against bardoce string) so that
     * it is consistant during all of the decode target's lifetime
	 * @param r Decode result
	 * @return Frame number of the decode target
	 */
	private int AssignFrameNumber(HSMDecodeResult r) {
		// The key joins data and symbology, so the same data in two symbologies gets two numbers.
		String barcode = r.getBarcodeData() + r.getSymbology();
		String num = frameNumHashTable.get(barcode);
		if(num != null) {
			return Integer.parseInt(num);
		} else {
			// Entries are only added, and the table is only recreated in onStart, so numbers run
			// 1, 2, 3 in first-seen order for the whole session.
			Integer x = frameNumHashTable.size() + 1;
			frameNumHashTable.put(barcode, x.toString());
			return x;
		}
	}
	
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Beeps and then returns the single target that was just selected by touch or speech
     * @param thisFrame Selected frame
     */
	private void NotifyListeners(ARFrame thisFrame) {
        beepIfSoundEnabled();

        // Highlight the selected frame
        thisFrame.selected = true;

        // Create an array that holds the decode result
        HSMDecodeResult[] result = new HSMDecodeResult[]{thisFrame.result};
        finish();

        // Send the result to each listener
        for(PluginResultListener listener : getResultListeners()) {
            // Every registered listener must be a DecodeResultListener, or this cast throws and
            // the remaining listeners are not called.
            DecodeResultListener decodeListener = (DecodeResultListener) listener;
            decodeListener.onHSMDecodeResult(result);
        }

		signalResultFound(20);

	}
	
    ////////////////////////////////////////////////////////////////////////////
    /**
     * When the size of the window changes, adjust the drawing components correspondingly
     * @param w View width
     * @param h View height
     */
    private void adjustGUIScalars(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Enables speech recognition interface
     * @param enable True to enable, false to disable
     */
	public void enableSpeech(Boolean enable) {
		// This only acts on a change of state, so enabling twice does not create a second
		// recognizer or speech engine. Disabling stops listening but keeps both objects for
		// onDestroy.
		if(enable && !speechEnabled) {
            if (Ears.IsAvailable(appContext)) {
                ears = new Ears(appContext);
                ears.enableListenBeep(false);
                ears.setOnEarsEventListener(this);
            }
			// The speech engine is created even when recognition is unavailable.
			mouth = new TextToSpeech(appContext, this);
			speechEnabled = true;
		} else if(!enable && speechEnabled) {
			if(ears != null) ears.stopListening();
			speechEnabled = false;
		}
	}
	
    ////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns true if speech is enabled, otherwise false
	 * @return True if speech is enabled
	 */
	public Boolean isSpeechEnabled() {
		return speechEnabled;
	}

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBeginningOfSpeech() {
        speechOverlay = "Speech detected...";
    }
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDecode(HSMDecodeResult[] decodeResults) {
		try {
			super.onDecode(decodeResults);

			ArrayList<ARFrame>newFrames = new ArrayList<ARFrame>();

			// Is the front-facing camera active?
			boolean viewFlipped = CameraManager.getInstance(appContext).usingFrontCamera();

			for (HSMDecodeResult result : decodeResults){

	            BarcodeBounds bounds = result.getBarcodeBounds();

	            int origImageWidth = bounds.getOriginalImageWidth();
	            int origImageHeight = bounds.getOriginalImageHeight();
	            
	            int rotation = SwiftPluginHelper.getScreenRotation(appContext);

                // Convert image coordinates to view coordinates
				Point tl = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopLeft(), viewWidth, viewHeight, origImageWidth, origImageHeight, rotation, viewFlipped);
				Point tr = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopRight(), viewWidth, viewHeight, origImageWidth, origImageHeight, rotation, viewFlipped);
				Point bl = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomLeft(), viewWidth, viewHeight, origImageWidth, origImageHeight, rotation, viewFlipped);
				Point br = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomRight(), viewWidth, viewHeight, origImageWidth, origImageHeight, rotation, viewFlipped);
				
				// Assign menu number
				int number = AssignFrameNumber(result);
				
				newFrames.add(new ARFrame(result, tl, tr, bl, br, number));
			}
			// The list is replaced, not edited, so code still iterating the previous list never
			// sees it change.
			arFrames = newFrames;
		
		} 
		catch (Exception e) {
			// On failure the previous frames stay in place.
			HSMLog.e(e);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDecodeFailed() {
		super.onDecodeFailed();
		// A failed decode clears the selection lock, so touches are accepted again.
		touched = false;

		// Clear the decode target list after 5 decode failures
		if(++iFailures > 5) {
			arFrames = new ArrayList<ARFrame>();
			iFailures = 0;
		}
	}
	
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (ears != null){
            ears.dispose();
        }
        if (mouth != null){
            mouth.shutdown();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    @SuppressLint({"DrawAllocation", "ClickableViewAccessibility"})
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {

            // The size is read on every draw, so coordinate mapping in onDecode uses the latest
            // size.
            adjustGUIScalars(getWidth(), getHeight());

            // Draw the "touch" icon at the upper left of the view
            touchIcon.Draw(canvas, 15, 15, paintSelected);

            // Draw the speech icon at the upper left of the view if speech is enabled
            if (speechEnabled) {
                // The touch icon starts at x 15, so starting at its width plus 25 leaves a 10
                // pixel gap.
                speakIcon.Draw(canvas, touchIcon.getWidth() + 25, 15, paintSelected);
            }

            // Draw the speech feedback text if there is any
            if (speechOverlay != ""){
                float dx = paintText.measureText(speechOverlay);
                // The text is centred horizontally with its measured width, and its baseline sits
                // 20 pixels above the bottom edge.
                canvas.drawText(speechOverlay, getWidth() / 2 - dx / 2, getHeight() - 20, paintText);
            }

            // Draw a square around all the decodable targets and
            // draw the assigned menu number in the center of the square
            for (ARFrame frame : arFrames) {
                if (frame.selected) {
                    // The fill is drawn before the outline, so the outline stays on top of the
                    // highlight.
                    Path path = new Path();
                    path.moveTo(frame.tl.x, frame.tl.y);
                    path.lineTo(frame.tr.x, frame.tr.y);
                    path.lineTo(frame.br.x, frame.br.y);
                    path.lineTo(frame.bl.x, frame.bl.y);
                    path.lineTo(frame.tl.x, frame.tl.y);
                    canvas.drawPath(path, paintSelected);
                }

                // Draw the frame if the user has not yet selected an item, or if this is the selected item
                if (!touched || (touched && frame.selected)) {
                    canvas.drawLine(frame.tl.x, frame.tl.y, frame.tr.x, frame.tr.y, paintFrame);
                    canvas.drawLine(frame.tr.x, frame.tr.y, frame.br.x, frame.br.y, paintFrame);
                    canvas.drawLine(frame.br.x, frame.br.y, frame.bl.x, frame.bl.y, paintFrame);
                    canvas.drawLine(frame.bl.x, frame.bl.y, frame.tl.x, frame.tl.y, paintFrame);

                    // Calculate the each target's centroid
                    Point center = frame.GetCentroid();
                    String number = String.valueOf(frame.number);
                    float dx = paintText.measureText(number);
                    // x is shifted by half the text width to centre it. y is the baseline, so the
                    // digits sit just above the centroid.
                    canvas.drawText(number, center.x - dx / 2, center.y, paintText);
                }
            }
        }
        catch (Exception e){
            HSMLog.e(e);
        }

        // Invalidating from onDraw schedules the next draw straight away, so the overlay follows
        // new decode results without any other trigger.
        invalidate(); // Trigger an asynchronous call for redraw
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onEndOfSpeech() {
        speechOverlay = "";
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onImage(byte[] imageData, int width, int height) {
        super.onImage(imageData, width, height);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    @Override
	public void onInit(int status) {
    	mouth.setLanguage(Locale.US);
	}

    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustGUIScalars(w, h);
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSpeachRecognition(ArrayList<String> results) {

        // Return result if number is found
        try {
            if (results != null) {
                for (String match : results) {
                    // Only one-character matches are tried, so only frames 1 to 9 can be picked by
                    // voice. A non-digit character throws in parseInt, and the catch below then
                    // skips the remaining matches.
                    if (match.length() == 1) {
                        int selectedNum = Integer.parseInt(match);
                        for (ARFrame frame : arFrames) {
                            if (frame.number == selectedNum) {
                                // QUEUE_FLUSH drops any speech still queued, so only the latest
                                // number is spoken.
                                mouth.speak(match, TextToSpeech.QUEUE_FLUSH, null);
                                NotifyListeners(frame);
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){ } // Ignore the exception
	}
	
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStart() {
        super.onStart();
        // Each start gets a fresh table, so numbering begins again at 1.
        frameNumHashTable = new Hashtable<String, String>();
        arFrames = new ArrayList<ARFrame>();
        touched = false;
        speechOverlay = "";
        iFailures = 0;
        this.enableSpeech(speechEnabled);

        // Start the speech recognition loop if initialized
        if(ears != null && speechEnabled) {
            ears.startListening();
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStop() {
        super.onStop();
        if(ears != null) {
            ears.stopListening();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every event, so the view keeps getting the rest of each gesture.
        super.onTouchEvent(event);
        if(!touched) {
        	if(event.getAction() == MotionEvent.ACTION_DOWN)
        		for(ARFrame frame : arFrames) {
        			if(frame.IsPointWithin((int) event.getX(), (int) event.getY())) 
        			{
        		        // touched is set before notifying, so further touches are ignored until a
        		        // decode failure or onStart clears it.
        		        touched = true;
        		        NotifyListeners(frame);
        		        break;
        			}
        		}
        }
        return true;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void setAccentColor(int accentColor) {
        super.setAccentColor(accentColor);
        // The accent colour replaces the colour and alpha of the frame and number paints. The
        // selection fill is left yellow.
        paintFrame.setColor(accentColor);
        paintText.setColor(accentColor);
    }

}
