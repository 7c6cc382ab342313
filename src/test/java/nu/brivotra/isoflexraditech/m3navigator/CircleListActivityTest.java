/*
 * Drives the circle list screen through Robolectric against the event-26 folder that
 * EventFolder.make builds. Each test builds that folder, starts the list with an intent from
 * search, and reads the shown titles through EventFolder.rows, which idles the main looper first
 * so the rows are laid out. The expected lists follow the fixture: A01 Alpha has check 1 and genre
 * "manga game", A02 Beta has no check and genre "music", and B01 Gamma has check 2 and no genre.
 * B02 has too few fields and appears in no expected list. The tests cover each filter extra and
 * their mix, the 200-row cap, tap and long-press behaviour, the Share Text template, and the
 * fields the Search dialog is filled with.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleListActivityTest
{
	/**
	 * Builds a search intent for event 26 with at most one filter extra. An int[] value goes in as
	 * an int array and any other non-null value is cast to String[]. A null value adds no filter,
	 * so every circle is listed.
	 */
	private static Intent search( String extra, Object value )
	{
		Intent intent = new Intent( CircleListActivity.CLIST_ACTION_SEARCH );
		// Always event 26, the folder that EventFolder.make(26) writes.
		intent.putExtra( CircleListActivity.CLIST_EXTRA_M3EVENTID, 26 );
		if( value instanceof int[] ) intent.putExtra( extra, (int[]) value );
		else if( value != null ) intent.putExtra( extra, (String[]) value );
		return intent;
	}

	private static CircleListActivity list( Intent intent )
	{
		// setup() runs create, start and resume, so the query has run before the test looks at the
		// list.
		return Robolectric.buildActivity( CircleListActivity.class, intent ).setup().get();
	}

	@Test
	public void listsTheCirclesThatMatchEveryFilter() throws Exception
	{
		EventFolder.make(26);
		CircleListActivity all = list( search( null, null ) );
		assertEquals( "CircleList:26th -M3Navi-", all.getTitle().toString() );
		// Rows come in circle-id order.
		assertEquals( "[[A01]Alpha, [A02]Beta, [B01]Gamma]", EventFolder.rows( all ).toString() );
		View row = all.getListView().getChildAt(0);
		assertEquals( "http://a01.example/", ((TextView) row.findViewById( R.id.lbl_item_CircleURL )).getText().toString() );
		// A01 has check 1 in CircleCheck.csv, so its swatch carries check colour 1.
		assertEquals( CircleCheckColor.getColorVal(1), ((ColorDrawable) row.findViewById( R.id.vw_item_CircleCheck ).getBackground()).getColor() );

		assertEquals( "[[B01]Gamma]", EventFolder.rows( list( search( CircleListActivity.CLIST_EXTRA_AREACODES, new String[]{ "B" } ) ) ).toString() );
		// Check ids 1 and 2 match A01 (1) and B01 (2). A02 has no check row and is left out.
		assertEquals( "[[A01]Alpha, [B01]Gamma]", EventFolder.rows( list( search( CircleListActivity.CLIST_EXTRA_CHECKIDS, new int[]{ 1, 2 } ) ) ).toString() );
		// Tags match on any one term: A01's "manga game" holds "game" and A02 has "music", while
		// B01's empty genre matches neither.
		assertEquals( "[[A01]Alpha, [A02]Beta]", EventFolder.rows( list( search( CircleListActivity.CLIST_EXTRA_TAGSTRINGS, new String[]{ "game", "music" } ) ) ).toString() );
		// Keywords must all match. Only A02 has both "cake", from its user comment "tea, cake",
		// and "second", from its comment.
		assertEquals( "[[A02]Beta]", EventFolder.rows( list( search( CircleListActivity.CLIST_EXTRA_KEYWORDS, new String[]{ "cake", "second" } ) ) ).toString() );
		// No circle has both "cake" and "Alpha", so one missing keyword empties the list.
		assertEquals( "[]", EventFolder.rows( list( search( CircleListActivity.CLIST_EXTRA_KEYWORDS, new String[]{ "cake", "Alpha" } ) ) ).toString() );
		// Different filters combine as all-of: area A holds A01 and A02, neither has check 2, so
		// nothing is left.
		Intent both = search( CircleListActivity.CLIST_EXTRA_AREACODES, new String[]{ "A" } );
		both.putExtra( CircleListActivity.CLIST_EXTRA_CHECKIDS, new int[]{ 2 } );
		assertEquals( "[]", EventFolder.rows( list( both ) ).toString() );
	}

	@Test
	public void listsAtMostTwoHundredCircles() throws Exception
	{
		EventFolder.make(26);
		StringBuilder sb = new StringBuilder();
		// 205 rows C0 to C204 with the five fields the loader expects, five more than the cap.
		for( int i = 0; i < 205; i++ ) sb.append( "C" + i + ",u,n,c,g\n" );
		EventFolder.write( PathConstants.NthEventLoadDir(26) + "/CircleInformation.csv", sb.toString() );
		// Reloads only the circle-information table, so the 205 rows replace the fixture's circles
		// while checks and positions stay.
		M3DataBaseBackup.ReloadDatabase( 26, M3DataBaseBackup.TARGET_CIRCLEINFORMATION );
		// Counts through the adapter rather than the laid-out children, since not all 200 rows
		// need to fit on screen.
		assertEquals( 200, list( search( null, null ) ).getListAdapter().getCount() );
	}

	@Test
	public void tapShowsAndHidesCommentAndGenre() throws Exception
	{
		EventFolder.make(26);
		CircleListActivity act = list( search( null, null ) );
		// Idles first so that children 0 and 2 exist before they are clicked.
		EventFolder.rows( act );
		act.getListView().performItemClick( act.getListView().getChildAt(0), 0, 0 );
		act.getListView().performItemClick( act.getListView().getChildAt(2), 2, 2 );
		EventFolder.rows( act );
		View a01 = act.getListView().getChildAt(0), b01 = act.getListView().getChildAt(2);
		assertEquals( View.VISIBLE, a01.findViewById( R.id.lbl_item_CircleComment ).getVisibility() );
		assertEquals( View.VISIBLE, a01.findViewById( R.id.lbl_item_GenreTag ).getVisibility() );
		assertEquals( View.VISIBLE, b01.findViewById( R.id.lbl_item_CircleComment ).getVisibility() );
		// B01's genre field is empty in the csv, so its genre label stays GONE even when the row
		// is opened.
		assertEquals( View.GONE, b01.findViewById( R.id.lbl_item_GenreTag ).getVisibility() );
		// A second tap on the same row closes it again.
		act.getListView().performItemClick( a01, 0, 0 );
		EventFolder.rows( act );
		assertEquals( View.GONE, act.getListView().getChildAt(0).findViewById( R.id.lbl_item_CircleComment ).getVisibility() );
	}

	@Test
	public void longPressOpensTheDetailAndTheCheckIsReadBack() throws Exception
	{
		EventFolder.make(26);
		CircleListActivity act = list( search( null, null ) );
		// Row 1 is A02.
		EventFolder.longPress( act, 1 );
		// The detail screen is started for a result, so the list gets a result callback.
		Intent detail = shadowOf( act ).peekNextStartedActivityForResult().intent;
		assertEquals( "A02", detail.getStringExtra( CircleSpecActivity.CSPEC_EXTRA_CIRCLEID ) );
		CircleSpecActivity spec = Robolectric.buildActivity( CircleSpecActivity.class, detail ).setup().get();
		// Picking colour 3 on the detail screen writes check 3 to the database.
		EventFolder.pickColor( spec, 3 );
		// The result is CANCELED and carries no data, so the new colour can only come from
		// re-reading the database.
		shadowOf( act ).receiveResult( detail, Activity.RESULT_CANCELED, null );
		EventFolder.rows( act );
		assertEquals( CircleCheckColor.getColorVal(3), ((ColorDrawable) act.getListView().getChildAt(1).findViewById( R.id.vw_item_CircleCheck ).getBackground()).getColor() );
	}

	/**
	 * Picks Share Text from the options menu and returns the text of the ACTION_SEND intent that
	 * it starts.
	 */
	private static String shared( Activity act )
	{
		EventFolder.menu( act, "Share Text" );
		return EventFolder.sent( act );
	}

	@Test
	public void shareTextFillsTheStoredTemplateForEveryRow() throws Exception
	{
		EventFolder.make(26);
		// Check id 0 lists every circle that has any check: A01 and B01, but not A02.
		CircleListActivity act = list( search( CircleListActivity.CLIST_EXTRA_CHECKIDS, new int[]{ 0 } ) );
		// With the default template "%I %N %K", A01 with check 1 becomes "[A01] Alpha (1)". Each
		// row ends with a newline.
		assertEquals( "[A01] Alpha (1)\n[B01] Gamma (2)\n", shared( act ) );
		EventFolder.menu( act, "Edit Template" );
		// The template's EditText is the second child of the dialog's custom view.
		EditText edt = (EditText) ((ViewGroup) shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getView()).getChildAt(1);
		assertEquals( "%I %N %K", edt.getText().toString() );
		edt.setText( "%N;%L;%C;%G" );
		EventFolder.press( AlertDialog.BUTTON_POSITIVE );
		// %N, %L, %C and %G give name, URL, comment and genre. B01's empty genre leaves nothing
		// after its last semicolon. The edited template carries over to the activity's next share.
		assertEquals( "Alpha;http://a01.example/;first comment;manga game\nGamma;http://b01.example/;third comment;\n", shared( act ) );
		// A list with no rows shares the empty string.
		assertEquals( "", shared( list( search( CircleListActivity.CLIST_EXTRA_KEYWORDS, new String[]{ "nothing" } ) ) ) );
		SQLiteDatabase db = M3DataBaseHelper.openReadWriteDB( 26 );
		// The Java literal '\\' puts one backslash into the SQL. The row has only an id and a
		// name.
		db.execSQL( "insert into CircleInformation (circleid, name) values ('C01', 'Cash $1 \\')" );
		db.close();
		// A fresh list still uses "%N;%L;%C;%G", so the template outlasts the activity. The name
		// keeps its "$" and backslash unchanged, and the missing fields come out empty.
		assertEquals( "Cash $1 \\;;;\n", shared( list( search( CircleListActivity.CLIST_EXTRA_AREACODES, new String[]{ "C" } ) ) ) );
	}

	@Test
	public void searchMenuShowsTheListsFilters() throws Exception
	{
		EventFolder.make(26);
		Intent intent = search( CircleListActivity.CLIST_EXTRA_AREACODES, new String[]{ "A", "B" } );
		intent.putExtra( CircleListActivity.CLIST_EXTRA_CHECKIDS, new int[]{ 2, 5 } );
		intent.putExtra( CircleListActivity.CLIST_EXTRA_KEYWORDS, new String[]{ "tea" } );
		EventFolder.menu( list( intent ), "Search" );
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The area codes are written back each followed by a space. The genre field stays empty
		// because no tags were given.
		assertEquals( "A B ", ((EditText) dlg.findViewById( R.id.edt_searchdlg_areacode )).getText().toString() );
		assertEquals( "", ((EditText) dlg.findViewById( R.id.edt_searchdlg_genretag )).getText().toString() );
		assertEquals( "tea ", ((EditText) dlg.findViewById( R.id.edt_searchdlg_keyword )).getText().toString() );
		ViewGroup colors = (ViewGroup) dlg.findViewById( R.id.layout_searchdlg_colorbuttons );
		String marks = "";
		for( int i = 0; i < colors.getChildCount(); i++ ) marks += ((Button) colors.getChildAt(i)).getText() + "|";
		// Children 2 and 5 are marked "V" for check ids 2 and 5, so a button's index is its check
		// id.
		assertEquals( "||V|||V|", marks );
	}
}
