/*
 * Builds the navigator's directory paths under external storage, one folder per event number with
 * fixed subfolders; for event 26 the maps folder is <external storage>/m3navi/m3_26/maps.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.os.Environment;

public class PathConstants
{
	
	
	public static String navigatorTopDir()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"/m3navi";
	}
	
	public static String NthEventTopDir(int nth){
		return navigatorTopDir()+"/m3_"+nth;
	}
	
	public static String NthEventPicturesDir(int nth){
		return NthEventTopDir(nth)+"/pictures";
	}
	
	public static String NthEventSaveDir(int nth){
		return NthEventTopDir(nth)+"/dbsave";
	}
	
	public static String NthEventLoadDir(int nth){
		return NthEventTopDir(nth)+"/dbload";
	}
	
	public static String NthEventResourceDir(int nth){
		return NthEventTopDir(nth)+"/resources";
	}
	
	public static String NthEventMapsDir(int nth){
		return NthEventTopDir(nth)+"/maps";
	}
	
}
