/*
 * Stand-in for the AdMob SDK's AdView (com.google.ads), an ad service that is not rebuilt:
 * a plain View, usable from a layout, that shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Asks for an ad: the stand-in has none to show. */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
