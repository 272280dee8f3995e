/*
 * Shows a donation screen built from a DonationChoice taken from the launching intent, with one
 * button per amount, a hall-of-fame button and a listing checkbox, then runs the chosen payment
 * inside an embedded web view. A click on an amount button builds a Payment, swaps the content
 * view to the web view layout, shows a progress dialog and hands the payment to PayPalClient,
 * which loads the payment page. PayPalWebViewClient watches each finished page. A success or
 * failure path shows a result dialog that ends the activity, and success also stores a value in
 * the default shared preferences.
 */
package com.galrodor.android.donation.paypal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrodor.android.donation.DonationChoice;
import com.galrodor.android.donation.HallOfFameView;
import com.galrodor.android.donation.Payment;
import com.galrodor.android.filemgr.R;

/**
 * This class provides the interface of the PayPal part.
 * 
 * 
 * 
 * 
 */
public class PayPalActivity extends Activity implements OnClickListener {
	/**
	 * Stored under APP_START_COUNT_KEY after a successful payment.
	 */
	public static final int APP_START_COUNT_DISABLE = -1;
	public static final String APP_START_COUNT_KEY = "appStartCount";

	private static final String CLASSTAG = PayPalActivity.class.getSimpleName();

	private DonationChoice donationChoice;

	private WebView webView;
	private View webViewLayout;

	private PayPalClient paypal;

	private ProgressDialog loadingPageDialog;

	private String donatorAppName;

	private String donatorPackageName;
	private Button hallOfFameButton;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Falls back to the default-locale choice when no DonationChoice was passed under its
		// CLASSTAG key.
		this.donationChoice = (DonationChoice) getIntent().getParcelableExtra(
				DonationChoice.CLASSTAG);

		if (this.donationChoice == null) {
			this.donationChoice = new DonationChoice();
		}

		// The mode defaults to live payments when the extra is missing.
		int payPalMode = getIntent().getIntExtra(
				PayPalClient.OPERATION_MODE_KEY, PayPalClient.MODE_LIFE);

		this.donatorAppName = getIntent().getStringExtra(
				PayPalClient.DONATOR_APP_KEY);
		this.donatorPackageName = getIntent().getExtras().getString(
				PayPalClient.DONATOR_APP_PACKAGE_KEY);

		setContentView(R.layout.donate);

