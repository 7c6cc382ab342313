/*
 * Shows a scrollable, zoomable map for the current event id and turns taps, flicks, buttons and
 * menu choices into circle searches, map switches, event changes and check backups. onCreate
 * resolves the event id and wires the view and buttons. Each onResume builds a new MapManager and
 * restores the map id, scroll position and zoom that onPause saved into fields. Searches start
 * CircleListActivity with an ACTION_SEARCH intent that carries the event id plus check ids or area
 * codes as extras. Every map change goes through postSetupScrollMap, which reloads the bitmap and
 * resets position and zoom.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;

public class CircleMapActivity extends Activity implements View.OnClickListener, ScrollMapView.OnSMVEventListener
{
  private static final int MENU_ITEM0 = 0;
  private static final int MENU_ITEM1 = 1;
  private static final int MENU_ITEM2 = 2;
  private static final int MENU_ITEM3 = 3;

  /**
   * Starts invalid; onCreate replaces it through EventIdManager.checkEventId, and updateEventId
   * replaces it when the user picks another event.
   */
  private int m3eventid = EventIdManager.INVALID_EVENTID;
  private ScrollMapView vw_map;
  private TextView[] btn_chk;
  private TextView btn_togglefloor;

  private MapManager mapmanager;
  /**
   * Saved in onPause and reapplied in onResume, so the map reopens where it was left; before the
   * first pause this means the top-left corner, zoom 1 and map id 0.
   */
  private int suspend_x = 0;
  private int suspend_y = 0;
  private float suspend_zoom = 1.0f;
  private int suspend_mapid= 0;

  /**
   * Kept in a field so the dialog listener can turn the clicked row index back into an event id;
   * cleared once a choice is made.
   */
  int[] m_tmp_eventids = null;
  /**
   * File names shown in the backup dialog, kept so the item listener can look up the clicked name
   * by index.
   */
  private String[] strs_backupChecks = null;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.d("M3Navi", "MapAct:onCreate");

    // Resolved before the layout and title are set up, because setWindowTitle reads it.
    m3eventid = EventIdManager.checkEventId(this, m3eventid);

    setContentView(R.layout.circlemap);
    setWindowTitle();
    setupGUIComponents();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // mapmanager is only created here, so the click, flick and menu handlers depend on onResume
    // having run first.
    mapmanager = new MapManager(m3eventid);
    mapmanager.selectMapById(suspend_mapid);
    setupScrollMap(suspend_x, suspend_y, suspend_zoom);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if(vw_map != null)
    {
      // onPause always follows onResume, so mapmanager is already set when the map view exists.
      suspend_x = vw_map.getHoleLeft();
      suspend_y = vw_map.getHoleTop();
      // a negative ratio leaves the zoom unchanged and returns the current one
      suspend_zoom = vw_map.setZoomRatio(-1.0f);
      suspend_mapid = mapmanager.getCurrentMapId();
    }
  }

  @Override
  public boolean onSearchRequested()
  {
    searchCircle();
    return true;
  }

  private void setWindowTitle()
  {
    StringBuilder sb = new StringBuilder(32);
    sb.append("MapView:");
    // Only a positive id appears in the title: id 80 gives "MapView:80th -M3Navi-", while 0 or an
    // invalid id gives "MapView: -M3Navi-".
    if (m3eventid > 0)
    {
      sb.append(m3eventid);
      sb.append("th");
    }
    sb.append(" -M3Navi-");
    setTitle(sb.toString());
  }

  private void setupGUIComponents()
  {
    vw_map = (ScrollMapView) findViewById(R.id.vw_map);
    // Index 0 is the grey "all" button; indices 1 to 3 get their check colour, and the index is
    // the check id that onClick sends.
    btn_chk = new TextView[4];

    btn_chk[0] = (TextView) findViewById(R.id.lbl_CheckAll);
    btn_chk[1] = (TextView) findViewById(R.id.lbl_Check1);
    btn_chk[2] = (TextView) findViewById(R.id.lbl_Check2);
    btn_chk[3] = (TextView) findViewById(R.id.lbl_Check3);

    btn_togglefloor = (TextView) findViewById(R.id.lbl_SelFloor);

    btn_chk[0].setBackgroundColor(0xff888888);
    btn_chk[0].setOnClickListener(this);
    for (int i = 1; i < 4; i++)
    {
      btn_chk[i].setBackgroundColor(CircleCheckColor.getColorVal(i));
      btn_chk[i].setOnClickListener(this);
    }

    btn_togglefloor.setBackgroundColor(0xff888888);
    btn_togglefloor.setOnClickListener(this);
    vw_map.setOnSMVEventListener(this);
  }

  /**
   * Reapplies a saved bitmap position and zoom; the overload without arguments instead resets to
   * the origin at zoom 1 after a map change.
   */
  private void setupScrollMap(final int setx, final int sety, final float setzoom)
  {
    vw_map.setBitmapImg(mapmanager.getMapBitmap());
    vw_map.setHoleTopLeft(setx, sety);
    vw_map.setZoomRatio(setzoom);
  }

  private void setupScrollMap()
  {
    vw_map.setBitmapImg(mapmanager.getMapBitmap());
    vw_map.setHoleTopLeft(0, 0);
    vw_map.setZoomRatio(1.0f);
  }

  private void postSetupScrollMap()
  {
    // Runs on the UI thread, so the map, its place and zoom and the MapManager change only there.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (vw_map != null)
        {
          if( mapmanager != null)
          {
            setupScrollMap();
            vw_map.postInvalidate();
          }
        }
      }
    });

  }

  @Override
  public void onClick(View v)
  {
    // No else here, so after a floor toggle the loop below still runs but matches no check button.
    if (v == btn_togglefloor)
    {
      mapmanager.nextMap();
      postSetupScrollMap();
    }
    // Button i sends the single check id i; button 0 sends 0, which CircleSearchDialog also uses
    // to mean all checks.
    for (int i = 0; i < 4; i++)
    {
      if (v == btn_chk[i])
      {
        Intent intent = new Intent(this, CircleListActivity.class);
        intent.setAction("nu.brivotra.isoflexraditech.m3navigator.CircleListActivity.ACTION_SEARCH");
        // The activity is started in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CLIST_EXTRA_CHECKIDS", new int[]{i});
        intent.putExtra("CLIST_EXTRA_M3EVENTID", m3eventid);
        startActivity(intent);
      }
    }

  }

  public void onFlick(float startx, float starty, int direction)
  {
    // A right flick goes to the next map and a left one to the previous; others are ignored.
    if (direction == FLICK_DIRECTION_RIGHT)
    {
      mapmanager.nextMap();
      postSetupScrollMap();
      // Redraws right away as well; the posted runnable later loads the new bitmap and invalidates
      // again.
      vw_map.invalidate();
    } else if (direction == FLICK_DIRECTION_LEFT)
    {
      mapmanager.prevMap();
      postSetupScrollMap();
      vw_map.invalidate();
    }
  }

  public void onLongClick(float xpos, float ypos)
  {
  }

  public void onShortClick(float xpos, float ypos)
  {
    // A null name means the tap hit no area, so no search is started.
    String name = mapmanager.getAreaIdFromPos(this, xpos, ypos);
    if (name == null) return;
    Intent intent = new Intent(this, CircleListActivity.class);
    intent.setAction("nu.brivotra.isoflexraditech.m3navigator.CircleListActivity.ACTION_SEARCH");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("CLIST_EXTRA_AREACODES", new String[]{name});
    intent.putExtra("CLIST_EXTRA_M3EVENTID", m3eventid);
    startActivity(intent);
  }

  public void onZoomRatioChange(float newratio)
  {
  }

  private void updateEventId(int theid)
  {
    // Choosing the same id does nothing; otherwise the id is stored through EventIdManager, and a
    // new MapManager, title and map bitmap follow it.
    if (m3eventid != theid)
    {
      m3eventid = EventIdManager.updateEventId(this, theid);
      mapmanager = new MapManager(m3eventid);
      setWindowTitle();
      postSetupScrollMap();
      Log.d("m3navi", "eventid changed to " + m3eventid);
    }

  }

  private void selectEventId()
  {
    m_tmp_eventids = EventIdManager.AvailableEventIds();
    // With no list of events no dialog is shown.
    if (m_tmp_eventids == null) return;

    String[] strids = new String[m_tmp_eventids.length];
    for (int i = 0; i < m_tmp_eventids.length; i++)
    {
      strids[i] = String.valueOf(m_tmp_eventids[i]);
    }

    AlertDialog.Builder ab = new AlertDialog.Builder(this);
    ab.setTitle("Select EventID");
    ab.setItems
        (
            strids,
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                // which indexes strids, which was built in the same order as m_tmp_eventids.
                updateEventId(m_tmp_eventids[which]);
                m_tmp_eventids = null;
                dialog.dismiss();
              }
            }
        );
    ab.setNegativeButton("Cancel", null);
    ab.show();
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    // The order values 0 to 3 keep the menu items in the order Search, Select Event, Backup
    // Checks, Backup Database.
    MenuItem item0 = menu.add(Menu.NONE, MENU_ITEM0, Menu.NONE, "Search");
    MenuItem item1 = menu.add(Menu.NONE, MENU_ITEM1, Menu.NONE + 1, "Select Event");
    MenuItem item2 = menu.add(Menu.NONE, MENU_ITEM2, Menu.NONE + 2, "Backup Checks");
    MenuItem item3 = menu.add(Menu.NONE, MENU_ITEM3, Menu.NONE + 3, "Backup Database");
    item0.setIcon(android.R.drawable.ic_menu_search);
    item1.setIcon(android.R.drawable.ic_menu_set_as);
    item2.setIcon(android.R.drawable.ic_menu_save);
    item3.setIcon(android.R.drawable.ic_menu_save);

    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean ret = false;
    switch (item.getItemId())
    {
      case MENU_ITEM0:
        searchCircle();
        ret = true;
        break;
      case MENU_ITEM1:
        selectEventId();
        ret = true;
        break;
      case MENU_ITEM2:
        backupChecks();
        ret = true;
        break;
      case MENU_ITEM3:
        new DBBackUpDialog(this).show();
        ret = true;
        break;

      default:
        // Items not added here fall back to the Activity's own handling.
        ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

  private void searchCircle()
  {
    new CircleSearchDialog(this, m3eventid).show();
  }

  private void backupChecks()
  {
    // Lists the backups saved for the current event, so that one can be loaded or a new one saved.
    File savedir = new File(PathConstants.NthEventSaveDir(m3eventid));
    File[] saveitems = savedir.listFiles
        (
            new FileFilter()
            {
              public boolean accept(File pathname)
              {
                // Matches any file whose name ends in "csv", with or without a dot before it.
                return pathname.isFile() && pathname.getName().endsWith("csv");
              }
            }
        );
    // listFiles returns null when the directory is missing or cannot be read; an empty list still
    // lets the dialog offer Save.
    if (saveitems == null)
    {
      saveitems = new File[0];
    }
    strs_backupChecks = new String[saveitems.length];
    for (int i = 0; i < saveitems.length; i++)
    {
      strs_backupChecks[i] = saveitems[i].getName();
    }

    AlertDialog.Builder ab = new AlertDialog.Builder(this);
    ab.setTitle("Select File to Load or Click Save");
    ab.setPositiveButton
      (
        "Save",
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // Success is judged only by the returned file existing on disk; null counts as
            // failure.
            File result = new UserDataBackup().SaveBackup(m3eventid, null);
            if (result != null && result.exists())
            {
              Toast.makeText(CircleMapActivity.this, "Saved " + result.getName(), Toast.LENGTH_LONG).show();
            }
            else
            {
              Toast.makeText(CircleMapActivity.this, "Backup Failed", Toast.LENGTH_LONG).show();
            }
          }
        }
      );
    ab.setNegativeButton("cancel", null);
    ab.setItems
        (
            strs_backupChecks,
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                String shortname = strs_backupChecks[which];
                // Rebuilds the full path from the same save directory that the list was read from.
                String filename = PathConstants.NthEventSaveDir(m3eventid) + "/" + shortname;
                boolean result = new UserDataBackup().LoadBackup(m3eventid, filename);
                if (result)
                {
                  Toast.makeText(CircleMapActivity.this, "Loaded " + shortname, Toast.LENGTH_LONG).show();
                  // Reloads the map after a successful load; a failed load shows no message.
                  postSetupScrollMap();
                }
                strs_backupChecks = null;
              }
            }
        );

    ab.show();
  }

}
