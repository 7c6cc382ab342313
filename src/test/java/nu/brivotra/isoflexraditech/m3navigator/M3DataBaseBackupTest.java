/*
 * Robolectric tests for the CSV backup of event 26's database. EventFolder.make builds the event
 * folder, and dump() renders every table as text. Each test compares dumps taken before and after
 * SaveDatabase or ReloadDatabase, so any change in the rows shows up as a string mismatch.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class M3DataBaseBackupTest
{
	/**
	 * dump() prints tables in this order, so the prefix check in the second test relies on
	 * CircleInformation and CircleCheck coming before UserComment.
	 */
	private static final String[] TABLES = { "CircleInformation", "CircleCheck", "UserComment", "CirclePosition", "AreaPosition" };

	/** Every row of every table, integers marked with '#'. */
	private static String dump()
	{
		SQLiteDatabase db = M3DataBaseHelper.openReadOnlyDB( 26 );
		StringBuilder sb = new StringBuilder();
		for( String table : TABLES ) {
			// Ordering by column 1 sorts rows by their first field, so dumps match however the
			// rows were inserted.
			Cursor cur = db.query( table, null, null, null, null, null, "1" );
			sb.append( table ).append( ":" );
			while( cur.moveToNext() ) {
				for( int i = 0; i < cur.getColumnCount(); i++ ) {
					// The '#' keeps an integer apart from the same digits stored as text; commas
					// split columns and ';' ends a row. For example, CircleCheck row A01 with
					// integer 1 prints "A01,#1;".
					sb.append( cur.getType(i) == Cursor.FIELD_TYPE_INTEGER ? "#" : "" ).append( cur.getString(i) ).append( i + 1 < cur.getColumnCount() ? "," : ";" );
				}
			}
			cur.close();
			sb.append( "\n" );
		}
		db.close();
		return sb.toString();
	}

	@Test
	public void reloadMakesTheDatabaseAndSaveGivesFilesThatReloadTheSameRows() throws Exception
	{
		File top = EventFolder.make(26);
		String loaded = dump();
		assertEquals( "CircleInformation:A01,Alpha,http://a01.example/,first comment,manga game;A02,Beta,http://a02.example/,second comment,music;B01,Gamma,http://b01.example/,third comment,;\n"
				+ "CircleCheck:A01,#1;B01,#2;\n"
				+ "UserComment:A02,tea, cake\nand more;\n"
				+ "CirclePosition:A01,#0,#10,#10,#50,#50;A02,#0,#60,#10,#100,#50;B01,#1,#10,#10,#50,#50;\n"
				+ "AreaPosition:A,#0,#0,#0,#200,#100;B,#1,#0,#0,#200,#100;\n", loaded );

		File out = new File( top, "dbload/out" );
		M3DataBaseBackup.SaveDatabase( 26, EventFolder.ALL, "out" );
		assertEquals( 5, out.list().length );
		// Deleting the database file and overwriting the dbload CSVs with the saved copies makes
		// the reload rebuild everything from the saved output alone.
		new File( top, "m3db.db" ).delete();
		for( File f : out.listFiles() ) Files.copy( f.toPath(), new File( top, "dbload/" + f.getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
		M3DataBaseBackup.ReloadDatabase( 26, EventFolder.ALL );
		assertEquals( loaded, dump() );
	}

	@Test
	public void missingFilesLeaveTablesAndBadLinesAreSkipped() throws Exception
	{
		File top = EventFolder.make(26);
		String before = dump();
		// With every CSV gone, the reload is expected to leave all tables as they were.
		for( String table : TABLES ) new File( top, "dbload/" + table + ".csv" ).delete();
		M3DataBaseBackup.ReloadDatabase( 26, EventFolder.ALL );
		assertEquals( before, dump() );

		// Only C03 has the six fields the table needs; the five-field and seven-field lines are
		// expected to be skipped.
		EventFolder.write( top + "/dbload/CirclePosition.csv", "C01,0,1,2,3\nC02,0,1,2,3,4,5\nC03,1,1,2,3,4\n" );
		EventFolder.write( top + "/dbload/UserComment.csv", "C01\nC02,ok\n" );
		M3DataBaseBackup.ReloadDatabase( 26, M3DataBaseBackup.TARGET_CIRCLEPOSITION | M3DataBaseBackup.TARGET_USERCOMMENT );
		String after = dump();
		assertTrue( after, after.contains( "CirclePosition:C03,#1,#1,#2,#3,#4;\n" ) && after.contains( "UserComment:C02,ok;\n" ) );
		// Tables dumped before UserComment must be untouched, since only two targets were
		// reloaded.
		assertTrue( after.startsWith( before.substring( 0, before.indexOf( "UserComment" ) ) ) );
	}
}
