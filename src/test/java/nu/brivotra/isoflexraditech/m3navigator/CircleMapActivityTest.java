/*
 * Drives the map screen with Robolectric and judges what it draws by sampling map-view pixels
 * through EventFolder.pixel, sorted into rough colour kinds by kind. In the fixture, map 0 is a
 * white image and map 1 a grey one, with A01 and A02 on map 0 and B01 on map 1. A colour at a
 * known spot therefore tells which map is showing and which check colour a circle has. The tests
 * cover the start-up title and map, floor changes by label and flick, check labels and area taps
 * that open the list, pan and zoom across pause and resume, event choice, and saving and restoring
 * checks.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleMapActivityTest
{
  /**
   * The kinds that kind() returns. -1 means none of them.
   */
  private static final int RED = 0, BLUE = 1, GREEN = 2, WHITE = 3, GREY = 4, BLACK = 5;

  /**
   * Kept so a test can pause and resume the same activity. Calling start() again builds a fresh
   * activity over the same files.
   */
  private ActivityController<CircleMapActivity> controller;
  private CircleMapActivity act;
  private View map;

  private void start()
  {
    controller = Robolectric.buildActivity(CircleMapActivity.class).setup();
    act = controller.get();
    map = act.findViewById(R.id.vw_map);
  }

  /**
   * Red, blue and green use loose thresholds: 0xffe01010 counts as RED, since red 224 > 200 and
   * green and blue 16 < 100. White, grey and black need exact channels, grey being 0xc0 each as in
   * map_1.png, and alpha is never looked at.
   */
  private static int kind(int c)
  {
    int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
    if (r > 200 && g < 100 && b < 100) return RED;
    if (b > 150 && r < 100 && g < 100) return BLUE;
    if (g > 150 && r < 100 && b < 100) return GREEN;
    if (r == 255 && g == 255 && b == 255) return WHITE;
    if (r == 0xc0 && g == 0xc0 && b == 0xc0) return GREY;
    return r + g + b == 0 ? BLACK : -1;
  }

  /** The map shows that kind at (x, y) as soon as the step that changed it returns. */
  private void expect(int x, int y, int kind)
  {
    assertEquals(kind, kind(EventFolder.pixel(map, x, y)));
  }

  private void touch(int action, float x, float y)
  {
    // Down time and event time are the same, so each event stands alone with no hold.
    long now = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** Drags, and gives what the map shows at (px, py) before the finger lifts. */
  private int drag(float x0, float y0, float x1, float y1, int px, int py)
  {
    touch(MotionEvent.ACTION_DOWN, x0, y0);
    touch(MotionEvent.ACTION_MOVE, x1, y1);
    int shown = EventFolder.pixel(map, px, py);
    touch(MotionEvent.ACTION_UP, x1, y1);
    return shown;
  }

  @Test
  public void startDrawsTheNewestEventsFirstMapWithItsChecks() throws Exception
  {
    EventFolder.make(26);
    start();
    assertEquals("MapView:26th -M3Navi-", act.getTitle().toString());
    // A01 lies at 10..50 on map 0 and has check 1, which reads as RED.
    expect(30, 30, RED);
    // (80, 30) is inside A02's box (60..100), and A02 has no check, so the white map shows
    // through.
    expect(80, 30, WHITE);
    expect(300, 300, WHITE);
  }

  @Test
  public void startWithoutEventSaysNoMap() throws Exception
  {
    start();
    // With no event folder the title has no event number.
    assertEquals("MapView: -M3Navi-", act.getTitle().toString());
    expect(300, 300, BLACK);
    int lit = 0;
    // Counts pure-white pixels along row 25 from x 10 to 199. At least one must be lit, so some
    // white text is drawn on the black view.
    for (int x = 10; x < 200; x++) lit += EventFolder.pixel(map, x, 25) == Color.WHITE ? 1 : 0;
    assertTrue(lit > 0);
    // The folder now exists but its map file is not a PNG. The event is found, yet the centre
    // stays black.
    EventFolder.write(PathConstants.NthEventMapsDir(26) + "/map_0.png", "not an image");
    start();
    assertEquals("MapView:26th -M3Navi-", act.getTitle().toString());
    expect(300, 300, BLACK);
  }

  @Test
  public void floorLabelAndFlicksTurnTheMaps() throws Exception
  {
    EventFolder.make(26);
    start();
    act.findViewById(R.id.lbl_SelFloor).performClick();
    // The label switches to map 1, where B01 with check 2 reads as BLUE on the grey background.
    expect(30, 30, BLUE);
    expect(300, 300, GREY);
    // 20 px above the bottom edge of the view.
    int bottom = map.getHeight() - 20;
    // A 150 px flick from right to left near the bottom. While the finger is down, the pixel 10 px
    // lower at x 200 is mostly blue.
    int bar = drag(300, bottom, 150, bottom, 200, bottom + 10);
    assertTrue(Color.blue(bar) > Color.red(bar) + 50);
    expect(30, 30, RED);
    // Flicking the other way turns back to map 1.
    drag(150, bottom, 300, bottom, 0, 0);
    expect(30, 30, BLUE);
    // A 50 px move is too short to turn the map.
    drag(300, bottom, 250, bottom, 0, 0);
    expect(30, 30, BLUE);
  }

  /**
   * Clicks a label and returns the intent that the click started, or null if none.
   */
  private Intent clickedList(int label)
  {
    act.findViewById(label).performClick();
    return shadowOf(act).getNextStartedActivity();
  }

  @Test
  public void checkLabelsOpenTheListOfThatCheck() throws Exception
  {
    EventFolder.make(26);
    start();
    Intent one = clickedList(R.id.lbl_Check1);
    assertArrayEquals(new int[]{1}, one.getIntArrayExtra(CircleListActivity.CLIST_EXTRA_CHECKIDS));
    assertEquals(26, one.getIntExtra(CircleListActivity.CLIST_EXTRA_M3EVENTID, 0));
    assertEquals(Arrays.asList("[A01]Alpha"), EventFolder.rows(Robolectric.buildActivity(CircleListActivity.class, one).setup().get()));
    // The all-checks label lists every circle with any check: A01 and B01.
    Intent all = clickedList(R.id.lbl_CheckAll);
    assertEquals(Arrays.asList("[A01]Alpha", "[B01]Gamma"), EventFolder.rows(Robolectric.buildActivity(CircleListActivity.class, all).setup().get()));
    // No circle has check 3, so that list is empty.
    assertEquals(0, EventFolder.rows(Robolectric.buildActivity(CircleListActivity.class, clickedList(R.id.lbl_Check3)).setup().get()).size());
  }

  @Test
  public void tapOnAnAreaListsItsCircles() throws Exception
  {
    EventFolder.make(26);
    start();
    // (150, 50) is inside area A's box (0, 0)-(200, 100) on map 0.
    touch(MotionEvent.ACTION_DOWN, 150, 50);
    touch(MotionEvent.ACTION_UP, 150, 50);
    Intent intent = shadowOf(act).getNextStartedActivity();
    assertArrayEquals(new String[]{"A"}, intent.getStringArrayExtra(CircleListActivity.CLIST_EXTRA_AREACODES));
    assertEquals(Arrays.asList("[A01]Alpha", "[A02]Beta"), EventFolder.rows(Robolectric.buildActivity(CircleListActivity.class, intent).setup().get()));
    // (150, 300) is outside every area, so no list starts.
    touch(MotionEvent.ACTION_DOWN, 150, 300);
    touch(MotionEvent.ACTION_UP, 150, 300);
    assertNull(shadowOf(act).getNextStartedActivity());
    // A touch held for 1000 ms does not count as a tap, so no list starts.
    long held = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(held, held, MotionEvent.ACTION_DOWN, 150, 50, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(held, held + 1000, MotionEvent.ACTION_UP, 150, 50, 0));
    assertNull(shadowOf(act).getNextStartedActivity());
  }

  @Test
  public void panAndZoomSurvivePauseAndResume() throws Exception
  {
    EventFolder.make(26);
    start();
    act.findViewById(R.id.lbl_SelFloor).performClick();
    expect(30, 30, BLUE);
    expect(40, 30, BLUE);
    // A 20 px diagonal drag pans the map. (40, 30) now shows the grey beyond B01's box, while (20,
    // 20) still falls inside it.
    drag(300, 300, 280, 280, 0, 0);
    expect(40, 30, GREY);
    expect(20, 20, BLUE);
    // A vertical drag down the left side. While held, the pixel at (30, 200) is mostly red.
    int bar = drag(50, 150, 50, 350, 30, 200);
    assertTrue(Color.red(bar) > Color.blue(bar) + 50);
    int edge = map.getWidth() - 5;
    // After the drag, the right edge lies past the map and shows black, while B01 still covers (8,
    // 8).
    expect(edge, 10, BLACK);
    expect(8, 8, BLUE);
    // Both samples must match after pause and resume, so pan and zoom are kept.
    controller.pause().resume();
    expect(edge, 10, BLACK);
    expect(8, 8, BLUE);
  }

  @Test
  public void searchMenuOpensTheSearchDialog() throws Exception
  {
    EventFolder.make(26);
    start();
    EventFolder.menu(act, "Search");
    assertTrue(ShadowDialog.getLatestDialog() instanceof CircleSearchDialog);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void selectEventSwitchesAndIsKept() throws Exception
  {
    EventFolder.make(26);
    EventFolder.make(27);
    // Only event 27 has A01 on check 3. Reloading just the check table leaves the rest of that
    // event as made.
    EventFolder.write(PathConstants.NthEventLoadDir(27) + "/CircleCheck.csv", "A01,3\n");
    M3DataBaseBackup.ReloadDatabase(27, M3DataBaseBackup.TARGET_CIRCLECHECK);
    start();
    // Event 27 is the newest, and start-up opens it.
    assertEquals("MapView:27th -M3Navi-", act.getTitle().toString());
    // Check 3 reads as GREEN.
    expect(30, 30, GREEN);
    EventFolder.menu(act, "Select Event");
    ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    // Events are listed newest first, so item 1 is event 26.
    assertEquals("[27, 26]", Arrays.toString(dialog.getItems()));
    dialog.clickOnItem(1);
    assertEquals("MapView:26th -M3Navi-", act.getTitle().toString());
    expect(30, 30, RED);
    // A new activity opens event 26, so the choice is kept across starts.
    start();
    assertEquals("MapView:26th -M3Navi-", act.getTitle().toString());
  }

  @Test
  public void backupChecksSavesAndRestores() throws Exception
  {
    File top = EventFolder.make(26);
    start();
    // Event 26 has no dbsave folder yet, and confirming the backup reports failure.
    EventFolder.menu(act, "Backup Checks");
    EventFolder.press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Backup Failed", ShadowToast.getTextOfLatestToast());

    File savedir = new File(top, "dbsave");
    savedir.mkdirs();
    EventFolder.menu(act, "Backup Checks");
    EventFolder.press(AlertDialog.BUTTON_POSITIVE);
    // The only file is the one just saved.
    File[] saved = savedir.listFiles();
    assertEquals("Saved " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
    String text = new String(Files.readAllBytes(saved[0].toPath()));
    // Each check is saved as a line of the form "circlecheck,id,value".
    assertTrue(text.contains("circlecheck,A01,1\n") && text.contains("circlecheck,B01,2\n"));
    // The user comment keeps its comma, and its line break is written as a backslash-n.
    assertTrue(text.contains("usercomment,A02,tea, cake\\nand more\n"));

    EventFolder.write(savedir + "/0_other.csv", "circlecheck,A02,3\n");
    // With files in dbsave, the menu now offers a list of them to load.
    EventFolder.menu(act, "Backup Checks");
    ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    // Picks the item by name, so the test does not depend on the order of the list.
    int pick = Arrays.asList(dialog.getItems()).indexOf("0_other.csv");
    dialog.clickOnItem(pick);
    assertEquals("Loaded 0_other.csv", ShadowToast.getTextOfLatestToast());
    // A02 at (70, 30) now has check 3 and shows GREEN, while A01 shows white. The loaded file
    // replaced the checks rather than adding to them.
    expect(70, 30, GREEN);
    expect(30, 30, WHITE);
  }
}
