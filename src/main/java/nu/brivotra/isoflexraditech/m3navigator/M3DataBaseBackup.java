/*
 * Copies the five event tables between the event's SQLite database and CSV files. ReloadDatabase
 * and SaveDatabase take a bit mask of TARGET_ flags, open the database once, run each selected
 * table's reload or save in a fixed order and close the database. Reloads read from the event's
 * load directory and replace a table's rows inside a transaction; saves write into a subdirectory
 * of that directory named by the prefix. Reload errors are caught per table, while save errors are
 * rethrown, so one failed save ends the whole SaveDatabase call.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class M3DataBaseBackup
{
	/**
	 * The flags are separate bits, so they combine with OR: 1 | 4 = 5 selects circle information
	 * and user comments.
	 */
	public static final int TARGET_CIRCLEINFORMATION = 1;
	public static final int TARGET_CIRCLECHECK = 2;
	public static final int TARGET_USERCOMMENT = 4;
	public static final int TARGET_CIRCLEPOSITION = 8;
	public static final int TARGET_AREAPOSITION = 16;

	private static final String csv_circleinformation = "CircleInformation.csv";
	private static final String csv_circlecheck = "CircleCheck.csv";
	private static final String csv_usercomment = "UserComment.csv";
	private static final String csv_circleposition = "CirclePosition.csv";
	private static final String csv_areaposition = "AreaPosition.csv";

	/**
	 * The read-write open creates any missing tables before the reloads run. Each reload catches
	 * its own errors, so a bad file for one target does not stop the next.
	 */
	public static void ReloadDatabase( int m3eventid, int reloadtarget )
	{
		SQLiteDatabase db = null;
		try {
			db = M3DataBaseHelper.openReadWriteDB(m3eventid);
			if( (reloadtarget & TARGET_CIRCLEINFORMATION) != 0 ) ReloadCircleInformation( db, m3eventid );
			if( (reloadtarget & TARGET_CIRCLECHECK) != 0 ) ReloadCircleCheck( db, m3eventid );
			if( (reloadtarget & TARGET_USERCOMMENT) != 0 ) ReloadUserComment( db, m3eventid );
			if( (reloadtarget & TARGET_CIRCLEPOSITION) != 0 ) ReloadCirclePosition( db, m3eventid );
			if( (reloadtarget & TARGET_AREAPOSITION) != 0 ) ReloadAreaPosition( db, m3eventid );
		} catch( Exception e ) {
			Log.d( "M3DataBaseBackup", "ReloadDatabase"+e.toString() );
		} finally {
			if( db != null ) db.close();
		}
		return;
	}

	/**
	 * Each save rethrows as RuntimeException, which is caught here, so targets after a failed one
	 * are skipped. A missing database file makes the open throw, and nothing is written.
	 */
	public static void SaveDatabase( int m3eventid, int savetarget, String saveprefix )
	{
		SQLiteDatabase db = null;
		try {
			db = M3DataBaseHelper.openReadOnlyDB(m3eventid);
			if( (savetarget & TARGET_CIRCLEINFORMATION) != 0 ) SaveCircleInformation( db, m3eventid, saveprefix );
			if( (savetarget & TARGET_CIRCLECHECK) != 0 ) SaveCircleCheck( db, m3eventid, saveprefix );
			if( (savetarget & TARGET_USERCOMMENT) != 0 ) SaveUserComment( db, m3eventid, saveprefix );
			if( (savetarget & TARGET_CIRCLEPOSITION) != 0 ) SaveCirclePosition( db, m3eventid, saveprefix );
			if( (savetarget & TARGET_AREAPOSITION) != 0 ) SaveAreaPosition( db, m3eventid, saveprefix );
		} catch( Exception e ) {
			Log.d( "M3DataBaseBackup", "SaveDatabase"+e.toString() );
		} finally {
			if( db != null ) db.close();
		}
		return;
	}
	
	public static void ReloadCircleInformation( SQLiteDatabase db, int m3eventid )
	{
		// Reloads read straight from the load directory, while saves go into the saveprefix
		// subdirectory.
		String filename = PathConstants.NthEventLoadDir(m3eventid)+ "/" + csv_circleinformation;
		ReloadCircleInformation( db, filename );
	}

	private static void ReloadCircleInformation( SQLiteDatabase db, String filename )
	{
		FileInputStream inStream = null;
		InputStreamReader inReader = null;
		BufferedReader inBuffered = null;
		Log.d( "m3sqlite", "ReloadCircleInformation::start" );
		db.beginTransaction();
		try {
			inStream = new FileInputStream( filename );			
			inReader = new InputStreamReader(inStream);
			inBuffered = new BufferedReader(inReader, 1024);
			// The rows are deleted inside a transaction, so an error partway through the file
			// leaves the table as it was.
			db.execSQL( "delete from " + M3DataBaseTables.table_circleinformation );
			String line;
			while( (line=inBuffered.readLine()) != null ) {
				// The split is a plain comma split with no quoting, keeping empty trailing fields.
				// Any line whose field count is not exactly 5 is skipped, including lines with a
				// comma inside a field.
				String slist[] = line.split( ",", -1 );
				if( slist.length == 5 ) {
					ContentValues values = new ContentValues();
					// File fields run circleid, weburi, name, comment, genretag, the same order
					// SaveCircleInformation writes.
					values.put( "circleid", slist[0] );
					values.put( "name", slist[2] );
					values.put( "weburi", slist[1] );
					values.put( "comment",  slist[3] );
					values.put( "genretag", slist[4] );
					// SQLiteDatabase.insert returns -1 instead of throwing on a constraint
					// failure, so a second line with the same circleid is dropped and the first is
					// kept.
					db.insert( M3DataBaseTables.table_circleinformation, "", values );
				}
			}
			// Reached only after the whole file is read; otherwise endTransaction rolls back both
			// the delete and the inserts.
			db.setTransactionSuccessful();
		} catch( Exception e ) {
			Log.d( "m3sqlite", "ReloadCircleInformation::error" );
		} finally {
			db.endTransaction();
			// Each close has its own try, so a failure closing one reader does not skip the
			// others.
			try { if( inBuffered != null ) { inBuffered.close(); } } catch( Exception inner ) {};
			try { if( inReader != null ) { inReader.close(); } } catch( Exception inner ) {};
			try { if( inStream != null ) { inStream.close(); } } catch( Exception inner ) {};
		}
		Log.d( "m3sqlite", "ReloadCircleInformation::end" );
	}
	
	public static void SaveCircleInformation( SQLiteDatabase db, int m3eventid, String saveprefix )
	{
		String filename = PathConstants.NthEventLoadDir(m3eventid) + "/" + saveprefix + "/" + csv_circleinformation;
		SaveCircleInformation( db, filename );
	}

	public static void SaveCircleInformation( SQLiteDatabase db, String filename )
	{
		Log.d( "m3sqlite", "SaveCircleInformation::start" );
		FileWriter writer = null;
		try {
			// Creates the prefix directory if it is missing; the path always contains "/", so a
			// parent exists.
			new File( filename ).getParentFile().mkdirs();
			writer = new FileWriter(filename);
			Cursor cur = db.query( M3DataBaseTables.table_circleinformation, new String[]{ "*" }, null, null, null, null, null );
			Log.d( "m3sqlite", "SaveCircleInformation::write " + cur.getCount() + " entries" );
			if( cur.getCount() > 0 ) {
				for( cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext() ) {
					int idx_circleid = cur.getColumnIndex( "circleid" );
					int idx_weburi = cur.getColumnIndex( "weburi" );
					int idx_name = cur.getColumnIndex( "name" );
					int idx_comment = cur.getColumnIndex( "comment" );
					int idx_genretag = cur.getColumnIndex( "genretag" );
					// Fields are written as stored, with no quoting, and a null column becomes the
					// text "null".
					writer.write( cur.getString(idx_circleid)+","+cur.getString(idx_weburi)+","+cur.getString(idx_name)+","+cur.getString(idx_comment)+","+cur.getString(idx_genretag)+"\n" );
				}
			}
			cur.close();
		} catch( Exception e ) {
			Log.d( "m3sqlite", "SaveCircleInformation::error" );
			// The writer is still closed in finally, so a failure leaves a partly written file.
			throw new RuntimeException( e );
		} finally {
			if( writer != null ) {
				try { writer.close(); } catch( Exception inner ) {};
			}
		}
		Log.d( "m3sqlite", "SaveCircleInformation::end" );
	}
	
	public static void ReloadCircleCheck( SQLiteDatabase db, int m3eventid )
	{
		String filename = PathConstants.NthEventLoadDir(m3eventid)+ "/" + csv_circlecheck;
		ReloadCircleCheck( db, filename );
	}

	private static void ReloadCircleCheck( SQLiteDatabase db, String filename )
	{
		FileInputStream inStream = null;
		InputStreamReader inReader = null;
		BufferedReader inBuffered = null;
		Log.d( "m3sqlite", "ReloadCircleCheck::start" );
		db.beginTransaction();
		try {
			inStream = new FileInputStream( filename );			
			inReader = new InputStreamReader(inStream);
			inBuffered = new BufferedReader(inReader, 1024);
			db.execSQL( "delete from " + M3DataBaseTables.table_circlecheck );
			String line;
			while( (line=inBuffered.readLine()) != null ) {
				// Without a limit, trailing empty fields are dropped, so "c1," gives one field and
				// the line is skipped.
				String slist[] = line.split( "," );
				if( slist.length == 2 ) {
					ContentValues values = new ContentValues();
					values.put( "circleid", slist[0] );
					// A non-numeric check value throws and stops the reload, leaving the table as
					// it was.
					values.put( "checkval", Integer.parseInt( slist[1] ) );
					db.insert( M3DataBaseTables.table_circlecheck, "", values );
				}
			}
			db.setTransactionSuccessful();
		} catch( Exception e ) {
			Log.d( "m3sqlite", "ReloadCircleCheck:" + e.toString() );
		} finally {
			db.endTransaction();
			try { if( inBuffered != null ) { inBuffered.close(); } } catch( Exception inner ) {};
			try { if( inReader != null ) { inReader.close(); } } catch( Exception inner ) {};
			try { if( inStream != null ) { inStream.close(); } } catch( Exception inner ) {};
		}
		Log.d( "m3sqlite", "ReloadCircleCheck::end" );
	}
	public static void SaveCircleCheck( SQLiteDatabase db, int m3eventid, String saveprefix )
	{
		String filename = PathConstants.NthEventLoadDir(m3eventid) + "/" + saveprefix + "/" + csv_circlecheck;
		SaveCircleCheck( db, filename );
	}

	public static void SaveCircleCheck( SQLiteDatabase db, String filename )
	{
		// Through Cursor.getString, the integer checkval is written as its decimal text.
		SaveTable( db, filename, M3DataBaseTables.table_circlecheck, new String[]{ "circleid", "checkval" } );
	}
	
	public static void ReloadUserComment( SQLiteDatabase db, int m3eventid )
	{
		String filename = PathConstants.NthEventLoadDir(m3eventid)+ "/" + csv_usercomment;
		ReloadUserComment( db, filename );
	}

	private static void ReloadUserComment( SQLiteDatabase db, String filename )
	{
		ReloadTable( db, filename, M3DataBaseTables.table_usercomment, new String[]{ "circleid", "usercomment" } );
	}
	public static void SaveUserComment( SQLiteDatabase db, int m3eventid, String saveprefix )
	{
		String filename = PathConstants.NthEventLoadDir(m3eventid) + "/" + saveprefix + "/" + csv_usercomment;
		SaveUserComment( db, filename );
	}

	public static void SaveUserComment( SQLiteDatabase db, String filename )
	{
		SaveTable( db, filename, M3DataBaseTables.table_usercomment, new String[]{ "circleid", "usercomment" } );
	}
	
	public static void ReloadCirclePosition( SQLiteDatabase db, int m3eventid )
	{
		String filename = PathConstants.NthEventLoadDir(m3eventid)+ "/" + csv_circleposition;
		ReloadCirclePosition( db, filename );
	}

	private static void ReloadCirclePosition( SQLiteDatabase db, String filename )
	{
		ReloadTable( db, filename, M3DataBaseTables.table_circleposition, columns_position( "circleid" ) );
	}
	public static void SaveCirclePosition( SQLiteDatabase db, int m3eventid, String saveprefix )
	{
		String filename = PathConstants.NthEventLoadDir(m3eventid) + "/" + saveprefix + "/" + csv_circleposition;
		SaveTable( db, filename, M3DataBaseTables.table_circleposition, columns_position( "circleid" ) );
	}
	
	public static void ReloadAreaPosition( SQLiteDatabase db, int m3eventid )
	{
		String filename = PathConstants.NthEventLoadDir(m3eventid)+ "/" + csv_areaposition;
		ReloadAreaPosition( db, filename );
	}

	private static void ReloadAreaPosition( SQLiteDatabase db, String filename )
	{
		ReloadTable( db, filename, M3DataBaseTables.table_areaposition, columns_position( "areaid" ) );
	}
	public static void SaveAreaPosition( SQLiteDatabase db, int m3eventid, String saveprefix )
	{
		String filename = PathConstants.NthEventLoadDir(m3eventid) + "/" + saveprefix + "/" + csv_areaposition;
		SaveTable( db, filename, M3DataBaseTables.table_areaposition, columns_position( "areaid" ) );
	}

	/**
	 * One array drives both the save and the reload of a position table, so the file's column
	 * order always matches.
	 */
	private static String[] columns_position( String keycolumn )
	{
		return new String[]{ keycolumn, "floorid", "leftpos", "toppos", "rightpos", "bottompos" };
	}

	/**
	 * Reads one row a line: the key first, then the other columns in the given order. The user
	 * comment is the one text value: it keeps its commas, and "\n" turns back into a line break as
	 * in UserDataBackup; every other value is an integer.
	 */
	private static void ReloadTable( SQLiteDatabase db, String filename, String table, String[] columns )
	{
		BufferedReader inBuffered = null;
		// Only the user comment table is read as text; every other table reaches ReloadTable with
		// integer value columns.
		boolean textvalue = table.equals( M3DataBaseTables.table_usercomment );
		Log.d( "m3sqlite", "Reload" + table + "::start" );
		db.beginTransaction();
		try {
			// As in the other reloads, a missing file throws before the table is cleared.
			inBuffered = new BufferedReader(new InputStreamReader(new FileInputStream( filename )), 1024);
			db.execSQL( "delete from " + table );
			String line;
			while( (line=inBuffered.readLine()) != null ) {
				// With limit 2, "c1,a,b" becomes "c1" and "a,b", so the comment keeps its commas,
				// and a line with no comma is skipped. With -1, "c1,1,2,3,4," keeps its empty last
				// field, whose parseInt throws and rolls back the whole reload.
				String slist[] = textvalue ? line.split( ",", 2 ) : line.split( ",", -1 );
				if( slist.length == columns.length ) {
					ContentValues values = new ContentValues();
					// The key is always stored as text.
					values.put( columns[0], slist[0] );
					for( int i = 1; i < columns.length; i++ ) {
						// The regex matches a backslash followed by n, which becomes a real line
						// break.
						if( textvalue ) values.put( columns[i], slist[i].replaceAll( "\\\\n", "\n" ) );
						else values.put( columns[i], Integer.parseInt( slist[i] ) );
					}
					db.insert( table, "", values );
				}
			}
			db.setTransactionSuccessful();
		} catch( Exception e ) {
			Log.d( "m3sqlite", "Reload" + table + ":" + e.toString() );
		} finally {
			db.endTransaction();
			try { if( inBuffered != null ) { inBuffered.close(); } } catch( Exception inner ) {};
		}
		Log.d( "m3sqlite", "Reload" + table + "::end" );
	}

	private static void SaveTable( SQLiteDatabase db, String filename, String table, String[] columns )
	{
		Log.d( "m3sqlite", "Save" + table + "::start" );
		FileWriter writer = null;
		try {
			new File( filename ).getParentFile().mkdirs();
			writer = new FileWriter(filename);
			// The column order is fixed here, so cursor index i is columns[i] and index 0 is the
			// key.
			Cursor cur = db.query( table, columns, null, null, null, null, null );
			Log.d( "m3sqlite", "Save" + table + "::write " + cur.getCount() + " entries" );
			// For an empty cursor, moveToFirst fails and isAfterLast is true, so an empty file is
			// written.
			for( cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext() ) {
				StringBuilder sb = new StringBuilder( cur.getString(0) );
				for( int i = 1; i < columns.length; i++ ) {
					// Each line break becomes a backslash and n, which ReloadTable turns back;
					// integer text is unchanged. A null value throws here and ends the save.
					sb.append( "," ).append( cur.getString(i).replaceAll( "\n", "\\\\n" ) );
				}
				writer.write( sb.append( "\n" ).toString() );
			}
			cur.close();
		} catch( Exception e ) {
			Log.d( "m3sqlite", "Save" + table + "::error" );
			throw new RuntimeException( e );
		} finally {
			if( writer != null ) {
				try { writer.close(); } catch( Exception inner ) {};
			}
		}
		Log.d( "m3sqlite", "Save" + table + "::end" );
	}
}
