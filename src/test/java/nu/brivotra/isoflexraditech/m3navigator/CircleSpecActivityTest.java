/*
 * Tests the circle detail screen, opened as the app opens it, by a long press in the list of all
 * circles of the event-26 fixture. It covers the shown fields and cut image, saving and deleting
 * the user comment, storing and deleting the check, the share template, and the dialog shown for
 * the cut. Stored values are read straight from the database through query, so each test checks
 * both what is shown and what is kept.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleSpecActivityTest
{
	/** Opens the detail screen the way the app does: a long press on the row in the list of all circles. */
	private static CircleSpecActivity open( int row )
	{
		// No filter extras, so every circle is listed: row 0 is A01 and row 1 is A02.
		Intent search = new Intent( CircleListActivity.CLIST_ACTION_SEARCH ).putExtra( CircleListActivity.CLIST_EXTRA_M3EVENTID, 26 );
		CircleListActivity list = Robolectric.buildActivity( CircleListActivity.class, search ).setup().get();
		EventFolder.longPress( list, row );
		// Builds the detail screen from the intent that the long press started.
		return Robolectric.buildActivity( CircleSpecActivity.class, shadowOf( list ).getNextStartedActivity() ).setup().get();
	}

	private static String text( CircleSpecActivity a, int id )
	{
		return ((TextView) a.findViewById( id )).getText().toString();
	}

	private static int checkColor( CircleSpecActivity a )
	{
		return ((ColorDrawable) a.findViewById( R.id.vw_CircleCheck ).getBackground()).getColor();
	}

	/**
	 * Returns the first column of the first row, or null when nothing matches. It opens and closes
	 * its own handle on each call.
	 */
	private static String query( String sql )
	{
		SQLiteDatabase db = M3DataBaseHelper.openReadOnlyDB( 26 );
		Cursor cur = db.rawQuery( sql, null );
		String value = cur.moveToFirst() ? cur.getString(0) : null;
		cur.close();
		db.close();
		return value;
	}

	@Test
	public void showsTheCircleItsCommentCheckAndCut() throws Exception
	{
		EventFolder.make(26);
		CircleSpecActivity a01 = open(0);
		assertEquals( "CircleSpec:26th -M3Navi-", a01.getTitle().toString() );
		// The genre label carries a "keyword: " prefix. A01's user comment is empty, since only
		// A02 has one in UserComment.csv.
		assertEquals( "[A01]|Alpha|http://a01.example/|first comment|keyword: manga game|",
				text( a01, R.id.lbl_CircleId ) + "|" + text( a01, R.id.lbl_CircleName ) + "|" + text( a01, R.id.lbl_CircleURL ) + "|"
				+ text( a01, R.id.lbl_CircleComment ) + "|" + text( a01, R.id.lbl_GenreTag ) + "|" + text( a01, R.id.edt_UserComment ) );
		assertEquals( CircleCheckColor.getColorVal(1), checkColor( a01 ) );
		// A01's cut is A01.png, which EventFolder.png fills with 0xff00ff00.
		assertEquals( 0xff00ff00, ((BitmapDrawable) ((ImageView) a01.findViewById( R.id.img_circlecut )).getDrawable()).getBitmap().getPixel( 5, 5 ) );

		CircleSpecActivity a02 = open(1);
		assertEquals( "tea, cake\nand more", text( a02, R.id.edt_UserComment ) );
		// A02 has no picture file, and the view shows an image whose pixel is 0xff909090.
		assertEquals( 0xff909090, ((BitmapDrawable) ((ImageView) a02.findViewById( R.id.img_circlecut )).getDrawable()).getBitmap().getPixel( 5, 5 ) );

		Intent unknown = new Intent().putExtra( CircleSpecActivity.CSPEC_EXTRA_CIRCLEID, "Z99" ).putExtra( CircleSpecActivity.CSPEC_EXTRA_M3EVENTID, 26 );
		CircleSpecActivity none = Robolectric.buildActivity( CircleSpecActivity.class, unknown ).setup().get();
		// An unknown id still opens the screen: the id label contains "[None]", name and URL are
		// empty, and the genre label holds only its prefix.
		assertTrue( text( none, R.id.lbl_CircleId ).contains( "[None]" ) );
		assertEquals( "||keyword: ", text( none, R.id.lbl_CircleName ) + "|" + text( none, R.id.lbl_CircleURL ) + "|" + text( none, R.id.lbl_GenreTag ) );
	}

	@Test
	public void saveStoresTheUserCommentAndAnEmptyOneDeletesIt() throws Exception
	{
		EventFolder.make(26);
		CircleSpecActivity a01 = open(0);
		((EditText) a01.findViewById( R.id.edt_UserComment )).setText( "bring, cash\nearly" );
		a01.findViewById( R.id.btn_Save ).performClick();
		// The comma and the line break are stored as typed.
		assertEquals( "bring, cash\nearly", query( "select usercomment from UserComment where circleid='A01'" ) );
		// A freshly opened screen reads the saved comment back.
		assertEquals( "bring, cash\nearly", text( open(0), R.id.edt_UserComment ) );

		CircleSpecActivity a02 = open(1);
		((EditText) a02.findViewById( R.id.edt_UserComment )).setText( "" );
		a02.findViewById( R.id.btn_Save ).performClick();
		// Saving an empty comment deletes A02's row, so the query finds nothing.
		assertNull( query( "select usercomment from UserComment where circleid='A02'" ) );
	}

	@Test
	public void changeCheckStoresThePickAndTheFirstColourDeletesIt() throws Exception
	{
		EventFolder.make(26);
		CircleSpecActivity a02 = open(1);
		EventFolder.pickColor( a02, 5 );
		// Colour index 5 is stored as check value 5.
		assertEquals( "5", query( "select checkval from CircleCheck where circleid='A02'" ) );
		assertEquals( CircleCheckColor.getColorVal(5), checkColor( a02 ) );
		EventFolder.pickColor( a02, 0 );
		// Index 0 deletes the row rather than storing a zero.
		assertNull( query( "select checkval from CircleCheck where circleid='A02'" ) );
		assertEquals( CircleCheckColor.getColorVal(0), checkColor( a02 ) );
	}

	private static String shared( CircleSpecActivity a, boolean button )
	{
		// The open-URL button also sends the share text, so both paths end in an ACTION_SEND.
		if( button ) a.findViewById( R.id.btn_OpenURL ).performClick();
		else EventFolder.menu( a, "Share Text" );
		return EventFolder.sent( a );
	}

	@Test
	public void shareSendsTheFilledTemplate() throws Exception
	{
		EventFolder.make(26);
		CircleSpecActivity a02 = open(1);
		// The default template "%I %N #m3" gives "[A02] Beta #m3".
		assertEquals( "[A02] Beta #m3", shared( a02, true ) );
		EventFolder.menu( a02, "Edit Share Template" );
		EditText edt = (EditText) ((ViewGroup) shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getView()).getChildAt(1);
		assertEquals( "%I %N #m3", edt.getText().toString() );
		// %U is the user comment.
		edt.setText( "%I|%N|%L|%C|%G|%U" );
		EventFolder.press( AlertDialog.BUTTON_POSITIVE );
		assertEquals( "[A02]|Beta|http://a02.example/|second comment|music|tea, cake\nand more", shared( a02, false ) );
		((EditText) a02.findViewById( R.id.edt_UserComment )).setText( "5$ off \\o/" );
		assertEquals( "[A02]|Beta|http://a02.example/|second comment|music|5$ off \\o/", shared( a02, true ) );
		// A fresh screen for A01 uses the stored template. Its empty user comment leaves nothing
		// after the last bar.
		assertEquals( "[A01]|Alpha|http://a01.example/|first comment|manga game|", shared( open(0), true ) );
	}

	@Test
	public void tapOnTheCutShowsItAndOpensTheImage() throws Exception
	{
		EventFolder.make(26);
		CircleSpecActivity a01 = open(0);
		a01.findViewById( R.id.img_circlecut ).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title is "id:name".
		assertEquals( "A01:Alpha", shadowOf( dlg ).getTitle().toString() );
		EventFolder.press( AlertDialog.BUTTON_POSITIVE );
		// Confirming starts an ACTION_VIEW of the cut's file with type image/png.
		Intent view = shadowOf( a01 ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW + " image/png", view.getAction() + " " + view.getType() );
		assertEquals( "file://" + PathConstants.NthEventPicturesDir(26) + "/A01.png", view.getData().toString() );

		CircleSpecActivity a02 = open(1);
		a02.findViewById( R.id.img_circlecut ).performClick();
		// A02 has no cut, so tapping it opens no new dialog and the latest is still the earlier
		// one.
		assertEquals( dlg, ShadowAlertDialog.getLatestAlertDialog() );
	}
}
