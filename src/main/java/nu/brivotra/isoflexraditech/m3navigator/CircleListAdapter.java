/*
 * Feeds an array of circle elements to a list view, drawing each row from the element's fields and
 * its concise flag. The activity replaces the array through setModel, flips a row's concise flag
 * through toggle, and after the detail screen returns, reloads one row's check code from the
 * CircleCheck table.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class CircleListAdapter extends BaseAdapter { 
    /**
     * Null until setModel supplies an array; getCount then reports 0 so the list draws no rows.
     */
    private CircleListElement[] m_circles = null;
    private LayoutInflater m_inflater = null;
	public CircleListAdapter(Context context, CircleListElement[] cinfo) {
		m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_circles = cinfo;
	}
	public void	setModel(CircleListElement[] cinfo) {
		m_circles = cinfo;
	}
	public int getCount() {
		return (m_circles != null) ? m_circles.length : 0;
	}
	public Object getItem(int position) {
		return m_circles[position];
	}
	public long getItemId(int position) {
		// The row id is the position itself; rows carry no separate database id.
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View retview = convertView;
		// A recycled row view is reused as is; only a fresh row is inflated from the layout.
		if (convertView == null) {
			retview = m_inflater.inflate(R.layout.circlelistitem, null);
		}
         final TextView lbl_title = (TextView)retview.findViewById(R.id.lbl_item_Title);
         final TextView lbl_url = (TextView)retview.findViewById(R.id.lbl_item_CircleURL);
        final TextView lbl_comment = (TextView)retview.findViewById(R.id.lbl_item_CircleComment);
        final TextView lbl_genre = (TextView)retview.findViewById(R.id.lbl_item_GenreTag);
        final View vw_check = retview.findViewById(R.id.vw_item_CircleCheck);
		
		
        final CircleListElement tmp = m_circles[position];
		lbl_title.setText( new StringBuilder().append("[").append( tmp.getIdstr() ).append("]").append( tmp.getName() ).toString() );
        lbl_url.setText(tmp.getWeburl());
        lbl_comment.setText(tmp.getComment());
        lbl_genre.setText(tmp.getGenreTag());

        vw_check.setBackgroundColor( CircleCheckColor.getColorVal(tmp.getCheckCode()));
        lbl_comment.setVisibility(isConciseMode(position) ? View.GONE : View.VISIBLE);
        // Calling length here relies on the genre tag never being null; an empty tag hides the
        // genre line even in full mode.
        lbl_genre.setVisibility((isConciseMode(position) || tmp.getGenreTag().length() == 0) ? View.GONE : View.VISIBLE);
        return retview;
	}
	public void	toggle(int position) {
		m_circles[position].toggleIsconcise();
		notifyDataSetChanged();
	}
	public boolean isConciseMode(int position) {
		return m_circles[position].getIsconcise();
	}
	public void	updateCircleInformationAt(int position, int m3eventid) {
		final CircleListElement tmp = m_circles[position];
		final String place = tmp.getIdstr();
		SQLiteDatabase db = M3DataBaseHelper.openReadWriteDB(m3eventid);
        // Only the first matching CircleCheck row is used; with none, the code resets to 0, which
        // CircleCheckColor draws as black.
        Cursor cur1 = db.query("CircleCheck",new String[]{"checkval"},"circleid = ?",new String[]{place},null,null,null);
        if(cur1.getCount() > 0){
        	cur1.moveToFirst();
        	tmp.setCheckCode(cur1.getInt(0));
		}
        else{
        	tmp.setCheckCode(0);
		}
		cur1.close();
		db.close();
	}
}
