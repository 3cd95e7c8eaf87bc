/*
 * Shows a paged grid of items for a place, plus a booking panel when the place accepts bookings.
 * The place data comes from the host PlaceActivity, and its accept-booking value chooses the
 * layout and whether the panel is shown. Items load page by page like the activities grid, with
 * the _mLoading and _mReachedLimit flags limiting requests. Each request also sends the sale date
 * from MainActivity.SALE_DATE and combines the stored currency with the rate in the response. Both
 * an item click and the booking button store a place in MainActivity.ORDER_CURRENT_PLACE before
 * starting the next activity.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.PlaceItemListAdapter;
import com.renrenor.batamciti.model.PlaceItemShortModel;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceActivityFragmentItems extends SherlockFragment implements
		AbsListView.OnScrollListener {

	/**
	 * Filled with the place id, the start offset, the formatted sale date and the current time in
	 * milliseconds.
	 */
	private static String API_URL = "http://api.example/svc2/place_items/YOUR_API_KEY/%d/%d/%s/%d";

	private PlaceItemListAdapter _mAdapter;
	private GridView _mGridView;
	private boolean _mLoading = false;
	private boolean _mReachedLimit = false;
	private long _mID = 0;
	/**
	 * Place read from the host in onCreateView; it decides the layout, the booking panel and the
	 * place handed on when booking.
	 */
	private PlaceModel mData;
	private PlaceActivity mActivity;
	private LinearLayout bgSale;
	private RelativeLayout panelSale;
	private TextView tvStartPrice, tvDiscountInfo;
	private Button btnBooking;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// Get ID from arguments
		Bundle args = getArguments();
		if (args != null) {
			_mID = args.getLong("id");
		}

		mActivity = (PlaceActivity) getActivity();
		mData = mActivity.getData();

		View v;
		// Only the value 1 selects grid_placeitem; any other value uses grid_placeitem2. The sale
		// views are looked up and their visibility set in both cases, so both layouts must provide
		// them.
		if (mData.getAcceptBooking() == 1) {
			v = inflater.inflate(R.layout.grid_placeitem, container, false);
		} else {
			v = inflater.inflate(R.layout.grid_placeitem2, container, false);
		}

		bgSale = (LinearLayout) v.findViewById(R.id.bgSale);
		panelSale = (RelativeLayout) v.findViewById(R.id.panelSale);
		tvStartPrice = (TextView) v.findViewById(R.id.tvStartPrice);
		tvDiscountInfo = (TextView) v.findViewById(R.id.tvDiscountInfo);
		btnBooking = (Button) v.findViewById(R.id.btnBooking);

		// Set up grid
		_mGridView = (GridView) v.findViewById(R.id.gridPlaceItem);
		_mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				PlaceActivity placeActivity = (PlaceActivity) getActivity();
				// The host's place is stored in the shared static before the item screen opens.
				MainActivity.ORDER_CURRENT_PLACE = placeActivity.getData();

				PlaceItemShortModel shortdata = (PlaceItemShortModel) _mAdapter
						.getItem(position);
				Intent i = new Intent(getActivity(), PlaceItemActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});

		// Placeholder shown while the grid is empty; unlike the activities grid, this text is
		// never changed after a load.
		TextView tv = new TextView(getActivity());
		tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		tv.setText(R.string.please_wait);
		_mGridView.setEmptyView(tv);

		// load data
		PlaceActivity placeActivity = (PlaceActivity) getActivity();
		// The adapter kept on the host is reused when it has items; otherwise the first page is
		// fetched.
		_mAdapter = placeActivity.getPlaceItemAdapter();
		if (_mAdapter == null || _mAdapter.getCount() == 0) {
			loadListAdapter(true);
		} else {
			_mGridView.setAdapter(_mAdapter);
		}
		_mGridView.setOnScrollListener(this);

		if (mData.getAcceptBooking() != 1) {
			bgSale.setVisibility(View.GONE);
			panelSale.setVisibility(View.GONE);
		} else {
			bgSale.setVisibility(View.VISIBLE);
			panelSale.setVisibility(View.VISIBLE);

			// A custom label replaces the button text only when it is non-empty; otherwise the
			// text from the layout stays.
			if (mData.getBookingLabel() != null
					&& mData.getBookingLabel().length() > 0) {
				btnBooking.setText(mData.getBookingLabel());
			}
			tvStartPrice.setText(String.format("From %s",
					mData.getFPricePublished()));
			tvDiscountInfo.setText(String.format("Save %s",
					mData.getFDiscountPercent()));

			btnBooking.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The stored user JSON decides the path: an object with no keys opens the
						// login screen with a session-expired message, and anything else starts
						// the order screen.
						JSONObject juser = JSONSharedPreferences
								.loadJSONObject(getActivity()
										.getApplicationContext(),
										MainActivity.PREF_NAME,
										MainActivity.PREF_KEY_USER);
						if (juser.length() == 0) {
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);
							Toast.makeText(
									getActivity(),
									getString(R.string.error_account_session_expiry),
									Toast.LENGTH_SHORT).show();
						} else {
							// The order screen gets the place through this static, so it must be
							// set before startActivity.
							MainActivity.ORDER_CURRENT_PLACE = mData;
							Intent intent = new Intent(getActivity(),
									OrderPlaceActivity.class);
							startActivity(intent);
						}
					} catch (JSONException e) {
						// When the stored user cannot be parsed, the error is only logged and no
						// screen opens.
						e.printStackTrace();
					}
				}
			});
		}

		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void loadListAdapter(final boolean refresh) {
		if (_mLoading || _mReachedLimit)
			return;
		final JSONObject jcurrency;
		try {
			// The currency is read before any state changes, so a parse failure returns with
			// _mLoading still false and a later scroll can try again.
			jcurrency = JSONSharedPreferences.loadJSONObject(getActivity()
					.getBaseContext(), MainActivity.PREF_NAME,
					MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		int start = 0;
		if (_mAdapter != null && refresh == false) {
			start = _mAdapter.getCount();
		}
		final PlaceActivity placeActivity = (PlaceActivity) getActivity();
		placeActivity.ShowProgressBar();

		_mLoading = true;

		// The sale date is read from the static MainActivity.SALE_DATE when each request is built,
		// so every page uses the value current at that moment.
		String saleDate = Helper
				.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
		String url = String.format(API_URL, _mID, start, saleDate,
				System.currentTimeMillis());
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (response == null) {
					Toast.makeText(placeActivity,
							R.string.error_network_problem, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				try {
					JSONObject jdata = new JSONObject(response);
					JSONArray arrItem = jdata.getJSONArray("data");
					// The rate arrives as a string and is passed, with the stored currency_id, to
					// every item model built from this page.
					float xrate = Float.valueOf(jdata.getString("rate"));

					// An empty page only ends paging; an empty refresh still builds an empty
					// adapter, and the wait text stays.
					if (arrItem.length() == 0 && refresh == false) {
						_mReachedLimit = true;
						return;
					}
					ArrayList<PlaceItemShortModel> listItems = new ArrayList<PlaceItemShortModel>();
					for (int i = 0; i < arrItem.length(); i++) {
						JSONObject jItem = arrItem.getJSONObject(i);
						listItems.add(new PlaceItemShortModel(jItem, jcurrency
								.getString("currency_id"), xrate));
					}
					// Paging appends to the current adapter; a refresh or first load replaces it
					// and stores it on the host.
					if (_mAdapter != null && refresh == false) {
						_mAdapter.addItems(listItems);
						_mAdapter.notifyDataSetChanged();
					} else {
						_mAdapter = new PlaceItemListAdapter(placeActivity,
								listItems);
						placeActivity.setPlaceItemAdapter(_mAdapter);
						_mGridView.setAdapter(_mAdapter);
					}
				} catch (JSONException e) {
					Toast.makeText(placeActivity, R.string.error_parsing_data,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(placeActivity, R.string.error_network_problem,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// Runs after both success and failure, so the progress bar is hidden and the next
				// request is allowed in every case.
				placeActivity.HideProgressBar();
				_mLoading = false;
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Load the next page when the end of the list is near
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;

		if (loadMore) {
			loadListAdapter(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
