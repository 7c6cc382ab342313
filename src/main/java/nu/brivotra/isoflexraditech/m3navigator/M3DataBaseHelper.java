package nu.brivotra.isoflexraditech.m3navigator;

import android.database.sqlite.SQLiteDatabase;

public class M3DataBaseHelper
{
	// constants for open db
	private static final int F_READONLY = SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY;
	private static final int F_READWRITE = SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE;

	public static SQLiteDatabase openReadWriteDB( int m3eventid )
	{
		// Every event keeps its database in the same file name inside its own top directory.
		String dbfile = PathConstants.NthEventTopDir(m3eventid) + "/m3db.db";
		return SQLiteDatabase.openDatabase(dbfile, null, F_READWRITE);
	}
	
	public static SQLiteDatabase openReadOnlyDB( int m3eventid )
	{
		String dbfile = PathConstants.NthEventTopDir(m3eventid) + "/m3db.db";
		return SQLiteDatabase.openDatabase(dbfile, null, F_READONLY);
	}
}
