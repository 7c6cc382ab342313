/*
 * Opens the event's SQLite file, m3db.db, under its top directory, with localized collators turned
 * off. The read-write open creates the file if needed and then any missing table. The read-only
 * open does neither, so the file and its tables must already exist. Callers close the returned
 * database.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.database.sqlite.SQLiteDatabase;

public class M3DataBaseHelper
{
	// constants for open db
	private static final int F_READONLY = SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY;
	private static final int F_READWRITE = SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY;

	public static SQLiteDatabase openReadWriteDB( int m3eventid )
	{
		String dbfile = PathConstants.NthEventTopDir(m3eventid) + "/m3db.db";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbfile, null, F_READWRITE);
		// Makes the tables that a new database lacks; existing tables and their rows stay.
		db.execSQL("create table if not exists " + M3DataBaseTables.table_circleinformation + M3DataBaseTables.template_circleinformation);
		db.execSQL("create table if not exists " + M3DataBaseTables.table_usercomment + M3DataBaseTables.template_usercomment);
		db.execSQL("create table if not exists " + M3DataBaseTables.table_circlecheck + M3DataBaseTables.template_circlecheck);
		db.execSQL("create table if not exists " + M3DataBaseTables.table_circleposition + M3DataBaseTables.template_circleposition);
		db.execSQL("create table if not exists " + M3DataBaseTables.table_areaposition + M3DataBaseTables.template_areaposition);
		return db;
	}
	
	public static SQLiteDatabase openReadOnlyDB( int m3eventid )
	{
		String dbfile = PathConstants.NthEventTopDir(m3eventid) + "/m3db.db";
		// No tables are created here, so querying a table this file never got fails.
		return SQLiteDatabase.openDatabase(dbfile, null, F_READONLY);
	}
}
