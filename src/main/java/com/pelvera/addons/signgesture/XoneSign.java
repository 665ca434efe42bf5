/*
 * Lets the user draw a signature in a multi-stroke gesture overlay and saves it as a JPEG under
 * the external storage directory. The listener collects the strokes of each finished gesture into
 * _GestureAll and keeps the confirm button disabled while a stroke is being drawn. Pressing the
 * button runs saveBitmap, which renders the collected strokes onto a white bitmap, writes the file
 * and closes the activity; on any failure it shows a toast and the activity stays open.
 */
package com.pelvera.addons.signgesture;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvera.R;

import java.io.FileOutputStream;

public class XoneSign extends Activity {
	private ImageButton _DoneButton;
	private static final float LENGTH_THRESHOLD = 0.0f;
	private ImageView _image;
	/**
	 * Strokes from every finished gesture in this activity instance, built up by GesturesProcessor
	 * and read by saveBitmap; null until the first gesture ends.
	 */
	private Gesture _GestureAll;
	/**
	 * The overlay's gesture as of the most recent onGestureEnded; cleared when a new gesture
	 * starts.
	 */
	private Gesture _Gesture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturemain);
		// Starting from null means a new activity instance has no strokes to save until the user
		// draws.
		_GestureAll = null;
		_DoneButton = (ImageButton)findViewById(R.id.signok);
		_image = (ImageView)findViewById(R.id.ImageView01);
		
		final GestureOverlayView gestureOverlayView =
			(GestureOverlayView) findViewById(R.id.signgesture);
		// Multiple-stroke mode keeps several separate strokes, such as a lifted pen between
		// letters, in one overlay gesture rather than starting over on each stroke.
		gestureOverlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
		gestureOverlayView.addOnGestureListener(new GesturesProcessor());    
	       
        // This is the same signok button already held in _DoneButton; the null check only decides
        // whether the click listener is attached.
        ImageButton bt = (ImageButton) findViewById(R.id.signok);
        if (bt != null) {
        	bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(
						View v) {
							saveBitmap();
					}
	        });
		}
    }
	
	/**
	 * Renders _GestureAll at the size of its bounding box, copies it onto an opaque white bitmap
	 * and writes it as JPEG; if no gesture has ended yet, _GestureAll is null and the method ends
	 * in the catch with the toast.
	 */
	private void saveBitmap() {
		try {
			int w = (int) _GestureAll.getBoundingBox().width();
			int h = (int) _GestureAll.getBoundingBox().height();
			// The bitmap is sized to the bounding box of all the strokes drawn and drawn with an
			// 8px inset and opaque black strokes.
			Bitmap bm = _GestureAll.toBitmap(w, h, 8, Color.parseColor("#FF000000"));
			
			String sOrigPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/gesture.jpg";
			FileOutputStream out = new FileOutputStream(sOrigPath);
			// JPEG keeps no transparency, so the strokes are drawn over a white fill of the same
			// size and config, making the unpainted pixels white in the file.
			Bitmap newBitMap = Bitmap.createBitmap(w, h, bm.getConfig());
			Canvas canvas = new Canvas(newBitMap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bm, 0, 0, null);
			// 90 is the JPEG quality on a 0 to 100 scale.
			newBitMap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		    out.close();

		    // The activity closes only after the file was written and closed; on failure it stays
		    // open so the user can retry.
		    finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "The signature could not be saved", Toast.LENGTH_LONG).show();
		}
	}
	
    private class GesturesProcessor implements GestureOverlayView.OnGestureListener {
        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
            // Disabled while a stroke is in progress so a save cannot start from a half-drawn
            // signature.
            _DoneButton.setEnabled(false);
            _Gesture = null;
        }

        public void onGesture(GestureOverlayView overlay, MotionEvent event) {
        }

        @Override
        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) 
        {
            _Gesture = overlay.getGesture();
            if (_GestureAll == null)
            {
            	_GestureAll = new Gesture();
            }
            
            // Every finished gesture's strokes not yet held are appended to _GestureAll, which keeps growing
            // until onCreate resets it.
            for (int i = 0; i < _Gesture.getStrokesCount(); i++)
            {
            	if (!_GestureAll.getStrokes().contains(_Gesture.getStrokes().get(i)))
            		_GestureAll.addStroke(_Gesture.getStrokes().get(i));
            }
            
            // Enabled once at least one gesture has been collected.
            _DoneButton.setEnabled(true);
        }

        @Override
        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) 
        {
            // After a cancelled gesture the button is usable only if earlier gestures already left
            // strokes to save.
            _DoneButton.setEnabled(_GestureAll != null);
        }
    }
}
