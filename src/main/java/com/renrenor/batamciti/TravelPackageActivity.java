/*
 * Shows one travel package: the activity takes a short model from the launching intent, fetches
 * the full package from a web service using the stored user id, currency and sale date, then
 * builds a ViewPager whose pages and action-bar tabs follow each other. A viewless fragment adds
 * review and share action items, which onOptionsItemSelected routes to comment() or share(); both
 * do nothing until a successful fetch has filled mData. The review screen sends new rating totals
 * back through onActivityResult, which writes them into mData and asks the detail fragment
 * registered through setFragmentDetail to refresh.
 */
package com.renrenor.batamciti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.TravelPackageActivityFragmentPagerAdapter;
import com.renrenor.batamciti.adapter.TravelPackageListAdapter;
import com.renrenor.batamciti.model.TravelPackageModel;
import com.renrenor.batamciti.model.TravelPackageShortModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelPackageActivity extends SherlockFragmentActivity {

	/**
	 * Filled in loadData with the package id, user id, formatted sale date and the current time in
	 * milliseconds, so each request URL differs even for the same package and user.
	 */
	private static String API_URL = "https://www.travelguide.example/svc2/travel_package/YOUR_API_KEY/%d/%d/%s/%d";
	/**
	 * Filled with the package id in share() to build the link placed in the shared text.
	 */
	private static String SHARE_URL = "http://www.travelguide.example/package/%d/batam";

	private FragmentManager fmanager;

	Fragment mFragmentCommentShare;
	Fragment mFragmentLike, mFragmentLiked;
	
	private TravelPackageModel mData;
	private TravelPackageShortModel mShortData;
	private ActionBar mActionBar;
	private ActionBar.TabListener mtabListener;

	private TravelPackageListAdapter mTravelPackageAdapter;

	private TravelPackageActivityFragmentDetail mFragmentDetail;

	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; it enables the spinner that ShowProgressBar and
		// HideProgressBar toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_travelpackage);
		
		// check extra
		final Bundle extras = getIntent().getExtras();
		// mShortData is read later by loadData for the package id and by the pager adapter in
		// renderLayout.
		if (extras != null) {
			mShortData = extras.getParcelable("shortdata");
			mActionBar.setTitle("Package");
		}
		
		// next init views
		mPager = (ViewPager) findViewById(R.id.pager);
		fmanager = getSupportFragmentManager();		
		FragmentTransaction ft = fmanager.beginTransaction();
		// Looking the fragment up by tag first means a recreated activity reuses the fragment the
		// manager restored, instead of adding a second one that would duplicate the review and
		// share items.
		mFragmentCommentShare = fmanager.findFragmentByTag("fcommentshare");
		if (mFragmentCommentShare == null) {
			mFragmentCommentShare = new MenuCommentShareFragment();
			ft.add(mFragmentCommentShare, "fcommentshare");
		}
		ft.commit();
		
		// Together with the tab listener in renderLayout this keeps page and tab in step both
		// ways: a swipe selects the tab at the same position, and a tab click moves the pager.
		ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				mActionBar.setSelectedNavigationItem(position);
			}
		};
		mPager.setOnPageChangeListener(pageChangeListener);
		MainActivity.LOGIN_TO_ACCOUNT = false;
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
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Matches the titles added in MenuCommentShareFragment. Any other item, including the
		// home/up button, closes the activity.
		if ("share".equals(item.getTitle())) {
			share();
		} else if ("review".equals(item.getTitle())) {
			comment();
		} else {
			finish();
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Request code 1 matches the one comment() passes. The counts arrive as strings and are
		// parsed here, so a non-numeric value throws NumberFormatException.
		if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				float avgrating = Float.parseFloat( extras.getString("avg_rating") );
				int totalreviewer = Integer.parseInt( extras.getString("total_reviewer") );
				String myreview = extras.getString("my_review");
				mData.setReviewerRating(avgrating);
				mData.setReviewerTotal(totalreviewer);
				mData.setMyReview(myreview);
			}
			// Runs even when the result carries no extras, so the detail fragment refreshes from
			// whatever mData holds.
			mFragmentDetail.updateUserReviews();
		}
	}
			
	public void setTravelPackageAdapter(TravelPackageListAdapter fragmentAdapter){
		mTravelPackageAdapter=fragmentAdapter;
	}
	
	public void setFragmentDetail(TravelPackageActivityFragmentDetail fragmentDetail) {
		mFragmentDetail = fragmentDetail;
	}

	public TravelPackageListAdapter getTravelPackageAdapter(){
		return mTravelPackageAdapter;
	}
	public TravelPackageShortModel getShortData() {
		return mShortData;
	}
	
	public TravelPackageModel getData() {
		return mData;
	}
	
	private void loadData() {
		// Stays 0 when the stored user object has no "id", as for a user who is not signed in, so
		// the request then carries 0 in the user slot.
		long	userid = 0;
		try {
			userid = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER).getLong("id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject jcurrency;
		try {
			// Without readable currency settings the method returns before the spinner is shown,
			// and no request is made.
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		ShowProgressBar();
		String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy( MainActivity.SALE_DATE );
		// For package 42, user 7 and sale date "2014-01-05", the URL ends in /42/7/2014-01-05/
		// followed by the millisecond timestamp.
		String url = String.format(API_URL, mShortData.getID(), userid, saleDate, System.currentTimeMillis() );
		AsyncHttpClient client = new AsyncHttpClient();
		// The callbacks run after this method has returned; onFinish runs after either onSuccess
		// or onFailure, so the spinner is hidden in both cases.
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if( response == null ){
					Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject result = new JSONObject(response);
						mData = new TravelPackageModel(result,jcurrency.getString("currency_id"));
						// renderLayout must come after mData is set, because it reads the
						// similar-package count from it.
						renderLayout();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void  onFailure(Throwable e, String response){
				Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish(){
				HideProgressBar();
			}
		});		
	}
	
	public void renderLayout(){
		// Pages are built from the short model passed in the intent.
		TravelPackageActivityFragmentPagerAdapter fragmentPagerAdapter = new TravelPackageActivityFragmentPagerAdapter(fmanager, mShortData);
		mPager.setAdapter(fragmentPagerAdapter);

		// Tab is dependent to the mPager.
		mtabListener = new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			}
				
			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				mPager.setCurrentItem(tab.getPosition());
			}
				
			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}
		};
			
		// Tab positions must line up with pager positions, since each listener passes its position
		// straight to the other: Detail is position 0 and the similar tab, when present, is 1.
		Tab tab = mActionBar.newTab()
			.setText("Detail")
			.setTabListener(mtabListener);
		mActionBar.addTab(tab);
	
		// The second tab is added only for a positive count; a count of 3 gives the label
		// "similiar (3)".
		if (mData.getTotalSimiliar() > 0) {
			tab = mActionBar.newTab()
					.setText(String.format("similiar (%d)",mData.getTotalSimiliar()))
					.setTabListener(mtabListener);
			mActionBar.addTab(tab);
		}		
		
		// Switching to tab mode after the tabs are added makes them appear together once the data
		// has loaded.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	
	/**
	 * Shows the spinner enabled by the window feature requested in onCreate.
	 */
	public void ShowProgressBar(){
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	public void HideProgressBar(){
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * This fragment has no view. It only adds the "review" and "share" items to the action bar. It is public
	 * static so the framework can recreate it by itself.
	 */
	public static class MenuCommentShareFragment extends SherlockFragment {		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}
			
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	
			// The titles "review" and "share" are the exact strings onOptionsItemSelected
			// compares, so renaming them here breaks the routing.
			menu.add("review").setIcon(R.drawable.ic_comment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add("share")
					.setIcon(R.drawable.ic_share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}			
	}
	
	/** Writing a review needs a signed-in user; its result comes back as request 1. */
	private void comment() {
		// mData is null until the fetch succeeds, so a tap before then is ignored.
		if (mData == null) {
			return;
		}
		try {
			// An empty stored user object means nobody is signed in, so the login screen opens
			// instead of the review screen. If the object cannot be read, the exception is only
			// logged and the review screen opens anyway.
			if (JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER).length() == 0) {
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(this, TravelPackageAddReviewActivity.class);
		i.putExtra("id", mData.getID());
		startActivityForResult(i, 1);
	}

	private void share() {		
		if( mData == null ){
			return;
		}
			
		Intent sharingIntent = new Intent( android.content.Intent.ACTION_SEND );
		sharingIntent.setType("text/plain");			
		final String subject;
		String body;
		String sharevia = getString(R.string.share_using);
		
		String url = String.format(SHARE_URL, mData.getID());
		// Only packages whose booking flag is 1 include the price: title "Island Tour" with price
		// "SGD 50" gives subject "Island Tour - From SGD 50" and a body of the link, a blank line,
		// then that same text.
		if( mData.getAcceptBooking() == 1 ){
			subject = String.format("%s - From %s", mData.getTitle(), mData.getFPricePublished());
			body = String.format("%s\n\n%s - From %s", url, mData.getTitle(), mData.getFPricePublished());
		}else{
			subject = mData.getTitle();
			body = String.format("%s\n\n%s", url, subject);
		}

		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject );
		sharingIntent.putExtra(Intent.EXTRA_TEXT, body );
		// The chooser lets the user pick the app that receives the text, titled with the
		// share_using string.
		startActivity(Intent.createChooser(sharingIntent,sharevia));				
	}	
}
