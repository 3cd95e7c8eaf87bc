/*
 * Fills the osmdroid bubble layout each time a marker opens it. onOpen reads the PlaceShortModel
 * stored as the marker's related object, then sets the title, category and photo. It also installs
 * a click listener that opens PlaceActivity with that model as the "shortdata" extra. The base
 * InfoWindow keeps one inflated view, mView, which is reused for every open, so each field is
 * overwritten on each open.
 */
package com.renrenor.batamciti.utility;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrenor.batamciti.PlaceActivity;
import com.renrenor.batamciti.R;
import com.renrenor.batamciti.model.PlaceShortModel;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.MapView;

/**
 * The bubble over a tapped place marker: photo, name and category of the PlaceShortModel related
 * to the marker. Tapping the bubble opens the place.
 */
public class POIInfoWindow extends InfoWindow {

    public POIInfoWindow(MapView mapView) {
        super(R.layout.bubble_poi, mapView);
    }

    @Override
    protected void onOpen(ExtendedOverlayItem item) {
        // The cast requires every marker using this bubble to carry a PlaceShortModel; any other
        // related object throws ClassCastException here.
        final PlaceShortModel place = (PlaceShortModel) item.getRelatedObject();
        // The map's context starts PlaceActivity; it is final so the listener below can capture
        // it.
        final Context context = mMapView.getContext();

        ((TextView) mView.findViewById(R.id.bubble_title)).setText(place.getName());
        ((TextView) mView.findViewById(R.id.bubble_description)).setText(place.getCategoryName());

        ImageView photo = (ImageView) mView.findViewById(R.id.bubble_image);
        // Both loads turn on memory and file caching, pass no target width, and fall back to
        // no_photo.
        AQuery aq = new AQuery(mView);
        // Low-density screens get the thumbnail, others the small photo
        if (context.getResources().getDisplayMetrics().density < 1.5)
            aq.id(photo).image(place.getPhotoT(), true, true, 0, R.drawable.no_photo);
        else
            aq.id(photo).image(place.getPhotoS(), true, true, 0, R.drawable.no_photo);

        // The listener is replaced on each open, so a tap always opens the place shown last.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, PlaceActivity.class);
                i.putExtra("shortdata", place);
                context.startActivity(i);
            }
        });
    }
}
