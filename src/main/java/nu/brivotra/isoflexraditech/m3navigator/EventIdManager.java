/*
 * Chooses and remembers the current event by looking for subdirectories named "m3_" plus a number
 * under the navigator top directory and keeping the chosen id in private shared preferences.
 * checkEventId tries the caller's id, then the stored id if that event's directory still exists,
 * then the highest id on disk, and stores the result when it had to fall back. updateEventId
 * stores an id directly.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class EventIdManager
{
	/**
	 * Also what LatestEventId returns when the top directory cannot be listed or holds no "m3_"
	 * directory.
	 */
	public  static final int INVALID_EVENTID = -1;
	
	private static final String PREFNAME_USAGE = "M3Navigator_usage";
	private static final String KEY_CURRENT_EVENTID = "M3NAVI_CUR_EVID";

	// check existness 
	public static boolean existNthEventTopDir( int nth )
	{
		File	f_thedir = new File( PathConstants.NthEventTopDir(nth) );
		// A plain file with the event directory's name gives false.
		if( f_thedir.exists()  &&  f_thedir.isDirectory() )
			return true;
		else
			return false;
	}

	// get latest event
	public static int LatestEventId()
	{
		File f_topdir = new File( PathConstants.navigatorTopDir() );
		File[] children = f_topdir.listFiles();
		if( children != null ) {
			// Any id of 0 or more beats this start value, so m3_2 and m3_7 give 7.
			int maxid = INVALID_EVENTID;
			for( File thechild : children ) {
				String childname = thechild.getName();
				if( thechild.isDirectory()
					&& childname.startsWith("m3_") ) {
					// The id is the name after its three-character prefix; a name such as m3_x
					// throws NumberFormatException out of this method.
					int curid = Integer.parseInt( childname.substring(3) );
					if(curid > maxid )
						maxid = curid;
				}
			}
			return maxid;
		} else
			return INVALID_EVENTID;
	}
	
	// get list of available ids
	public static int[] AvailableEventIds()
	{
		File f_topdir = new File( PathConstants.navigatorTopDir() );
		File[] children = f_topdir.listFiles( new FileFilter() {
			@Override
			public boolean accept(File thefile)
			{
				if( thefile.isDirectory()
					&& thefile.getName().startsWith("m3_") ) {
					return true;
				} else
					return false;
			}
		} );
		if( children != null ) {
			int idary[] = new int[children.length];
			int retary[] = new int[children.length];
			int pos=0;
			for( File thechild : children ) {
				idary[pos++] = Integer.parseInt( (thechild.getName()).substring(3) );
			}
			// Sorting ascending and filling retary from the back gives descending order: ids 3, 1,
			// 2 sort to 1, 2, 3 and come out as 3, 2, 1. The result is null when listing fails and
			// empty when nothing matches.
			Arrays.sort(idary);
			pos = idary.length - 1;
			for( int cur : idary ) {
				retary[pos--] = cur;
			}
			return retary;
		} else
			return null;
	}
	
	// get current id 
	public static int checkEventId( Context context, int curid )
	{
		// A valid id from the caller is returned as it is, without checking its directory.
		if( curid == INVALID_EVENTID ) {
			SharedPreferences pref = context.getSharedPreferences(PREFNAME_USAGE, Context.MODE_PRIVATE);
			curid = pref.getInt( KEY_CURRENT_EVENTID, INVALID_EVENTID );
			if( !existNthEventTopDir(curid) ) curid = INVALID_EVENTID;
		}

		if( curid == INVALID_EVENTID ) {
			// The latest id is stored even when it is INVALID_EVENTID; commit writes synchronously
			// before the method returns.
			curid = LatestEventId();
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFNAME_USAGE, Context.MODE_PRIVATE).edit();
			editor.putInt(KEY_CURRENT_EVENTID, curid);
			editor.commit();
			Log.d( "m3navi", "eventid changed to "+curid );
		}
		return curid;
	}
	
	/**
	 * The id is stored unchecked and handed back unchanged.
	 */
	public static int updateEventId( Context context, int newid )
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFNAME_USAGE, Context.MODE_PRIVATE).edit();
		editor.putInt(KEY_CURRENT_EVENTID, newid);
		editor.commit();
		return newid;
	}
}
