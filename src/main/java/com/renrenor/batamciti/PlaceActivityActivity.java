/*
 * Shows the detail of one place activity. The photo and name come first from the short record
 * passed as an extra. The full record is then fetched asynchronously and parsed into
 * PlaceActivityModel. renderLayout redraws the photo, gallery badge, name, description and date
 * row from it, then appends a bottom margin. Tapping the photo opens GalleryActivity with the
 * record's galleries.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.model.PlaceActivityModel;
import com.renrenor.batamciti.model.PlaceActivityShortModel;
import com.renrenor.batamciti.utility.Helper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceActivityActivity extends SherlockActivity {

	/**
	 * Takes two numbers: the activity ID and the current time in milliseconds, which makes each
	 * request URL differ from the last.
	 */
	private static String API_URL = "http://www.tour-booking.example/svc2/place_activity/YOUR_API_KEY/%d/%d";

	private TableLayout tbLayout;
	private ImageView imgPhoto;
	private ImageView imgViewMore;
	private TextView tvPicCount;
	private TextView tvName;
	private TextView tvDescription;

	private ActionBar mActionBar;
	/**
	 * mShortData is read right away in onCreate and in loadData, while mData is set only after a
	 * successful parse.
	 */
	private PlaceActivityShortModel mShortData;
	private PlaceActivityModel mData;

	private TableRow rwDate;
	private TextView tvDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_placeactivity);

		// get extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mShortData = extras.getParcelable("shortdata");
			mActionBar.setTitle(mShortData.getName());
		}

		tbLayout = (TableLayout) findViewById(R.id.tbLayout);

		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		imgViewMore = (ImageView) findViewById(R.id.imgViewMore);
		tvPicCount = (TextView) findViewById(R.id.tvPicCount);

		tvName = (TextView) findViewById(R.id.tvName);
		tvDescription = (TextView) findViewById(R.id.tvDescription);

		rwDate = (TableRow) findViewById(R.id.rwDate);
		tvDate = (TextView) findViewById(R.id.tvDate);

		AQuery aq = new AQuery(this);
		// Screens at least 600 pixels wide get the larger PhotoS image, and narrower ones get
		// PhotoT. renderGeneral uses the same rule again with the full record.
		if (getDisplayWidth() >= 600) {
			aq.id(imgPhoto).image(mShortData.getPhotoS(), true, true, 0,
					R.drawable.no_photo);
		} else {
			aq.id(imgPhoto).image(mShortData.getPhotoT(), true, true, 0,
					R.drawable.no_photo);
		}

		tvName.setText(mShortData.getName());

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
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();

		return true;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private int getDisplayWidth() {
		Point size = new Point();
		WindowManager w = getWindowManager();

		int deviceWidth = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			deviceWidth = size.x;
		} else {
			Display d = w.getDefaultDisplay();
			deviceWidth = d.getWidth();
		}

		return deviceWidth;
	}

	private void loadData() {
		ShowProgressBar();

		String url = String.format(API_URL, mShortData.getID(),
				System.currentTimeMillis());

		// Create Http Client
		AsyncHttpClient client = new AsyncHttpClient();
		// All callbacks here update views, so they rely on the response handler calling back on
		// the thread that made the request.
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String resultData) {
				// A null body counts as a network problem. A body that is not valid JSON shows a
				// parsing error instead, and in both cases mData stays unset.
				if (null == resultData) {
					// empty result
					Toast.makeText(getBaseContext(),
							R.string.error_network_problem, Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						JSONObject jData = new JSONObject(resultData);
						mData = new PlaceActivityModel(jData);

						renderLayout();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getBaseContext(),
								R.string.error_parsing_data, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				Toast.makeText(getApplicationContext(),
						R.string.error_network_problem, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onFinish() {
				// onFinish runs after success and after failure, so the progress indicator is
				// hidden either way.
				HideProgressBar();
			}
		});
	}

	private void renderLayout() {
		renderGeneral();
		renderBottomMargin();
	}

	private void renderGeneral() {
		AQuery aq = new AQuery(this);
		if (getDisplayWidth() >= 600) {
			aq.id(imgPhoto).image(mData.getPhotoS(), true, true, 0,
					R.drawable.no_photo);
		} else {
			aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0,
					R.drawable.no_photo);
		}

		// The more-photos badge appears only with two or more gallery entries. A count below 10
		// gets a leading space so it takes the same width as two digits: 5 shows as " 5" and 12 as
		// "12".
		if (mData.getGalleries().length > 1) {
			imgViewMore.setVisibility(View.VISIBLE);
			// beautify number
			if (mData.getGalleries().length > 9) {
				tvPicCount.setText(String.format("%d",
						mData.getGalleries().length));
			} else {
				tvPicCount.setText(String.format(" %d",
						mData.getGalleries().length));
			}
		} else {
			imgViewMore.setVisibility(View.GONE);
		}
		imgPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The galleries are passed through the static MainActivity.CURRENT_GALLERIES field
				// rather than the intent.
				MainActivity.CURRENT_GALLERIES = mData.getGalleries();

				Intent intent = new Intent(PlaceActivityActivity.this,
						GalleryActivity.class);
				startActivity(intent);
			}
		});

		tvName.setText(mData.getName());
		tvDescription.setText(mData.getDescription());

		// A flag value of 1 means an open date, so the row is hidden. Any other value shows it.
		if (mData.getIsOpenDate() == 1) {
			// if it is open date, hide the date
			rwDate.setVisibility(View.GONE);
		} else {
			rwDate.setVisibility(View.VISIBLE);

			// get start date
			Date startDate = Helper.getDateFromShortDateString(mData
					.getStartDate());
			String formattedStartDate = Helper
					.getFormattedDateFromDate(startDate);

			// The raw date strings are compared before formatting, so a one-day event shows "Date
			// : ..." and any other range shows "From ... until ...".
			if (mData.getStartDate().equals(mData.getEndDate())) {
				// if start date = end date, just display one
				tvDate.setText(String.format("Date : %s", formattedStartDate));
			} else {
				Date endDate = Helper.getDateFromShortDateString(mData
						.getEndDate());
				String formattedEndDate = Helper
						.getFormattedDateFromDate(endDate);

				tvDate.setText(String.format("From %s until %s",
						formattedStartDate, formattedEndDate));
			}
		}
	}

	private void renderBottomMargin() {
		// The margin layout is attached to tbLayout, so each call adds one more margin.
		// renderLayout runs once per successful load.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.part_bottom_margin_min, tbLayout, true);
	}

	public void ShowProgressBar() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}

}
