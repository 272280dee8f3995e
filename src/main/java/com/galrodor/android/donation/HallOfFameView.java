/*
 * A list screen that fetches a ranking of donors over HTTP and shows each donor in a row with
 * rank, name, amount and country. onCreate attaches an adapter over an empty list, starts a
 * background thread running getEntries, and shows a blocking progress dialog. The thread builds
 * the query from intent extras, downloads and parses a short comma-separated reply, and stores the
 * result in the entries field. It then posts returnRes to the UI thread, which copies the parsed
 * entries into the adapter and dismisses the dialog.
 */
package com.galrodor.android.donation;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrodor.android.filemgr.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This activity shows a list with top donators.
 * 
 * 
 * 
 */
public class HallOfFameView extends ListActivity {
	private static final String CLASSTAG = HallOfFameView.class.getSimpleName();
	private static final String DONATION_HOST = "donation.example";
	private static final String DONATION_HOF_PATH = "hallOfFame.php";

	/**
	 * Replies that report an unknown length, or a length of 2048 bytes or more, are dropped before
	 * the body is read.
	 */
	private static final int MAX_HTTP_RESPONSE_LENGTH = 2048;

	public static final String HTTP_QUERY_PARAM_ACTION = "action";
	public static final String HTTP_QUERY_PARAM_APP = "app";
	public static final String HTTP_QUERY_PARAM_LIMIT = "limit";

	/**
	 * These strings name intent extras and also serve as defaults: getEntries sends KEY_ACTION as
	 * the action and CALLING_APP_KEY as the app when those extras are absent.
	 */
	public static final String KEY_ACTION = "list";
	public static final String KEY_LIMIT = "limit";
	public static final String CALLING_APP_KEY = "com.galrodor.android.droyd";

	private ProgressDialog progressDialog = null;
	private ArrayList<HallOfFameEntry> entries = null;
	private EntryAdapter adapter;
	private Runnable viewEntries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.hallOfFameTile);

		setContentView(R.layout.halloffame);

		this.entries = new ArrayList<HallOfFameEntry>();
		// The adapter is bound to this list object. getEntries later points the entries field at a
		// new list, so rows reach the adapter only through adapter.add in returnRes.
		this.adapter = new EntryAdapter(this, R.layout.famerow, entries);
		setListAdapter(this.adapter);

		this.viewEntries = new Runnable() {
			public void run() {
				getEntries();
			}

		};

		Thread thread = new Thread(null, viewEntries, "MagentoBackground");
		thread.start();

		// This field is assigned after the thread starts, yet it is still set before returnRes
		// runs, because returnRes is posted to the UI thread and that thread is busy in onCreate
		// until this returns.
		this.progressDialog = ProgressDialog.show(HallOfFameView.this,
				getString(R.string.pleaseWait),
				getString(R.string.loadingHallOfFame), true);
	}

	private void getEntries() {
		// The base URL comes from the donation.url system property, or else http plus
		// DONATION_HOST. path() sets the request path on that base.
		Uri.Builder builder = Uri.parse(System.getProperty("donation.url", "http://" + DONATION_HOST)).buildUpon();
		builder.path(DONATION_HOF_PATH);

		Intent intent = getIntent();
		int limit = intent.getIntExtra(KEY_LIMIT, 10);
		String action = intent.getStringExtra(KEY_ACTION);
		if (action == null) {
			action = KEY_ACTION;
		}
		String app = intent.getStringExtra(CALLING_APP_KEY);
		if (app == null) {
			app = CALLING_APP_KEY;
		}

		// With no extras at all, the query is action=list, limit=10 and
		// app=com.galrodor.android.droyd.
		builder.appendQueryParameter(HTTP_QUERY_PARAM_ACTION, action);
		builder.appendQueryParameter(HTTP_QUERY_PARAM_LIMIT,
				String.valueOf(limit));
		builder.appendQueryParameter(HTTP_QUERY_PARAM_APP, app);

		// This runs on the background thread. The list assigned here is read by returnRes on the
		// UI thread.
		entries = postRequest(builder.build());
		runOnUiThread(returnRes);
	}

	/**
	 * Sends a GET despite the name. The result is never null: errors are logged and give whatever
	 * entries were parsed so far, usually none.
	 */
	private ArrayList<HallOfFameEntry> postRequest(Uri uri) {
		ArrayList<HallOfFameEntry> entries = new ArrayList<HallOfFameEntry>();
		HttpClient httpClient = new DefaultHttpClient();

		HttpGet postRequest = new HttpGet(uri.toString());

		try {
			HttpResponse response = httpClient.execute(postRequest);

			HttpEntity entity = response.getEntity();

			long len = -1;

			if (entity != null) {
				len = entity.getContentLength();

				if (len < 0 || len >= MAX_HTTP_RESPONSE_LENGTH) {
					return entries;
				}
			}
			String httpResponse = EntityUtils.toString(entity);

			if (httpResponse.length() > 0) {
				String[] responseLines = httpResponse.split("\n");

				for (int idx = 0; idx < responseLines.length; idx++) {
					String[] result = responseLines[idx].split(",");
					if (result.length < 3) {
						continue;
					}
					HallOfFameEntry e = new HallOfFameEntry(idx + 1);
					try {
						e.setAmount(Float.valueOf(result[1]));
					} catch (NumberFormatException ex) {
						continue;
					}
					e.setCountry(result[2]);
					e.setUser(result[0]);
					entries.add(e);
				}

			}
		} catch (ClientProtocolException e) {
			Log.e(CLASSTAG, "Http protocol error occured.", e);
		} catch (IllegalStateException e) {
			Log.e(CLASSTAG, "Could not get a HTTP response from the server.", e);
		} catch (IOException e) {
			Log
					.e(
							CLASSTAG,
							"Could not establish a HTTP connection to the server or could not get a response properly from the server.",
							e);
		}

		return entries;
	}

	private Runnable returnRes = new Runnable() {
		public void run() {
			// Adds the parsed entries through the adapter, which puts them into the list it was
			// built on. With no entries, only the dialog is dismissed.
			if (entries != null && entries.size() > 0) {
				adapter.notifyDataSetChanged();
				for (int i = 0; i < entries.size(); i++)
					adapter.add(entries.get(i));
			}
			progressDialog.dismiss();
			adapter.notifyDataSetChanged();
		}
	};

	private class EntryAdapter extends ArrayAdapter<HallOfFameEntry> {

		/**
		 * The same list the adapter was constructed with, so rows added through adapter.add are
		 * visible here by position.
		 */
		private ArrayList<HallOfFameEntry> items;

		public EntryAdapter(Context context, int textViewResourceId,
				ArrayList<HallOfFameEntry> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused when one is offered; otherwise a famerow layout is
			// inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.famerow, null);
			}
			HallOfFameEntry e = items.get(position);
			if (e != null) {
				TextView ranking = (TextView) v.findViewById(R.id.rank);
				TextView user = (TextView) v.findViewById(R.id.user);
				TextView amount = (TextView) v.findViewById(R.id.amount);
				TextView country = (TextView) v.findViewById(R.id.country);
				
				// Each field is filled only if the row layout contains that view.
				if(ranking != null) {
					ranking.setText(String.valueOf(e.getRank()));
				}
				
				if(user != null) {
					user.setText(e.getUser());
				}
				
				if(amount != null) {
					// The amount is shown with two decimals and a fixed euro sign, whatever
					// currency the donation used.
					amount.setText(String.format("%.2f \u20ac", e.getAmount()));
				}
				
				if(country != null) {
					country.setText(e.getCountry());
				}
				
			}
			return v;
		}
	}
}
