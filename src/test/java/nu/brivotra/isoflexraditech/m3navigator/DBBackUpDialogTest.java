/*
 * Tests the Backup/Restore Database dialog opened from the map's menu. Load reloads the ticked
 * tables from the event's dbload folder. Save writes the ticked tables as .dsv files into a folder
 * set through the Find prompt. A failure in either is shown as a toast. The helpers find controls
 * by text and by checkbox order, walking the dialog's view tree from its content view.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DBBackUpDialogTest
{
	/**
	 * The dialog the helpers act on. openFromMenu sets it, and a test reassigns it when it reopens
	 * the menu.
	 */
	private Dialog dialog;

	/** The dialog's buttons, its checkboxes among them, in the order it shows them. */
	private static void collect( View v, List<Button> found )
	{
		if( v instanceof Button ) found.add( (Button) v );
		// Depth-first, so buttons come in layout order. CheckBox extends Button, so checkboxes are
		// collected too.
		if( v instanceof ViewGroup ) for( int i = 0; i < ((ViewGroup) v).getChildCount(); i++ ) collect( ((ViewGroup) v).getChildAt(i), found );
	}

	private List<Button> buttons()
	{
		List<Button> found = new ArrayList<Button>();
		collect( dialog.findViewById( android.R.id.content ), found );
		return found;
	}

	private View button( String text )
	{
		// Returns null when no button has that text.
		for( Button b : buttons() ) if( b.getText().toString().equals( text ) ) return b;
		return null;
	}

	private void tick( int index )
	{
		List<Button> boxes = buttons();
		// Keeps only checkboxes, so index counts among them alone.
		boxes.removeIf( b -> !(b instanceof CheckBox) );
		((CheckBox) boxes.get( index )).performClick();
	}

	/** Sets the folder through Find and its prompt. */
	private void find( String path )
	{
		button( "Find" ).performClick();
		((EditText) shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getView()).setText( path );
		EventFolder.press( AlertDialog.BUTTON_POSITIVE );
	}

	private CircleMapActivity openFromMenu()
	{
		// Builds a new map activity on each call, which opens whichever event folder exists at
		// that time.
		CircleMapActivity map = Robolectric.buildActivity( CircleMapActivity.class ).setup().get();
		EventFolder.menu( map, "Backup Database" );
		dialog = ShadowDialog.getLatestDialog();
		assertEquals( "Backup/Restore Database", shadowOf( dialog ).getTitle().toString() );
		return map;
	}

	@Test
	public void loadReloadsTheCurrentEventsTickedTablesAndSaveWritesThemToTheFoundFolder() throws Exception
	{
		// Event 27 is the only event, so it is the current one.
		File top = EventFolder.make(27);
		EventFolder.write( top + "/dbload/CircleInformation.csv", "C01,http://c01.example/,Delta,new,tag\n" );
		EventFolder.write( top + "/dbload/CircleCheck.csv", "C01,3\n" );
		EventFolder.write( top + "/dbload/UserComment.csv", "C01,unticked\n" );
		CircleMapActivity map = openFromMenu();
		// Ticks the first two tables. The third dbload file, UserComment.csv, stays unticked.
		tick(0);
		tick(1);
		button( "Load" ).performClick();
		Intent all = new Intent().putExtra( CircleListActivity.CLIST_EXTRA_M3EVENTID, 27 ).putExtra( CircleListActivity.CLIST_EXTRA_CHECKIDS, new int[]{ 0 } );
		// Check id 0 now lists only C01: both the circle table and the check table were reloaded
		// from dbload.
		assertEquals( "[[C01]Delta]", EventFolder.rows( Robolectric.buildActivity( CircleListActivity.class, all ).setup().get() ).toString() );
		Intent keyword = new Intent().putExtra( CircleListActivity.CLIST_EXTRA_M3EVENTID, 27 ).putExtra( CircleListActivity.CLIST_EXTRA_KEYWORDS, new String[]{ "unticked" } );
		// UserComment was not ticked, so the keyword "unticked" finds nothing.
		assertEquals( "[]", EventFolder.rows( Robolectric.buildActivity( CircleListActivity.class, keyword ).setup().get() ).toString() );

		EventFolder.menu( map, "Backup Database" );
		dialog = ShadowDialog.getLatestDialog();
		tick(0);
		tick(1);
		// backup/db does not exist yet. After Save, the test reads files from it.
		File found = new File( top, "backup/db" );
		find( found.getPath() );
		button( "Save" ).performClick();
		assertEquals( "C01,http://c01.example/,Delta,new,tag\n", new String( Files.readAllBytes( new File( found, "CircleInformation.dsv" ).toPath() ) ) );
		assertEquals( "C01,3\n", new String( Files.readAllBytes( new File( found, "CircleCheck.dsv" ).toPath() ) ) );
		// Exactly two files, so unticked tables are not written.
		assertEquals( 2, found.list().length );
	}

	@Test
	public void failuresAreReported() throws Exception
	{
		// No event folder exists yet, so loading a ticked table fails.
		openFromMenu();
		tick(0);
		button( "Load" ).performClick();
		assertEquals( "Error during Loading DB", ShadowToast.getTextOfLatestToast() );

		File top = EventFolder.make(26);
		openFromMenu();
		// The Find path is a file, not a folder, so saving fails.
		find( top + "/maps/map_0.png" );
		button( "Save" ).performClick();
		assertEquals( "Error during Saving DB", ShadowToast.getTextOfLatestToast() );

		// A directory now sits where CircleInformation.dsv would be written, so writing the ticked
		// first table fails.
		new File( top, "maps/CircleInformation.dsv" ).mkdirs();
		openFromMenu();
		tick(0);
		find( top + "/maps" );
		// Clears earlier toasts so the assertion sees only this Save's message.
		ShadowToast.reset();
		button( "Save" ).performClick();
		assertEquals( "Error during Saving DB", ShadowToast.getTextOfLatestToast() );
	}
}
