/*
 * Drives the donation flow in Robolectric against a local DonationServer, whose URL is passed
 * through the donation.url system property. setUp starts the server with two hall-of-fame rows
 * before each test, and tearDown stops it. The test starts the payment screen with the extras from
 * start, checks the amount buttons, opens the hall of fame and waits for its list to load. It then
 * makes two payments through pay: the first fails; after payNext the second, on a new activity,
 * succeeds and stores APP_START_COUNT_DISABLE.
 */
package com.galrodor.android.donation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.galrodor.android.donation.paypal.PayPalActivity;
import com.galrodor.android.filemgr.R;
import donation.DonationServer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The donation screens as Robolectric starts them, against the donation service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DonationTest {
  DonationServer stub;

  @Before
  public void setUp() throws Exception {
    // Rows are name,amount,country; the first is the one checked as rank 1 in donate.
    stub = new DonationServer(Arrays.asList("alice,10.5,DE", "bob,2,FR"), 0);
    // Set before any activity is built, so the screens opened afterwards use this server.
    System.setProperty("donation.url", stub.getURL());
  }

  @After
  public void tearDown() {
    stub.stop();
  }

  /** PayPalActivity with the extras MapDroyd gives it */
  PayPalActivity start() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayPalActivity.class);
    // Three amounts, so three buttons with indices 0 to 2 (1, 2 and 5 EUR).
    intent.putExtra(DonationChoice.CLASSTAG, new DonationChoice("EUR", new int[] {1, 2, 5}));
    intent.putExtra("operationMode", 0);
    intent.putExtra("donatorPackageName", "com.galrodor.android.mapdroyd");
    intent.putExtra("donatorAppName", "MapDroyd");
    // setup takes the activity through create, start and resume, so its views exist.
    return Robolectric.buildActivity(PayPalActivity.class, intent).setup().get();
  }

  /** Taps an amount and does what the browser would: loads the page from the stand-in, following its redirects. */
  String pay(PayPalActivity activity, int amount) throws Exception {
    ((LinearLayout) activity.findViewById(R.id.donate_buttons)).getChildAt(amount).performClick();
    WebView web = (WebView) activity.findViewById(R.id.webview);
    // Opens the URL the WebView was last asked to load. getResponseCode sends the request, and
    // HttpURLConnection follows the redirects, so page.getURL() is then the final address.
    HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
    page.getResponseCode();
    // The final address is handed to the WebViewClient as a browser would report it when the page
    // finishes.
    shadowOf(web).getWebViewClient().onPageFinished(web, page.getURL().toString());
    // Runs the work posted to the main thread, including showing the result dialog.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
  }

  @Test
  public void donate() throws Exception {
    PayPalActivity activity = start();
    LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.donate_buttons);
    assertEquals(3, buttons.getChildCount());
    // A choice holding only 5 at index 0 gives the same display text as index 2 of the 1/2/5
    // choice.
    assertEquals(new DonationChoice("EUR", new int[] {5}).getDisplay(0), ((Button) buttons.getChildAt(2)).getText().toString());

    activity.findViewById(R.id.hallOfFame).performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    HallOfFameView fame = Robolectric.buildActivity(HallOfFameView.class, intent).setup().get();
    ListView list = fame.getListView();
    // Polls up to 500 times, 10 ms apart, idling the main looper each time so the loaded rows
    // reach the adapter.
    for (int i = 0; i < 500 && list.getAdapter().getCount() < 2; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    View row = list.getAdapter().getView(0, null, list);
    assertEquals(2, list.getAdapter().getCount());
    // Rank, name, the amount with two decimals and the euro sign, and the country of the first
    // row.
    assertEquals("1 alice 10.50 \u20ac DE", text(row, R.id.rank) + " " + text(row, R.id.user) + " " + text(row, R.id.amount) + " " + text(row, R.id.country));

    // Index 1 is 2 EUR. Without payNext the server does not report the payment as paid, so the
    // failure message is shown.
    assertEquals(activity.getString(R.string.paypal_transaction_failure), pay(activity, 1));
    // only the test itself can make the stand-in take a payment as paid
    stub.payNext();
    // A new activity, so the payment is made on a freshly built screen.
    PayPalActivity paid = start();
    assertEquals(activity.getString(R.string.paypal_transaction_success), pay(paid, 0));
    assertEquals(PayPalActivity.APP_START_COUNT_DISABLE, PreferenceManager.getDefaultSharedPreferences(paid).getInt(PayPalActivity.APP_START_COUNT_KEY, 0));
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }
}
