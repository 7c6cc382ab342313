package nu.brivotra.isoflexraditech.m3navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the event folder m3_N that the app reads: two maps, a cut image for A01, and the five
 * tables loaded from dbload through the app's own ReloadDatabase; and takes the user's steps on
 * the screens (menus, dialog buttons, list rows) and reads what they show.
 */
class EventFolder
{
	/**
	 * The target that make passes to ReloadDatabase to load all five tables at once.
	 */
	static final int ALL = 31;

	static File make( int n ) throws Exception
	{
		File top = new File( PathConstants.NthEventTopDir(n) );
		// map_0 is white and map_1 grey, so kind() can tell them apart. Only A01 gets a cut image.
		png( PathConstants.NthEventMapsDir(n) + "/map_0.png", 0xffffffff );
		png( PathConstants.NthEventMapsDir(n) + "/map_1.png", 0xffc0c0c0 );
		png( PathConstants.NthEventPicturesDir(n) + "/A01.png", 0xff00ff00 );
		String load = PathConstants.NthEventLoadDir(n) + "/";
		// B02 has too few fields, and the list tests expect it to be left out.
		write( load + "CircleInformation.csv", "A01,http://a01.example/,Alpha,first comment,manga game\n"
				+ "A02,http://a02.example/,Beta,second comment,music\n"
				+ "B01,http://b01.example/,Gamma,third comment,\n"
				+ "B02,too few fields\n" );
		write( load + "CircleCheck.csv", "A01,1\nB01,2\n" );
		// The Java "\\n" puts backslash-n in the file, which the app reads back as a newline.
		write( load + "UserComment.csv", "A02,tea, cake\\nand more\n" );
		// Each row holds id, map index, then a box. A01 covers 10..50 on map 0, which the map
		// tests probe at (30, 30).
		write( load + "CirclePosition.csv", "A01,0,10,10,50,50\nA02,0,60,10,100,50\nB01,1,10,10,50,50\n" );
		// Each area covers 0..200 by 0..100 on its map.
		write( load + "AreaPosition.csv", "A,0,0,0,200,100\nB,1,0,0,200,100\n" );
		M3DataBaseBackup.ReloadDatabase( n, ALL );
		return top;
	}

	static void write( String path, String text ) throws Exception
	{
		new File( path ).getParentFile().mkdirs();
		try( FileWriter w = new FileWriter( path ) ) { w.write( text ); }
	}

	static void png( String path, int color ) throws Exception
	{
		new File( path ).getParentFile().mkdirs();
		// 600 by 600 px, large enough for every pixel the tests probe.
		Bitmap bm = Bitmap.createBitmap( 600, 600, Bitmap.Config.ARGB_8888 );
		bm.eraseColor( color );
		try( FileOutputStream out = new FileOutputStream( path ) ) { bm.compress( Bitmap.CompressFormat.PNG, 100, out ); }
	}

	/** What the view shows at (x, y). */
	static int pixel( View v, int x, int y )
	{
		// The view must be laid out first: Bitmap.createBitmap throws on a width or height of 0.
		Bitmap bm = Bitmap.createBitmap( v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888 );
		v.draw( new Canvas( bm ) );
		return bm.getPixel( x, y );
	}

	/** Opens the options menu, as the menu key does, and picks the item with that title. */
	static void menu( Activity a, String title )
	{
		// Item id -1 opens the panel without picking anything, so the menu is built before its
		// titles are searched.
		a.getWindow().performPanelIdentifierAction( Window.FEATURE_OPTIONS_PANEL, -1, 0 );
		Menu m = shadowOf(a).getOptionsMenu();
		for( int i = 0; i < m.size(); i++ ) {
			if( m.getItem(i).getTitle().toString().equals( title ) ) {
				a.getWindow().performPanelIdentifierAction( Window.FEATURE_OPTIONS_PANEL, m.getItem(i).getItemId(), 0 );
				// Runs what the item posted, such as dialogs or started activities, before the
				// caller checks them.
				shadowOf( Looper.getMainLooper() ).idle();
				return;
			}
		}
		fail( "no menu item " + title );
	}

	/** The titles of the rows that the list shows. */
	static List<String> rows( ListActivity a )
	{
		// Idling lays out the rows. Only rows on screen are children, so rows further down are not
		// counted.
		shadowOf( Looper.getMainLooper() ).idle();
		ListView lv = a.getListView();
		List<String> titles = new ArrayList<String>();
		for( int i = 0; i < lv.getChildCount(); i++ ) {
			titles.add( ((TextView) lv.getChildAt(i).findViewById( R.id.lbl_item_Title )).getText().toString() );
		}
		return titles;
	}

	/** Presses a button of the dialog on top. */
	static void press( int which )
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton( which ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Holds a finger on a row of the list until the long press fires. */
	static void longPress( ListActivity a, int position )
	{
		rows( a );
		View row = a.getListView().getChildAt( position );
		// The touch goes 20 px in from the row's left edge, halfway down the row.
		float x = row.getLeft() + 20, y = row.getTop() + row.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		a.getListView().dispatchTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, x, y, 0 ) );
		// Two seconds is past the long-press timeout. The up event carries the same time, so the
		// press counts as held.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
		a.getListView().dispatchTouchEvent( MotionEvent.obtain( now, now + 2000, MotionEvent.ACTION_UP, x, y, 0 ) );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The text of the share intent that the activity has just sent. */
	static String sent( Activity a )
	{
		Intent send = shadowOf( a ).getNextStartedActivity();
		// Fails unless the activity sent plain text with ACTION_SEND.
		assertEquals( Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType() );
		return send.getStringExtra( Intent.EXTRA_TEXT );
	}

	/** Presses Change check on the detail screen and picks a colour of the picker. */
	static void pickColor( Activity a, int index )
	{
		a.findViewById( R.id.btn_ChangeCheck ).performClick();
		// The picker's second row holds the colour buttons. Index n picks the colour of check n.
		ViewGroup area = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById( android.R.id.content )).getChildAt(0);
		((ViewGroup) area.getChildAt(1)).getChildAt( index ).performClick();
	}
}
