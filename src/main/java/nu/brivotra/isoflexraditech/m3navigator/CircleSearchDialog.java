/*
 * Dialog that collects a circle search (area codes, genre tags, keywords and six colour check
 * toggles) and sends it to CircleListActivity as an ACTION_SEARCH intent. configUIComponent
 * inflates the layout and builds the colour buttons; the longer constructor then pre-fills the
 * fields and toggles from an earlier query. Each colour button flips its flag in btnstate and
 * shows "V" while set. OK runs issueQuery, which splits each text field on whitespace, leaves out
 * empty fields and check sets, adds the event id, starts the activity and dismisses the dialog.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;

public class CircleSearchDialog extends Dialog implements View.OnClickListener
{
  private LayoutInflater m_inflater = null;
  private Context m_context = null;
  private Button btn_ok = null;
  private Button btn_cancel = null;
  private EditText edt_areacode = null;
  private EditText edt_genretag = null;
  private EditText edt_keyword = null;
  private int m3eventid = EventIdManager.INVALID_EVENTID;
  /**
   * Sizes both the button and state arrays; a button's index is the check id it stands for.
   */
  private static final int btnmax = 6;
  private boolean[] btnstate = null;
  private Button[] ColorButtons = null;

  public CircleSearchDialog(Context context, int eventid)
  {
    super(context);
    this.setTitle("Search Circles");
    m3eventid = eventid;
    m_context = context;
    m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    configUIComponent();
  }

  public CircleSearchDialog(Context context, int eventid, String[] arg_areas, int[] arg_checks, String[] arg_genres, String[] arg_keywords)
  {
    super(context);
    this.setTitle("Search Circles");
    m3eventid = eventid;
    m_context = context;
    m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    configUIComponent();
    setCurrentQuery(arg_areas, arg_checks, arg_genres, arg_keywords);
  }

  private void configUIComponent()
  {
    View vw_searchdlg = m_inflater.inflate(R.layout.searchdialog, null);
    btn_ok = (Button) vw_searchdlg.findViewById(R.id.btn_searchdlg_ok);
    btn_cancel = (Button) vw_searchdlg.findViewById(R.id.btn_searchdlg_cancel);
    btn_ok.setOnClickListener(this);
    btn_cancel.setOnClickListener(this);

    edt_areacode = (EditText) vw_searchdlg.findViewById(R.id.edt_searchdlg_areacode);
    edt_genretag = (EditText) vw_searchdlg.findViewById(R.id.edt_searchdlg_genretag);
    edt_keyword = (EditText) vw_searchdlg.findViewById(R.id.edt_searchdlg_keyword);

    LinearLayout layout_colorbuttons = (LinearLayout) vw_searchdlg.findViewById(R.id.layout_searchdlg_colorbuttons);

    ColorButtons = new Button[btnmax];
    btnstate = new boolean[btnmax];
    Arrays.fill(btnstate, false);
    for (int i = 0; i < btnmax; i++)
    {
      ColorButtons[i] = new Button(vw_searchdlg.getContext());
      ColorButtons[i].setBackgroundColor(CircleCheckColor.getColorVal(i));
      ColorButtons[i].setOnClickListener(this);
      ColorButtons[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
      layout_colorbuttons.addView(ColorButtons[i]);
    }
    // Button 0 is the "all checks" toggle, set apart by grey text.
    ColorButtons[0].setTextColor(0xff888888);

    setContentView(vw_searchdlg);
  }

  /**
   * Each array is joined with a trailing space, e.g. {"A01","B02"} becomes "A01 B02 "; issueQuery
   * splits it back the same way. Check ids of btnmax or more are skipped.
   */
  private void setCurrentQuery(String[] arg_areas, int[] arg_checks, String[] arg_genres, String[] arg_keywords)
  {
    if (arg_areas != null && arg_areas.length > 0)
    {
      StringBuilder sb = new StringBuilder(32);
      for (int i = 0; i < arg_areas.length; i++)
      {
        sb.append(arg_areas[i]);
        sb.append(' ');
      }
      edt_areacode.setText(sb.toString());
    }
    if (arg_checks != null && arg_checks.length > 0)
    {
      for (int i = 0; i < arg_checks.length; i++)
      {
        int pos = arg_checks[i];
        if (pos >= btnmax) continue;
        btnstate[pos] = true;
        ColorButtons[pos].setText("V");
      }
    }
    if (arg_genres != null && arg_genres.length > 0)
    {
      StringBuilder sb = new StringBuilder(255);
      for (int i = 0; i < arg_genres.length; i++)
      {
        sb.append(arg_genres[i]);
        sb.append(' ');
      }
      edt_genretag.setText(sb.toString());
    }
    if (arg_keywords != null && arg_keywords.length > 0)
    {
      StringBuilder sb = new StringBuilder(255);
      for (int i = 0; i < arg_keywords.length; i++)
      {
        sb.append(arg_keywords[i]);
        sb.append(' ');
      }
      edt_keyword.setText(sb.toString());
    }
  }

  public void onClick(View v)
  {
    // After issueQuery no other branch runs; issueQuery dismisses the dialog itself.
    if (v == btn_ok)
    {
      issueQuery();
    }
    else if (v == btn_cancel)
    {
      dismiss();
      return;
    }
    else
    {
      for (int cid = 0; cid < btnmax; cid++)
      {
        if (v == ColorButtons[cid])
        {
          btnstate[cid] = !btnstate[cid];
          ColorButtons[cid].setText(btnstate[cid] ? "V" : "");
          return;
        }
      }
    }
  }

  /**
   * Returns null when nothing is selected, so the extra is left out. Button 0 overrides the rest
   * and gives {0}, the default value of a new int[1]; otherwise, with buttons 2 and 4 set, the
   * count is 2 and the result is {2, 4}.
   */
  private int[] selectedCheckIds()
  {
    int[] ret = null;
    if( btnstate[0] )
    {
      // the first button stands for "all checks" and is sent as the single id 0
      ret = new int[1];
      return ret;
    }
    int cnt = 0;
    for(int i=1; i<btnmax; i++)
    {
      if( btnstate[i]) cnt++;
    }
    if( cnt == 0) return null;

    ret = new int[cnt];
    int cur = 0;
    for(int i=1;i<btnmax;i++)
    {
      if( btnstate[i])
      {
        ret[cur] = i;
        cur++;
      }
    }

    return ret;
  }

  private void issueQuery()
  {
    // Leading whitespace is removed first, because split would otherwise give an empty first
    // element. "  A01 B02 " becomes "A01 B02 " and then ["A01","B02"], since split drops trailing
    // empty strings. An empty field gives [""], which the checks below leave out.
    String[] str_areacodes = edt_areacode.getText().toString().replaceFirst("^\\s+", "").split("\\s+");
    String[] str_genretags = edt_genretag.getText().toString().replaceFirst("^\\s+", "").split("\\s+");
    String[] str_keywords = edt_keyword.getText().toString().replaceFirst("^\\s+", "").split("\\s+");

    Intent intent = new Intent(m_context, CircleListActivity.class);
    intent.setAction("nu.brivotra.isoflexraditech.m3navigator.CircleListActivity.ACTION_SEARCH");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if( str_areacodes.length > 0 && !str_areacodes[0].equals(""))
    {
      intent.putExtra("CLIST_EXTRA_AREACODES", str_areacodes);
    }

    int[] val_checkvals = selectedCheckIds();
    if( val_checkvals != null )
    {
      intent.putExtra("CLIST_EXTRA_CHECKIDS", val_checkvals );
    }

    if( str_genretags.length > 0 && !str_genretags[0].equals(""))
    {
      intent.putExtra("CLIST_EXTRA_TAGSTRINGS",str_genretags);
    }

    if( str_keywords.length > 0 && !str_keywords[0].equals(""))
    {
      intent.putExtra("CLIST_EXTRA_KEYWORDS",str_keywords);
    }

    // The event id is always sent, even when no search terms were given.
    intent.putExtra("CLIST_EXTRA_M3EVENTID", m3eventid);

    m_context.startActivity(intent);
    dismiss();
  }

}
