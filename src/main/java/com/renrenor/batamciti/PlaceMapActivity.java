/*
 * Shows a set of places on an osmdroid map along with the device's own position. onCreate reads
 * the focused place from the "currentplace" extra and takes the other places from the static
 * MainActivity.MAP_PLACES hand-off, or from saved state when the activity is recreated. It then
 * builds the map with a location overlay, a marker overlay with info bubbles and a scale bar, and
 * populateData adds one marker per place that has coordinates. The activity is its own
 * LocationListener: onResume subscribes, onPause unsubscribes, and each fix moves the location
 * overlay.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.POIInfoWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DirectedLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class PlaceMapActivity extends SherlockActivity implements
		LocationListener {

	private MapView mapView = null;
	/**
	 * Places passed in from the list screen; each one with a latitude gets a category marker, and
	 * the first such one becomes the map centre.
	 */
	private PlaceShortModel[] mOtherPlaces;
	/**
	 * Place the map was opened for, read from the "currentplace" extra; it stays null without
	 * extras, and then populateData draws no marker for it.
	 */
	private PlaceShortModel mCurrentPlace;
	private LocationManager locationManager;
	private DirectedLocationOverlay mMyLocationOverlay;
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> poiMarkers;
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_citymap);

		mActionBar = getSupportActionBar();

		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			mCurrentPlace = (PlaceShortModel) extras.getParcelable("currentplace");
			mActionBar.setTitle(String.format("Map - %s", mCurrentPlace.getName()));
		}

		// the places come through MainActivity.MAP_PLACES once; a recreated map keeps its own copy
		if (savedInstanceState == null)
			mOtherPlaces = MainActivity.MAP_PLACES.clone();
		else
			mOtherPlaces = savedInstanceState.getParcelableArrayList("places").toArray(new PlaceShortModel[0]);

		// Cleared after copying so the static field keeps no array; from here on the activity
		// relies on its own copy and on saved state.
		MainActivity.MAP_PLACES = null;

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);

		IMapController mapController = mapView.getController();
		mapController.setZoom(13);

		mapView.setUseDataConnection(true);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// My Location Overlay
		mMyLocationOverlay = new DirectedLocationOverlay(this);
		mapView.getOverlays().add(mMyLocationOverlay);

		// On first creation the last known fix of the best provider seeds the overlay;
		// getBestProvider gets false, so the provider may be a disabled one. Without a fix the
		// overlay starts disabled, so that onLocationChanged later enables it and pans there.
		if (savedInstanceState == null) {
			Criteria criteria = new Criteria();
			String provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null)
				onLocationChanged(location);
			else
				mMyLocationOverlay.setEnabled(false);
		} else {
			// On recreation the location stored by onSaveInstanceState is restored instead of
			// asking the location manager again.
			mMyLocationOverlay.setLocation((GeoPoint) savedInstanceState
					.getParcelable("location"));
		}

		// poi markers
		List<ExtendedOverlayItem> poiItems = new ArrayList<ExtendedOverlayItem>();

		// The marker list starts empty and is filled by populateData; POIInfoWindow renders the
		// bubble for a marker.
		poiMarkers = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(this,
				poiItems, mapView, new POIInfoWindow(mapView));

		mapView.getOverlays().add(poiMarkers);

		ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(this);
		mapView.getOverlays().add(myScaleBarOverlay);

		populateData();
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Arrays.asList wraps the array so it can be stored as a parcelable ArrayList under the
		// same "places" key that onCreate reads back.
		outState.putParcelableArrayList("places", new ArrayList<PlaceShortModel>(Arrays.asList(mOtherPlaces)));
		outState.putParcelable("location", mMyLocationOverlay.getLocation());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Asks for updates at most every 60000 ms and 100 m of movement; this is registered here
		// and removed in onPause, so the listener is live only while the activity is in the
		// foreground.
		locationManager.requestLocationUpdates(locationManager.getBestProvider(new Criteria(), false), 60000, 100, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu items are added, so any selection, including the home/up button, just closes the
		// map.
		finish();
		return true;
	}

	@SuppressLint("DefaultLocale")
	private void populateData() {
		// The current place keeps the overlay's default marker because setMarker is never called
		// for it, unlike the category icons given to the other places.
		if (mCurrentPlace != null
				&& mCurrentPlace.getLocationLat() != null
				){

			ExtendedOverlayItem poiMarker = new ExtendedOverlayItem(
					mCurrentPlace.getName(), mCurrentPlace.getCategoryName(),
					new GeoPoint(Float.parseFloat(mCurrentPlace
							.getLocationLat()), Float.parseFloat(mCurrentPlace
							.getLocationLon())), mapView.getContext());

			poiMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

			poiMarker.setRelatedObject(mCurrentPlace);
			poiMarkers.addItem(poiMarker);
		}

		boolean iscenterfound = false;

		for (int i = 0; i < mOtherPlaces.length; i++) {
			PlaceShortModel placeShortModel = mOtherPlaces[i];

			if (placeShortModel.getLocationLat() != null) {
				ExtendedOverlayItem poiMarker = new ExtendedOverlayItem(
						placeShortModel.getName(),
						placeShortModel.getCategoryName(),
						new GeoPoint(Float.parseFloat(placeShortModel
								.getLocationLat()), Float
								.parseFloat(placeShortModel.getLocationLon())),
						mapView.getContext());

				// The icon is a drawable named after the lowercased category ID, e.g. category
				// "ABC" looks up ic_abc_map; getIdentifier returns 0 when no such drawable exists,
				// which falls back to ic_000_map.
				int resMarkerID = getResources().getIdentifier(
						String.format("ic_%s_map", placeShortModel.getCategoryID().toLowerCase()), "drawable",
						getPackageName());

				Drawable marker;

				if (resMarkerID > 0)
					marker = getResources().getDrawable(resMarkerID);
				else
					marker = getResources().getDrawable(R.drawable.ic_000_map);

				poiMarker.setMarker(marker);

				poiMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
				poiMarker.setRelatedObject(placeShortModel);
				poiMarkers.addItem(poiMarker);

				// Only the first place with coordinates centres the map; later places just add
				// markers.
				if (!iscenterfound) {
					mapView.getController().setCenter(
							new GeoPoint(Float.parseFloat(placeShortModel
									.getLocationLat()), Float
									.parseFloat(placeShortModel
											.getLocationLon())));
					iscenterfound = true;
				}
			}
		}

		mapView.invalidate();
	}

	@Override
	public void onLocationChanged(Location pLoc) {
		// The overlay is disabled when the first creation had no fix or the provider was turned
		// off. The next fix re-enables it and pans the map there once, while later fixes only move
		// the overlay.
		if (!mMyLocationOverlay.isEnabled()) {
			mMyLocationOverlay.setEnabled(true);
			mapView.getController().animateTo(new GeoPoint(pLoc));
		}

		mMyLocationOverlay.setLocation(new GeoPoint(pLoc));
		// Accuracy in metres is truncated to an int for the overlay.
		mMyLocationOverlay.setAccuracy((int) pLoc.getAccuracy());
		mapView.invalidate();
	}

	public void onProviderDisabled(String provider) {
		mMyLocationOverlay.setEnabled(false);
	}

	public void onProviderEnabled(String provider) {
		mMyLocationOverlay.setEnabled(true);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
