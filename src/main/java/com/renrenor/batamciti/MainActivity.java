/*
 * Sets up a six-page pager kept in step with the action-bar tabs, an options menu that changes
 * with the current page, and the statics that other screens use to hand data to one another. Page
 * 0 is the travel guide; pages 1 to 5 are sale lists that register into mPages and receive sort,
 * filter, currency refresh and day-change reload calls through getPage, which skips pages the
 * pager has detached. loadDataToDB fetches changed places page by page into shared fields and
 * writes them to the local database once the last page arrives, and _mSyncing keeps runs from
 * overlapping.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.MainActivityFragmentPagerAdapter;
import com.renrenor.batamciti.adapter.PlaceListAdapter;
import com.renrenor.batamciti.adapter.TravelPackageListAdapter;
import com.renrenor.batamciti.model.CountryModel;
import com.renrenor.batamciti.model.GalleryModel;
import com.renrenor.batamciti.model.InputPlaceModel;
import com.renrenor.batamciti.model.InputTravelPackageModel;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.Sync;
import com.renrenor.batamciti.model.TravelPackageModel;
import com.renrenor.batamciti.utility.DatabaseHandler;
import com.renrenor.batamciti.utility.IFragment;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the travel guide and the five sale lists as pager pages with matching action-bar
 * tabs. It also holds the statics that the other screens hand to each other.
 */
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * The shared-preferences file that every JSONSharedPreferences call in these screens uses.
	 */
	public static String PREF_NAME = "batamciti_prefs";
	/** Holds {"currency_id": "SGD"} or {"currency_id": "IDR"}. */
	public static String PREF_KEY_CURRENCY = "pref_currency";
	/** Holds the signed-in user; an empty object means nobody is signed in. */
	public static String PREF_KEY_USER = "pref_user";
	/** Sent as the POST field "token". */
	public static String API_TOKEN = "YOUR_API_TOKEN";

	/** Today at midnight; onResume moves it on when the day has changed. */
	public static Date SALE_DATE = getToday();
	/** When the places sync last succeeded, in ms; 0 means not yet. */
	public static long LAST_SYNC_TIMESTAMP = 0;
	public static PlaceShortModel[] MAP_PLACES;
	/**
	 * Read by GalleryActivity, which treats null as no photos.
	 */
	public static GalleryModel[] CURRENT_GALLERIES;
	/** Loaded once from the assets by the first screen that needs it. */
	public static ArrayList<CountryModel> COUNTRIES = null;
	/** Set when the login is for the account screen, which then opens after it. */
	public static boolean LOGIN_TO_ACCOUNT = false;
	public static boolean ORDER_COMPLETED = false;
	public static PlaceModel ORDER_CURRENT_PLACE;
	public static TravelPackageModel ORDER_CURRENT_TRAVEL_PACKAGE;
	public static InputPlaceModel ORDER_INPUT_PLACE;
	public static InputTravelPackageModel ORDER_INPUT_TRAVEL_PACKAGE;

	/**
	 * Placeholders in order: start offset, stored place sync time stamp, current time in ms.
	 */
	private static String API_SYNC_URL = "http://www.cityguide.example/svc2/places_for_sync/YOUR_API_KEY/%d/%s/%d";
	/** A page this long means more rows may be waiting. */
	private static int LOAD_LIMIT = 20;

	/**
	 * The tab titles, FILTER_TYPES, the mPages slots and the setFragment setters all use the same
	 * positions, from 0 for the travel guide to 5 for more.
	 */
	private static String[] TABS = { "Travel Guide", "Travel Packages", "Hotels", "Wellness", "Golf", "More" };
	/** SaleFiltersActivity's type for each page; the travel guide has no filter. */
	private static String[] FILTER_TYPES = { null, "travel package", "hotel", "wellness", "golf", "more" };
	/** Menu title, sort field and order; the star ratings only on the hotels page. */
	private static String[][] SORTS = { { "Popularity", "likes_total", "DESC" },
			{ "Star Rating (0 to 5)", "star_rating", "ASC" }, { "Star Rating (5 to 0)", "star_rating", "DESC" },
			{ "Review Score", "editor_rating", "DESC" }, { "Name", "name", "ASC" } };

	private ActionBar mActionBar;
	private ViewPager mPager;
	private TravelPackageListAdapter mTravelPackageAdapter;
	private PlaceListAdapter mSaleHotelAdapter, mSaleWellnessAdapter, mSaleGolfAdapter, mSaleMoreAdapter;
	/** The sale pages by pager position, as they register themselves in onResume. */
	private IFragment[] mPages = new IFragment[TABS.length];
	/**
	 * _mSyncing guards loadDataToDB, while _mSyncRows and _mSyncTimestamp collect the rows and the
	 * newest time stamp across all the pages of one sync.
	 */
	private boolean _mSyncing = false;
	private JSONArray _mSyncRows;
	private String _mSyncTimestamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		// every list needs a preferred currency, so SGD is stored until the user picks one
		try {
			if (JSONSharedPreferences.loadJSONObject(getApplicationContext(), PREF_NAME, PREF_KEY_CURRENCY).length() == 0) {
				saveCurrency("SGD");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mActionBar = getSupportActionBar();
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new MainActivityFragmentPagerAdapter(getSupportFragmentManager()));

		// the tab follows the page and the page follows the tab
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selecting the tab calls onTabSelected, which moves the pager to the page it is
				// already on.
				mActionBar.setSelectedNavigationItem(position);
				// sort and filter belong to the sale pages only
				supportInvalidateOptionsMenu();
			}
		});

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		// Tabs are added in TABS order, so a tab's position equals its pager page.
		for (String title : TABS) {
			mActionBar.addTab(mActionBar.newTab().setText(title).setTabListener(tabListener));
		}
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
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
	protected void onResume() {
		super.onResume();
		// the sales are those of today: after midnight the date moves on and the pages reload
		Date today = getToday();
		// Only midnight dates are compared, so only a change of calendar day triggers the reload;
		// for example, leaving at 23:50 and resuming at 00:05 reloads pages 1 to 5.
		if (!today.equals(SALE_DATE)) {
			SALE_DATE = today;
			// reloadData, as refresh() leaves a page with no rows as it is
			for (int i = 1; i < mPages.length; i++) {
				if (getPage(i) != null) {
					getPage(i).reloadData();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This runs again after every page change through supportInvalidateOptionsMenu, so the
		// menu always matches the current page.
		int page = mPager.getCurrentItem();
		if (page > 0) {
			SubMenu subMenuSort = menu.addSubMenu("Sort By");
			for (String[] sort : SORTS) {
				// On page 2, the hotels, all five sorts are listed; on pages 1, 3, 4 and 5 the two
				// star-rating entries are skipped, which leaves three.
				if (page == 2 || !sort[1].equals("star_rating")) {
					subMenuSort.add(sort[0]);
				}
			}
			menu.add("Filter");
		}
		SubMenu subMenuCurrency = menu.addSubMenu("Currency");
		subMenuCurrency.add("SGD");
		subMenuCurrency.add("IDR");
		// The title "map" is also the string onOptionsItemSelected matches, so the two must stay
		// equal.
		menu.add("map").setIcon(R.drawable.ic_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("Account");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title = String.valueOf(item.getTitle());
		int position = mPager.getCurrentItem();
		// null on page 0 and for detached pages, which makes the sort loop below do nothing there.
		IFragment page = getPage(position);

		// Sorts are matched by title; since the titles are unique, at most one sort runs, and the
		// if chain below finds no match for a sort title and only returns true.
		for (String[] sort : SORTS) {
			if (sort[0].equals(title) && page != null) {
				page.sort(sort[1], sort[2]);
			}
		}

		if (title.equals("Filter") && position > 0) {
			Intent i = new Intent(this, SaleFiltersActivity.class);
			i.putExtra("type", FILTER_TYPES[position]);
			// the request code is the page, so the result goes back to it
			startActivityForResult(i, position);
		} else if (title.equals("SGD") || title.equals("IDR")) {
			saveCurrency(title);
			refreshPages();
		} else if (title.equals("map")) {
			startActivity(new Intent(this, CityMapActivity.class));
		} else if (title.equals("Account")) {
			try {
				// A non-empty stored user goes straight to the account screen; an empty one or a
				// load error falls through to the login.
				if (JSONSharedPreferences.loadJSONObject(getApplicationContext(), PREF_NAME, PREF_KEY_USER).length() > 0) {
					startActivity(new Intent(this, AccountActivity.class));
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LOGIN_TO_ACCOUNT = true;
			startActivity(new Intent(this, LoginActivity.class));
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is the page position from the filter request, so 3 routes the result to the
		// wellness page; if that page has been detached since, the result is dropped.
		IFragment page = getPage(requestCode);
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null && page != null) {
			Bundle b = data.getExtras();
			// Missing extras read as null arrays and zero numbers, so the filter receives those
			// defaults.
			page.filter(b.getStringArray("areas"), b.getStringArray("places"), b.getStringArray("facilities"),
					b.getStringArray("star_ratings"), b.getInt("price_min"), b.getInt("price_max"),
					b.getFloat("location_lat"), b.getFloat("location_lon"), b.getInt("distance"), b.getFloat("rate"));
		}
	}

	/**
	 * Local midnight in the device's default time zone, so two calls on the same day return equal
	 * Dates, which the comparison in onResume relies on.
	 */
	private static Date getToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Replaces the whole stored currency object with one holding only currency_id.
	 */
	private void saveCurrency(String currencyID) {
		try {
			JSONObject jcurrency = new JSONObject();
			jcurrency.put("currency_id", currencyID);
			JSONSharedPreferences.saveJSONObject(getApplicationContext(), PREF_NAME, PREF_KEY_CURRENCY, jcurrency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The registered page at that position, or null when none is registered or the pager has
	 * dropped it since.
	 */
	private IFragment getPage(int position) {
		IFragment page = (position > 0 && position < mPages.length) ? mPages[position] : null;
		// The cast expects every registered page to be a Fragment; isAdded filters out pages that
		// registered but are no longer attached.
		return (page != null && ((Fragment) page).isAdded()) ? page : null;
	}

	private void refreshPages() {
		// Starts at 1 because page 0, the travel guide, never has a registered slot.
		for (int i = 1; i < mPages.length; i++) {
			if (getPage(i) != null) {
				getPage(i).refresh();
			}
		}
	}

	/**
	 * Brings the local place table up to date: asks for the places changed since the stored sync
	 * time stamp, page after page while pages come back full, and stores them as one batch with
	 * the newest time stamp (DatabaseHandler takes a batch only when its time stamp is newer).
	 */
	public void loadDataToDB() {
		// A second call while a sync is running returns at once; the flag is cleared only in the
		// last onFinish of the chain.
		if (_mSyncing) {
			return;
		}
		_mSyncing = true;
		DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
		// Sync row 1 holds the stored time stamp; without that row the sync asks for everything
		// since "0".
		Sync sync = dbHandler.getSync(1);
		dbHandler.close();
		// These are reset here and not in syncPlaces because they must last across the chained
		// page requests.
		_mSyncRows = new JSONArray();
		_mSyncTimestamp = null;
		syncPlaces(0, (sync != null) ? sync.getPlaceTimestamp() : "0");
	}

	private void syncPlaces(final int start, final String synctimestamp) {
		ShowProgressBar();
		// Example: start 40 with stored stamp S fills the placeholders with 40, S and the current
		// time in ms.
		String url = String.format(API_SYNC_URL, start, synctimestamp, System.currentTimeMillis());
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			// -1 marks a reply that failed or could not be parsed; onSuccess sets the count and
			// onFinish reads it afterwards.
			private int _received = -1;

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jdata = new JSONObject(response);
					JSONArray jplaces = jdata.getJSONArray("data");
					for (int i = 0; i < jplaces.length(); i++) {
						_mSyncRows.put(jplaces.get(i));
					}
					if (jplaces.length() > 0) {
						// Each non-empty page overwrites the time stamp, so the batch is stored
						// with the value from the last non-empty page.
						_mSyncTimestamp = jdata.getString("last_synctimestamp");
					}
					_received = jplaces.length();
				} catch (Exception e) {
					// a null or malformed reply ends the sync; the next start tries again
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				HideProgressBar();
				// A full page of 20 rows means more may follow: the next request starts after the
				// rows received, for example 0, then 20, then 40, with the same stored time stamp,
				// and _mSyncing stays true for the whole chain.
				if (_received >= LOAD_LIMIT) {
					syncPlaces(start + _received, synctimestamp);
					return;
				}
				// Reached on the last, shorter page. Only a parsed reply counts; a failure
				// anywhere in the chain leaves the database and LAST_SYNC_TIMESTAMP untouched, and
				// the rows gathered so far are not stored.
				if (_received >= 0) {
					if (_mSyncRows.length() > 0) {
						DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
						dbHandler.updatePlaces(_mSyncTimestamp, _mSyncRows);
						dbHandler.close();
					}
					LAST_SYNC_TIMESTAMP = System.currentTimeMillis();
				}
				_mSyncing = false;
			}
		});
	}

	public void loadFeaturePlace(PlaceShortModel place) {
		Intent i = new Intent(this, PlaceActivity.class);
		// putExtra with a model object only compiles if PlaceShortModel is Parcelable or
		// Serializable.
		i.putExtra("shortdata", place);
		startActivity(i);
	}

	public void ShowProgressBar() {
		setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	public TravelPackageListAdapter getTravelPackageAdapter() {
		return mTravelPackageAdapter;
	}

	public void setTravelPackageAdapter(TravelPackageListAdapter adapter) {
		mTravelPackageAdapter = adapter;
	}

	public PlaceListAdapter getSaleHotelAdapter() {
		return mSaleHotelAdapter;
	}

	public void setSaleHotelAdapter(PlaceListAdapter adapter) {
		mSaleHotelAdapter = adapter;
	}

	public PlaceListAdapter getSaleWellnessAdapter() {
		return mSaleWellnessAdapter;
	}

	public void setSaleWellnessAdapter(PlaceListAdapter adapter) {
		mSaleWellnessAdapter = adapter;
	}

	public PlaceListAdapter getSaleGolfAdapter() {
		return mSaleGolfAdapter;
	}

	public void setSaleGolfAdapter(PlaceListAdapter adapter) {
		mSaleGolfAdapter = adapter;
	}

	public PlaceListAdapter getSaleMoreAdapter() {
		return mSaleMoreAdapter;
	}

	public void setSaleMoreAdapter(PlaceListAdapter adapter) {
		mSaleMoreAdapter = adapter;
	}

	/**
	 * The sale pages call these setters to register themselves; each slot number must match the
	 * page's position in TABS.
	 */
	public void setFragmentTravelPackage(IFragment fragment) {
		mPages[1] = fragment;
	}

	public void setFragmentHotel(IFragment fragment) {
		mPages[2] = fragment;
	}

	public void setFragmentWellness(IFragment fragment) {
		mPages[3] = fragment;
	}

	public void setFragmentGolf(IFragment fragment) {
		mPages[4] = fragment;
	}

	public void setFragmentMore(IFragment fragment) {
		mPages[5] = fragment;
	}
}
