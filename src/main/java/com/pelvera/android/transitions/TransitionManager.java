/*
 * Builds the in and out animations for a ViewAnimator from transition macro names. applyTransition
 * asks createAnimation for each direction. createAnimation first lets SpecialMacros handle the two
 * 3D rotation names, then looks the name up in the sorted macros table, whose index picks the
 * resource in the parallel anim array, and finally sets the duration.
 */
package com.pelvera.android.transitions;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.pelvera.R;

import java.util.Arrays;

public class TransitionManager {
	// Sorted, searched with Arrays.binarySearch; indexes match the anim array
	private static String[] macros = new String[] {
			"##ALPHA_IN##",	"##ALPHA_OUT##",
			"##LEFT##", "##LEFT_OUT##",
			"##PUSH_IN##", "##PUSH_OUT##", 
			"##RIGHT##", "##RIGHT_OUT##",
			"##ROTATE_IN##", "##ROTATE_OUT##",
			"##ZOOM_IN##", "##ZOOM_OUT##"
	};
	
	/**
	 * Index n here serves macros[n]; for example "##PUSH_IN##" at index 4 loads push_up_in.
	 */
	private static int anim[] = new int[] {
			R.anim.alpha_in, R.anim.alpha_out,
			R.anim.to_left, R.anim.to_left_out,
			R.anim.push_up_in, R.anim.push_up_out,
			R.anim.to_right, R.anim.to_right_out,
			R.anim.rotate_in, R.anim.rotate_out,
			R.anim.zoom_enter, R.anim.zoom_exit,
	};

	public static void applyTransition(Context context, ViewAnimator view, final String inTransition, final int inTranDuration, final String outTransition, final int outTranDuration){		
		view.setInAnimation(TransitionManager.createAnimation(context,  inTransition, inTranDuration));
		view.setOutAnimation(TransitionManager.createAnimation(context,  outTransition, outTranDuration));
	}
	
	/**
	 * sTransition must not be null, because SpecialMacros calls equals on it before the try block
	 * begins.
	 */
	public static Animation createAnimation(Context context, final String sTransition, final int duration){
		Animation animation = null;	
		
		animation = SpecialMacros(context, sTransition, duration);
		
		try{						
			if (animation==null){
				int n = Arrays.binarySearch(macros, sTransition);			
				// A negative search result means the name is unknown, so any other name, such as
				// "##FADE##", falls back to the slide-left animation.
				if (n<0){
					animation = AnimationUtils.loadAnimation(context, R.anim.to_left);
				}else{
					animation = AnimationUtils.loadAnimation(context, anim[n]);
				}		
			}
			
			if (animation!=null){
				// This also overrides the duration of the 3D rotations; a negative value gives 300
				// ms.
				if (duration>=0)
					animation.setDuration(duration);
				else
					animation.setDuration(300);	
			}
		}catch(Exception e){
			// A load failure is only printed, so the caller gets the animation built so far,
			// possibly null.
			e.printStackTrace();
		}
		
		return animation;
	}
	
	/**
	 * Returns null for every name except the two 3D rotation macros, which lets createAnimation go
	 * on to the table lookup. Half the default display width is passed to the rotation.
	 */
	private static Animation SpecialMacros(Context context, final String sTransition, final int duration){
		Animation animation = null;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (sTransition.equals("##ROTATE3D_IN##")){					
			animation = new Rotate3dAnimation(270f, 360f, display.getWidth()/2,0,0, false);
			// The in-rotation is delayed by its duration, so with equal durations it starts as the
			// out-rotation, which has no offset, ends.
			animation.setStartOffset((long) duration);
			// With fillAfter off, the view does not keep the rotated end state once the animation
			// finishes.
			animation.setFillAfter(false); //Important!
		}else if(sTransition.equals("##ROTATE3D_OUT##")){
			
			animation = new Rotate3dAnimation(0f, 90f, display.getWidth()/2,0,0, false);
			animation.setStartOffset(0);
			animation.setFillAfter(false); //Important!
		}
		
		
		return animation;
	}

}
