/*
 * Keeps the sorted list of map images in an event's maps folder and a current index into it, which
 * the select, next and previous calls move. getMapBitmap decodes the image at that index and tints
 * the circles checked on that floor. getAreaIdFromPos finds which area a map point lies in. Both
 * open the event's read-only database for one call and close it after, and both use the current
 * index as the floor id.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class MapManager
{
	private String[] mapfilelist=null;
	
	private int m3eventid = 26;
	
	private int currentMapId = 0;

	public MapManager(int eventid)
	{
		m3eventid = eventid;
		loadMapFileList(PathConstants.NthEventMapsDir(m3eventid));
	}
	
	/**
	 * The filter keeps names like map_3.png, with a single digit. All the files share one folder,
	 * so sorting the paths orders the maps by that digit, and map_0 gets index 0.
	 */
	private void loadMapFileList(String mapdirname)
	{
		File mapdir = new File(mapdirname);
		File[] mapfiles = mapdir.listFiles(
				new FilenameFilter(){
					public boolean accept(File dir,String filename)
					{
						return filename.matches("map_[0-9].png");
					}
				});
		if(mapfiles != null){
			mapfilelist = new String[mapfiles.length];
			for(int i=0;i<mapfiles.length;i++){
				mapfilelist[i]=mapfiles[i].getAbsolutePath();
			}
			Arrays.sort(mapfilelist);
			Log.d("MapManager","Loaded "+mapfilelist.length+" map bmp files");
		}
		else{
			mapfilelist=null;
		}
	}
	
	public int getCurrentMapId()
	{
		if(mapfilelist==null){
			return 0;
		}
		return currentMapId;
	}
	
	public int getNumOfMaps()
	{
		if(mapfilelist==null){
			return 0;
		}
		return mapfilelist.length;
	}
	
	/**
	 * Out-of-range ids are clamped, not rejected: with three maps, -2 selects 0 and 7 selects 2.
	 */
	public void selectMapById(int id)
	{
		if(mapfilelist == null){
			return;
		}
		if(id<0){
			currentMapId=0;
		}
		else if(id < mapfilelist.length){
			currentMapId = id;
		}
		else{
			currentMapId = mapfilelist.length-1;
		}
	}
	
	public void nextMap()
	{
		if(mapfilelist == null){
			return;
		}
		currentMapId++;
		if(currentMapId >= mapfilelist.length){
			currentMapId = 0;
		}
	}

	public void prevMap()
	{
		if(mapfilelist == null){
			return;
		}
		if(currentMapId > 0){
			currentMapId--;
		}
		else{
			currentMapId=mapfilelist.length-1;
		}
	}
	
	public Bitmap getMapBitmap()
	{
		Bitmap bm2;
		if(mapfilelist==null || mapfilelist.length==0){
			Log.d("MapManager","mapfilelist is null");
			return null;
		}
		// Decoded images are immutable, so a mutable copy is made for the check overlay and the
		// original is recycled. A file that does not decode gives no map, as a missing one does.
		Bitmap bm = BitmapFactory.decodeFile(mapfilelist[currentMapId]);
		if(bm == null){
			return null;
		}
		bm2 = bm.copy(bm.getConfig(),true);
		bm.recycle();
		drawCircleChecks(bm2);
		return bm2;
	}
	
	private void drawCircleChecks(Bitmap bm_map)
	{
		String[] q_columns = { "CircleCheck.checkval","CirclePosition.leftpos","CirclePosition.toppos","CirclePosition.rightpos","CirclePosition.bottompos"};
		// Joins each check to its circle's position and keeps only circles whose floor id equals
		// the current map index.
		String q_where = "CirclePosition.circleid=CircleCheck.circleid and CirclePosition.floorid="+currentMapId;
		if(bm_map != null){
			SQLiteDatabase db=null;
			try{
				Canvas canvas = new Canvas(bm_map);
				Paint paint = new Paint();
				int checkval;
				db = M3DataBaseHelper.openReadOnlyDB(m3eventid);
				Cursor cur = db.query("CirclePosition,CircleCheck", q_columns, q_where, null, null, null, null);
				if(cur.getCount()>0){
					Log.d("MapManager","got "+cur.getCount()+" checks on map");
					for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext()){
						checkval = cur.getInt(0);
						paint.setColor(CircleCheckColor.getColorVal(checkval));
						// Alpha is set after the color because setColor replaces the alpha too, so
						// every rectangle is drawn partly see-through over the map.
						paint.setAlpha(192);
						// The stored box is inset 3 px on the left and 2 px at the top and bottom,
						// so a box 100,50,140,70 is filled as 103,52,140,68.
						canvas.drawRect(cur.getInt(1)+3, cur.getInt(2)+2, cur.getInt(3), cur.getInt(4)-2, paint);
					}
				}
				else{
					Log.d("MapManager","no check on map");
				}
				cur.close();
			}catch (Exception ex){
				// A query or drawing failure is only logged, and the caller still gets the map
				// with whatever was drawn before it; the finally block closes the database.
				Log.d("MapManager","drawCircleChecks: "+ex.toString());
			}
			finally{
				if(db != null){
					db.close();
				}
			}			
		}
	}
	
	/**
	 * The point is truncated to whole pixels and must lie inside a stored box, edges included.
	 * When several boxes match, the first row returned wins; null comes back when none match or
	 * the query fails.
	 */
	public String getAreaIdFromPos(Context context,float xpos, float ypos)
	{
		SQLiteDatabase db = null;
		String xstr = String.valueOf((int)xpos);
		String ystr = String.valueOf((int)ypos);
		String[] dbQueryColumn = {"areaid"};
		String[] dbQueryArg = {String.valueOf(currentMapId), xstr, xstr, ystr, ystr};
		String areaId = null;
		try{
			db = M3DataBaseHelper.openReadOnlyDB(m3eventid);
			Cursor cur = db.query("AreaPosition", dbQueryColumn, "floorid=? and leftpos<=? and rightpos>=? and toppos<=? and bottompos>=?", dbQueryArg, null, null, null);
			if(cur.getCount()>0){
				cur.moveToFirst();
				areaId = cur.getString(0);
				Log.d("MapManager","getAreaIdFromPos ("+xpos+","+ypos+") => "+areaId);
			}
			else{
				Log.d("MapManager","getAreaIdFromPos ("+xpos+","+ypos+") => [not found]");
			}
			cur.close();
		}catch(Exception ex){
			Log.d("MapManager","getAreaIdFromPos:"+ex.toString());
		}
		finally{
			if( db != null){
				db.close();
			}
		}
		return areaId;
	}
}
