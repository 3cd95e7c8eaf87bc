/*
 * Shows a map of places built from offline tiles copied out of the app's assets, an arrow for the
 * user's position, and place markers fetched page by page from a web service. onCreate copies the
 * tile archive first, then adds the location, marker and scale-bar overlays in that order, and
 * then starts loadData. loadData and its response handler share _mLoading and _mRequests: each
 * request takes a new number, and callbacks carrying an older number return at once. When a
 * request fails, markers are built from the places stored in the local database instead. Location
 * updates run only between onResume and onPause, and the last position survives recreation through
 * the bundle key "location".
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.DatabaseHandler;
import com.renrenor.batamciti.utility.JSONSharedPreferences;
import com.renrenor.batamciti.utility.POIInfoWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DirectedLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem.HotspotPlace;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class CityMapActivity extends SherlockActivity implements LocationListener {
	/**
	 * The first %d is the paging offset, which is the current marker count; the second is the
	 * current time in milliseconds, so the URL changes from one millisecond to the next.
	 */
	private static String API_URL = "http://www.city-guide.example/svc2/places_in_city/YOUR_API_KEY/%d/%d";
	
	private MapView mapView;
	private ActionBar mActionBar;
	private LocationManager locationManager;
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> poiMarkers;
	private DirectedLocationOverlay mMyLocationOverlay;
	/**
	 * True while a page request is outstanding; loadData returns without doing anything while it
	 * is set.
	 */
	private boolean _mLoading = false;
	/** Number of the latest request; the replies to an earlier one are dropped. */
	private int _mRequests = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView, so the archive is already in the osmdroid folder when the
		// MapView is inflated.
		this.prepareOfflineMap();
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_citymap);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle("Batam City - Map");
		
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(13);
		// Lets the map download tiles from the network in addition to using the offline archive.
		mapView.setUseDataConnection(true);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		mMyLocationOverlay = new DirectedLocationOverlay(this);
		mapView.getOverlays().add(mMyLocationOverlay);
		
		// On a fresh start the map is centred on a fixed point, and the overlay is seeded with the
		// last known fix if there is one. On recreation the location saved under "location" is
		// restored instead, and the map is centred on the same fixed point.
		if (savedInstanceState == null) {
			Criteria criteria = new Criteria();
			// Empty Criteria with enabledOnly false, so the provider returned may be one that is
			// currently switched off.
			String provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				// Seeds the arrow's position and accuracy from the cached fix; the fixed centre
				// set next still decides what is shown first.
				onLocationChanged(location);
				mapView.getController().setCenter(new GeoPoint(1.145367, 104.013303));
			}
			else {
				// Hidden until a fix arrives; onLocationChanged then re-enables the arrow and
				// animates the map to that first fix.
				mMyLocationOverlay.setEnabled(false);
				mapView.getController().setCenter(new GeoPoint(1.145367, 104.013303));
			}
		} else {
			mMyLocationOverlay.setLocation((GeoPoint) savedInstanceState.getParcelable("location"));
			mapView.getController().setCenter(new GeoPoint(1.145367, 104.013303));
		}

		ArrayList<ExtendedOverlayItem> poiItems = new ArrayList<ExtendedOverlayItem>();
		// poiItems starts empty; every marker is later added through poiMarkers.addItem, and
		// poiMarkers.size() serves as the paging offset.
		poiMarkers = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(this, poiItems, mapView, new POIInfoWindow(mapView));
		mapView.getOverlays().add(poiMarkers);

		// Added last, so osmdroid, which draws overlays in list order, draws the scale bar over
		// the markers and the arrow.
		ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(this);
		mapView.getOverlays().add(myScaleBarOverlay);
		
		// Must come after poiMarkers exists, because loadData reads its size to pick the offset.
		this.loadData();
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
		// the "my location" arrow follows the user while the map is shown
		locationManager.requestLocationUpdates(locationManager.getBestProvider(new Criteria(), false), 60000, 100, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the request in onResume, so no fixes are delivered while the activity is in
		// the background.
		locationManager.removeUpdates(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putParcelable("location", mMyLocationOverlay.getLocation());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item has no id; onOptionsItemSelected recognises it by its title, and every other
		// item, including the home-up button, closes the activity.
		menu.add("refresh").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle() == "refresh") {
			// Markers are cleared first because the request offset is the marker count, so the
			// reload starts at 0. A fetch still running is replaced, and its reply dropped.
			poiMarkers.removeAllItems(true);
			_mLoading = false;
			this.loadData();
		}
		else {
			finish();
		}
		
		return true;
	}
	
	/**
	 * Copies batam_map.zip from the assets into the osmdroid folder on external storage. If the
	 * file already exists nothing is copied, so the copy happens only on a run where the file is
	 * absent.
	 */
	private void prepareOfflineMap() {
		AssetManager assetManager = getAssets();
		
		String fileName 		= "batam_map.zip";
		String directoryPath 	= Environment.getExternalStorageDirectory().getPath() + File.separator + "osmdroid";
		String outputFile = directoryPath + File.separator + fileName;
		
		File targetDirectory = new File(directoryPath);
		if(!targetDirectory.exists()) {
			// mkdir creates only the last level of the path, not any missing parent.
			targetDirectory.mkdir();
		}
		
		File localFile = new File(outputFile);
		if (!localFile.exists()) {
			try {
				ShowProgressBar();
				
				InputStream is = assetManager.open(fileName);
				FileOutputStream fos = new FileOutputStream(outputFile);
				byte[] buffer = new byte[1024];
				int length = 0;
				// Copies in 1024-byte chunks; read returns -1 at the end of the asset.
				while((length = is.read(buffer))!=-1) {
					fos.write(buffer, 0, length);
				}
				fos.flush();
				fos.close();
				is.close();
				
				HideProgressBar();
			} catch (IOException e) {
				e.printStackTrace();
				
				// The spinner is hidden on failure as well, and the map then has no offline
				// archive to read.
				HideProgressBar();
			}
		}
	}
	
	private void ShowProgressBar() {
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	private void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Fetches one page of places. When that page is non-empty, it calls itself for the next one,
	 * so loading continues until the service returns an empty data array. While _mLoading is set,
	 * further calls do nothing; a refresh tap clears it first.
	 */
	private void loadData() {
		if (!_mLoading) {
			JSONObject jcurrency;
			try {
				// The currency preference is read before any request is made; if it can't be
				// parsed, nothing loads and _mLoading stays false.
				jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
			} catch (JSONException e) {
				e.printStackTrace();
				
				return;
			}

			// The offset counts markers only, so a place without a latitude doesn't advance it: a
			// page of 20 places, 2 of them without a latitude, gives offset 18 for the next
			// request.
			final int start = poiMarkers.size();
			this.ShowProgressBar();
			this._mLoading = true;
			// The captured number lets every callback of this request check whether a newer
			// request has replaced it.
			final int request = ++_mRequests;
			String strAPIURLFormated = String.format(API_URL, start, System.currentTimeMillis());
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(strAPIURLFormated, new AsyncHttpResponseHandler() {
				
				@Override
				@SuppressLint("DefaultLocale")
				public void onSuccess(String response) {
					if (request != _mRequests) return;
					try {
						if (response ==  null) {
							Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
						}
						else {
							JSONObject jdata = new JSONObject(response);
							JSONArray arrItem = jdata.getJSONArray("data");
							// The rate is read once per page and passed, with the stored
							// currency_id, into each PlaceShortModel.
							final float xrate = Float.valueOf(jdata.getString("rate"));
							
							if (arrItem.length() != 0) {
								for(int i=0;i<arrItem.length();i++){
									JSONObject jItem = arrItem.getJSONObject(i);
									PlaceShortModel placeShortModel = new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate);

									// Only the latitude is checked before both coordinates are
									// parsed.
									if (placeShortModel.getLocationLat() != null) {
										ExtendedOverlayItem poiMarker = new ExtendedOverlayItem(
											placeShortModel.getName(),
											placeShortModel.getCategoryName(),
											new GeoPoint(
												Float.parseFloat(placeShortModel.getLocationLat()),
												Float.parseFloat(placeShortModel.getLocationLon())),
											mapView.getContext()
										);
										
										Drawable marker = null;
										// The drawable name comes from the lower-cased category
										// ID, for example ID "ABC" gives ic_abc_map; getIdentifier
										// returns 0 when no such drawable exists, and ic_000_map
										// is then used.
										String sMarkerResourceName = String.format("ic_%s_map", placeShortModel.getCategoryID().toLowerCase());
										int resMarkerID = getResources().getIdentifier(
											sMarkerResourceName,
											"drawable",
											getPackageName()
										);
	
										if (resMarkerID > 0) {
											marker = getResources().getDrawable(resMarkerID);
										}
										else {
											marker = getResources().getDrawable(R.drawable.ic_000_map);
										}
										poiMarker.setMarker(marker);
										// The icon is centred on the place's point rather than
										// anchored at its bottom edge.
										poiMarker.setMarkerHotspot(HotspotPlace.CENTER);
		
										// Keeps the full model on the marker, so code handling the
										// marker can reach the place's data.
										poiMarker.setRelatedObject(placeShortModel);
										poiMarkers.addItem(poiMarker);
									}
								}
								
								// The flag is cleared so the next call passes its guard. That call
								// raises _mRequests, so this request's onFinish then returns early
								// and leaves the spinner and the flag to the newer request.
								_mLoading = false;
								mapView.invalidate();
								
								loadData();
							}
							else {
								// An empty page ends the chain of page requests.
								HideProgressBar();
							}
						}
					}
					catch(JSONException e) {
						// onFinish still runs after a parse error and resets the spinner and the
						// flag.
						Toast.makeText(CityMapActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onFailure(Throwable e, String response) {
					if (request != _mRequests) return;
					// The stored places are added on top of any markers that earlier pages already
					// placed on the map.
					loadDataFromDB();
				}
				
				@Override
				public void onFinish() {
					// onFinish runs after both success and failure, so the spinner and the flag
					// are reset either way, unless the next page or a refresh has a request on
					// its way.
					if (request != _mRequests) return;
					HideProgressBar();
					_mLoading = false;
				}
			});
		}
	}
	
	@SuppressLint("DefaultLocale")
	private void loadDataFromDB() {
		DatabaseHandler _dbHandler = new DatabaseHandler(this);
		ArrayList<PlaceShortModel> dbPlaces = _dbHandler.getAllActivePlacesWithCoordinate();
		// The handler is closed before the loop; the places are already in the returned list.
		_dbHandler.close();
		
		for (PlaceShortModel placeShortModel : dbPlaces) {
			ExtendedOverlayItem poiMarker = new ExtendedOverlayItem(
				placeShortModel.getName(),
				placeShortModel.getCategoryName(),
				new GeoPoint(
					Float.parseFloat(placeShortModel.getLocationLat()),
					Float.parseFloat(placeShortModel.getLocationLon())),
				mapView.getContext()
			);
			
			Drawable marker = null;
			String sMarkerResourceName = String.format("ic_%s_map", placeShortModel.getCategoryID().toLowerCase());
			int resMarkerID = getResources().getIdentifier(
				sMarkerResourceName,
				"drawable",
				getPackageName()
			);

			if (resMarkerID > 0) {
				marker = getResources().getDrawable(resMarkerID);
			}
			else {
				marker = getResources().getDrawable(R.drawable.ic_000_map);
			}
			poiMarker.setMarker(marker);
			poiMarker.setMarkerHotspot(HotspotPlace.CENTER);

			poiMarker.setRelatedObject(placeShortModel);
			poiMarkers.addItem(poiMarker);
		}

		mapView.invalidate();
	}

	@Override
	public void onLocationChanged(Location pLoc) {
		// The first fix after the arrow was hidden also pans the map to it; later fixes move only
		// the arrow.
		if (!mMyLocationOverlay.isEnabled()) {
			mMyLocationOverlay.setEnabled(true);
			mapView.getController().animateTo(new GeoPoint(pLoc));
		}

		mMyLocationOverlay.setLocation(new GeoPoint(pLoc));
		// The accuracy is truncated to whole metres.
		mMyLocationOverlay.setAccuracy((int) pLoc.getAccuracy());

		mapView.invalidate();
	}

	@Override
	public void onProviderDisabled(String provider) {
		mMyLocationOverlay.setEnabled(false);
	}

	@Override
	public void onProviderEnabled(String provider) {
		mMyLocationOverlay.setEnabled(true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
