/*
 * Plays a slide animation on a view and keeps its visibility in step with it. slideIn hides the
 * view and shows it again once the animation starts. slideOut leaves the view visible while it
 * slides and removes it from layout when the animation ends.
 */
package com.velsavan.app.texasjasmine;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationHelper {
	public static void slideIn(final View target) {
		Animation anim = AnimationUtils.loadAnimation(target.getContext(), R.anim.slide_in_left);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Lift the curtain!
				target.setVisibility(View.VISIBLE);
			}
		});
		// Hiding first keeps the view from showing at its final place before the slide begins; the
		// listener shows it again on start.
		target.setVisibility(View.GONE);
		target.startAnimation(anim);
	}

	public static void slideOut(final View target) {
		Animation anim = AnimationUtils.loadAnimation(target.getContext(), R.anim.slide_out_left);
		anim.setAnimationListener(new Animation.AnimationListener() {
			// GONE is set only at the end so the view stays on screen while it slides away.
			@Override
			public void onAnimationEnd(Animation animation) {
				// Drop the curtain
				target.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		target.startAnimation(anim);
	}
}
