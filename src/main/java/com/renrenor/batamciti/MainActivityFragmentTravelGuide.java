/*
 * Builds the travel guide home screen: a grid of fixed menu entries plus two featured place tiles
 * read from the local database. loadCategories fills _menus and binds it to the grid through
 * ImageAdapter, and the grid click listener reads the same list by position to decide which
 * activity to start. onStart decides whether to ask the hosting MainActivity to refresh its data,
 * then fills the featured tiles. The tiles' models are kept in fields so the photo click listeners
 * can hand them back to MainActivity. The host activity must be a MainActivity, since several
 * paths cast getActivity() to it.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.TravelGuideMenuModel;
import com.renrenor.batamciti.utility.DatabaseHandler;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MainActivityFragmentTravelGuide extends SherlockFragment {

    private GridView _mGridView;
    /**
     * Menu entries in grid order; the adapter and the click listener both index this list by
     * position, so they stay aligned only while it is the list the adapter holds.
     */
    private ArrayList<TravelGuideMenuModel> _menus;

    /**
     * Models shown in the two featured tiles; each stays null until loadFeaturedPlace finds a row
     * for it, and the photo click listeners check for that before use.
     */
    private PlaceShortModel _mFeaturedPlace1;
    private PlaceShortModel _mFeaturedPlace2;
    private ImageView imgPhoto1;
    private ImageView imgPhoto2;
    private TextView tvName1;
    private TextView tvName2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.grid_category, container, false);
        _mGridView = (GridView) v.findViewById(R.id.gridCategory);

        imgPhoto1 = (ImageView) v.findViewById(R.id.imgPhoto1);
        imgPhoto2 = (ImageView) v.findViewById(R.id.imgPhoto2);
        tvName1 = (TextView) v.findViewById(R.id.tvName1);
        tvName2 = (TextView) v.findViewById(R.id.tvName2);

        // Must run after _mGridView is assigned, because it sets the grid's adapter.
        loadCategories();

        _mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // position indexes _menus directly, since ImageAdapter shows the same list in the
                // same order.
                TravelGuideMenuModel menu = _menus.get(position);

                // Ids longer than three characters name a dedicated screen and are matched against
                // the literal ids from loadCategories; three-letter ids are place category codes.
                // A long id that matches none of the branches starts nothing.
                if (menu.getID().length() > 3) {
                    if (menu.getID() == "search") {
                        Intent i = new Intent(getActivity(), GuideSearchPlacesActivity.class);
                        startActivity(i);
                    } else if (menu.getID() == "nearby") {
                        Intent i = new Intent(getActivity(), GuideNearbyPlacesActivity.class);
                        startActivity(i);
                    } else if (menu.getID() == "area") {
                        Intent i = new Intent(getActivity(), GuideAreasActivity.class);
                        startActivity(i);
                    } else if (menu.getID() == "gateway") {
                        Intent i = new Intent(getActivity(), GuideInfosActivity.class);
                        i.putExtra("type", "GAT");
                        i.putExtra("name", "Gateway");
                        startActivity(i);
                    } else if (menu.getID() == "info") {
                        Intent i = new Intent(getActivity(), GuideInfosActivity.class);
                        i.putExtra("type", "");
                        i.putExtra("name", "Info & Tips");
                        startActivity(i);
                    } else if (menu.getID() == "transport") {
                        Intent i = new Intent(getActivity(), GuideInfosActivity.class);
                        i.putExtra("type", "TPS");
                        i.putExtra("name", "Transportation");
                        startActivity(i);
                    } else if (menu.getID() == "featured") {
                        Intent i = new Intent(getActivity(), FeaturedPlacesActivity.class);
                        startActivity(i);
                    }
                } else {
                    Intent i = new Intent(getActivity(), GuideCategoryPlacesActivity.class);
                    // Category codes are sent uppercased, so the menu id end arrives as END,
                    // together with its display name.
                    i.putExtra("category_id", menu.getID().toUpperCase());
                    i.putExtra("category_name", menu.getName());
                    startActivity(i);
                }
            }
        });

        imgPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null until a featured row has been loaded, so a tap before that, or with no
                // featured rows, does nothing.
                if (_mFeaturedPlace1 != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.loadFeaturePlace(_mFeaturedPlace1);
                }
            }
        });

        imgPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mFeaturedPlace2 != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.loadFeaturePlace(_mFeaturedPlace2);
                }
            }
        });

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

        // Syncs by default, including when no sync time has been recorded (a timestamp of zero or
        // less).
        boolean readyToSync = true;

        if (MainActivity.LAST_SYNC_TIMESTAMP > 0) {
            // Both times are cut to whole seconds before comparing; a last sync at 1,000,000 ms
            // and a current time of 4,000,000 ms give 1000 s and 4000 s, a gap of 3000 s, which is
            // under 3600, so no sync starts.
            long currentSec = TimeUnit.MILLISECONDS.toSeconds(MainActivity.LAST_SYNC_TIMESTAMP);
            long newSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            if (newSec - currentSec < 3600) {
                readyToSync = false; // dont sync if start within 1 hours
            }
        }

        if (readyToSync) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.loadDataToDB();
        }

        // Runs on every start, whether or not a sync was requested, so the tiles show whatever the
        // database holds at this moment.
        loadFeaturedPlace();
    }

    /**
     * Fills the first tile from the first featured row and the second tile only when a second row
     * exists; with no rows, both tiles and both fields are left as they were.
     */
    private void loadFeaturedPlace() {
        DatabaseHandler _dbHandler = new DatabaseHandler(getActivity());
        // load featured in DB
        ArrayList<PlaceShortModel> placeModels = _dbHandler.getFeaturedPlaceModels();
        if (placeModels.size() > 0) {
            _mFeaturedPlace1 = placeModels.get(0);
            AQuery aq = new AQuery(getActivity());
            // AQuery loads the thumbnail URL with memory and file caching on and no target width,
            // and shows the no_photo drawable as fallback.
            aq.id(imgPhoto1).image(_mFeaturedPlace1.getPhotoT(), true, true, 0, R.drawable.no_photo);
            tvName1.setText(_mFeaturedPlace1.getName());
            if (placeModels.size() > 1) {
                _mFeaturedPlace2 = placeModels.get(1);
                AQuery aq2 = new AQuery(getActivity());
                aq2.id(imgPhoto2).image(_mFeaturedPlace2.getPhotoT(), true, true, 0, R.drawable.no_photo);
                tvName2.setText(_mFeaturedPlace2.getName());
            }
        }
        // The handler is opened on each call and closed here once the rows have been read.
        _dbHandler.close();
    }

    /**
     * Builds the fixed menu in display order and binds it to the grid; each id is both the suffix
     * of its icon name in ImageAdapter and the dispatch key in the click listener.
     */
    private void loadCategories() {
        _menus = new ArrayList<TravelGuideMenuModel>();
        _menus.add(new TravelGuideMenuModel("search", "Search"));
        _menus.add(new TravelGuideMenuModel("nearby", "Nearby"));
        _menus.add(new TravelGuideMenuModel("area", "City Areas"));
        _menus.add(new TravelGuideMenuModel("pts", "Places To Stay"));
        _menus.add(new TravelGuideMenuModel("rlx", "Spa & Wellness"));
        _menus.add(new TravelGuideMenuModel("spo", "Sport"));
        _menus.add(new TravelGuideMenuModel("sig", "Sights"));
        _menus.add(new TravelGuideMenuModel("sho", "Shopping"));
        _menus.add(new TravelGuideMenuModel("end", "Food & Drink"));
        _menus.add(new TravelGuideMenuModel("bnn", "Bar & Night Life"));
        _menus.add(new TravelGuideMenuModel("ent", "Entertainment"));
        _menus.add(new TravelGuideMenuModel("enp", "Event & Promotion"));
        _menus.add(new TravelGuideMenuModel("prp", "Property"));
        _menus.add(new TravelGuideMenuModel("info", "Tips & Info"));
        _menus.add(new TravelGuideMenuModel("transport", "Transport"));
        _menus.add(new TravelGuideMenuModel("gateway", "Gateway"));
        _menus.add(new TravelGuideMenuModel("featured", "Featured"));

        _mGridView.setAdapter(new ImageAdapter(getActivity(), _menus));
    }

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<TravelGuideMenuModel> mCategories;

        public ImageAdapter(Context c, ArrayList<TravelGuideMenuModel> menus) {
            mContext = c;
            mCategories = menus;
        }

        public int getCount() {
            return mCategories.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is given; otherwise the recycled one is
            // rebound below.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_category, null);
            }

            ImageView ivImage = (ImageView) convertView.findViewById(R.id.ivCategoryImage);
            TextView tvName = (TextView) convertView.findViewById(R.id.tvCategoryName);

            TravelGuideMenuModel category = mCategories.get(position);
            // The icon is looked up by name, so the menu id pts needs a drawable named mn_pts;
            // getIdentifier returns 0 when no such drawable exists.
            int resID = getResources().getIdentifier(String.format("mn_%s", category.getID()), "drawable", getActivity().getPackageName());
            ivImage.setImageDrawable(getResources().getDrawable(resID));

            tvName.setText(category.getName());

            return convertView;
        }

    }

}
