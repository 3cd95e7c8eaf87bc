/*
 * Shows one news item. onCreate reads the summary passed in the "shortdata" extra, attaches a
 * view-less fragment that adds a share action, binds the views and calls loadData. loadData reads
 * a stored currency object and fetches the full item asynchronously; on success it builds mData
 * and calls renderLayout, which fills the photo, gallery count, texts, up to four related places
 * and a bottom margin row. share and the click handlers all read mData, so they only have data
 * after a successful load, and share does nothing while mData is still null.
 */
package com.renrenor.batamciti;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.model.NewsModel;
import com.renrenor.batamciti.model.NewsShortModel;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends SherlockFragmentActivity {
	private ActionBar mActionBar;
	private NewsModel mData;
	private NewsShortModel mShortData;
	private TableLayout tbLayout;
	private ImageView imgPhoto;
	private ImageView imgViewMore;
	private TextView tvPicCount;
	private TextView tvName;
	private TextView tvDescription;
	private TextView tvPostedTime;
	/**
	 * The first %d takes the item ID and the second the current time in milliseconds, so two loads
	 * of the same item never request the same URL.
	 */
	private static String API_URL = "http://www.cityguide.example/svc2/info/YOUR_API_KEY/%d/%d";
	private static String SHARE_URL = "http://www.cityguide.example/info/%d/city";
	/**
	 * When the related-places array has exactly this many entries, the footer link becomes "view
	 * all" instead of the map link; at most four of them are shown in slots.
	 */
	private static int PLACES_LIMIT = 5;
	private FragmentManager fmanager;
	
	/**
	 * View-less fragment stored under the tag "fcommentshare"; its only job is to contribute the
	 * share menu item.
	 */
	Fragment mFragmentCommentShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView or the framework throws; it enables the indeterminate
		// spinner toggled by ShowProgressBar and HideProgressBar.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true); // toggle title
		mActionBar.setDisplayHomeAsUpEnabled(true); // enable app icon backbutton

		setContentView(R.layout.activity_news);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mShortData = (NewsShortModel) extras.getParcelable("shortdata");
		}
		fmanager = getSupportFragmentManager();
		FragmentTransaction ft = fmanager.beginTransaction();
		// After a configuration change the fragment manager restores the tagged fragment, so it is
		// looked up first; adding a second one would put a second share item in the menu.
		mFragmentCommentShare = fmanager.findFragmentByTag("fcommentshare");
		if(mFragmentCommentShare==null){
			mFragmentCommentShare = new MenuCommentShareFragment();
			ft.add(mFragmentCommentShare, "fcommentshare");
		}
		ft.commit();
		
		tbLayout = (TableLayout) findViewById(R.id.tbLayout);
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		imgViewMore = (ImageView) findViewById(R.id.imgViewMore);
		tvPicCount = (TextView) findViewById(R.id.tvPicCount);
		tvName = (TextView) findViewById(R.id.tvName);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvPostedTime = (TextView) findViewById(R.id.tvTime);

		// loadData reads mShortData's ID, so callers are expected to pass the "shortdata" extra,
		// as NewsListActivity does.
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

	/**
	 * Static so the framework can re-create it on restore. Selections of its item are handled by
	 * the activity's onOptionsItemSelected.
	 */
	public static class MenuCommentShareFragment extends SherlockFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this flag onCreateOptionsMenu below is never called and no share item
			// appears.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			menu.add("share").setIcon(R.drawable.ic_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The share item is recognised by its title; every other item, including the up button
		// enabled in onCreate, finishes the activity.
		if (item.getTitle() == "share") share();
		else finish();
		return true;
	}



	/**
	 * Returns the screen width in pixels: Display.getSize exists from HONEYCOMB_MR2 (API 13),
	 * older versions fall back to the deprecated getWidth. renderGeneral uses it to pick the photo
	 * size.
	 */
	private int getDisplayWidth() {
		Point size = new Point();
		int x;
		WindowManager w = getWindowManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			x = size.x;
		} else {
			Display d = w.getDefaultDisplay();
			x = d.getWidth();
		}
		return x;
	}

	/**
	 * Builds a plain-text send intent: the subject is the item name and the body is SHARE_URL with
	 * the item ID in its %d slot, a blank line, then the name again, shown through a chooser
	 * titled with share_using.
	 */
	private void share() {
		if (mData != null) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String sharevia = getString(R.string.share_using);
			String url = String.format(SHARE_URL, mData.getID());
			String subject = mData.getName();
			String body = String.format("%s\n\n%s", url, subject);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(Intent.createChooser(sharingIntent, sharevia));
		}
	}

	private void loadData() {
		// If the stored currency JSON cannot be parsed the method returns before showing the
		// spinner or sending a request, so the screen stays unfilled.
		JSONObject jcurrency;
		try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		// The handler's onFinish hides the spinner again after either onSuccess or onFailure.
		ShowProgressBar();
		String url = String.format(API_URL, mShortData.getID(), System.currentTimeMillis());
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A null body is treated as a network problem; renderLayout is not called.
				if (response == null) {
					Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject result = new JSONObject(response);
					// A missing "currency_id" key throws before the NewsModel is built, so mData
					// keeps its old value and the parse-error toast is shown.
					mData = new NewsModel(result, jcurrency.getString("currency_id"));
					renderLayout();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(NewsActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(NewsActivity.this, R.string.error_network_problem, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				HideProgressBar();
			}
		});
	}

	/**
	 * The last two steps inflate rows into tbLayout with attachToRoot true, so they are appended
	 * after the existing rows in this order; running this again would append them again.
	 */
	private void renderLayout() {
		renderGeneral();
		renderRelatedPlaces();
		renderBottomMargin();
	}

	private void renderGeneral() {
		AQuery aq = new AQuery(this);
		// At 600 px or wider the larger getPhotoS image is loaded, otherwise getPhotoT; both cache
		// flags are on and no_photo is the fallback image.
		if (getDisplayWidth() >= 600) {
			aq.id(imgPhoto).image(mData.getPhotoS(), true, true, 0, R.drawable.no_photo);
		} else {
			aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo);
		}

		// The "view more" badge appears only for two or more gallery images. Counts below 10 get a
		// leading space so both sizes take two characters: 3 gives " 3", 12 gives "12".
		if (mData.getGalleries().length > 1) {
			imgViewMore.setVisibility(View.VISIBLE);
			if (mData.getGalleries().length > 9) {
				tvPicCount.setText(String.format("%d", mData.getGalleries().length));
			} else {
				tvPicCount.setText(String.format(" %d", mData.getGalleries().length));
			}
		} else {
			imgViewMore.setVisibility(View.GONE);
		}

		imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GalleryActivity receives its images through the static
				// MainActivity.CURRENT_GALLERIES, not through the intent, so the field is set
				// before startActivity.
				MainActivity.CURRENT_GALLERIES = mData.getGalleries();
				Intent intent = new Intent(NewsActivity.this, GalleryActivity.class);
				startActivity(intent);
			}
		});

		tvName.setText(mData.getName());

		tvDescription.setText(mData.getDescription());

		tvPostedTime.setText(String.format("Posted %s", mData.getPostedTime()));
	}

	/**
	 * Inflates the related-places block only for a non-empty array. Slot 1 is always filled and
	 * each further slot only when the array is long enough. Slot 2 is made INVISIBLE (space kept)
	 * for one place, slot 4 for exactly three; with exactly two, slots 3 and 4 keep the layout's
	 * own visibility.
	 */
	private void renderRelatedPlaces() {
		if (mData.getRelatedPlaces() != null && mData.getRelatedPlaces().length > 0) {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = inflater.inflate(R.layout.part_place_relatedplaces, tbLayout, true);

			ImageView ivRelatedPlace1 = (ImageView) v.findViewById(R.id.ivRelatedPlace1);
			TextView tvRelatedPlacesTitle = (TextView) v.findViewById(R.id.tvRelatedPlacesTitle);
			TextView tvRelatedPlace1 = (TextView) v.findViewById(R.id.tvRelatedPlace1);
			RelativeLayout rlRelatedPlace1 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace1);
			RelativeLayout rlRelatedPlace2 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace2);
			RelativeLayout rlRelatedPlace3 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace3);
			RelativeLayout rlRelatedPlace4 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace4);
			// For info type "TPS" the heading becomes "similar", and the map link is hidden
			// further down.
			if (mData.getInfoTypeID().equals("TPS")) {
				tvRelatedPlacesTitle.setText(R.string.similar);
			}

			rlRelatedPlace1.setVisibility(View.VISIBLE);
			TextView tvRelatedPlacesShowMapList = (TextView) v.findViewById(R.id.tvRelatedPlacesShowMapList);
			// Final so the click listeners can capture it; each listener sends its own entry to
			// PlaceActivity under "shortdata".
			final PlaceShortModel[] relatedPlaces = mData.getRelatedPlaces();

			AQuery aq = new AQuery(this);
			aq.id(ivRelatedPlace1).image(relatedPlaces[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivRelatedPlace1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(NewsActivity.this, PlaceActivity.class);
					i.putExtra("shortdata", relatedPlaces[0]);
					startActivity(i);
				}
			});
			tvRelatedPlace1.setText(relatedPlaces[0].getName());

			if (relatedPlaces.length > 1) {
				ImageView ivRelatedPlace2 = (ImageView) v.findViewById(R.id.ivRelatedPlace2);
				TextView tvRelatedPlace2 = (TextView) v.findViewById(R.id.tvRelatedPlace2);

				rlRelatedPlace2.setVisibility(View.VISIBLE);
				aq.id(ivRelatedPlace2).image(relatedPlaces[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivRelatedPlace2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(NewsActivity.this, PlaceActivity.class);
						i.putExtra("shortdata", relatedPlaces[1]);
						startActivity(i);
					}
				});
				tvRelatedPlace2.setText(relatedPlaces[1].getName());

				if (relatedPlaces.length > 2) {
					ImageView ivRelatedPlace3 = (ImageView) v.findViewById(R.id.ivRelatedPlace3);
					TextView tvRelatedPlace3 = (TextView) v.findViewById(R.id.tvRelatedPlace3);
					rlRelatedPlace3.setVisibility(View.VISIBLE);
					aq.id(ivRelatedPlace3).image(relatedPlaces[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivRelatedPlace3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(NewsActivity.this, PlaceActivity.class);
							i.putExtra("shortdata", relatedPlaces[2]);
							startActivity(i);
						}
					});
					tvRelatedPlace3.setText(relatedPlaces[2].getName());

					if (relatedPlaces.length > 3) {
						ImageView ivRelatedPlace4 = (ImageView) v.findViewById(R.id.ivRelatedPlace4);
						TextView tvRelatedPlace4 = (TextView) v.findViewById(R.id.tvRelatedPlace4);
						rlRelatedPlace4.setVisibility(View.VISIBLE);
						aq.id(ivRelatedPlace4).image(relatedPlaces[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivRelatedPlace4.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(NewsActivity.this, PlaceActivity.class);
								i.putExtra("shortdata", relatedPlaces[3]);
								startActivity(i);
							}
						});
						tvRelatedPlace4.setText(relatedPlaces[3].getName());
					} else {
						rlRelatedPlace4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				rlRelatedPlace2.setVisibility(View.INVISIBLE);
			}

			// With exactly 5 places the link reads "view all" and opens InfoPlacesActivity with
			// this item's id and name; other non-"TPS" items get a map link, and "TPS" items lose
			// the link.
			if (relatedPlaces.length == PLACES_LIMIT) {
				tvRelatedPlacesShowMapList.setText(R.string.view_all);
				tvRelatedPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(NewsActivity.this, InfoPlacesActivity.class);
						i.putExtra("id", mData.getID());
						i.putExtra("name", mData.getName());
						startActivity(i);
					}
				});
			} else if (!mData.getInfoTypeID().equals("TPS")) { // hide untuk similar
				tvRelatedPlacesShowMapList.setText(R.string.show_map);
				tvRelatedPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// PlaceMapActivity reads its places from the static
						// MainActivity.MAP_PLACES, which must be set before startActivity.
						MainActivity.MAP_PLACES = mData.getRelatedPlaces();
						Intent intent = new Intent(NewsActivity.this, PlaceMapActivity.class);
						startActivity(intent);
					}
				});
			} else {
				tvRelatedPlacesShowMapList.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Appends the minimum bottom-margin layout as the last row of tbLayout.
	 */
	private void renderBottomMargin() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.part_bottom_margin_min, tbLayout, true);
	}

	/**
	 * Toggles the spinner enabled by FEATURE_INDETERMINATE_PROGRESS in onCreate.
	 */
	public void ShowProgressBar() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
}
