/*
 * Dialog for backing up and restoring the three tables of the current event's database as files.
 * The constructor resolves the event id through EventIdManager and builds the layout in code: a
 * Find row for the directory, one checkbox row per table and a button row. Find opens an input box
 * whose OK handler is this class's DialogInterface.onClick. Save writes each ticked table through
 * M3DataBaseBackup into the chosen directory, and Load asks M3DataBaseBackup to reload each ticked
 * table. Both close the dialog afterwards and report failure only with a toast.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class DBBackUpDialog extends Dialog  implements View.OnClickListener, DialogInterface.OnClickListener{

	/**
	 * Save target, replaced by the OK of the Find dialog; Load does not pass it on.
	 */
	private String directoryname = "/sdcard/m3navi";
	/**
	 * File names inside the directory, one for each table.
	 */
	private String filename_info =  "CircleInformation.dsv";
	private String filename_check =  "CircleCheck.dsv";
	private String filename_comment =  "UserComment.dsv";
	private int m3eventid;

	private EditText edt_directoryname;
	private CheckBox chk_BackupCircleInfo;
	private CheckBox chk_BackupCircleChk;
	private CheckBox chk_BackupUserComment;
	private TextView lbl_directory;
	private Button btn_finddir;
	private Button btn_savedb;
	private Button btn_loaddb;
	private Button btn_cancel;


	public DBBackUpDialog(Context context) {
		super(context);
		setTitle("Backup/Restore Database");
		// Resolved once here, so the dialog keeps using the event it was opened for.
		m3eventid = EventIdManager.checkEventId(context, EventIdManager.INVALID_EVENTID);

		// All three boxes start unticked, so nothing is saved or loaded until the user ticks one.
		chk_BackupCircleInfo = new CheckBox(context);
		chk_BackupCircleChk  = new CheckBox(context);
		chk_BackupUserComment= new CheckBox(context);

		lbl_directory = new TextView(context);
		TextView lbl_saveCircleInfo = new TextView(context);
		TextView lbl_saveCircleChk  = new TextView(context);
		TextView lbl_saveUserComment= new TextView(context);

		LinearLayout layout_main      = new LinearLayout(context);
		LinearLayout layout_dir       = new LinearLayout(context);
		LinearLayout layout_info      = new LinearLayout(context);
		LinearLayout layout_check     = new LinearLayout(context);
		LinearLayout layout_comment   = new LinearLayout(context);
		LinearLayout layout_buttons   = new LinearLayout(context);

			btn_finddir = new Button(context);
			btn_savedb  = new Button(context);
			btn_loaddb  = new Button(context);
			btn_cancel  = new Button(context);

		/////////////////////////////////////////////////////

		lbl_directory.setText("[Dir] "+directoryname);
		lbl_saveCircleInfo.setText("[CircleInfo] "+filename_info);
		lbl_saveCircleChk.setText( "[CircleCheck] "+filename_check);
		lbl_saveUserComment.setText("[UserComment] "+filename_comment);

		btn_finddir.setText("Find");
		btn_savedb.setText("Save");
		btn_loaddb.setText("Load");
		btn_cancel.setText("Cancel");

		btn_finddir.setOnClickListener(this);
		btn_savedb.setOnClickListener(this);
		btn_loaddb.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		/////////////////////////////////////////////////

		layout_dir.addView(btn_finddir);
		layout_dir.addView(lbl_directory);
		layout_info.addView(chk_BackupCircleInfo);
		layout_info.addView(lbl_saveCircleInfo);
		layout_check.addView(chk_BackupCircleChk);
		layout_check.addView(lbl_saveCircleChk);
		layout_comment.addView(chk_BackupUserComment);
		layout_comment.addView(lbl_saveUserComment);
		layout_buttons.addView(btn_savedb);
		layout_buttons.addView(btn_loaddb);
		layout_buttons.addView(btn_cancel);

		layout_main.setOrientation(LinearLayout.VERTICAL);
		layout_dir .setOrientation(LinearLayout.HORIZONTAL);
		layout_info .setOrientation(LinearLayout.HORIZONTAL);
		layout_check .setOrientation(LinearLayout.HORIZONTAL);
		layout_comment .setOrientation(LinearLayout.HORIZONTAL);
		layout_buttons .setOrientation(LinearLayout.HORIZONTAL);

		layout_main.addView(layout_dir);
		layout_main.addView(layout_info);
		layout_main.addView(layout_check);
		layout_main.addView(layout_comment);
		layout_main.addView(layout_buttons);

		setContentView(layout_main);
	}


	@Override
	public void onClick(View v) {
		if( v == btn_finddir){
			Context con_cur = getContext();
			// The input box is reused while it exists and cleared after OK, so each confirmed Find
			// is followed by a fresh box showing the current directory.
			if(edt_directoryname == null) edt_directoryname = new EditText(con_cur);
			edt_directoryname.setText(directoryname);

			AlertDialog.Builder builder = new AlertDialog.Builder(con_cur);
	        builder.setTitle("Input Dirname");
	        // OK is handled by onClick(DialogInterface, int) below.
	        builder.setPositiveButton("OK",this);
	        builder.setNegativeButton("Cancel",
            		new DialogInterface.OnClickListener(){
            			public void onClick(DialogInterface dialog, int which) {}


                    });
	        builder.setView(edt_directoryname);
	        builder.create().show();
		}

		// Save and Load dismiss the dialog whether or not the operation worked.
		if( v == btn_savedb ){
			saveDatabase();
			dismiss();
		}

		if( v == btn_loaddb ){
			loadDatabase();
			dismiss();
		}else if(v == btn_cancel){
			dismiss();
		}
	}


	public void onClick(DialogInterface dialog, int which){
		// The label then shows the bare path, without the "[Dir] " prefix set in the constructor.
		directoryname = edt_directoryname.getText().toString();
		lbl_directory.setText(directoryname);
		edt_directoryname = null;
	}

