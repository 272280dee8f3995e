/*
 * Runs the map manager activity in Robolectric against a local MapFileServer, which serves files
 * from a temporary folder; its URLs are passed as system properties. setUp links /sdcard to
 * another temporary folder, so it fails if /sdcard already exists, and tearDown removes the link.
 * The helpers share state: label and tap read list, and next records the dialog it returns in
 * shown, which press clicks and the next call of next skips. selectAndUpdate selects maps, runs an
 * update that deletes an unselected map and resumes a partial download, then checks the
 * download-via-PC page and the server error message.
 */
package com.galrodor.android.filemgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.galrodor.android.mapdroyd.ManageMapsActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import mapserver.MapFileServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map manager as Robolectric starts it, against the map server stand-in. The app keeps its maps
 * in /sdcard/MapDroyd, so /sdcard is a link to a temporary folder while a test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageFilesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final Path SDCARD = Paths.get("/sdcard");
  File server, data;
  MapFileServer stub;
  ActivityController<ManageMapsActivity> controller;
  ListView list;
  Dialog shown;

  @Before
  public void setUp() throws Exception {
    // A link rather than a folder, so deleting it in tearDown leaves the target for the
    // TemporaryFolder rule to remove.
    Files.createSymbolicLink(SDCARD, tmp.newFolder("sdcard").toPath());
    server = tmp.newFolder("server");
    // A path through the link, so files land in the temporary folder.
    data = new File("/sdcard/MapDroyd/data");
    stub = new MapFileServer(server, 0);
    System.setProperty("mapdroyd.fileURL", stub.getURL());
    System.setProperty("mapdroyd.offlineURL", stub.getURL() + "/maps.zip");
  }

  @After
  public void tearDown() throws Exception {
    // controller is null when the test failed before building the activity.
    if (controller != null) controller.pause().stop().destroy();
    stub.stop();
    // Removes only the link; the temporary folder is left to the rule.
    Files.delete(SDCARD);
  }

  static byte[] write(File file, int size) throws Exception {
    byte[] bytes = new byte[size];
    // Seeded with the size, so content depends only on size and the expected bytes are known.
    new Random(size).nextBytes(bytes);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    return bytes;
  }

  String label(int row) {
    // Builds a fresh row view for the given position and reads its R.id.text label.
    return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.text)).getText().toString();
  }

  /** Taps the row with this label (the header is row 0). */
  void tap(String label) {
    for (int row = 0; row < list.getAdapter().getCount(); row++) {
      if (label(row).equals(label)) {
        // Position and id are both the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return;
      }
    }
    throw new AssertionError("no row " + label);
  }

  /** The message of the next question or result the update shows, once the task waits for it. */
  String next() throws Exception {
    // Polls up to 1000 times, idling the main looper so dialogs posted by the background task get
    // shown.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      // Skips the dialog already returned and progress dialogs, which carry no question.
      if (dialog != shown && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
        shown = dialog;
        Thread.sleep(100);
        return shadowOf((AlertDialog) dialog).getMessage().toString();
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no dialog");
  }

  void press(int button) {
    ((AlertDialog) shown).getButton(button).performClick();
    // Idling runs the click's handlers before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void selectAndUpdate() throws Exception {
    byte[] overview = write(new File(server, "World_Overview.smd"), 100);
    byte[] shoreline = write(new File(server, "World_Shoreline.smd"), 3000);
    byte[] kenya = write(new File(server, "Africa_EasternAfrica_Kenya.smd"), 50);
    // A map on the device but not on the server; the update asks to delete its 10 bytes.
    write(new File(data, "Old.smd"), 10);
    // a broken download of the shoreline: 1000 bytes, zeros here, so that the result shows the resume
    new File("/sdcard/MapDroyd/tmp").mkdirs();
    Files.write(Paths.get("/sdcard/MapDroyd/tmp/World_Shoreline.smd"), new byte[1000]);
    // The resumed download keeps the partial file's first 1000 bytes, all zero, and takes bytes
    // 1000 to 2999 from the server, so those zeros are expected.
    Arrays.fill(shoreline, 0, 1000, (byte) 0);

    controller = Robolectric.buildActivity(ManageMapsActivity.class).setup();
    ManageMapsActivity activity = controller.get();
    // The list is the first child of the activity's content view.
    list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("World", label(0));
    assertEquals("Africa", label(1));
    // Selects the shoreline map; Africa and Eastern Africa open sub lists, Kenya is selected, and
    // tapping a header (row 0) goes back up.
    tap("Detailed shoreline");
    tap("Africa");
    tap("Eastern Africa");
    assertEquals("Eastern Africa", label(0));
    tap("Kenya");
    tap("Eastern Africa");
    tap("Africa");
    assertEquals("World", label(0));

    shadowOf(activity).clickMenuItem(R.id.update_maps);
    assertTrue(next().startsWith("Delete 10 bytes of maps"));
    // Confirms deleting Old.smd.
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(activity.getString(R.string.ask_for_download_via_pc, "3 KB", "/sdcard/MapDroyd/data"), next());
    // The positive button downloads on the device rather than via PC.
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(activity.getString(R.string.update_successful), next());
    press(AlertDialog.BUTTON_POSITIVE);
    assertArrayEquals(overview, Files.readAllBytes(new File(data, "World_Overview.smd").toPath()));
    assertArrayEquals(shoreline, Files.readAllBytes(new File(data, "World_Shoreline.smd").toPath()));
    assertArrayEquals(kenya, Files.readAllBytes(new File(data, "Africa_EasternAfrica_Kenya.smd").toPath()));
    assertFalse(new File(data, "Old.smd").exists());

    // a new version on the server, to be got via PC
    write(new File(server, "World_Overview.smd"), 200);
    shadowOf(activity).clickMenuItem(R.id.update_maps);
    next();
    // The neutral button chooses the download via PC, which writes an HTML page instead of
    // downloading.
    press(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(activity.getString(R.string.via_pc_written, "MapDroyd-downloads.html"), next());
    press(AlertDialog.BUTTON_POSITIVE);
    // The page is written to the external storage directory, which the link places in the
    // temporary folder.
    String page = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "MapDroyd-downloads.html").toPath()));
    assertTrue(page.contains("MapDroyd/data") && page.contains(stub.getURL() + "/maps.zip"));

    // With the server stopped, the update can only report a server error.
    stub.stop();
    shadowOf(activity).clickMenuItem(R.id.update_maps);
    assertEquals(activity.getString(R.string.update_error_server), next());
  }
}
