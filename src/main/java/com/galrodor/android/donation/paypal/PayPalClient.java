/*
 * Builds the payment URL for an intermediate donation service and loads it into a given web view.
 * The constructor stores the view and an app identifier, which defaults to a fixed package name
 * when none is given, and sets live mode. pay() then adds the mode, amount, description, an
 * action, and a key made from the MD5 digest of the app identifier in lowercase hex.
 */
package com.galrodor.android.donation.paypal;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.galrodor.android.donation.Payment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The interacting client using the intermediate payment service. 
 * 
 * 
 * 
 */
public class PayPalClient {

	private static final String DEFAULT_APP = "com.galrodor.android.droyd";

	/**
	 * PayPalActivity compares each finished page path against these two paths to detect the
	 * outcome.
	 */
	public static final String PATH_FAILED = "/paypal/failure.php";

	public static final String PATH_SUCCESS = "/paypal/thanks.php";

	private static final String CLASSTAG = PayPalClient.class.getSimpleName();

	public static final int MODE_LIFE = 0;

	public static final int MODE_SANDBOX = 1;

	public static final String OPERATION_MODE_KEY = "operationMode";

	public static final String DONATOR_APP_PACKAGE_KEY = "donatorPackageName";

	public static final String DONATOR_APP_KEY = "donatorAppName";

	private Payment payment;

	private WebView webView;

	private int mode;

	private String app;

	public PayPalClient(WebView webView, String app) {
		this.webView = webView;
		this.app = app;
		if (this.app == null) {
			this.app = DEFAULT_APP;
		}
		setMode(MODE_LIFE);
	}

	public void pay(Payment payment) {
		// A null payment is ignored, and nothing is loaded.
		if (payment != null) {
			this.payment = payment;
			
			// The base URL comes from the donation.url system property if it is set. path() sets
			// the request path on that base.
			Uri.Builder builder = Uri.parse(System.getProperty("donation.url", "https://donation.example")).buildUpon();

			builder.path("paypal/paypal.php");
			builder.appendQueryParameter("mode",
					(this.mode == MODE_LIFE) ? "live" : "sandbox");
			builder.appendQueryParameter("amt", String.valueOf(payment
					.getAmount()));
			builder.appendQueryParameter("desc", payment.getDescription());
			builder.appendQueryParameter("custom", payment.getDescription());
			builder.appendQueryParameter("action", "pay");

			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				// getBytes() encodes with the platform default charset.
				md.update(this.app.getBytes());

				builder.appendQueryParameter("key", getHexString(md.digest()));
				
				Uri uri = builder.build();
				this.webView.loadUrl(uri.toString());
			} catch (NoSuchAlgorithmException e) {
				Log.e(CLASSTAG, "Could not create MD5", e);
			}

		}
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Each byte is masked to 0..255 and offset by 0x100 so that its hex form always has three
	 * digits, then the leading 1 is dropped. For example, 0x0a becomes 0x10a, then "10a", then
	 * "0a". The output is twice as long as the input.
	 */
	public static String getHexString(byte[] b) {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

}