		TextView donateText = (TextView) findViewById(R.id.donate_text);
		donateText.setText(String.format(getResources()
				.getString(R.string.donate), this.donatorAppName));
		LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.donate_buttons);

		for (int i = 0; i < this.donationChoice.getSize(); i++) {
			Button b = new Button(this);
			b.setGravity(Gravity.CENTER_HORIZONTAL);
			b.setTextSize(20);

			b.setText(this.donationChoice.getDisplay(i));

			b.setOnClickListener(this);
			// The button id equals its index, so onClick can map the clicked button back to
			// getAmount(index).
			b.setId(i);

			buttonsLayout.addView(b);
		}

		this.hallOfFameButton = (Button) findViewById(R.id.hallOfFame);
		this.hallOfFameButton.setOnClickListener(this);
		// Inflate our UI from its XML layout description.
		this.webViewLayout = LayoutInflater.from(this).inflate(
				R.layout.webview, null);
		// The web view layout is inflated now, but it becomes the content view only when a payment
		// starts.
		this.webView = (WebView) this.webViewLayout.findViewById(R.id.webview);

		this.webView.setInitialScale(75);

		// Enable JavaScript in our Web view.
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Keeps every navigation inside this view and lets onPageFinished observe each loaded
		// page.
		this.webView.setWebViewClient(new PayPalWebViewClient());
		// The donor package, which may be null, goes to PayPalClient, which substitutes its own
		// default app in that case.
		this.paypal = new PayPalClient(this.webView, this.donatorPackageName);
		this.paypal.setMode(payPalMode);

		this.loadingPageDialog = new ProgressDialog(this);
		this.loadingPageDialog.setTitle(R.string.title_forwarded);
		this.loadingPageDialog.setMessage(getResources().getString(
				R.string.forwarded));
	}

	/**
	 * Enable the "back" key action on this navigation window to navigate to the
	 * previous page instead of closing this navigation window (unless there's
	 * no previous page to navigate to).
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the web history while that is possible; otherwise the default
		// handling applies, which closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Only the hall-of-fame button is matched by identity; every other click is treated as an
		// amount button, and its id is used as the index.
		if (v == this.hallOfFameButton) {
			Intent intent = new Intent(PayPalActivity.this, HallOfFameView.class);
			// Passes the donor package so HallOfFameView requests that app's list.
			intent.putExtra(HallOfFameView.CALLING_APP_KEY, this.donatorPackageName);
			startActivity(intent);
		} else {

			// start PayPal payment activity
			Payment payment = new Payment();
			payment.setAmount(this.donationChoice.getAmount(v.getId()));
			payment.setCurrencyCode(this.donationChoice.getCurrencyCode());
			payment.setDescription(this.donatorAppName);

			CheckBox listMe = (CheckBox) findViewById(R.id.checkbox_list_donation);
			// An unchecked box marks the payment anonymous.
			payment.setAnonymous(!listMe.isChecked());

			// set activity
			setContentView(this.webViewLayout);
			// show progress dialog
			this.loadingPageDialog.show();
			// instruct the payPal client
			this.paypal.pay(payment);
		}
	}

	/**
	 * Builds a dialog from the given layout, title and message. Its OK button dismisses the dialog
	 * and finishes the activity, so either payment result ends the screen.
	 */
	private AlertDialog createResultDialog(int idView, String title, String text) {
		View view = getLayoutInflater().inflate(idView, null);

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setView(view);
		alt_bld.setTitle(title);
		alt_bld.setMessage(text);
		alt_bld.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PayPalActivity.this.finish();
					}
				});

		return alt_bld.create();
	}

	/**
	 * WebViewClient that is used to interact with the PayPal HTML frontend.
	 * Informs the users when their input is required.
	 */
	private class PayPalWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every requested URL in the same view and reports it as handled.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			Uri uri = Uri.parse(url);

			// Only the URL path is compared against PATH_SUCCESS and PATH_FAILED, so the host
			// serving the result page does not matter.
			String result = uri.getPath();

			Log.d(CLASSTAG, "-----> result = " + result);
			Log.d(CLASSTAG, "-----> uri = " + uri.toString());

			if (PayPalClient.PATH_SUCCESS.equals(result)) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				Editor editor = prefs.edit();
				// Stores APP_START_COUNT_DISABLE (-1) under APP_START_COUNT_KEY; commit writes
				// synchronously.
				editor.putInt(APP_START_COUNT_KEY, APP_START_COUNT_DISABLE);
				editor.commit();

				PayPalActivity.this.loadingPageDialog.hide();

				Dialog dialog = createResultDialog(R.layout.paypal_dialog,
						getResources().getString(R.string.paypal_transaction),
						getResources().getString(
								R.string.paypal_transaction_success));

				dialog.show();
			} else if (PayPalClient.PATH_FAILED.equals(result)) {
				PayPalActivity.this.loadingPageDialog.hide();

				Dialog dialog = createResultDialog(R.layout.paypal_dialog,
						getResources().getString(R.string.paypal_transaction),
						getResources().getString(
								R.string.paypal_transaction_failure));

				dialog.show();
			}

			// On webscr pages whose cmd is _flow or _express_checkout, the loading dialog is
			// hidden and the page is scrolled horizontally to an x offset equal to the view's
			// width.
			if (result != null && result.endsWith("cgi-bin/webscr")) {
				if ("_flow".equals(uri.getQueryParameter("cmd"))
						|| "_express_checkout".equals(
								uri.getQueryParameter("cmd"))) {
					PayPalActivity.this.loadingPageDialog.hide();
					PayPalActivity.this.webView.scrollTo(PayPalActivity.this.webView
							.getWidth(), 0);
				}
			}
		}
	}
}
