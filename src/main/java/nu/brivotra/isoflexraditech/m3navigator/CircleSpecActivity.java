/*
 * Shows one circle's details for an event, lets the user keep a comment and a check colour for it,
 * and shares a text built from a template. onCreate reads the circle id and event id from the
 * intent, wires the views and loads the circle picture. readDataBase then fills the string fields
 * and the comment box from the event database, and displayCircleInformation copies them to the
 * labels. The save button, ColorPickerDialog and updateCircleCheck write back to the UserComment
 * and CircleCheck tables, each opening and closing its own connection. createShareText fills the
 * template kept in shared preferences, which editTextTemplateDialog edits.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CircleSpecActivity extends Activity implements View.OnClickListener{
	public static final String CSPEC_ACTION_VIEW     = "nu.brivotra.isoflexraditech.m3navigator.CircleListActivity.ACTION_VIEW";
	/**
	 * Intent extra keys for the circle id string and the event number; onCreate reads both.
	 */
	public static final String CSPEC_EXTRA_CIRCLEID  = "CSPEC_EXTRA_CIRCLEID";
	public static final String CSPEC_EXTRA_M3EVENTID = "CSPEC_EXTRA_M3EVENTID";
	private static final int MENU_ITEM0 = 0;
	private static final int MENU_ITEM1 = 1;
	private TextView lbl_circlePlace = null;
	private TextView lbl_circleName = null;
	private TextView lbl_circleUrl  = null;
	private TextView lbl_circleComment  = null;
	private TextView lbl_circleGenreTag = null;
	private EditText edt_userComment = null;
	private ImageView img_circlecut = null;
	private String str_circlePlace = "";
	private String str_circleName = "";
	private String str_circleUrl  = "";
	private String str_circleComment  = "";
	private String str_circleGenreTag  = "";
	private Button btn_save  = null;
	private Button btn_openurl  = null;
	private Button btn_changechk  = null;
	/**
	 * Check value from the CircleCheck table; it is 0 when the circle has no row there, which is
	 * also what updateCircleCheck produces by deleting the row.
	 */
	private int val_circleCheck = 0;
	private View vw_circleCheck = null;
	/**
	 * Stays INVALID_EVENTID when the intent has no event extra; it selects both the database and
	 * the picture directory.
	 */
	private int m3eventid = EventIdManager.INVALID_EVENTID;
    /**
     * Decoded circle picture, or null when the file is missing or can't be decoded; it is kept so
     * showCircleCutDialog can show it again without decoding.
     */
    private Bitmap bmcircle = null;


    private final String PREFNAME_USERSETTINGS = "M3Navigator_usersettings";
    private final String KEY_SHARE_TEMPLATE = "M3NAVI_SHARETEXT_TEMPLATE";
    /**
     * Template used until the user saves one; with place A01 and name Foo it gives "[A01] Foo
     * #m3".
     */
    private final String DEFAULT_SHARETEXT = "%I %N #m3";
    /**
     * Shown above the template editor; it lists the markers that createShareText replaces.
     */
    private final String INSTRUCTIONTEXT = " %I...circleID => [A01]\n %N...circleName => circlename"+
							"\n %L...circleURL => http://hogehoge/"+
                            "\n %C...circleComment\n %G...circleGenre\n %U...userComment";




	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circlespec);

        // The extras must be read before configUIComponent, which builds the picture path from
        // them, and configUIComponent must run before readDataBase, which writes into the comment
        // box it finds.
        Intent givenIntent = getIntent();
        str_circlePlace = givenIntent.getStringExtra(CSPEC_EXTRA_CIRCLEID);
        m3eventid = givenIntent.getIntExtra(CSPEC_EXTRA_M3EVENTID,m3eventid);

        configUIComponent();
        setWindowTitle();

        // The boolean result of readDataBase is not checked; on failure the blanked fields are
        // displayed as they are.
        readDataBase(this);
        displayCircleInformation();
    }

    private void setWindowTitle(){
        StringBuilder sb = new StringBuilder(32);
        sb.append("CircleSpec:");
        // Example: event 80 gives "CircleSpec:80th -M3Navi-"; a zero or negative id leaves out
        // both the number and the suffix.
        if(m3eventid>0){
            sb.append(m3eventid);
            sb.append("th");
        }
        sb.append(" -M3Navi-");
        setTitle(sb.toString());
    }

    private void configUIComponent(){
    	lbl_circlePlace = (TextView) findViewById(R.id.lbl_CircleId);
    	lbl_circleName = (TextView) findViewById(R.id.lbl_CircleName);
    	lbl_circleUrl = (TextView) findViewById(R.id.lbl_CircleURL);
    	lbl_circleComment = (TextView) findViewById(R.id.lbl_CircleComment);
    	lbl_circleGenreTag = (TextView) findViewById(R.id.lbl_GenreTag);
        edt_userComment = (EditText) findViewById(R.id.edt_UserComment);

        btn_save = (Button) findViewById(R.id.btn_Save);
        btn_openurl = (Button) findViewById(R.id.btn_OpenURL);
        btn_changechk = (Button) findViewById(R.id.btn_ChangeCheck);
        vw_circleCheck = findViewById(R.id.vw_CircleCheck);

        // The picture is expected at the event's picture directory plus "/<circle id>.png", the
        // same path the gallery button in showCircleCutDialog opens; when decodeFile returns null
        // the placeholder drawable is shown instead.
        String pathstr = PathConstants.NthEventPicturesDir(m3eventid)+"/"+str_circlePlace+".png";
        Log.d("CircleSpecActivity","fetch circlecut:"+pathstr);
        img_circlecut = (ImageView) findViewById(R.id.img_circlecut);
        bmcircle = BitmapFactory.decodeFile(pathstr);
        if(bmcircle != null){
        	img_circlecut.setImageBitmap(bmcircle);
        }else{
        	img_circlecut.setImageDrawable(getResources().getDrawable(R.drawable.nopicture));
        }

        btn_save.setOnClickListener(this);
        btn_openurl.setOnClickListener(this);
        btn_changechk.setOnClickListener(this);
        img_circlecut.setOnClickListener(this);
    }

    private void displayCircleInformation(){
    	// The id is wrapped in brackets, so A01 shows as [A01]; the swatch colour comes from
    	// CircleCheckColor for the current check value.
    	lbl_circlePlace.setText("["+str_circlePlace+"]");
    	lbl_circleName.setText(str_circleName);
    	lbl_circleUrl.setText(str_circleUrl);
    	lbl_circleComment.setText(str_circleComment);
    	lbl_circleGenreTag.setText("keyword: "+str_circleGenreTag);

    	vw_circleCheck.setBackgroundColor( CircleCheckColor.getColorVal(val_circleCheck) );
    }


    /**
     * Returns false when the id is unknown or any query fails, and in both cases the catch blanks
     * the strings. The comment box and check value change only when their tables hold a row for
     * the id.
     */
    private boolean readDataBase(Context context){
    	SQLiteDatabase db = null;
    	String[] q1_columns = {"*"};
    	String[] q2_columns = {"usercomment"};
    	String[] q3_columns = {"checkval"};
        String[] q_args = {str_circlePlace};

        boolean ret=true;
        try{
            db = M3DataBaseHelper.openReadOnlyDB( m3eventid );

        	// // CircleInformation Table ///////////////////////////////
        	Cursor cur1 = db.query(
                    "CircleInformation",
                                               q1_columns,
                                               "circleid=?",
                                               q_args, null, null, null);
        	// The throw on an empty result jumps to the catch, which blanks every field and marks
        	// the place as "[None]".
        	if( cur1.getCount() <=0 ){
        		ret = false;
        		cur1.close();
        		throw new Exception();
        	}

        	cur1.moveToFirst();
            // Columns are read by position 1 to 4 from the "*" query, so they follow the table's
            // column order; only the first matching row is used.
            str_circleName = cur1.getString(1);
            str_circleUrl = cur1.getString(2);
            str_circleComment = cur1.getString(3);
            str_circleGenreTag= cur1.getString(4);
            // A null genre becomes empty text, which createShareText relies on because it does not
            // null-check the %G value.
            if(str_circleGenreTag==null) str_circleGenreTag="";

        	// // UserComment Table ///////////////////////////////
        	Cursor cur2 = db.query(
                    "UserComment",
        	                                           q2_columns,
        	                                           "circleid=?",
        	                                           q_args, null, null, null);
        	// Without a row the comment box keeps its current text, which is empty on first load.
        	if( cur2.getCount() >0 ){
        		cur2.moveToFirst();
        		edt_userComment.setText(cur2.getString(0));
        	}

        	// // CircleCheck Table ///////////////////////////////
        	Cursor cur3 = db.query(
                    "CircleCheck",
                                               q3_columns,
                                               "circleid=?",
                                               q_args, null, null, null);
        	// Without a row val_circleCheck keeps its value, 0 when the activity is created.
        	if( cur3.getCount() >0 ){
        		cur3.moveToFirst();
        		val_circleCheck = cur3.getInt(0);
        	}

        	// An unknown id closes cur1 before its throw; any other exception skips these closes,
        	// and only the database is closed in finally.
        	cur1.close();
        	cur2.close();
        	cur3.close();
        }catch(Exception e){
        	ret = false;
        	Log.d("m3navi", "readDataBase:"+e.toString());
        	str_circlePlace = "[None]";
        	str_circleName = "";
        	str_circleUrl  = "";
        	str_circleComment  = "";
        	str_circleGenreTag  = "";
        }finally{
        	if(db != null) db.close();
        }

    	return ret;
    }


	@Override
	public void onClick(View v) {
		// Save needs a non-empty circle id. A non-empty comment is upserted: update first, then
		// insert when no row matched. An empty comment deletes the row, so having no row means
		// having no comment.
		if( v == btn_save && str_circlePlace != null && str_circlePlace.length()>0){
			String str_usercomment = edt_userComment.getText().toString();
			SQLiteDatabase db = M3DataBaseHelper.openReadWriteDB( m3eventid );

			if(str_usercomment.length()>0){
				// row を update するか insert するか...
	            ContentValues values = new ContentValues();
	            values.put("circleid", str_circlePlace );
	            values.put("usercomment", str_usercomment );

	            int res = db.update("UserComment",
	                         values, "circleid=?", new String[]{str_circlePlace});
				if( res==0 ){
		            db.insert("UserComment", "", values);
				}
			}else{
				db.delete("UserComment", "circleid=?", new String[]{str_circlePlace});
			}
            db.close();
		}else if( v == btn_changechk && str_circlePlace != null && str_circlePlace.length()>0){

			(new ColorPickerDialog(this, this)).show();

		}else if( v == btn_openurl ){
	    	// The URL button sends the same share text as the Share Text menu item and lets the
	    	// user pick a receiving app.
	    	Intent intent = new Intent(Intent.ACTION_SEND);

	    	intent.putExtra(Intent.EXTRA_TEXT, createShareText() );
	    	intent.setType("text/plain");
	    	startActivity(intent);

		}else if( v == img_circlecut ){
			showCircleCutDialog();
		}
	}

    private void showCircleCutDialog(){
    	// Tapping the picture does nothing when no bitmap was decoded.
    	if(bmcircle != null){
    		ImageView img_circlecut_dlg = new ImageView(this);
    		img_circlecut_dlg.setImageBitmap(bmcircle);

	    	AlertDialog.Builder ab=new AlertDialog.Builder(this);
	    	ab.setTitle(str_circlePlace+":"+str_circleName);
	    	ab.setPositiveButton("OpenGalally", new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which) {
        			String pathstr = PathConstants.NthEventPicturesDir(m3eventid)+"/"+str_circlePlace+".png";
        	    	Intent intent_imgshow = new Intent(Intent.ACTION_VIEW);
        	    	intent_imgshow.setDataAndType(Uri.parse("file://"+pathstr), "image/png");
        	    	startActivity(intent_imgshow);
        			dialog.dismiss();
        		}
        	});
	    	ab.setNegativeButton("Close",new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        		}
        	});
	    	ab.setView(img_circlecut_dlg);
            ab.show();
    	}
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
    	
        // The item ids match the switch in onOptionsItemSelected; the order argument places Edit
        // before Share.
        MenuItem item0 = menu.add(0, MENU_ITEM0, 0, "Edit Share Template");
        MenuItem item1 = menu.add(0, MENU_ITEM1, 1, "Share Text");
        item0.setIcon(android.R.drawable.ic_menu_edit);
        item1.setIcon(android.R.drawable.ic_menu_share);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean ret = true;
        switch (item.getItemId()) {
        case MENU_ITEM0:
        	editTextTemplateDialog();
            break;
        case MENU_ITEM1:
        	Intent intent = new Intent(Intent.ACTION_SEND);

        	intent.putExtra(Intent.EXTRA_TEXT, createShareText() );
        	intent.setType("text/plain");
        	startActivity(intent);
            break;
        default:
        	// Any other item goes to the framework default.
        	ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    private void editTextTemplateDialog(){
    	final EditText edt_template = new EditText(this);
    	TextView       lbl_instruction = new TextView(this);
    	LinearLayout lnr_content = new LinearLayout(this);

    	lbl_instruction.setText(INSTRUCTIONTEXT);

        // The editor starts with the saved template, or with the default when none is stored.
        SharedPreferences pref = getSharedPreferences(PREFNAME_USERSETTINGS, MODE_PRIVATE);
        edt_template.setText( pref.getString(KEY_SHARE_TEMPLATE, DEFAULT_SHARETEXT ) );

        lnr_content.setOrientation(LinearLayout.VERTICAL);
    	lnr_content.addView(lbl_instruction);
    	lnr_content.addView(edt_template);

    	AlertDialog.Builder ab=new AlertDialog.Builder(this);
    	ab.setTitle("set Text Template to Share");
    	ab.setPositiveButton("OK",
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    String result = edt_template.getText().toString();
                    SharedPreferences pref = getSharedPreferences(PREFNAME_USERSETTINGS, MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();

                    edit.putString(KEY_SHARE_TEMPLATE, result );
                    // commit writes synchronously, so the next createShareText already sees the
                    // new template.
                    edit.commit();
 					dialog.dismiss();
                }
            });
        ab.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
                }
            });
        ab.setView(lnr_content);
        ab.show();
    }

    private String createShareText(){
        SharedPreferences pref = getSharedPreferences(PREFNAME_USERSETTINGS, MODE_PRIVATE);
        String str_format = pref.getString(KEY_SHARE_TEMPLATE, DEFAULT_SHARETEXT );

        // replace copies the circle data and user comment as plain text; a database null in the
        // name, URL or comment is shared as empty text.
        str_format = str_format.replace("%I","["+str_circlePlace+"]");
        str_format = str_format.replace("%N",str_circleName == null ? "" : str_circleName);
        str_format = str_format.replace("%L",str_circleUrl == null ? "" : str_circleUrl);
        str_format = str_format.replace("%C",str_circleComment == null ? "" : str_circleComment);
        str_format = str_format.replace("%G",str_circleGenreTag);
    	// Replacements run in the order I, N, L, C, G, U, so inserted text that holds a later
    	// marker such as %U is replaced as well. Example: "%I %U" with place A01 and comment "ok"
    	// gives "[A01] ok".
    	return str_format.replace("%U",edt_userComment.getText().toString());
    }





	/**
	 * Stores a check value for the current circle. A positive value is upserted (update, then
	 * insert when no row matched), and zero or less deletes the row, which matches the 0 that
	 * readDataBase keeps when no row exists. ColorPickerDialog calls it.
	 */
	public void updateCircleCheck(int newsid){
    	SQLiteDatabase db = M3DataBaseHelper.openReadWriteDB( m3eventid );
    	int res;

		if(newsid > 0){
            ContentValues values = new ContentValues();
            values.put("circleid", str_circlePlace );
            values.put("checkval", newsid);

            res = db.update( "CircleCheck",
                    values, "circleid=?", new String[]{str_circlePlace});
			if( res==0 ){
	            db.insert( "CircleCheck", "", values);
			}
		}else{
			db.delete("CircleCheck", "circleid=?", new String[]{str_circlePlace});
		}
        db.close();
	}




	/**
	 * Dialog of six colour buttons: button i has colour CircleCheckColor.getColorVal(i), and
	 * tapping it stores i as the check value. As an inner class it repaints the outer activity's
	 * swatch directly.
	 */
	public class ColorPickerDialog extends Dialog implements View.OnClickListener{
		private CircleSpecActivity m_activity;
		private final static int btnmax = 6;
		private final static int btnheight = 160;
		private Button btn[];


		public ColorPickerDialog(Context context, CircleSpecActivity activity) {
			super(context);
			m_activity = activity;
			setTitle("Update CircleCheck");

			LinearLayout layout_userarea = new LinearLayout(context);
			LinearLayout layout_buttons  = new LinearLayout(context);

	    	layout_userarea.setOrientation(LinearLayout.VERTICAL);
	    	layout_buttons .setOrientation(LinearLayout.HORIZONTAL);
	    	// The row is 160 pixels tall and each button gets weight 1, so the six buttons share
	    	// the width evenly.
	    	layout_buttons .setLayoutParams(new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.FILL_PARENT,
	    			btnheight));

	    	btn = new Button[btnmax];
	    	for(int i=0; i<btnmax; i++){
	    		btn[i] = new Button(context);
		    	btn[i].setLayoutParams(new LinearLayout.LayoutParams(
		    			LinearLayout.LayoutParams.WRAP_CONTENT,
		    			LinearLayout.LayoutParams.MATCH_PARENT,
		    			1));
		    	btn[i].setBackgroundColor( CircleCheckColor.getColorVal(i) );
		    	btn[i].setOnClickListener(this);
		    	layout_buttons.addView(btn[i]);
	    	}

	    	// top padding height
	    	View padding = new View(context);
	    	padding.setLayoutParams(new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.FILL_PARENT,
	    			1));
	    	layout_userarea.addView(padding);
	    	layout_userarea.addView(layout_buttons);

	    	setContentView(layout_userarea);
		}

		@Override
		public void onClick(View v) {
			// Linear search for the tapped button; a view that matches none falls back to 0, which
			// deletes the check row. Example: the third button gives sid 2.
			int sid=0;
			while(sid<btnmax){
				if(v == btn[sid]) break;
				++sid;
			}
			if(sid==btnmax) sid=0;
			m_activity.updateCircleCheck(sid);
			// The swatch is repainted at once, without reloading from the database.
			vw_circleCheck.setBackgroundColor( CircleCheckColor.getColorVal(sid) );
			m_activity = null;
			dismiss();
		}

	}
}
