/*
 * Backs up and restores one event's circle check values and user comments as a comma-separated
 * text file. SaveBackup writes lines of the form "circlecheck,circleid,checkval" and
 * "usercomment,circleid,comment", with newlines in comments turned into a literal backslash-n.
 * LoadBackup reads that format back, first emptying both tables. Each method opens its own
 * database through M3DataBaseHelper and closes it before returning, so the two share no state.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserDataBackup {


    /**
     * CSVフォーマットのファイルを読み込み、サークルのチェック情報とユーザーコメントを復旧する
     * @param m3eventid 対象イベント
     * @param filename ファイル名
     * @return ロードが成功したらtrue
     */
    public boolean LoadBackup( int m3eventid, String filename ) {
        SQLiteDatabase db = null;
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        String line;
        String[] items;

        // A null filename returns false before the database is opened.
        if (filename == null)
            return false;
        Log.d("M3Navi", "load backup:"+filename);
        try {
            db = M3DataBaseHelper.openReadWriteDB(m3eventid);
            inputStream = new FileInputStream(filename);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader, 1024);

            // Both tables are emptied before any line is read, so the file replaces the stored
            // data rather than merging with it.
            db.delete( "CircleCheck", null, null );
            db.delete( "UserComment", null, null );

            while( (line = bufferedReader.readLine()) != null ) {
                // The limit of 3 keeps commas inside a comment in the last field. For example,
                // "usercomment,42,a,b" splits into "usercomment", "42" and "a,b". Lines with fewer
                // than three fields are skipped.
                items = line.split(",", 3);
                Log.d("M3Navi","got line:"+line);
                if( items.length != 3 ) continue;
                String head = items[0];
                String circleid = items[1];

                if( head.equals("circlecheck")) {
                    Log.d("M3Navi","got items:"+items[0]+":"+items[1]+":"+items[2]);
                    // The try around each line means a value that fails Integer.parseInt, such as
                    // "circlecheck,7,x", is logged and skipped while the remaining lines still
                    // load.
                    try {
                        ContentValues v = new ContentValues(2);
                        v.put("circleid",circleid);
                        v.put("checkval", Integer.parseInt( items[2] ) );
                        db.insert("CircleCheck", "", v );
                    }
                    catch(Exception e ) {
                        Log.d("M3Navi", e.toString() );
                    }
                } else if( head.equals("usercomment")) {
                    try {
                        ContentValues v = new ContentValues(2);
                        v.put("circleid", circleid);
                        // Turns each two-character backslash-n back into a newline, reversing the
                        // escaping done in SaveBackup.
                        v.put("usercomment",items[2].replaceAll("\\\\n", "\n"));
                        db.insert("UserComment", "", v);
                    } catch (Exception e) {
                        Log.d("M3Navi", e.toString());
                    }
                }
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();

            db.close();

        } catch( Exception e) {
            if( db != null ) db.close();
            try {
                if (bufferedReader != null) bufferedReader.close();
                if (inputStreamReader != null) inputStreamReader.close();
                if (inputStream != null) inputStream.close();
            } catch( Exception ee ) {
            }
            return( false );
        }
        return( true );
    }

    /**
     * Builds a path in the event's save directory, named from the current time in yyyyMMdd_HHmmss
     * form, so backup names sort in time order.
     */
    private String createFileName( int m3eventid ) {
        String dirname = PathConstants.NthEventSaveDir( m3eventid );
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd_HHmmss");
        String filename = dirname + "/" + sdf.format( new Date() ) + ".csv";
        return( filename );
    }

    /**
     * バックアップファイルを作成する。出力ファイル形式はCSVフォーマット
     * @param m3eventid 対象イベントID
     * @param filename 出力ファイルパス。nullの場合はデフォルトパスが使用される。
     * @return バックアップファイルを返す。エラーの場合はnull
     */
    public File SaveBackup( int m3eventid, String filename ) {
        SQLiteDatabase db = null;
        FileWriter fwr = null;
        Cursor cur;

        // When no path is given, the timestamped default from createFileName is used.
        if (filename == null) filename = createFileName( m3eventid );
        try {
            db = M3DataBaseHelper.openReadOnlyDB(m3eventid);

            fwr = new FileWriter(filename);
            cur = db.query("CircleCheck", new String[]{"*"}, null, null, null, null, null);
            // The count is checked first so that an empty table writes nothing and the cursor is
            // never stepped.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    int checkval;
                    String circleid;
                    circleid = cur.getString(cur.getColumnIndex("circleid"));
                    checkval = cur.getInt(cur.getColumnIndex("checkval"));
                    // Writes one line per check row in the exact format LoadBackup parses, with
                    // checkval as a decimal integer.
                    fwr.write("circlecheck," + circleid + "," + checkval + '\n');
                    cur.moveToNext();
                }
            }
            cur.close();

            cur = db.query("UserComment", new String[]{"*"}, null, null, null, null, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String circleid, usercomment;
                    circleid = cur.getString(cur.getColumnIndex("circleid"));
                    usercomment = cur.getString(cur.getColumnIndex("usercomment"));
                    // Newlines are escaped so each comment stays on a single line. Commas are left
                    // as they are, because the load side splits into at most three fields.
                    fwr.write("usercomment," + circleid + "," + usercomment.replaceAll("\n", "\\\\n") + '\n');
                    cur.moveToNext();
                }
            }
            cur.close();

            fwr.close();

            db.close();
        } catch( Exception e) {
            // On failure, the database and writer are closed and null is returned instead of a
            // File.
            if( db != null ) db.close();
            try {
                if (fwr != null) fwr.close();
            } catch( Exception ee ) {}

            return( null );
        }

        return( new File( filename ) );
    }
}