////////////////////////////////////////////////////
	private void loadDatabase(){
		SQLiteDatabase db = null;
		try{
			// Load and save use the current event, the one the rest of the app is showing.
			db = M3DataBaseHelper.openReadWriteDB( m3eventid );
			// Tables reload in the order info, check, comment; an exception skips the remaining
			// tables and shows the toast.
			if( chk_BackupCircleInfo .isChecked() ) M3DataBaseBackup.ReloadCircleInformation( db, m3eventid );
			if( chk_BackupCircleChk.isChecked() )   M3DataBaseBackup.ReloadCircleCheck( db, m3eventid );
			if( chk_BackupUserComment.isChecked() ) M3DataBaseBackup.ReloadUserComment( db, m3eventid );
		}catch(Exception e){
			Toast.makeText(getContext(), "Error during Loading DB", Toast.LENGTH_SHORT).show();
		}finally{
			// An error from close is ignored and does not reach the click handler.
			if(db!=null){
				try{
					db.close();
				}catch(Exception e2){}
			}
		}
	}


	private void saveDatabase(){
		SQLiteDatabase db = null;
		try{
			File savedir = new File(directoryname);
			// mkdirs also creates missing parents. The recheck catches a failed create or a path
			// that exists as a file, and both end in the error toast.
			if(!savedir.exists()) savedir.mkdirs();
			if(!savedir.exists() || !savedir.isDirectory())
				throw new IOException("Could not get/make directory: "+directoryname);

			db = M3DataBaseHelper.openReadOnlyDB( m3eventid );
			// Each table is saved only when its checkbox is ticked, to its file in the chosen
			// directory; with none ticked the database is opened and closed with no effect.
			if( chk_BackupCircleInfo .isChecked() ) M3DataBaseBackup.SaveCircleInformation( db, new File(savedir, filename_info).getPath() );
			if( chk_BackupCircleChk.isChecked() )   M3DataBaseBackup.SaveCircleCheck( db, new File(savedir, filename_check).getPath() );
			if( chk_BackupUserComment.isChecked() ) M3DataBaseBackup.SaveUserComment( db, new File(savedir, filename_comment).getPath() );
		}catch(Exception e){
			Toast.makeText(getContext(), "Error during Saving DB", Toast.LENGTH_SHORT).show();
		}finally{
			if(db!=null){
				try{
					db.close();
				}catch(Exception e2){}
			}
		}
	}
}
