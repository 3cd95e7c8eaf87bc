/*
 * Shows the confirmation screen after an order is placed, displaying the order number passed in
 * the launching Intent and a link to the account or login screen. onCreate reads the extras,
 * builds the views, then calls loadData. loadData fetches suggested places for this order over
 * HTTP and stores them in mPlaces. renderOfferPlaces then fills up to four place slots from that
 * list. The progress indicator is shown when loading starts and hidden in onFinish, whether the
 * request succeeded or failed.
 */
package com.renrenor.batamciti;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmationActivity extends SherlockFragmentActivity {
	private ActionBar mActionBar;
	// arguments: order type, order number, timestamp
	private static String API_URL = "http://www.shop-service.example/svc2/sale_to_offer_by_order/YOUR_API_KEY/%s/%d/%d";
	/**
	 * Holds 0 and mType holds null when the launching Intent carries no extras, and both values
	 * are still used to build the request URL.
	 */
	private long mOrderNo;
	private TextView tvOrderConfirmationNoDesc;
	private String mType;
	/**
	 * Set only from a parsed response and read by renderOfferPlaces and by the slot click handlers
	 * through their index.
	 */
	private ArrayList<PlaceShortModel> mPlaces;
	private TableLayout tbLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android rejects the window feature, and
		// ShowProgressBar and HideProgressBar depend on this feature.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mActionBar = getSupportActionBar();

		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle("Order Confirmed");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mOrderNo = extras.getLong("orderno");
			mType = extras.getString("type");
		}
		setContentView(R.layout.activity_order_confirmation);
		tbLayout = (TableLayout) findViewById(R.id.tbLayout);

		tvOrderConfirmationNoDesc = (TextView) findViewById(R.id.tvOrderConfirmationNoDesc);		
		// The order number is inserted into the format string resource, so the resource must
		// contain a placeholder that accepts a long.
		tvOrderConfirmationNoDesc.setText(String.format(getString(R.string.your_order_no_is_), mOrderNo));
		
		TextView lnkAccount = (TextView) findViewById(R.id.lnkAccount);
		lnkAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// A stored user object with at least one key counts as signed in and opens
					// AccountActivity; an empty object opens LoginActivity. A JSONException only
					// prints the trace, and no screen opens.
					JSONObject juser = JSONSharedPreferences
							.loadJSONObject(getBaseContext(),
									MainActivity.PREF_NAME,
									MainActivity.PREF_KEY_USER);

					Intent intent;
					if (juser.length() > 0) {
						intent = new Intent(getApplicationContext(),
								AccountActivity.class);
					} else {
						intent = new Intent(getApplicationContext(),
								LoginActivity.class);
					}
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		
		loadData();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Sets the shared flag in MainActivity each time this screen comes to the front, not only
		// the first time.
		MainActivity.ORDER_COMPLETED = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items, but returning true still lets the action bar show, so the home/up button
		// reaches onOptionsItemSelected.
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item, including home/up, closes this screen without checking which item it
		// was.
		finish();
	    return true;
	}
	
	private void loadData() {
		
		ShowProgressBar();
		JSONObject jcurrency;
		try {
			// The saved currency supplies currency_id for every place built below. If it cannot be
			// loaded, the method returns before any request is sent.
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		// For example, type "sale", order 1024 and time 5000 fill the three placeholders as
		// ".../sale/1024/5000"; the millisecond time makes each call's URL different.
		String url = String.format(API_URL, mType, mOrderNo, System.currentTimeMillis());

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {

				if (response == null) {
					Toast.makeText(getBaseContext(),
							R.string.error_network_problem, Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						JSONObject jdata = new JSONObject(response);
						JSONArray arrItem = jdata.getJSONArray("data");
						// The rate arrives as a string and is parsed to a float, then passed to
						// every PlaceShortModel together with the stored currency_id.
						float xrate = Float.valueOf(jdata
								.getString("rate"));

						// The list is replaced rather than appended to, so only the places from
						// the latest response are rendered.
						mPlaces = new ArrayList<PlaceShortModel>();

						for (int i = 0; i < arrItem.length(); i++) {
							JSONObject jItem = arrItem.getJSONObject(i);

							mPlaces.add(new PlaceShortModel(jItem, jcurrency
									.getString("currency_id"), xrate));
						}

						// Runs only after every item has parsed; one bad item sends control to the
						// catch block, and nothing is drawn.
						renderOfferPlaces();

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// Called after both onSuccess and onFailure, so the spinner stops on either path.
				HideProgressBar();
			}
		});

	}
	
	private void renderOfferPlaces() {
		// With no places, nothing is inflated, and the table keeps only its layout content.
		if (mPlaces == null || mPlaces.size() <= 0)
			return;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the returned view is tbLayout itself, so the slot lookups
		// below search the whole table.
		View v = inflater.inflate(R.layout.part_place_relatedplaces, tbLayout,
				true);

		ImageView ivRelatedPlace1 = (ImageView) v
				.findViewById(R.id.ivRelatedPlace1);
		TextView tvRelatedPlace1 = (TextView) v.findViewById(R.id.tvRelatedPlace1);
		RelativeLayout rlRelatedPlace1 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace1);
		
		RelativeLayout rlRelatedPlace2 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace2);
		RelativeLayout rlRelatedPlace3 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace3);
		RelativeLayout rlRelatedPlace4 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace4);

		rlRelatedPlace1.setVisibility(View.VISIBLE);
		
		TextView tvRelatedPlacesTitle = (TextView) v.findViewById(R.id.tvRelatedPlacesTitle);
		tvRelatedPlacesTitle.setText(R.string.places_you_might_like);
		
		TextView tvRelatedPlacesShowMapList = (TextView) v.findViewById(R.id.tvRelatedPlacesShowMapList);
		tvRelatedPlacesShowMapList.setVisibility(View.GONE);
		
		AQuery aq = new AQuery(this);
		// Arguments are the thumbnail URL, memory cache, file cache, no target width, and no_photo
		// as the fallback image.
		aq.id(ivRelatedPlace1).image(mPlaces.get(0).getPhotoT(), true, true, 0, R.drawable.no_photo);

		ivRelatedPlace1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(OrderConfirmationActivity.this, PlaceActivity.class);
				// Only the image opens the place; the name text has no click handler.
				i.putExtra("shortdata", mPlaces.get(0));
				startActivity(i);
			}
		});

		tvRelatedPlace1.setText(mPlaces.get(0).getName());

		// The nested size checks fill slots in order and show at most four places. For example,
		// with 3 places slots 1 to 3 are filled and slot 4 is set INVISIBLE. With 2 places, slots
		// 3 and 4 keep their layout visibility.
		if (mPlaces.size() > 1) {
			ImageView ivRelatedPlace2 = (ImageView) v.findViewById(R.id.ivRelatedPlace2);
			TextView tvRelatedPlace2 = (TextView) v.findViewById(R.id.tvRelatedPlace2);
			rlRelatedPlace2.setVisibility(View.VISIBLE);
			
			aq.id(ivRelatedPlace2).image(mPlaces.get(1).getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivRelatedPlace2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(OrderConfirmationActivity.this, PlaceActivity.class);
					i.putExtra("shortdata", mPlaces.get(1));
					startActivity(i);
				}
			});

			tvRelatedPlace2.setText(mPlaces.get(1).getName());

			if (mPlaces.size() > 2) {
				ImageView ivRelatedPlace3 = (ImageView) v.findViewById(R.id.ivRelatedPlace3);
				TextView tvRelatedPlace3 = (TextView) v.findViewById(R.id.tvRelatedPlace3);
				rlRelatedPlace3.setVisibility(View.VISIBLE);
				
				aq.id(ivRelatedPlace3).image(mPlaces.get(2).getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivRelatedPlace3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(OrderConfirmationActivity.this, PlaceActivity.class);
						i.putExtra("shortdata", mPlaces.get(2));
						startActivity(i);
					}
				});

				tvRelatedPlace3.setText(mPlaces.get(2).getName());

				if (mPlaces.size() > 3) {
					ImageView ivRelatedPlace4 = (ImageView) v.findViewById(R.id.ivRelatedPlace4);
					TextView tvRelatedPlace4 = (TextView) v.findViewById(R.id.tvRelatedPlace4);
					rlRelatedPlace4.setVisibility(View.VISIBLE);

					aq.id(ivRelatedPlace4).image(mPlaces.get(3).getPhotoT(),
							true, true, 0, R.drawable.no_photo);

					ivRelatedPlace4.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(OrderConfirmationActivity.this,
									PlaceActivity.class);
							i.putExtra("shortdata", mPlaces.get(3));
							startActivity(i);
						}
					});

					tvRelatedPlace4.setText(mPlaces.get(3).getName());
				} else {
					
					rlRelatedPlace4.setVisibility(View.INVISIBLE);
				}

			}
		}
		else
		{
			// INVISIBLE rather than GONE keeps the empty slot's space, so slot 1 keeps its
			// position in the row.
			rlRelatedPlace2.setVisibility(View.INVISIBLE);
			
		}
		
	}
	
	/**
	 * Relies on the window feature requested in onCreate.
	 */
	public void ShowProgressBar() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
}
