/*
 * Opens the Search dialog from the map screen's menu, fills its fields and colour buttons, and
 * checks the search intent that OK starts and the rows it lists. A colour button's index is the
 * check id it sends, and index 0 stands for any check. Cancel must close the dialog without
 * starting anything.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleSearchDialogTest
{
  @Test
  public void okOpensTheListWithTheGivenFilters() throws Exception
  {
    EventFolder.make(26);
    CircleMapActivity map = Robolectric.buildActivity(CircleMapActivity.class).setup().get();
    EventFolder.menu(map, "Search");
    Dialog dlg = ShadowDialog.getLatestDialog();
    ((EditText) dlg.findViewById(R.id.edt_searchdlg_areacode)).setText(" A  B");
    ((EditText) dlg.findViewById(R.id.edt_searchdlg_genretag)).setText("manga music");
    ViewGroup colors = (ViewGroup) dlg.findViewById(R.id.layout_searchdlg_colorbuttons);
    // Buttons 1 and 2 select check ids 1 and 2. Button 4 is clicked twice, so it ends up
    // unselected and is not sent.
    colors.getChildAt(1).performClick();
    colors.getChildAt(2).performClick();
    colors.getChildAt(4).performClick();
    colors.getChildAt(4).performClick();
    dlg.findViewById(R.id.btn_searchdlg_ok).performClick();

    Intent intent = shadowOf(map).getNextStartedActivity();
    // Leading, trailing and doubled spaces are dropped when the area field is split.
    assertArrayEquals(new String[]{"A", "B"}, intent.getStringArrayExtra(CircleListActivity.CLIST_EXTRA_AREACODES));
    assertArrayEquals(new int[]{1, 2}, intent.getIntArrayExtra(CircleListActivity.CLIST_EXTRA_CHECKIDS));
    assertArrayEquals(new String[]{"manga", "music"}, intent.getStringArrayExtra(CircleListActivity.CLIST_EXTRA_TAGSTRINGS));
    // An empty keyword field sends no keyword extra at all, not an empty array.
    assertNull(intent.getStringArrayExtra(CircleListActivity.CLIST_EXTRA_KEYWORDS));
    assertEquals(26, intent.getIntExtra(CircleListActivity.CLIST_EXTRA_M3EVENTID, 0));
    // Only A01 is in area A or B, has check 1 or 2, and has tag manga or music. A02 has no check
    // and B01 no genre.
    assertEquals("[[A01]Alpha]", EventFolder.rows(Robolectric.buildActivity(CircleListActivity.class, intent).setup().get()).toString());
    assertFalse(dlg.isShowing());
  }

  @Test
  public void firstColourMeansAnyCheckAndCancelCloses() throws Exception
  {
    EventFolder.make(26);
    CircleMapActivity map = Robolectric.buildActivity(CircleMapActivity.class).setup().get();
    EventFolder.menu(map, "Search");
    Dialog dlg = ShadowDialog.getLatestDialog();
    ((ViewGroup) dlg.findViewById(R.id.layout_searchdlg_colorbuttons)).getChildAt(0).performClick();
    ((ViewGroup) dlg.findViewById(R.id.layout_searchdlg_colorbuttons)).getChildAt(3).performClick();
    dlg.findViewById(R.id.btn_searchdlg_ok).performClick();
    Intent intent = shadowOf(map).getNextStartedActivity();
    // Only {0} is sent, so picking the first colour outweighs the later pick of 3.
    assertArrayEquals(new int[]{0}, intent.getIntArrayExtra(CircleListActivity.CLIST_EXTRA_CHECKIDS));
    // An empty area field sends no area extra.
    assertNull(intent.getStringArrayExtra(CircleListActivity.CLIST_EXTRA_AREACODES));

    EventFolder.menu(map, "Search");
    dlg = ShadowDialog.getLatestDialog();
    dlg.findViewById(R.id.btn_searchdlg_cancel).performClick();
    assertFalse(dlg.isShowing());
    assertNull(shadowOf(map).getNextStartedActivity());
  }
}
