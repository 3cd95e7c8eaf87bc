/*
 * Shows a checkable list built from a JSON array in the launching intent and returns the ticked
 * entries as the activity result. onCreate reads the extras title, data and selected, turns each
 * JSON object into an mItems model, pre-ticks those whose id is in selected, and binds them
 * through SelectArrayAdapter. Tapping a row or its checkbox changes the model's checked flag. The
 * done action collects every checked model into parallel text and value arrays for setResult,
 * while any other options item, such as the home arrow, finishes without setting a result.
 */
package com.renrenor.batamciti;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSelectListActivity extends SherlockActivity {

    private ListView mainListView;
    private ArrayAdapter<mItems> listAdapter;

    private JSONArray jarray;
    /**
     * Ids to show as already ticked; when null, nothing starts checked.
     */
    private String[] checkedItems;

    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.list_multiselect);

        String sdata;

        Bundle extras = getIntent().getExtras();
        // Without extras, jarray stays null and the list is shown empty.
        if (extras != null) {
            mActionBar.setTitle(extras.getString("title"));
            sdata = extras.getString("data");
            checkedItems = extras.getStringArray("selected");
            try {
                // A data string that is not a JSON array leaves jarray null, giving an empty list;
                // the error is only printed.
                jarray = new JSONArray(sdata);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Find the ListView resource.
        mainListView = (ListView) findViewById(R.id.multiSelectListView);

        // When item is tapped, toggle checked properties of CheckBox and item.
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                mItems data = listAdapter.getItem(position);
                data.toggleChecked();
                SelectViewHolder viewHolder = (SelectViewHolder) item.getTag();
                viewHolder.getCheckBox().setChecked(data.isChecked());
            }
        });

        // set-up for JSON items
        mItems data = null;
        ArrayList<mItems> dataList = new ArrayList<mItems>();
        if (jarray != null) {
            try {
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jdata;
                    jdata = jarray.getJSONObject(i);
                    // An object whose total is missing or null shows its name alone; otherwise the
                    // total is appended, so name Hotel with total 12 shows as Hotel (12). A
                    // missing id or name throws here, ending the loop with only earlier rows kept.
                    if (jdata.isNull("total"))
                        data = new mItems(jdata.getString("id"), jdata.getString("name"));
                    else
                        data = new mItems(jdata.getString("id"), String.format("%s (%s)", jdata.getString("name"), jdata.getString("total")));

                    // Each selected id is compared, so a model is ticked if its id appears
                    // anywhere in the array; repeats in the array change nothing.
                    if (checkedItems != null) {
                        for (int j = 0; j < checkedItems.length; j++) {
                            if (data.getID().equals(checkedItems[j])) {
                                data.setChecked(true);
                            }
                        }
                    }
                    dataList.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        listAdapter = new SelectArrayAdapter(this, dataList);

        // Set the ArrayAdapter as the ListView's adapter.
        mainListView.setAdapter(listAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one action that always shows in the action bar; it has no item id, so it is
        // recognised later by its title.
        menu.add("done").setTitle("done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle() == "done") {
            // Reads the models from the adapter, so taps made through both the row listener and
            // the checkbox listener are included.
            Map<String, String> mapData = ((SelectArrayAdapter) mainListView.getAdapter()).getCheckedItems();
            // The entries come from a HashMap, so the arrays follow its iteration order rather
            // than list order, but texts[i] and values[i] always come from the same entry; rows
            // sharing an id collapse to one entry carrying the last checked row's name.
            String[] texts = new String[mapData.size()];
            String[] values = new String[mapData.size()];
            int i = 0;
            for (Map.Entry<String, String> e : mapData.entrySet()) {
                texts[i] = e.getValue();
                values[i] = e.getKey();
                i++;
            }
            Intent intent = new Intent();
            intent.putExtra("text", texts);
            intent.putExtra("value", values);
            setResult(RESULT_OK, intent);
        }
        // Finishes for every item; when done was not matched, no result is set and the caller gets
        // the default cancelled result.
        finish();
        return true;
    }

    static class SelectArrayAdapter extends ArrayAdapter<mItems> {

        private LayoutInflater inflater;

        public SelectArrayAdapter(Context context, List<mItems> dataList) {

            // The resource ids tell ArrayAdapter which layout and text view to use, though getView
            // below inflates and binds each row itself.
            super(context, R.layout.checkboxrow, R.id.rowTextView, dataList);

            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Item to display
            mItems data = this.getItem(position);

            // The child views in each row.
            CheckBox checkBox;
            TextView textView;

            // Create a new row view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.checkboxrow, null);

                // Find the child views.
                textView = (TextView) convertView.findViewById(R.id.rowTextView);
                checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox01);

                // Optimization: Tag the row with it's child views, so we don't have to
                // call findViewById() later when we reuse the row.
                convertView.setTag(new SelectViewHolder(textView, checkBox));

                // If CheckBox is toggled, update the item it is tagged with.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // getView resets this tag on every bind, so a recycled checkbox updates
                        // the model it now shows, not the one it was created for.
                        mItems data = (mItems) cb.getTag();
                        data.setChecked(cb.isChecked());
                    }
                });
            }
            // Reuse existing row view
            else {
                // Because we use a ViewHolder, we avoid having to call findViewById().
                SelectViewHolder viewHolder = (SelectViewHolder) convertView.getTag();
                checkBox = viewHolder.getCheckBox();
                textView = viewHolder.getTextView();
            }

            // Tag the CheckBox with the item it is displaying, so that we can
            // access the item in onClick() when the CheckBox is toggled.
            checkBox.setTag(data);

            // Display item data
            checkBox.setChecked(data.isChecked());
            textView.setText(data.getName());

            return convertView;
        }

        /**
         * Walks every item in adapter order and maps id to display name for the checked ones; the
         * name includes any appended total.
         */
        private Map<String, String> getCheckedItems() {
            Map<String, String> dic = new HashMap<String, String>();

            for (int i = 0; i < this.getCount(); i++) {
                mItems data = this.getItem(i);
                if (data.isChecked())
                    dic.put(data.getID(), data.getName());
            }

            return dic;
        }
    }

    /**
     * List model with an id, a display name that may include a total, and a checked flag changed
     * by both the row and checkbox listeners.
     */
    static class mItems {

        private String id = "";
        private String name = "";
        private boolean checked = false;

        public mItems(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /**
         * Returns the display name, so any code that prints the model shows the same text as the
         * row.
         */
        public String toString() {
            return name;
        }

        public void toggleChecked() {
            checked = !checked;
        }
    }

    private static class SelectViewHolder {

        private CheckBox checkBox;
        private TextView textView;

        public SelectViewHolder(TextView textView, CheckBox checkBox) {
            this.checkBox = checkBox;
            this.textView = textView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getTextView() {
            return textView;
        }

    }

}
