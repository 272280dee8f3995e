/*
 * Robolectric tests that run the MapDroyd activity against small SMD maps built in a temporary
 * folder, which a symbolic link shows to the app as /sdcard. Each test calls maps() or sdcard()
 * before start(), because the app looks for its maps when it starts. The test then reads the
 * results in three ways: a bitmap drawn by draw(), the navigator's transformation, and the dialogs
 * and intents recorded by the shadows. The fields controller and linked hold the current activity
 * and whether the link exists, so that tearDown can close the activity first and remove the link
 * after it.
 */
package com.galrodor.android.mapdroyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * MapDroyd as Robolectric starts it. The app reads its maps from /sdcard/MapDroyd/data, so /sdcard
 * is a link to a temporary folder while a test runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDroydTest {

  /**
   * RGB values without alpha; assertColor compares them one channel at a time.
   */
  static final int PARK = 0xc8facc, WATER = 0xaad3df, ROAD = 0xffffff;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final Path SDCARD = Paths.get("/sdcard");
  /**
   * Set only after the link exists, so tearDown deletes /sdcard only if this test made it;
   * Files.delete throws when the path is missing.
   */
  boolean linked = false;
  /**
   * Always the activity started last; tests that restart destroy the earlier one themselves, so
   * tearDown only closes the current one.
   */
  ActivityController<MapDroyd> controller;

  void sdcard() throws Exception {
    // createSymbolicLink fails if /sdcard already exists, so every test that makes the link
    // depends on tearDown having removed the previous one.
    Files.createSymbolicLink(SDCARD, tmp.getRoot().toPath());
    linked = true;
  }

  /** An SMD map of one feature: a road from (x0, y0) to (x1, y1), else a rectangle. */
  void smd(String name, String type, double x0, double y0, double x1, double y1) throws Exception {
    // The file goes under MapDroyd/data in the temporary root, which is /sdcard/MapDroyd/data as
    // the app sees it; a name with a slash such as Europe/Germany_Berlin.smd needs the mkdirs for
    // its subfolder.
    File file = new File(tmp.getRoot(), "MapDroyd/data/" + name);
    file.getParentFile().mkdirs();
    SMDBuilder builder = SMDBuilder.createSMDBuilder();
    builder.setFile(file);
    builder.startBuildup();
    // A road is a two-point line; any other type is an area with the corners (x0,y0), (x1,y0),
    // (x1,y1), (x0,y1), so the water from (0,40) to (30,60) covers longitudes 0 to 30.
    DoubleGeometryShape shape = new DoubleGeometryShape();
    if (type.equals("road")) {
      shape.newLine(x0, y0);
      shape.addLinearCurve(x1, y1);
    } else {
      shape.newArea(x0, y0);
      shape.addLinearCurve(x1, y0);
      shape.addLinearCurve(x1, y1);
      shape.addLinearCurve(x0, y1);
    }
    builder.addFeature(new Feature(-1, type, shape, new ArrayPropertySet()));
    // The file is written only here, after startBuildup and every addFeature.
    builder.finishBuildup(null);
  }

  /** The sea, the land and in a subfolder a road through Berlin. */
  void maps() throws Exception {
    sdcard();
    // These three files produce the loaders that the first test expects: Base, Shoreline and
    // SMDFiles.
    smd("World_Overview.smd", "water", 0, 40, 30, 60);
    smd("World_Shoreline.smd", "park", 13, 52, 14, 53);
    // The road runs from 13.38,52.499 to 13.42,52.501, so it passes through 13.4,52.5, the point
    // the tests centre on.
    smd("Europe/Germany_Berlin.smd", "road", 13.38, 52.499, 13.42, 52.501);
  }

  @After
  public void tearDown() throws Exception {
    // The activity closes in lifecycle order before the link goes, so it is no longer using files
    // under /sdcard when the link is deleted.
    if (controller != null) controller.pause().stop().destroy();
    if (linked) Files.delete(SDCARD);
  }

  MapDroyd start() {
    return start(null);
  }

  MapDroyd start(Intent intent) {
    // setup takes the activity through create, start and resume; the idle afterwards runs work the
    // start posted, such as the dialogs that later tests read.
    controller = Robolectric.buildActivity(MapDroyd.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  /** The map view drawn once the loads it asked for are done. */
  Bitmap draw(MapDroyd app) throws Exception {
    // Loads run on the feature database's worker thread. Waiting for it and then idling the main
    // looper lets the results posted back reach the view before it draws.
    app.getMapComponent().getFeatureDatabase().getWorkerThread().waitForIdle();
    shadowOf(Looper.getMainLooper()).idle();
    View view = app.findViewById(R.id.view_map);
    // The bitmap matches the laid-out view, so pixel coordinates from mapToScreen address it
    // directly.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    app.getMapComponent().requestMapUpdate();
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** The pixel's colour in RGB within the precision of the map buffer (RGB 565). */
  static void assertColor(int expected, Bitmap bitmap, double x, double y) {
    // Fractional coordinates are truncated, so a point mapped by mapToScreen is read at the pixel
    // that contains it.
    int actual = bitmap.getPixel((int) x, (int) y);
    // Shifts 0, 8 and 16 check blue, green and red, each within 8. RGB 565 drops 3 bits of red and
    // blue (an error of up to 7) and 2 of green. Alpha is never compared, and the message shows
    // the actual pixel in hex.
    for (int shift = 0; shift < 24; shift += 8)
      assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 8);
  }

  /** Presses OK in the latest dialog. */
  static void ok() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs what the click posted before the caller inspects the result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  String latestMessage() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Works only for the latest dialog, and only if that dialog was given a message.
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  /** A touch event of one pointer, or of two for four coordinates. */
  static void touch(View view, int action, float... xy) {
    // Two values per pointer; an odd final value is ignored. Four values make pointers 0 and 1.
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Down and event times, meta state, button state, device, edge flags, source and flags are all
    // 0, and both precisions are 1. The event is dispatched at once.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  static List<String> loaderNames(MapDroyd app) {
    List<String> names = new ArrayList<String>();
    ObjectEnumeration loaders = app.getMapComponent().getFeatureDatabase().getFeatureLoaderNames();
    for (Object name = loaders.nextObject(); name != null; name = loaders.nextObject()) names.add((String) name);
    Collections.sort(names);
    return names;
  }

  /**
   * The qualifier gives a 320dp-wide phone screen, which the button width check depends on.
   */
  @Test
  @Config(qualifiers = "w320dp-h480dp")
  public void mapShowsTheMapsAndMoves() throws Exception {
    maps();
    MapDroyd app = start();
    assertEquals(List.of("Base", "SMDFiles", "Shoreline"), loaderNames(app));

    // the overview shows the base map only, the detail the shoreline and the other maps
    Bitmap map = draw(app);
    // The centre pixel. At the start the view shows the overview, where the centre lies inside the
    // water rectangle.
    int x = map.getWidth() / 2, y = map.getHeight() / 2;
    assertColor(WATER, map, x, y);
    // At 13.4,52.5 with size 0.2 the centre is on the road, and the corner pixel (5,5) falls in
    // the park rectangle from 13,52 to 14,53.
    app.recenterMap(13.4, 52.5, 0.2);
    map = draw(app);
    assertColor(ROAD, map, x, y);
    assertColor(PARK, map, 5, 5);

    // all five buttons fit a phone's width, each wide enough to press
    float dp = app.getResources().getDisplayMetrics().density;
    // Five buttons of at least 48dp need 240dp of the 320dp width.
    for (int id : new int[] {R.id.map_zoom_out, R.id.map_rotate_left, R.id.map_north, R.id.map_rotate_right, R.id.map_zoom_in})
      assertTrue(app.findViewById(id).getWidth() >= 48 * dp);
    MapNavigator navigator = app.getMapNavigator();
    // With animation off, each click sets the transformation at once, so the assertions after it
    // read the final value.
    navigator.enableAnimation(false);
    app.findViewById(R.id.map_zoom_in).performClick();
    // Zoom in halves the size (0.2 to 0.1) and zoom out doubles it back. Each rotate step is π/4,
    // and north resets the rotation to 0.
    assertEquals(0.1, navigator.getTransformation().getSize(), 1e-9);
    app.findViewById(R.id.map_zoom_out).performClick();
    assertEquals(0.2, navigator.getTransformation().getSize(), 1e-9);
    app.findViewById(R.id.map_rotate_left).performClick();
    assertEquals(Math.PI / 4, navigator.getTransformation().getRotation(), 1e-9);
    app.findViewById(R.id.map_north).performClick();
    assertEquals(0, navigator.getTransformation().getRotation(), 1e-9);
    app.findViewById(R.id.map_rotate_right).performClick();
    assertEquals(-Math.PI / 4, navigator.getTransformation().getRotation(), 1e-9);

    View view = app.findViewById(R.id.view_map);
    // Up moves the centre north, so y grows past 52.5.
    view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
    DoublePoint p = navigator.getTransformation().getPosition();
    assertTrue(p.y > 52.5);
    // Dragging 100 px to the right moves the centre west, so x must drop by more than 0.01.
    touch(view, MotionEvent.ACTION_DOWN, 100, 100);
    touch(view, MotionEvent.ACTION_MOVE, 200, 100);
    touch(view, MotionEvent.ACTION_UP, 200, 100);
    assertTrue(navigator.getTransformation().getPosition().x < p.x - 0.01);

    touch(view, MotionEvent.ACTION_DOWN, 150, 200);
    // The pointer index 1 is shifted into the action. The pointers start 20 px apart and end 100
    // px apart, a fivefold spread, so the size goes from 0.2 to 0.2/5 = 0.04.
    touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 170, 200);
    touch(view, MotionEvent.ACTION_MOVE, 110, 200, 210, 200);
    touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
    touch(view, MotionEvent.ACTION_UP, 110, 200);
    assertEquals(0.2 / 5, navigator.getTransformation().getSize(), 1e-3);

    // a restart shows the same view
    DrawPointTransformation before = navigator.getTransformation();
    // The activity is destroyed and a new one started; the position, size and rotation must
    // survive the restart.
    controller.pause().stop().destroy();
    DrawPointTransformation after = start().getMapNavigator().getTransformation();
    assertEquals(before.getPosition().x, after.getPosition().x, 1e-4);
    assertEquals(before.getPosition().y, after.getPosition().y, 1e-4);
    assertEquals(before.getSize(), after.getSize(), 1e-6);
    assertEquals(before.getRotation(), after.getRotation(), 1e-6);
  }

  @Test
  public void optionsMenu() throws Exception {
    maps();
    MapDroyd app = start();
    ShadowActivity shadow = shadowOf(app);
    MapNavigator navigator = app.getMapNavigator();
    navigator.enableAnimation(false);

    app.recenterMap(13.4, 52.5, 0.2);
    shadow.clickMenuItem(R.id.options_show_all);
    // The maps span longitudes 0 to 30, so showing all of them centres on x = 15.
    assertEquals(15, navigator.getTransformation().getPosition().x, 1e-6);

    shadow.clickMenuItem(R.id.options_about);
    TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.infoText);
    assertEquals(app.getString(R.string.options_info_text), about.getText().toString());

    // the problem report mails the maps and the crash the crash listener kept
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crashed"));
    shadow.clickMenuItem(R.id.options_problem);
    ok();
    // The started activity carries the mail as its EXTRA_INTENT, and the mail body is in that
    // intent's EXTRA_TEXT.
    String mail = ((Intent) shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(mail.contains("World_Overview.smd"));
    assertTrue(mail.contains("IllegalStateException: crashed"));

    // my location needs a location provider; it follows the locations fed to it and turns the
    // map to their bearing, until the map is touched
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // With GPS and network both off, my location only shows the no-GPS message.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadow.clickMenuItem(R.id.options_my_location);
    assertEquals(app.getString(R.string.alert_no_gps_text), latestMessage());
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // Recentering far from the fed location means the later position check can only pass if the
    // map follows the location.
    app.recenterMap(5, 45, 0.2);
    shadow.clickMenuItem(R.id.options_my_location);
    // The north button is hidden while the map follows the location.
    assertEquals(View.INVISIBLE, app.findViewById(R.id.map_north).getVisibility());
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLongitude(13.45);
    location.setLatitude(52.52);
    // A bearing of 90 (east) must give a rotation of −π/2.
    location.setBearing(90);
    shadowOf(manager).simulateLocation(location);
    // Idling delivers the simulated location to the app's listener.
    shadowOf(Looper.getMainLooper()).idle();
    DrawPointTransformation tracked = navigator.getTransformation();
    assertEquals(13.45, tracked.getPosition().x, 0.05);
    assertEquals(52.52, tracked.getPosition().y, 0.05);
    assertEquals(-Math.PI / 2, tracked.getRotation(), 1e-6);
    // A touch stops the following, so the north button shows again.
    touch(app.findViewById(R.id.view_map), MotionEvent.ACTION_DOWN, 100, 100);
    assertEquals(View.VISIBLE, app.findViewById(R.id.map_north).getVisibility());

    // settings: with the other control scheme a drag zooms into its rectangle
    shadow.clickMenuItem(R.id.options_settings);
    Intent settings = shadow.getNextStartedActivity();
    // The map activity is paused while the preferences activity runs; on resume it picks up
    // control scheme "2".
    controller.pause();
    EditPreferences editor = Robolectric.buildActivity(EditPreferences.class, settings).setup().get();
    ((ListPreference) editor.findPreference("control.scheme")).setValue("2");
    controller.resume();
    // Animation is switched off again here, so the drag below changes the size at once.
    navigator.enableAnimation(false); // following the location turned it on again
    double size = navigator.getTransformation().getSize();
    View view = app.findViewById(R.id.view_map);
    touch(view, MotionEvent.ACTION_DOWN, 100, 100);
    touch(view, MotionEvent.ACTION_MOVE, 200, 200);
    touch(view, MotionEvent.ACTION_UP, 200, 200);
    // Dragging a 100×100 px rectangle in this scheme must more than halve the size.
    assertTrue(navigator.getTransformation().getSize() < size / 2);
  }

  @Test
  public void missingSdCardAndMapsGiveTheirDialogs() throws Exception {
    // Without the link there is no /sdcard, so the first dialog reports a missing card, and OK
    // finishes the activity.
    MapDroyd app = start();
    assertEquals(app.getString(R.string.no_sdcard_found), latestMessage());
    ok();
    assertTrue(app.isFinishing());
    controller.pause().stop().destroy();

    sdcard();
    // An empty data folder gives the no-maps dialog, and its OK starts ManageMapsActivity.
    new File(tmp.getRoot(), "MapDroyd/data").mkdirs();
    app = start();
    assertEquals(app.getString(R.string.no_maps_found), latestMessage());
    ok();
    assertEquals(ManageMapsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  /** Asserts that the overlay layer and one overlay loader are there and that the overlay is drawn. */
  void assertOverlay(MapDroyd app) throws Exception {
    app.recenterMap(13.4, 52.5, 0.2);
    // There must be exactly one TrafficLoader holding exactly one feature. This is what shows that
    // the repeated starts, the recreate and the reload never add the overlay twice.
    assertTrue(app.getMapRenderable().getMapLayer("MapDroydOverlay") != null);
    assertEquals(1, Collections.frequency(loaderNames(app), "TrafficLoader"));
    assertEquals(1, app.getMapComponent().getFeatureDatabase().getFeatureLoader("TrafficLoader").getSize());
    // 13.39,52.5 lies on the jam line from 13.389,52.4 to 13.391,52.6. mapToScreen turns it into
    // pixel coordinates in place, where the style's fill colour 255 0 0 must show.
    DoublePoint line = new DoublePoint(13.39, 52.5);
    app.getMapComponent().mapToScreen(line);
    assertColor(0xff0000, draw(app), line.x, line.y);
  }

  @Test
  public void overlayExtrasAddTheirLayerAndFeatures() throws Exception {
    maps();
    Intent overlay = new Intent()
        .putExtra(MapDroyd.PARAM_OVERLAY_STYLE, "type \"line\" features { type \"traffic\" } fillColor \"255 0 0\" widthFunction \"1,6 100000,6\"")
        .putExtra(MapDroyd.PARAM_OVERLAY_DATA, "jam { type \"traffic\" geometry \"2:13.389,52.4 5:13.391,52.6\" speed \"5\" }");
    MapDroyd app = start();
    // The first activity gets the extras through newIntent while it is already running; the second
    // gets them from the intent it starts with.
    controller.newIntent(overlay);
    assertOverlay(app);
    controller.pause().stop().destroy();

    // a fresh start handles them once, also when the dialog about leftover files shows and the
    // screen turns before it is closed
    assertOverlay(start(overlay));
    controller.pause().stop().destroy();
    // A file in MapDroyd outside data makes the app show the dialog about leftover files.
    new File(tmp.getRoot(), "MapDroyd/old.txt").createNewFile();
    start(overlay);
    // Recreating before OK stands in for a screen turn while the dialog is open; the overlay must
    // still be there exactly once.
    controller.recreate();
    assertTrue(latestMessage().startsWith("/sdcard/MapDroyd holds 1 files"));
    ok();
    assertOverlay(controller.get());

    // back from the map manager the maps are read again, and the overlay stays
    shadowOf(controller.get()).clickMenuItem(R.id.options_map_manager);
    // Returning RESULT_OK from the map manager makes the maps load again.
    shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
    assertOverlay(controller.get());
  }
}
