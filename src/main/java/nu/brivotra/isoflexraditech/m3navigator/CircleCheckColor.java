/*
 * Maps a circle's check code to an Android color int by parsing one of seven color names, with
 * black as the fallback.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.graphics.Color;

public class CircleCheckColor {
	private static final String colorcodestr[]= {
		"black", "red", "blue", "green", "cyan", "magenta", "yellow"	
	};
		
	public static int getColorVal(int checkcode) {
		// Zero, negative codes and codes of 7 or more all fall back to index 0, so they draw
		// black.
		if ( checkcode <=0 || checkcode >= colorcodestr.length) {
			return Color.parseColor(colorcodestr[0]);
		}
		else {
			return Color.parseColor(colorcodestr[checkcode]);
		}
	}
}
