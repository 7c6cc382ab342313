/*
 * Shows the circles found by a database search built from the launching intent's extras, and lets
 * the user act on that list. A short tap toggles a row between concise and full display. A long
 * tap opens the detail screen, passing the row position as the request code so the returning
 * result can reload just that row's check code. The options menu opens the search dialog with the
 * current criteria, edits a share template kept in shared preferences, or sends every listed
 * circle as plain text formatted by that template.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CircleListActivity extends ListActivity implements  AdapterView.OnItemLongClickListener{
	/**
	 * These extra keys are read twice: by CircleListDBAccess to build the query, and by
	 * searchCircle to prefill the search dialog.
	 */
	public static final String CLIST_EXTRA_AREACODES = "CLIST_EXTRA_AREACODES";
	public static final String CLIST_EXTRA_CHECKIDS = "CLIST_EXTRA_CHECKIDS";
	public static final String CLIST_EXTRA_KEYWORDS = "CLIST_EXTRA_KEYWORDS";
	public static final String CLIST_EXTRA_TAGSTRINGS = "CLIST_EXTRA_TAGSTRINGS";
	public static final String CLIST_EXTRA_M3EVENTID = "CLIST_EXTRA_M3EVENTID";
	  
	public static final String CLIST_ACTION_SEARCH = "nu.brivotra.isoflexraditech.m3navigator.CircleListActivity.ACTION_SEARCH";
    
    
	private static final int MENU_ITEM0 = 0;
    private static final int MENU_ITEM1 = 1;
    private static final int MENU_ITEM2 = 2;
    
    CircleListAdapter adpt_lview_main = null;
    /**
     * Stays INVALID_EVENTID unless the intent supplies an event id; the title, the search and the
     * check-code refresh all use it to choose the database.
     */
    int m3eventid = EventIdManager.INVALID_EVENTID;
    
	final private String PREFNAME_USERSETTINGS = "M3Navigator_usersettings";
	final private String KEY_SHARE_TEMPLATE_LIST = "M3NAVI_SHARETEXT_TEMPLATE_LIST";
	/**
	 * Used whenever no template has been saved; a circle A01 named Foo with check code 2 becomes
	 * "[A01] Foo (2)".
	 */
	final private String DEFAULT_SHARETEXT = "%I %N %K";
	final private String INSTRUCTIONTEXT = "Send all circles in the list \n %I...circleID => [A01]\n %N...circleName => circlename\n %K...checkColor => (0,1,2,...)\n %L...circleURL => http://hogehoge/\n %C...circleComment\n %G...circleGenre";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      	// The adapter starts with a null model, so its count is 0 until setModel hands it the
      	// search result below.
      	adpt_lview_main = new CircleListAdapter(this, null);
		setListAdapter(adpt_lview_main);

        Intent givenIntent = getIntent();
        // The event id must be read before the search, because searchCircles opens the database
        // for that event.
        m3eventid = givenIntent.getIntExtra(CLIST_EXTRA_M3EVENTID, m3eventid);
        adpt_lview_main.setModel( CircleListDBAccess.searchCircles(givenIntent, m3eventid));     

        getListView().setOnItemLongClickListener(this);
        setWindowTitle();
	}
	@Override
	public boolean onSearchRequested() {
		searchCircle();
	    return true;
	}
	
	private void setWindowTitle() {
		StringBuilder sb = new StringBuilder(32);
        sb.append( "CircleList:");
        // For event 12 the title reads "CircleList:12th -M3Navi-"; ids of 0 or less leave the
        // number out.
        if (m3eventid > 0) {
			sb.append(m3eventid);
           	sb.append("th");
        }
        sb.append(" -M3Navi-" );
       	setTitle(sb.toString());
	}	

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Flipping the concise flag makes the adapter redraw, showing or hiding the comment and
        // genre lines.
        final CircleListAdapter adpt = (CircleListAdapter)getListAdapter();
        adpt.toggle(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final ListView listView = getListView();
        final CircleListElement theinstance = (CircleListElement) listView.getAdapter().getItem(position);

        Intent intent = new Intent(this, CircleSpecActivity.class);
        intent.putExtra("CSPEC_EXTRA_CIRCLEID", theinstance.getIdstr());
		intent.putExtra("CSPEC_EXTRA_M3EVENTID", m3eventid);
        // The row position doubles as the request code; onActivityResult relies on it to know
        // which row to refresh.
        startActivityForResult(intent, position);
        return false;
 	}
 	
 	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 		final CircleListAdapter adpt = (CircleListAdapter)getListAdapter();
 		// The result code and data are ignored, so the row's check code is re-read from the
 		// database however the detail screen closed.
 		adpt.updateCircleInformationAt(requestCode, m3eventid);
 		adpt.notifyDataSetChanged();
 	}   
 	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item0 = menu.add(Menu.NONE, MENU_ITEM0, Menu.NONE, "Search");
        MenuItem item1 = menu.add(Menu.NONE, MENU_ITEM1, Menu.NONE, "Edit Template");
        MenuItem item2 = menu.add(Menu.NONE, MENU_ITEM2, Menu.NONE, "Share Text");

        item0.setIcon(android.R.drawable.ic_menu_search);
        item1.setIcon(android.R.drawable.ic_menu_edit);
        item2.setIcon(android.R.drawable.ic_menu_share);
        return true;        
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM0: 
            	searchCircle();
                return true;
            case MENU_ITEM1: 
            	editTextTemplateDialog();
                return true;
            case MENU_ITEM2:
            	// The share intent is started directly with the text of the whole list as
            	// EXTRA_TEXT.
            	final Intent intent = new Intent(Intent.ACTION_SEND);
            	intent.putExtra(Intent.EXTRA_TEXT, createShareText() );
            	intent.setType("text/plain");
                startActivity(intent);                
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void	searchCircle() {
    	// Criteria come from the intent this list was started with; any array may be null when
    	// that filter was not used.
    	final Intent givenIntent = getIntent();
    	(new CircleSearchDialog(this, m3eventid,
            	         givenIntent.getStringArrayExtra(CLIST_EXTRA_AREACODES),
                	     givenIntent.getIntArrayExtra(CLIST_EXTRA_CHECKIDS),
                    	 givenIntent.getStringArrayExtra(CLIST_EXTRA_TAGSTRINGS),
                    	 givenIntent.getStringArrayExtra(CLIST_EXTRA_KEYWORDS) )
                ).show();
    }
    private void editTextTemplateDialog() {
		final LinearLayout layout_dlg = new LinearLayout(this);
		final TextView lbl_instruction = new TextView(this);
		final EditText edt_template = new EditText(this);
		lbl_instruction.setText( INSTRUCTIONTEXT );
		SharedPreferences prefs = getSharedPreferences(PREFNAME_USERSETTINGS, MODE_PRIVATE);
		// The editor shows the saved template, or the default "%I %N %K" if nothing is saved yet.
		edt_template.setText( prefs.getString(KEY_SHARE_TEMPLATE_LIST,DEFAULT_SHARETEXT) );
		layout_dlg.setOrientation(LinearLayout.VERTICAL);
		layout_dlg.addView( lbl_instruction );
		layout_dlg.addView( edt_template );

		final AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle( "set Text Template to Share" );
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		 	@Override
	        public void onClick(DialogInterface dialog, int which) {
	        	String result = edt_template.getText().toString();
    	    	SharedPreferences pref = getSharedPreferences(PREFNAME_USERSETTINGS, MODE_PRIVATE);
	    	  	SharedPreferences.Editor editor = pref.edit();
		       	editor.putString(KEY_SHARE_TEMPLATE_LIST, result);
				// commit writes the preference synchronously, so a share chosen right afterwards
				// already uses the new template.
				editor.commit();
			   	dialog.dismiss();//ダイアログを閉じる
			}
		});
		
		// A null listener means Cancel only closes the dialog and leaves the saved template
		// unchanged.
		ab.setNegativeButton("Cancel", null);
		ab.setView(layout_dlg);
	    ab.show();
 	}
 	
 	private String createShareText() {
 		StringBuilder sb = new StringBuilder();
		SharedPreferences prefs = getSharedPreferences(PREFNAME_USERSETTINGS, MODE_PRIVATE);
		// The template is read at share time, so each share uses the latest saved version.
		String str_format = prefs.getString(KEY_SHARE_TEMPLATE_LIST,DEFAULT_SHARETEXT);
		ListAdapter adpt = adpt_lview_main;
		int adpt_len = adpt.getCount();
		for ( int i = 0; i < adpt_len; i++) {
			// Each circle gives one line ended by a newline; an empty list yields an empty string.
			sb.append( createShareText(str_format, (CircleListElement)adpt.getItem(i)) );
			sb.append('\n');		
		}
		return sb.toString();		
 	}

 	private String createShareText(String format_cnst, CircleListElement cdata) {
 		// replace copies the circle data as plain text, and a null name, url or comment from the
 		// database is shared as empty text.
 		String str_ret = format_cnst;
 		str_ret = str_ret.replace( "%I", new StringBuilder().append("[").append( cdata.getIdstr() ).append("]").toString() );
 		str_ret = str_ret.replace( "%N", cdata.getName() == null ? "" : cdata.getName() );
 		// With template "%I %N %K", circle A01 named Foo and check code 3, the result after all
 		// steps is "[A01] Foo (3)".
 		str_ret = str_ret.replaceAll( "%K", new StringBuilder().append("(").append( cdata.getCheckCode() ).append(")").toString() );
 		str_ret = str_ret.replace( "%L", cdata.getWeburl() == null ? "" : cdata.getWeburl() );
 		str_ret = str_ret.replace( "%C", cdata.getComment() == null ? "" : cdata.getComment() );
 		// The genre tag needs no null check because the search turns a null genretag into an empty
 		// string.
 		str_ret = str_ret.replace( "%G", cdata.getGenreTag() );
 		// %U has no circle field behind it and is simply removed from the output.
 		str_ret = str_ret.replaceAll( "%U", "" );
 		return str_ret;
 	}
}
