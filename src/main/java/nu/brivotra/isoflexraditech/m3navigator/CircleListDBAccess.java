/*
 * Turns the search extras of an intent into a single SQLite query over circle information, its
 * check values and optionally user comments, and returns at most 200 matches as list elements. The
 * table expression and the where clause are built separately from the same extras and must agree:
 * the keyword condition names UserComment, which is joined only when keywords are present. Every
 * where fragment is a literal SQL string with quotes doubled, since the query passes no bound
 * arguments. Any failure is logged, and whatever rows were read before it are returned.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

public class CircleListDBAccess {
    /**
     * The left outer join keeps circles that have no check row; their checkval column comes back
     * null.
     */
    private static final String tab_infoOnly = "CircleInformation left outer join CircleCheck on CircleInformation.circleid=CircleCheck.circleid";
    /**
     * Used when check ids are given, so only circles with a check row can match, even when the
     * check filter itself is skipped.
     */
    private static final String tab_infoAndCheck = "CircleInformation inner join CircleCheck on CircleInformation.circleid=CircleCheck.circleid";
    
    private static final String tab_usercommentAdd = " left outer join UserComment on CircleInformation.circleid=UserComment.circleid";
    private static final String[] q_columns = { 
	    "CircleInformation.circleid",
		"CircleInformation.weburi",
		"CircleInformation.name",
		"CircleInformation.comment",
		"CircleInformation.genretag",
		"CircleCheck.checkval"
		};
	/**
	 * Passed to the query as its row limit, so at most 200 circles are listed.
	 */
	private static final int my_limitby = 200;
	
	public static CircleListElement[]	searchCircles( Intent givenIntent, int eventid) {
		Vector<CircleListElement> tmp_circles = new Vector<CircleListElement>(100);
		SQLiteDatabase db = null;
        Cursor cur = null;
        final String table = buildTableExpression(givenIntent);
        final String where = buildWhereExpression(givenIntent);
        try {
            db = M3DataBaseHelper.openReadOnlyDB(eventid);
           	cur = db.query(
       			table,
           		q_columns,
       			where,
           		null, null, null, null, String.valueOf(my_limitby));

	    	if ( cur.getCount() > 0 ) {
	    		Log.d("CircleListDBA","got " + cur.getCount() + " items" );
		       	cur.moveToFirst();
    		    while ( cur.isAfterLast() == false ) {
        			// A null genre becomes an empty string so later code can read its length and
        			// insert it into share text.
        			final String str_genre = cur.getString(4) == null ? "" : cur.getString(4); // genretag may be null
        			final CircleListElement tmp_cinfo = new CircleListElement(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), str_genre, cur.getInt(5) );
        			tmp_circles.add( tmp_cinfo );
        			cur.moveToNext(); 
	        	}    
		       }
	    	cur.close();
	    	// Clearing the cursor after closing it keeps the finally block from closing it a
	    	// second time.
	    	cur = null;
	    } catch(Exception ex) {
        	Log.d("CircleListDBA", "search: " + ex.toString() );
	    } finally {
     		if (cur != null) { cur.close(); }
       		if (db != null) { db.close(); }
		}
		return tmp_circles.toArray(new CircleListElement[0]);
    }
    private static String buildTableExpression(Intent givenIntent) {
    	StringBuilder sb = new StringBuilder();
        if (givenIntent.getIntArrayExtra(CircleListActivity.CLIST_EXTRA_CHECKIDS) == null) {
        	sb.append(tab_infoOnly);
        }
        else {
        	sb.append(tab_infoAndCheck);
        }
        if (givenIntent.getStringArrayExtra(CircleListActivity.CLIST_EXTRA_KEYWORDS) != null) {
        	sb.append(tab_usercommentAdd);
       	}
        Log.d("CircleListDBA", "qtable:" + sb.toString());
        return sb.toString();
    }
    private static String buildWhereExpression(Intent givenIntent) {
    	final String where_areacode = buildWhereAreacode(givenIntent);
    	final String where_checkid = buildWhereCheckid(givenIntent);
    	final String where_tagstring = buildWhereTagstring(givenIntent);
    	final String where_keywords = buildWhereKeywords(givenIntent);
    	// Starting from "1" lets every filter be added as " and (...)"; with no filters the where
    	// clause is just "1" and matches every row.
    	StringBuilder sb = new StringBuilder("1");
    	if (where_areacode != null) {
    		sb.append(" and (");
    		sb.append(where_areacode);
    		sb.append(")");
    	}
    	if (where_checkid != null) {
    		sb.append(" and (");
   	    	sb.append(where_checkid);
    		sb.append(")");
   	    }
    	if (where_tagstring != null) {
    		sb.append(" and (");
   	    	sb.append(where_tagstring);
    		sb.append(")");
   	    }
    	if (where_keywords != null) {
    		sb.append(" and (");
   	    	sb.append(where_keywords);
    		sb.append(")");
   	    }
    	
        Log.d("CircleListDBA", "qwhere:" + sb.toString());
        return sb.toString();
    }
    
    private static String buildWhereAreacode(Intent givenIntent) {
    	final String[] areacodes = givenIntent.getStringArrayExtra(CircleListActivity.CLIST_EXTRA_AREACODES);
    	if (areacodes != null) {
       		StringBuilder sb = new StringBuilder();
       		// All area codes are joined into one glob character class: codes {"A","B"} give
       		// glob('[AB]*',CircleInformation.circleid), matching ids that start with A or B.
       		sb.append("glob('[");
        	for (int i = 0; i < areacodes.length; i++) {
       	   		sb.append(areacodes[i].replace("'", "''"));
           	}
           	sb.append("]*',");
           	sb.append("CircleInformation.circleid");
           	sb.append(")");
       		return sb.toString();
    	}
    	else {
    		return null;
    	}
    }

    private static String buildWhereCheckid(Intent givenIntent) {
    	final int[] checkvals = givenIntent.getIntArrayExtra(CircleListActivity.CLIST_EXTRA_CHECKIDS);
    	if (checkvals == null) {
    		return null;
    	}
    	else if (checkvals[0] == 0) {
    		return null;
    	}
    	else {
        	StringBuilder sb = new StringBuilder();
        	for (int i = 0; i < checkvals.length; i++) {
        		// Values are ORed: {1,3} gives "CircleCheck.checkval=1 or CircleCheck.checkval=3".
        		if (i > 0) { sb.append(" or "); }
        		sb.append("CircleCheck.checkval=");
        		sb.append(checkvals[i]);
        	}
        	return sb.toString();
    	}
    }

    private static String buildLikeExpr(String dbcolumn, String searchstr) {
    	// escape single quotes so the search text stays inside the SQL string literal
    	return dbcolumn + " like '%" + searchstr.replace("'", "''") + "%'";
    }

    private static String buildWhereTagstring(Intent givenIntent) {
    	final String[] tags = givenIntent.getStringArrayExtra(CircleListActivity.CLIST_EXTRA_TAGSTRINGS);
    	if (tags != null) {
    		StringBuilder sb = new StringBuilder();
    		for (int i = 0; i < tags.length; i++) {
    			// Tags are ORed, so a circle matches when its genre tag contains any one of them.
    			if (i > 0) {
    				sb.append(" or ");
    			}
    			sb.append(buildLikeExpr("CircleInformation.genretag", tags[i]));
    		}
    		return sb.toString();
    	}
    	else {
    		return null;
    	}
    }
    
    private static String buildWhereKeywords(Intent givenIntent) {
    	final String[] keywords = givenIntent.getStringArrayExtra(CircleListActivity.CLIST_EXTRA_KEYWORDS);
    	if (keywords != null) {
    		StringBuilder sb = new StringBuilder();
    		// Keywords are ANDed, and each must appear in the name, the comment or the user
    		// comment; {"a","b"} needs both.
    		for (int i = 0; i < keywords.length; i++) {
    			if (i > 0) {
    				sb.append(" and ");
    			}
    			sb.append(" (");
    			sb.append(buildLikeExpr("CircleInformation.name", keywords[i]));
    			sb.append(" or ");
    			sb.append(buildLikeExpr("CircleInformation.comment", keywords[i]));
    			sb.append(" or ");
    			// This column exists in the query only because buildTableExpression adds the
    			// UserComment join whenever the keywords extra is present.
    			sb.append(buildLikeExpr("UserComment.usercomment", keywords[i]));
    			sb.append(") ");
    		}
    		return sb.toString();
    	}
    	else {
    		return null;
    	}
    }
}
