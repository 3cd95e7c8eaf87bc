/*
 * Keeps a local SQLite copy of places, areas and info entries, plus one row of per-feed sync
 * timestamps, using Android's SQLiteOpenHelper. JSON arrays enter through updatePlaces,
 * updateAreas and updateInfos. Each compares the incoming timestamp with the stored one, upserts
 * every element through the matching add method, and then records the new timestamp. Each add
 * method looks up the id first and either updates the row or inserts it. Read methods filter with
 * SQL and map each cursor row by column position into full or short model objects, so every reader
 * relies on the column order set in onCreate.
 */
package com.renrenor.batamciti.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrenor.batamciti.model.Area;
import com.renrenor.batamciti.model.AreaModel;
import com.renrenor.batamciti.model.AreaShortModel;
import com.renrenor.batamciti.model.Info;
import com.renrenor.batamciti.model.InfoModel;
import com.renrenor.batamciti.model.InfoShortModel;
import com.renrenor.batamciti.model.Place;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.Sync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android calls onCreate the first time the database file is opened, and onUpgrade when
 * DATABASE_VERSION is higher than the version stored in the file. Nothing is opened until a method
 * here first calls getReadableDatabase or getWritableDatabase.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
 
    /**
     * Raising this number makes onUpgrade drop and recreate every table, which also clears the
     * sync row. After that, the next call to each sync method accepts any timestamp and reloads
     * its feed from scratch.
     */
    private static final int DATABASE_VERSION = 1;
 
    /**
     * File name of the database in the app's database directory; changing it makes the helper open
     * a fresh, empty file under the new name.
     */
    private static final String DATABASE_NAME = "batamciti";
 
    /**
     * Several column constants are shared across tables: id, name, description, category_id,
     * photo_t, photo_s and status appear in more than one CREATE TABLE, so renaming one changes
     * every table that uses it.
     */
    private static final String TABLE_PLACE = "place";
 	private static final String KEY_ID = "id";
    private static final String KEY_PARTNER_ID = "partner_id";
    private static final String KEY_LOCATION_PLACE_ID = "location_place_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_CATEGORY_ID = "category_id";
    private static final String KEY_CATEGORY_NAME = "category_name";
    private static final String KEY_PARENT_CATEGORY_ID = "parent_category_id";
    private static final String KEY_CITY_AREA_ID = "city_area_id";
    private static final String KEY_CITY_AREA_NAME = "city_area_name";
    private static final String KEY_STAR_RATING = "star_rating";
    private static final String KEY_EDITOR_RATING = "editor_rating";
    private static final String KEY_EDITOR_REVIEW = "editor_review";
    private static final String KEY_LOCATION_LAT = "location_lat";
    private static final String KEY_LOCATION_LON = "location_lon";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PHONE_1 = "phone_1";
    private static final String KEY_PHONE_2 = "phone_2";
    private static final String KEY_PHONE_3 = "phone_3";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_WEBSITE = "website";
    private static final String KEY_MOBILESITE = "mobilesite";
    private static final String KEY_WEBSITE_LABEL = "website_label";
    private static final String KEY_PHOTO_T = "photo_t";
    private static final String KEY_PHOTO_S = "photo_s";
    private static final String KEY_CURRENCY_ID = "currency_id";
    private static final String KEY_PRICE_NORMAL = "price_normal";
    private static final String KEY_PRICE_PUBLISHED = "price_published";
    private static final String KEY_DISCOUNT_PERCENT = "discount_percent";
    private static final String KEY_ACCEPT_BOOKING = "accept_booking";
    /**
     * Many place queries sort on this column in descending order so that rows with a higher value
     * come first.
     */
    private static final String KEY_ISFEATURED = "is_featured";
    /**
     * The filtered queries compare this column with the literal 'A'; rows with any other value, or
     * NULL, are left out of those lists.
     */
    private static final String KEY_STATUS = "status";
    
    private static final String TABLE_AREA = "area";
    
    private static final String TABLE_INFO = "info";
    private static final String KEY_INFO_TYPE_ID = "info_type_id";
    private static final String KEY_TITLE = "title";
 	
    /**
     * Every insert into this table uses id 1, so it holds at most one row. Its three TEXT columns
     * hold the last accepted timestamp for the area, info and place feeds, parsed with
     * Long.valueOf wherever they are compared.
     */
    private static final String TABLE_SYNC = "sync";
    private static final String KEY_AREA_TIMESTAMP = "area_timestamp";
    private static final String KEY_INFO_TIMESTAMP = "info_timestamp";
    private static final String KEY_PLACE_TIMESTAMP = "place_timestamp";
    
    /**
     * Only records the file name and version; the file is opened or created lazily on the first
     * database access.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Create tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	//place table
        String CREATE_PLACE_TABLE = "CREATE TABLE " + TABLE_PLACE + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
		        + KEY_PARTNER_ID + " INTEGER,"
		        + KEY_LOCATION_PLACE_ID + " TEXT,"
		        + KEY_NAME + " TEXT,"
		        + KEY_DESCRIPTION + " TEXT,"
		        + KEY_CATEGORY_ID + " TEXT,"
		        + KEY_CATEGORY_NAME + " TEXT,"
		        + KEY_PARENT_CATEGORY_ID + " TEXT,"
		        + KEY_CITY_AREA_ID + " TEXT,"
		        + KEY_CITY_AREA_NAME + " TEXT,"
		        + KEY_STAR_RATING + " TEXT,"
		        + KEY_EDITOR_RATING + " TEXT,"
		        + KEY_EDITOR_REVIEW + " TEXT,"
		        + KEY_LOCATION_LAT + " TEXT,"
		        + KEY_LOCATION_LON + " TEXT,"
		        + KEY_ADDRESS + " TEXT,"
		        + KEY_PHONE_1 + " TEXT,"
		        + KEY_PHONE_2 + " TEXT,"
		        + KEY_PHONE_3 + " TEXT,"
		        + KEY_EMAIL + " TEXT,"
		        + KEY_WEBSITE + " TEXT,"
		        + KEY_MOBILESITE + " TEXT,"
		        + KEY_WEBSITE_LABEL + " TEXT,"
		        + KEY_PHOTO_T + " TEXT,"
		        + KEY_PHOTO_S + " TEXT,"
		        + KEY_CURRENCY_ID + " TEXT,"
		        + KEY_PRICE_NORMAL + " REAL,"
		        + KEY_PRICE_PUBLISHED + " REAL,"
		        + KEY_DISCOUNT_PERCENT + " REAL,"
		        + KEY_ACCEPT_BOOKING + " INTEGER,"
		        + KEY_ISFEATURED + " INTEGER,"
		        + KEY_STATUS + " TEXT)";
        // Place readers use SELECT * or a projection in this same order and then read by numeric
        // index. The positions are: id 0, partner_id 1, name 3, category_id 5, parent_category_id
        // 7, city_area_id 8, star_rating 10, location_lat 13, photo_t 23, price_normal 26,
        // accept_booking 29, is_featured 30, status 31. Adding a column anywhere but the end
        // shifts these indices for every reader. id is INTEGER PRIMARY KEY and is always supplied
        // by the caller.
        db.execSQL(CREATE_PLACE_TABLE);
        
        
        // info table 
        String CREATE_INFO_TABLE = "CREATE TABLE " + TABLE_INFO + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
		        + KEY_INFO_TYPE_ID + " TEXT,"
		        + KEY_CATEGORY_ID + " TEXT,"
		        + KEY_TITLE + " TEXT,"
		        + KEY_DESCRIPTION + " TEXT,"
		        + KEY_PHOTO_T + " TEXT,"
		        + KEY_PHOTO_S + " TEXT,"
		        + KEY_STATUS + " TEXT)";
        // Info rows are read by position as well: id 0, info_type_id 1, category_id 2, title 3,
        // description 4, photo_t 5, photo_s 6, status 7.
        db.execSQL(CREATE_INFO_TABLE);
        
        
        // area table
        String CREATE_AREA_TABLE = "CREATE TABLE " + TABLE_AREA + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
		        + KEY_NAME + " TEXT,"
		        + KEY_DESCRIPTION + " TEXT,"
		        + KEY_PHOTO_T + " TEXT,"
		        + KEY_PHOTO_S + " TEXT,"
		        + KEY_STATUS + " TEXT)";
        // Area positions read by getAllAreas and getAllActiveAreaShortModels: id 0, name 1,
        // description 2, photo_t 3, photo_s 4, status 5.
        db.execSQL(CREATE_AREA_TABLE);
        
        
        // sync
        String CREATE_SYNC_TABLE = "CREATE TABLE " + TABLE_SYNC + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
		        + KEY_AREA_TIMESTAMP + " TEXT,"
		        + KEY_INFO_TIMESTAMP + " TEXT,"
		        + KEY_PLACE_TIMESTAMP + " TEXT)";
        // A row created by one of the updateSync methods fills only its own feed's timestamp and
        // leaves the other two NULL until those feeds record theirs.
        db.execSQL(CREATE_SYNC_TABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    	// Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AREA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INFO);
        // The sync table is dropped along with the data tables, so stored timestamps are lost
        // together with the cached rows, and the following onCreate yields four empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SYNC);
 
        // Create tables again
        onCreate(db);
    }
 
    /**
     * Empties the four tables but keeps their schema, unlike onUpgrade. Afterwards getSync returns
     * null, so every isValidSync method accepts the next timestamp it is given.
     */
    public void deleteDatabase(){
    	SQLiteDatabase db = this.getWritableDatabase();
        
        // A where clause of "1" is true for every row, so all rows are removed; the empty argument
        // array matches the absence of placeholders.
        db.delete(TABLE_PLACE, "1", new String[]{});
        db.delete(TABLE_AREA, "1", new String[]{});
        db.delete(TABLE_INFO, "1", new String[]{});
        db.delete(TABLE_SYNC, "1", new String[]{});
         
        db.close(); 
    }
    
    // ------------------------------------PLACE------------------------------------------------
    public void addPlace(Place place){
    	
    	// Acts as an upsert keyed on the place id: an existing row is overwritten through
    	// updatePlace, otherwise a new row is inserted, so feeding the same place twice leaves one
    	// row. The existence check and the write are separate statements with no transaction
    	// around them.
    	if(this.isPlaceExist(place.getID())){
    		
    		this.updatePlace(place);
    		
    	}else{
    		
    		SQLiteDatabase db = this.getWritableDatabase();
        	 
            ContentValues values = new ContentValues();
            // The id is set explicitly rather than generated. Because the column is the primary
            // key, inserting an id that is already present would fail, and insert would return -1;
            // the existence check above routes such ids to updatePlace instead.
            values.put(KEY_ID, place.getID());
            values.put(KEY_PARTNER_ID, place.getPartnerID());
            values.put(KEY_LOCATION_PLACE_ID, place.getLocationPlaceID());
            values.put(KEY_NAME, place.getName());
        	values.put(KEY_DESCRIPTION, place.getDescription());
        	values.put(KEY_CATEGORY_ID, place.getCategoryID());
        	values.put(KEY_CATEGORY_NAME, place.getCategoryName());
        	values.put(KEY_PARENT_CATEGORY_ID, place.getParentCategoryID());
        	values.put(KEY_CITY_AREA_ID, place.getCityAreaID());
        	values.put(KEY_CITY_AREA_NAME, place.getCityAreaName());
        	values.put(KEY_STAR_RATING, place.getStarRating());
        	values.put(KEY_EDITOR_RATING, place.getEditorRating());
        	values.put(KEY_EDITOR_REVIEW, place.getEditorReview());
        	values.put(KEY_LOCATION_LAT, place.getLocationLat());
        	values.put(KEY_LOCATION_LON, place.getLocationLon());
        	values.put(KEY_ADDRESS, place.getAddress());
        	values.put(KEY_PHONE_1, place.getPhone1());
        	values.put(KEY_PHONE_2, place.getPhone2());
        	values.put(KEY_PHONE_3, place.getPhone3());
        	values.put(KEY_EMAIL, place.getEmail());
        	values.put(KEY_WEBSITE, place.getWebsite());
        	values.put(KEY_MOBILESITE, place.getMobilesite());
        	values.put(KEY_WEBSITE_LABEL, place.getWebsiteLabel());
        	values.put(KEY_PHOTO_T, place.getPhotoT());
        	values.put(KEY_PHOTO_S, place.getPhotoS());
        	values.put(KEY_CURRENCY_ID, place.getCurrencyID());
        	values.put(KEY_PRICE_NORMAL, place.getPriceNormal());
        	values.put(KEY_PRICE_PUBLISHED, place.getPricePublished());
        	values.put(KEY_DISCOUNT_PERCENT, place.getDiscountPercent());
        	values.put(KEY_ACCEPT_BOOKING, place.getAcceptBooking());
        	values.put(KEY_ISFEATURED, place.getIsFeatured());
        	values.put(KEY_STATUS, place.getStatus());
        	 
            // Inserting Row
            db.insert(TABLE_PLACE, null, values);
            db.close(); // Closing database connection
            
    	}
    	
    }
    
    /**
     * Queries only the primary key column for this id, so the count is 0 or 1, and any count above
     * zero gives true.
     */
    public boolean isPlaceExist(int id){
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	 
        Cursor cursor = db.query(TABLE_PLACE, new String[] { KEY_ID }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
       
        boolean isExist = false;
        // The null test runs before getCount, and the cursor is then closed unconditionally.
        if (cursor != null && cursor.getCount() > 0){
        	isExist = true;
        }
        cursor.close();
        
    	return isExist;
    }
    
    /**
     * Fetches one place by primary key and maps it into a PlaceModel, returning null when no row
     * has that id. The projection lists the columns in table order, so the indices below are the
     * same as in the SELECT * readers.
     */
    public PlaceModel getPlaceModel(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        Cursor cursor = db.query(TABLE_PLACE, new String[] { KEY_ID,
                KEY_PARTNER_ID, KEY_LOCATION_PLACE_ID, KEY_NAME, KEY_DESCRIPTION, KEY_CATEGORY_ID, KEY_CATEGORY_NAME, KEY_PARENT_CATEGORY_ID, KEY_CITY_AREA_ID, KEY_CITY_AREA_NAME,
                KEY_STAR_RATING, KEY_EDITOR_RATING, KEY_EDITOR_REVIEW, KEY_LOCATION_LAT, KEY_LOCATION_LON, KEY_ADDRESS, KEY_PHONE_1, KEY_PHONE_2, KEY_PHONE_3, KEY_EMAIL,
                KEY_WEBSITE, KEY_MOBILESITE, KEY_WEBSITE_LABEL, KEY_PHOTO_T, KEY_PHOTO_S, KEY_CURRENCY_ID, KEY_PRICE_NORMAL, KEY_PRICE_PUBLISHED, KEY_DISCOUNT_PERCENT, KEY_ACCEPT_BOOKING,
                KEY_ISFEATURED, KEY_STATUS }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        // moveToFirst places the cursor on the only row; when nothing matched, the cursor stays
        // before the first row and the getCount test below is 0.
        if (cursor != null)
            cursor.moveToFirst();
        
        
        PlaceModel place = null;
        // Only the matched branch builds a model; with no row, the method falls through and
        // returns the null set above.
        if(cursor.getCount()!=0){
        	

        	// Numeric columns come back through getString and are parsed here. Every float or int
        	// column read below must therefore be non-NULL and numeric: Float.parseFloat throws
        	// NullPointerException on null, and Integer.parseInt throws NumberFormatException. For
        	// example, a stored price_normal of 150000.0 comes back as "150000.0" and parses to
        	// 150000.0f.
        	int place_id = Integer.parseInt(cursor.getString(0));
        	// partner_id is kept here as the raw string, whereas getAllPlaces parses it to an int.
        	String partner_id = cursor.getString(1);
        	String location_place_id = cursor.getString(2);
        	String name = cursor.getString(3);
        	String description = cursor.getString(4);
        	String category_id = cursor.getString(5);
        	String category_name = cursor.getString(6);
        	String parent_category_id = cursor.getString(7);
        	String city_area_id = cursor.getString(8);
        	String city_area_name = cursor.getString(9);
        	// Ratings are TEXT columns, so whatever text was stored must be a valid float, for
        	// example "4.5".
        	float star_rating = Float.parseFloat(cursor.getString(10));
        	float editor_rating = Float.parseFloat(cursor.getString(11));
        	String editor_review = cursor.getString(12);
        	String location_lat = cursor.getString(13);
        	String location_lon = cursor.getString(14);
        	String address = cursor.getString(15);
        	String phone_1 = cursor.getString(16);
        	String phone_2 = cursor.getString(17);
        	String phone_3 = cursor.getString(18);
        	String email = cursor.getString(19);
        	String website = cursor.getString(20);
        	String mobilesite = cursor.getString(21);
        	String website_label = cursor.getString(22);
        	String photo_t = cursor.getString(23);
        	String photo_s = cursor.getString(24);
        	String currency_id = cursor.getString(25);
        	float price_normal = Float.parseFloat(cursor.getString(26));
        	float price_published = Float.parseFloat(cursor.getString(27));
        	float discount_percent = Float.parseFloat(cursor.getString(28));
    	    // Columns 30 (is_featured) and 31 (status) are fetched by the projection but are not
    	    // read into the model.
    	    int accept_booking = Integer.parseInt(cursor.getString(29));

        	
        	// Arguments reach the PlaceModel constructor by position alone, so reordering either
        	// side silently swaps string fields. The empty string fills the argument between
        	// website_label and photo_t.
        	place = new PlaceModel(place_id, partner_id, parent_category_id, location_place_id, name, description, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, editor_review, location_lat, location_lon, address, phone_1, phone_2, phone_3, email, website, mobilesite, website_label, "", photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
        	
	            cursor.close();	
	        }
	    
        
       // Null means no place with this id exists.
       return place;
    }
    
    /**
     * Returns at most two place summaries, taken only from rows whose status is 'A'.
     */
    public ArrayList<PlaceShortModel> getFeaturedPlaceModels() {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " + KEY_STATUS + " = 'A' ";
        // is_featured DESC puts higher flags first, RANDOM() shuffles rows with equal flags, and
        // LIMIT 2 then cuts the list. Example: with three rows flagged 1 and ten flagged 0, the
        // result is two random flagged rows; with only one flagged row, it is that row plus one
        // random unflagged row. SQLite sorts NULL lowest, so a NULL flag comes last.
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM() LIMIT 2";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // moveToFirst returns false on an empty result and the list stays empty. Otherwise the
        // do-while reads the current row before each moveToNext, so the first row is not skipped.
        if (cursor.moveToFirst()) {
            do {
            	

	        	// Only the columns a PlaceShortModel needs are read, at their SELECT * positions.
	        	// The ratings, the three price values and accept_booking must hold parseable
	        	// numbers in every matched row, or the whole call throws.
	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    // Arguments match the PlaceShortModel constructor by position; the other
	    	    // short-list readers below build it with the same argument order.
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
     
    /**
     * Returns every place regardless of status, in whatever order SQLite yields, as full Place
     * objects that also carry is_featured and status.
     */
    public List<Place> getAllPlaces() {
        List<Place> placeList = new ArrayList<Place>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	// partner_id is parsed to int here, so a NULL or non-numeric partner in any row
	        	// throws NumberFormatException and aborts the whole list.
	        	int partner_id = Integer.parseInt(cursor.getString(1));
	        	String location_place_id = cursor.getString(2);
	        	String name = cursor.getString(3);
	        	String description = cursor.getString(4);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String parent_category_id = cursor.getString(7);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String editor_review = cursor.getString(12);
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String address = cursor.getString(15);
	        	String phone_1 = cursor.getString(16);
	        	String phone_2 = cursor.getString(17);
	        	String phone_3 = cursor.getString(18);
	        	String email = cursor.getString(19);
	        	String website = cursor.getString(20);
	        	String mobilesite = cursor.getString(21);
	        	String website_label = cursor.getString(22);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
	    	    // is_featured and status are read only by this full-place reader; the short
	    	    // readers ignore both.
	    	    int is_featured = Integer.parseInt(cursor.getString(30));
	    	    String status = cursor.getString(31);
                	        	

                // The empty string again fills the argument between website_label and photo_t, and
                // the argument order must match the Place constructor.
                Place place = new Place(place_id, partner_id, location_place_id, name, description, category_id, category_name, parent_category_id, city_area_id, city_area_name, star_rating, editor_rating, editor_review, location_lat, location_lon, address, phone_1, phone_2, phone_3, email, website, mobilesite, website_label, "", photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent, is_featured, status );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
    
    
    /**
     * Every place with status 'A', featured rows first, with ties in random order, so two calls
     * can list equally flagged places differently.
     */
    public ArrayList<PlaceShortModel> getAllActivePlaces() {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " + KEY_STATUS + " = 'A' ";
        // Without the LIMIT used by getFeaturedPlaceModels, the list grows with the table.
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
    
    /**
     * Same as getAllActivePlaces, but a row also needs a non-NULL location_lat.
     */
    public ArrayList<PlaceShortModel> getAllActivePlacesWithCoordinate() {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        // Only the latitude is tested. A row with a latitude but a NULL or empty longitude, or
        // with an empty-string latitude, still passes.
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " + KEY_STATUS + " = 'A' AND " + KEY_LOCATION_LAT + " IS NOT NULL";
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
   
    /**
     * Name search limited to status 'A' places, featured first.
     */
    public ArrayList<PlaceShortModel> getPlacesBySearch(String search) {
    	
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " + KEY_NAME + " like ?" + " AND " + KEY_STATUS + " = 'A' ";
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        // The term is wrapped in % and bound as a parameter, so it matches anywhere in the name.
        // SQLite's LIKE ignores ASCII case by default, and % or _ inside the term act as
        // wildcards. An empty term gives "%%", which matches every non-NULL name; a null term
        // becomes the literal text "%null%" through string concatenation.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + search + "%" });
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
    
    /**
     * Status 'A' places whose parent_category_id or category_id equals categoryID, excluding the
     * row whose id is placeID, featured first.
     */
    public ArrayList<PlaceShortModel> getPlacesByCategory(String categoryID, long placeID) {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        // placeID is concatenated as a numeric literal, while the category goes through
        // placeholders. A placeID matching no row excludes nothing.
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE (" + KEY_PARENT_CATEGORY_ID + " = ? OR " + KEY_CATEGORY_ID + " = ?) AND " + KEY_ID + " <> " + placeID + " AND " + KEY_STATUS + " = 'A' ";
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        // One argument per ? in order; both placeholders receive the same category value, so a
        // place matching on either column is included once.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(categoryID), String.valueOf(categoryID) });
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
    
    /**
     * Like getPlacesByCategory, but matches parent_category_id only, against either of two values.
     * For example, passing "A1" and "B2" returns places whose parent is A1 or B2. Passing the same
     * value twice behaves like a single-value filter.
     */
    public ArrayList<PlaceShortModel> getPlacesByParentCategory2(String categoryID, String categoryID2, long placeID) {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE (" + KEY_PARENT_CATEGORY_ID + " = ? OR " + KEY_PARENT_CATEGORY_ID + " = ?) AND " + KEY_ID + " <> " + placeID + " AND " + KEY_STATUS + " = 'A' ";
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        // The two arguments bind to the two placeholders in order.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(categoryID), String.valueOf(categoryID2) });
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
    
    /**
     * Places with parent_category_id 'PTS', accept_booking 1 and status 'A', in fully random order
     * with no featured priority.
     */
    public ArrayList<PlaceShortModel> getSaleHotels() {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        // Literals are embedded in the SQL. accept_booking is compared with the integer 1, and a
        // NULL parent_category_id never equals 'PTS'.
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " + KEY_PARENT_CATEGORY_ID + " = 'PTS' AND " + KEY_ACCEPT_BOOKING + " = 1 AND "  + KEY_STATUS + " = 'A' ";
        selectQuery += " ORDER BY RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
   
    /**
     * Bookable status 'A' places whose parent_category_id differs from 'PTS', in random order;
     * this covers the bookable rows that getSaleHotels leaves out, except those described next.
     */
    public ArrayList<PlaceShortModel> getSaleSeeDos() {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        // A NULL parent_category_id makes <> evaluate to NULL, so such rows appear neither here
        // nor in getSaleHotels.
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " + KEY_PARENT_CATEGORY_ID + " <> 'PTS' AND " + KEY_ACCEPT_BOOKING + " = 1 AND "  + KEY_STATUS + " = 'A'";
        selectQuery += " ORDER BY RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
    
    /**
     * Status 'A' places whose parent_category_id is one of three fixed codes, excluding placeID,
     * featured first.
     */
    public ArrayList<PlaceShortModel> getNonHotelAndSpasPlaces(long placeID) {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        // The three codes are embedded as literals; a row with any other parent, or NULL, is left
        // out.
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE (" + KEY_PARENT_CATEGORY_ID + " = 'ENT' OR " + KEY_PARENT_CATEGORY_ID + " = 'SHO' OR " + KEY_PARENT_CATEGORY_ID + " = 'SIG') AND " + KEY_ID + " <> " + placeID + " AND " + KEY_STATUS + " = 'A' ";
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }
   
    
    /**
     * Status 'A' places in the given city area, except placeID, featured first.
     */
    public ArrayList<PlaceShortModel> getPlacesByArea(long areaID, long placeID) {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        // areaID is concatenated as a number, while city_area_id is a TEXT column. SQLite applies
        // the column's TEXT affinity to the literal, so a stored "12" matches areaID 12 but a
        // stored "012" does not.
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " +  KEY_CITY_AREA_ID + " = " + areaID + " AND " + KEY_ID + " <> " + placeID + " AND " + KEY_STATUS + " = 'A'";
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }    
 
    /**
     * Status 'A' places whose location_place_id equals the argument, featured first. No id is
     * excluded here.
     */
    public ArrayList<PlaceShortModel> getPlacesInLocation(long place_location_id) {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        // Compared the same way as in getPlacesByArea: the number becomes text against the TEXT
        // column location_place_id.
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " +  KEY_LOCATION_PLACE_ID + " = " + place_location_id + " AND " + KEY_STATUS + " = 'A'";
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }  
    
    
    /**
     * Filters on the primary key, so the list has zero or one element: the place with that id,
     * present only when its status is 'A'.
     */
    public ArrayList<PlaceShortModel> getLocationPlace(long place_location_id) {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " +  KEY_ID + " = " + place_location_id + " AND " + KEY_STATUS + " = 'A'";
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }  
    

    
    /**
     * Other status 'A' places with the same partner_id, excluding placeID, featured first.
     */
    public ArrayList<PlaceShortModel> getSiblingPlaces(String partner_id, long placeID) {
        ArrayList<PlaceShortModel> placeList = new ArrayList<PlaceShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_PLACE + " WHERE " +  KEY_PARTNER_ID + " = ? AND " + KEY_ID + " <> " + placeID + " AND " + KEY_STATUS + " = 'A'";
        selectQuery += " ORDER BY " + KEY_ISFEATURED + " DESC, RANDOM()";
        
        SQLiteDatabase db = this.getWritableDatabase();
        // partner_id is an INTEGER column, so SQLite applies numeric affinity to the bound text,
        // and "7" matches a stored 7.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(partner_id) });
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int place_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(3);
	        	String category_id = cursor.getString(5);
	        	String category_name = cursor.getString(6);
	        	String city_area_id = cursor.getString(8);
	        	String city_area_name = cursor.getString(9);
	        	float star_rating = Float.parseFloat(cursor.getString(10));
	        	float editor_rating = Float.parseFloat(cursor.getString(11));
	        	String location_lat = cursor.getString(13);
	        	String location_lon = cursor.getString(14);
	        	String photo_t = cursor.getString(23);
	        	String photo_s = cursor.getString(24);
	        	String currency_id = cursor.getString(25);
	        	float price_normal = Float.parseFloat(cursor.getString(26));
	        	float price_published = Float.parseFloat(cursor.getString(27));
	        	float discount_percent = Float.parseFloat(cursor.getString(28));
	    	    int accept_booking = Integer.parseInt(cursor.getString(29));
        		
	    	    PlaceShortModel place = new PlaceShortModel(place_id, name, category_id, category_name, city_area_id, city_area_name, star_rating, editor_rating, location_lat, location_lon, photo_t, photo_s, accept_booking, currency_id, price_normal, price_published, discount_percent );
                
                // Adding place to list
                placeList.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return placeList;
    }    
    

    
    /**
     * Overwrites the row whose id equals place.getID() and returns the number of rows changed: 1
     * when the id exists, 0 otherwise. In the second case nothing is inserted. The id is not among
     * the values, so the primary key never changes.
     */
    public int updatePlace(Place place) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(KEY_PARTNER_ID, place.getPartnerID());
        values.put(KEY_LOCATION_PLACE_ID, place.getLocationPlaceID());
        values.put(KEY_NAME, place.getName());
    	values.put(KEY_DESCRIPTION, place.getDescription());
    	values.put(KEY_CATEGORY_ID, place.getCategoryID());
    	values.put(KEY_CATEGORY_NAME, place.getCategoryName());
    	values.put(KEY_PARENT_CATEGORY_ID, place.getParentCategoryID());
    	values.put(KEY_CITY_AREA_ID, place.getCityAreaID());
    	values.put(KEY_CITY_AREA_NAME, place.getCityAreaName());
    	values.put(KEY_EDITOR_RATING, place.getEditorRating());
    	values.put(KEY_EDITOR_REVIEW, place.getEditorReview());
    	values.put(KEY_LOCATION_LAT, place.getLocationLat());
    	values.put(KEY_LOCATION_LON, place.getLocationLon());
    	values.put(KEY_ADDRESS, place.getAddress());
    	values.put(KEY_PHONE_1, place.getPhone1());
    	values.put(KEY_PHONE_2, place.getPhone2());
    	values.put(KEY_PHONE_3, place.getPhone3());
    	values.put(KEY_EMAIL, place.getEmail());
    	values.put(KEY_WEBSITE, place.getWebsite());
    	values.put(KEY_MOBILESITE, place.getMobilesite());
    	values.put(KEY_WEBSITE_LABEL, place.getWebsiteLabel());
    	values.put(KEY_PHOTO_T, place.getPhotoT());
    	values.put(KEY_PHOTO_S, place.getPhotoS());
    	values.put(KEY_CURRENCY_ID, place.getCurrencyID());
    	values.put(KEY_PRICE_NORMAL, place.getPriceNormal());
    	values.put(KEY_PRICE_PUBLISHED, place.getPricePublished());
    	values.put(KEY_DISCOUNT_PERCENT, place.getDiscountPercent());
    	values.put(KEY_ACCEPT_BOOKING, place.getAcceptBooking());
    	values.put(KEY_ISFEATURED, place.getIsFeatured());
    	values.put(KEY_STATUS, place.getStatus());

     
        // The where argument is the id as a decimal string, bound to the single placeholder.
        int result = db.update(TABLE_PLACE, values, KEY_ID + " = ?",
                new String[] { String.valueOf(place.getID()) });
        db.close();
        return result;
    }
    
    /**
     * Entry point for the place feed. The order of steps is validate, then write each element,
     * then record the timestamp, so the timestamp advances only after the loop completes.
     */
    public void updatePlaces(String synctimestamp, JSONArray jplaces){
    	// check jika synctimestamp lebih besar dari database
    	// insert/update
    	// set new synctimestamp in db 

    	boolean validSync = this.isValidSyncPlace(synctimestamp);
    	
    	// When the stored place timestamp is equal or newer, the whole array is ignored. For
    	// example, stored 500 and incoming 500 skips everything; incoming 501 proceeds.
    	if(validSync){
    		
    		try {
				for(int i=0;i<jplaces.length();i++){
				
					JSONObject jPlace = jplaces.getJSONObject(i);

	                // Field extraction is left to Place's JSON constructor. A getJSONObject
	                // failure on a non-object element ends the loop through the catch below.
	                Place place=new Place(jPlace);
	                
					// Each element goes through the upsert, so a place id repeated within the
					// array ends with the values of its last occurrence.
					this.addPlace(place);                
					
				}
			
    			// update sync timestamp
	    		this.updateSyncPlace(synctimestamp);
		    	
    		} catch (JSONException e) {
				// A JSONException stops the loop. Elements written before it stay in the table,
				// because each addPlace commits on its own, but the timestamp is not recorded. The
				// next call with the same timestamp therefore passes validation again and
				// re-upserts them without duplicates. An empty array skips the loop and still
				// records the timestamp.
				e.printStackTrace();
			}
    	}
    }
     
    /**
     * Deletes by id only; the other fields of the argument are ignored, and an unknown id deletes
     * nothing.
     */
    public void deletePlace(Place place) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PLACE, KEY_ID + " = ?",
                new String[] { String.valueOf(place.getID()) });
        db.close();
    }
    
    /**
     * Counts by fetching every row and asking the cursor for its size, so the total includes
     * places of any status.
     */
    public int getPlacesCount() {
        String countQuery = "SELECT  * FROM " + TABLE_PLACE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int total = cursor.getCount();
        cursor.close();
        
        return total;
    }
    
    
    // ------------------------------------AREA-----------------------------------------
    public void addArea(Area area){
    	
    	// Same upsert pattern as addPlace, keyed on the area id: an existing row goes to
    	// updateArea, otherwise a row is inserted with the caller's id.
    	if(this.isAreaExist(area.getID())){
    		
    		this.updateArea(area);
    		
    	}else{
    		
    		SQLiteDatabase db = this.getWritableDatabase();
        	 
            ContentValues values = new ContentValues();
            values.put(KEY_ID, area.getID());
            values.put(KEY_NAME, area.getName());
        	values.put(KEY_DESCRIPTION, area.getDescription());
        	values.put(KEY_PHOTO_T, area.getPhotoT());
        	values.put(KEY_PHOTO_S, area.getPhotoS());
        	values.put(KEY_STATUS, area.getStatus());
        	 
            // Inserting Row
            db.insert(TABLE_AREA, null, values);
            db.close(); // Closing database connection
    	}
    	
    }
    
    /**
     * Same single-column primary-key lookup as isPlaceExist, run against the area table; the
     * result is true for any count above zero.
     */
    public boolean isAreaExist(int id){
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	 
        Cursor cursor = db.query(TABLE_AREA, new String[] { KEY_ID }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
       
        boolean isExist = false;
        if (cursor != null && cursor.getCount() > 0){
        	isExist = true;
        }
        cursor.close();
        
    	return isExist;
    }
    
    /**
     * Returns null for an unknown id. Status is included in the projection but is not passed to
     * AreaModel.
     */
    public AreaModel getAreaModel(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        Cursor cursor = db.query(TABLE_AREA, new String[] { KEY_ID,
                KEY_NAME, KEY_DESCRIPTION, KEY_PHOTO_T, KEY_PHOTO_S, KEY_STATUS }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        
        
        AreaModel area = null;
        // A matched row's id must be numeric text for Integer.parseInt; the remaining fields are
        // copied as strings.
        if(cursor.getCount()!=0){
        	

        	int area_id = Integer.parseInt(cursor.getString(0));
        	String name = cursor.getString(1);
        	String description = cursor.getString(2);
        	String photo_t = cursor.getString(3);
        	String photo_s = cursor.getString(4);
        	
        	area = new AreaModel(area_id, name, description, photo_t, photo_s);
        	
	            cursor.close();
	        }
      
        
        return area;
    }

    /**
     * Every area regardless of status, mapped by the positions fixed in onCreate.
     */
    public List<Area> getAllAreas() {
        List<Area> areaList = new ArrayList<Area>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_AREA;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int area_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(1);
	        	String description = cursor.getString(2);
	        	String photo_t = cursor.getString(3);
	        	String photo_s = cursor.getString(4);
	    	    String status = cursor.getString(5);
                	        	

                Area area = new Area(area_id, name, description, photo_t, photo_s, status);
                areaList.add(area);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return areaList;
    }

    /**
     * Status 'A' areas as short models. There is no ORDER BY, so the order is whatever SQLite
     * yields. The description at index 2 is skipped.
     */
    public ArrayList<AreaShortModel> getAllActiveAreaShortModels() {
        ArrayList<AreaShortModel> areaList = new ArrayList<AreaShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_AREA + " WHERE " + KEY_STATUS + " = 'A'";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int area_id = Integer.parseInt(cursor.getString(0));
	        	String name = cursor.getString(1);
	        	String photo_t = cursor.getString(3);
	        	String photo_s = cursor.getString(4);
            	        	

                AreaShortModel area = new AreaShortModel(area_id, name, photo_t, photo_s);
                areaList.add(area);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return areaList;
    }
    
    /**
     * Overwrites the area row with the matching id and returns 1 when it existed or 0 when it did
     * not, without inserting.
     */
    public int updateArea(Area area) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, area.getName());
    	values.put(KEY_DESCRIPTION, area.getDescription());
    	values.put(KEY_PHOTO_T, area.getPhotoT());
    	values.put(KEY_PHOTO_S, area.getPhotoS());
    	values.put(KEY_STATUS, area.getStatus());
     
        int result = db.update(TABLE_AREA, values, KEY_ID + " = ?",
                new String[] { String.valueOf(area.getID()) });
        db.close();
        return result;
    }
    
    /**
     * Same three-step flow as updatePlaces, using the area timestamp column, which is compared
     * independently of the place and info timestamps.
     */
    public void updateAreas(String synctimestamp, JSONArray jareas){
    	
    	boolean validSync = this.isValidSyncArea(synctimestamp);
    	
    	if(validSync){
    		
    		try {
				for(int i=0;i<jareas.length();i++){
				
					JSONObject jArea = jareas.getJSONObject(i);

	                Area area = new Area(jArea);
	                
					// Upsert per element, so re-running the same array leaves one row per area id.
					this.addArea(area);                
					
				}
			
    			// update sync timestamp
	    		this.updateSyncArea(synctimestamp);
		    	
    		} catch (JSONException e) {
				// As with places, areas written before the exception remain, and the area
				// timestamp stays unchanged, so the same array can be applied again.
				e.printStackTrace();
			}
    	}
    }
     
    public void deleteArea(Area area) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_AREA, KEY_ID + " = ?",
                new String[] { String.valueOf(area.getID()) });
        db.close();
    }
    
    /**
     * Counts every area row of any status by fetching all rows.
     */
    public int getAreasCount() {
        String countQuery = "SELECT  * FROM " + TABLE_AREA;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int total = cursor.getCount();
        cursor.close();
        
        return total;
    }
    
    // ------------------------------------INFO-----------------------------------------
    public void addInfo(Info info){
    	
    	// Info upsert keyed on id: existing rows go to updateInfo, new ones are inserted with the
    	// caller's id.
    	if(this.isInfoExist(info.getID())){
    		
    		this.updateInfo(info);
    		
    	}else{
    		
    		SQLiteDatabase db = this.getWritableDatabase();
        	 
            ContentValues values = new ContentValues();
            values.put(KEY_ID, info.getID());
            values.put(KEY_INFO_TYPE_ID, info.getInfoTypeID());
            values.put(KEY_CATEGORY_ID, info.getCategoryID());
        	values.put(KEY_TITLE, info.getTitle());
        	values.put(KEY_DESCRIPTION, info.getDescription());
        	values.put(KEY_PHOTO_T, info.getPhotoT());
        	values.put(KEY_PHOTO_S, info.getPhotoS());
        	values.put(KEY_STATUS, info.getStatus());
        	 
            // Inserting Row
            db.insert(TABLE_INFO, null, values);
            db.close(); // Closing database connection
    	}
    	
    }
    
    /**
     * Primary-key existence check on the info table; true for any count above zero.
     */
    public boolean isInfoExist(int id){
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	 
        Cursor cursor = db.query(TABLE_INFO, new String[] { KEY_ID }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
       
        boolean isExist = false;
        if (cursor != null && cursor.getCount() > 0){
        	isExist = true;
        }
        cursor.close();
        
    	return isExist;
    }
    
    /**
     * Full Info by primary key, status included, or null when the id is absent. The title column
     * at index 3 is read into the local called name and passed in the constructor's title
     * position.
     */
    public Info getInfo(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        Cursor cursor = db.query(TABLE_INFO, new String[] { KEY_ID,
                KEY_INFO_TYPE_ID, KEY_CATEGORY_ID, KEY_TITLE, KEY_DESCRIPTION, KEY_PHOTO_T, KEY_PHOTO_S, KEY_STATUS }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        
        
        Info info = null;
        if(cursor.getCount()!=0){
        	

        	int info_id = Integer.parseInt(cursor.getString(0));
        	String info_type_id = cursor.getString(1);
        	String category_id = cursor.getString(2);
        	String name = cursor.getString(3);
        	String description = cursor.getString(4);
        	String photo_t = cursor.getString(5);
        	String photo_s = cursor.getString(6);
	        String status = cursor.getString(7);

        	
        	info = new Info(info_id, info_type_id, category_id, name, description, photo_t, photo_s, status);
        	
	            cursor.close();
	        }
	    
        
       return info;
    }
    
    /**
     * Same query as getInfo, but builds an InfoModel without the status, which is projected and
     * then left unread.
     */
    public InfoModel getInfoModel(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        Cursor cursor = db.query(TABLE_INFO, new String[] { KEY_ID,
                KEY_INFO_TYPE_ID, KEY_CATEGORY_ID, KEY_TITLE, KEY_DESCRIPTION, KEY_PHOTO_T, KEY_PHOTO_S, KEY_STATUS }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        
        
        InfoModel info = null;
        if(cursor.getCount()!=0){
        	

        	int info_id = Integer.parseInt(cursor.getString(0));
        	String info_type_id = cursor.getString(1);
        	String category_id = cursor.getString(2);
        	String name = cursor.getString(3);
        	String description = cursor.getString(4);
        	String photo_t = cursor.getString(5);
        	String photo_s = cursor.getString(6);

        	
        	info = new InfoModel(info_id, info_type_id, category_id, name, description, photo_t, photo_s);
        	
	            cursor.close();
	        }
	    
        
       return info;
    }

    /**
     * Every info row regardless of type or status, in SQLite's order.
     */
    public List<Info> getAllInfos() {
        List<Info> infoList = new ArrayList<Info>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_INFO;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int info_id = Integer.parseInt(cursor.getString(0));
            	String info_type_id = cursor.getString(1);
            	String category_id = cursor.getString(2);
            	String name = cursor.getString(3);
            	String description = cursor.getString(4);
            	String photo_t = cursor.getString(5);
            	String photo_s = cursor.getString(6);
    	        String status = cursor.getString(7);
                	        	

                Info info = new Info(info_id, info_type_id, category_id, name, description, photo_t, photo_s, status);
                infoList.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return infoList;
    }
   
    
    /**
     * Status 'A' info rows with info_type_id 'GAT', unordered; gives the same rows as
     * getAllActiveInfoByType with "GAT".
     */
    public ArrayList<InfoShortModel> getAllActiveInfoGateways() {
        ArrayList<InfoShortModel> infoList = new ArrayList<InfoShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_INFO + " WHERE " +  KEY_INFO_TYPE_ID + " = 'GAT' AND " + KEY_STATUS + " = 'A'";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int info_id = Integer.parseInt(cursor.getString(0));
	        	String info_type_id = cursor.getString(1);
	        	String category_id = cursor.getString(2);
	        	String name = cursor.getString(3);
	        	String photo_t = cursor.getString(5);
	        	String photo_s = cursor.getString(6);
                	        	

                InfoShortModel info = new InfoShortModel(info_id, info_type_id, category_id, name, photo_t, photo_s);
                infoList.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return infoList;
    }

    /**
     * Same as the method above, but for info_type_id 'TPS'.
     */
    public ArrayList<InfoShortModel> getAllActiveInfoTransportations() {
        ArrayList<InfoShortModel> infoList = new ArrayList<InfoShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_INFO + " WHERE " +  KEY_INFO_TYPE_ID + " = 'TPS' AND " + KEY_STATUS + " = 'A'";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int info_id = Integer.parseInt(cursor.getString(0));
	        	String info_type_id = cursor.getString(1);
	        	String category_id = cursor.getString(2);
	        	String name = cursor.getString(3);
	        	String photo_t = cursor.getString(5);
	        	String photo_s = cursor.getString(6);
                	        	

                InfoShortModel info = new InfoShortModel(info_id, info_type_id, category_id, name, photo_t, photo_s);
                infoList.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return infoList;
    }
    
    
    /**
     * The type is bound as a parameter and compared with =, which uses SQLite's default binary
     * collation, so the match is exact and case-sensitive.
     */
    public ArrayList<InfoShortModel> getAllActiveInfoByType(String infoTypeID) {
        ArrayList<InfoShortModel> infoList = new ArrayList<InfoShortModel>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_INFO + " WHERE " +  KEY_INFO_TYPE_ID + " = ? AND " + KEY_STATUS + " = 'A'";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(infoTypeID) });
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int info_id = Integer.parseInt(cursor.getString(0));
	        	String info_type_id = cursor.getString(1);
	        	String category_id = cursor.getString(2);
	        	String name = cursor.getString(3);
	        	String photo_t = cursor.getString(5);
	        	String photo_s = cursor.getString(6);
                	        	

                InfoShortModel info = new InfoShortModel(info_id, info_type_id, category_id, name, photo_t, photo_s);
                infoList.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return infoList;
    }
    
    /**
     * Status 'A' info rows whose type is neither 'TPS' nor 'GAT'.
     */
    public ArrayList<InfoShortModel> getAllActiveInfoOthers() {
        ArrayList<InfoShortModel> infoList = new ArrayList<InfoShortModel>();
        
        // A NULL info_type_id makes both <> tests NULL, so such rows are excluded. Together with
        // the two type-specific methods, this covers every 'A' row with a non-NULL type.
        String selectQuery = "SELECT  * FROM " + TABLE_INFO + " WHERE " +  KEY_INFO_TYPE_ID + " <> 'TPS' AND " + KEY_INFO_TYPE_ID + " <> 'GAT' AND " + KEY_STATUS + " = 'A'";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            do {
            	

	        	int info_id = Integer.parseInt(cursor.getString(0));
	        	String info_type_id = cursor.getString(1);
	        	String category_id = cursor.getString(2);
	        	String name = cursor.getString(3);
	        	String photo_t = cursor.getString(5);
	        	String photo_s = cursor.getString(6);
                	        	

                InfoShortModel info = new InfoShortModel(info_id, info_type_id, category_id, name, photo_t, photo_s);
                infoList.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
       return infoList;
    }
     
    /**
     * Overwrites every info column except id for the matching row; returns 1, or 0 when the id
     * does not exist.
     */
    public int updateInfo(Info info) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(KEY_INFO_TYPE_ID, info.getInfoTypeID());
        values.put(KEY_CATEGORY_ID, info.getCategoryID());
        values.put(KEY_TITLE, info.getTitle());
    	values.put(KEY_DESCRIPTION, info.getDescription());
    	values.put(KEY_PHOTO_T, info.getPhotoT());
    	values.put(KEY_PHOTO_S, info.getPhotoS());
    	values.put(KEY_STATUS, info.getStatus());
     
        int result = db.update(TABLE_INFO, values, KEY_ID + " = ?",
                new String[] { String.valueOf(info.getID()) });
        db.close();
        return result;
    }
    
    /**
     * Info counterpart of updatePlaces: validate against info_timestamp, upsert each element, then
     * record the timestamp.
     */
    public void updateInfos(String synctimestamp, JSONArray jinfos){

    	boolean validSync = this.isValidSyncInfo(synctimestamp);
    	
    	if(validSync){
    		
    		try {
				for(int i=0;i<jinfos.length();i++){
				
					JSONObject jInfo = jinfos.getJSONObject(i);

	                Info info = new Info(jInfo);
	                
					this.addInfo(info);                
					
				}
			
    			// update sync timestamp
	    		this.updateSyncInfo(synctimestamp);
		    	
    		} catch (JSONException e) {
				// An exception leaves the rows already written in place and the info timestamp
				// unchanged.
				e.printStackTrace();
			}
    	}
    }
     
    /**
     * Deletes by id only; an unknown id deletes nothing.
     */
    public void deleteInfo(Info info) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_INFO, KEY_ID + " = ?",
                new String[] { String.valueOf(info.getID()) });
        db.close();
    }
    
    /**
     * Total count of info rows of any status.
     */
    public int getInfosCount() {
        String countQuery = "SELECT  * FROM " + TABLE_INFO;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int total = cursor.getCount();
        cursor.close();
        
        return total;
    }
    
    // ------------------------------------SYNC-----------------------------------------
    public void addSync(Sync sync){
    	
    	// Ignores any id on the Sync argument. The row id is fixed at 1 both here and below, so
    	// the call either overwrites all three timestamps or creates the row.
    	if(this.isSyncExist(1)){
    		
    		this.updateSync(sync);
    		
    	}else{
    		
    		SQLiteDatabase db = this.getWritableDatabase();
        	 
            ContentValues values = new ContentValues();
            values.put(KEY_ID, 1);
            values.put(KEY_AREA_TIMESTAMP, sync.getAreaTimestamp());
            values.put(KEY_INFO_TIMESTAMP, sync.getInfoTimestamp());
        	values.put(KEY_PLACE_TIMESTAMP, sync.getPlaceTimestamp());
        	
        	 
            // Inserting Row
            db.insert(TABLE_SYNC, null, values);
            db.close(); // Closing database connection
    	}
    	
    }
    
    /**
     * Any id can be passed, but only id 1 is ever written, so other ids give false.
     */
    public boolean isSyncExist(int id){
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	 
        Cursor cursor = db.query(TABLE_SYNC, new String[] { KEY_ID }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
       
        boolean isExist = false;
        if (cursor != null && cursor.getCount() > 0){
        	isExist = true;
        }
        cursor.close();
        
    	return isExist;
    }
    
    /**
     * Returns the three timestamps of the row, or null when the row is absent. The id at index 0
     * is not read, and any timestamp column may come back as null.
     */
    public Sync getSync(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        Cursor cursor = db.query(TABLE_SYNC, new String[] { KEY_ID,
                KEY_AREA_TIMESTAMP, KEY_INFO_TIMESTAMP, KEY_PLACE_TIMESTAMP }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        
        
        Sync sync = null;
        if(cursor.getCount()!=0){
        	

        	String area_timestamp = cursor.getString(1);
        	String info_timestamp = cursor.getString(2);
        	String place_timestamp = cursor.getString(3);
        	
        	sync = new Sync(area_timestamp, info_timestamp, place_timestamp);
        	
	        cursor.close();
	    }
	    
        
       return sync;
    }
    
    /**
     * Writes all three timestamps of row 1, nulls included. It returns 0 when the row does not
     * exist, because it never inserts.
     */
    public int updateSync(Sync sync) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(KEY_AREA_TIMESTAMP, sync.getAreaTimestamp());
        values.put(KEY_INFO_TIMESTAMP, sync.getInfoTimestamp());
        values.put(KEY_PLACE_TIMESTAMP, sync.getPlaceTimestamp());
     
        int result = db.update(TABLE_SYNC, values, KEY_ID + " = ?",
                new String[] { String.valueOf(1) });
        db.close();
        return result;
    }
    
    
    /**
     * Decides whether an incoming place timestamp is strictly newer than the stored one. With no
     * sync row, every timestamp is accepted.
     */
    public boolean isValidSyncPlace(String timeStamp) {
    	
    	int id = 1;
    	Sync sync = this.getSync(id);
    	boolean isValid = true;
    	
    	if(sync!=null){
    		
    		// Both strings are parsed as decimal longs. A NULL or non-numeric value on either side
    		// throws NumberFormatException, which propagates out of this method and out of
    		// updatePlaces.
    		long dbTimestamp = Long.valueOf(sync.getPlaceTimestamp());
    		long objTimestamp = Long.valueOf(timeStamp);
    		
    		// The comparison is numeric, not textual. Stored 500 against incoming 500 or 499 gives
    		// false; incoming 501 gives true; and "1000" beats a stored "999", although it sorts
    		// lower as text.
    		if(dbTimestamp >= objTimestamp){
    			
    			isValid = false;
    		}
    		
    	}
    	
    	return isValid;
    }
    
    /**
     * Records the place timestamp only when it is newer than the stored one, and returns whether
     * it did. When no sync row exists, it creates row 1 holding only this timestamp and returns
     * true.
     */
    public boolean updateSyncPlace(String timeStamp) {
    	
    	int id = 1;
    	Sync sync = this.getSync(id);
    	boolean success = true;
    	
    	if(sync!=null){

    		long dbTimestamp = Long.valueOf(sync.getPlaceTimestamp());
    		long objTimestamp = Long.valueOf(timeStamp);
    		
    		// Uses the same strict comparison as isValidSyncPlace, so an equal timestamp is never
    		// written.
    		if(dbTimestamp < objTimestamp){
    			
    			SQLiteDatabase db = this.getWritableDatabase();
                
                ContentValues values = new ContentValues();
                values.put(KEY_PLACE_TIMESTAMP, timeStamp);
                
                db.update(TABLE_SYNC, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
                db.close();
                
    		}else{
    			
    			// The stored value stays unchanged; updatePlaces ignores this return value.
    			success = false;
    		}
    		
    		
    	}else{
    		
    		// insert
    		SQLiteDatabase db = this.getWritableDatabase();
        	 
            ContentValues values = new ContentValues();
            // The new row holds id 1 and the place column only, leaving the area and info
            // timestamps NULL.
            values.put(KEY_ID, id);
        	values.put(KEY_PLACE_TIMESTAMP, timeStamp);
        	 
            // Inserting Row
            db.insert(TABLE_SYNC, null, values);
            db.close(); // Closing database connection
    		
    	}

    	return success;
    }
    
    /**
     * Area counterpart of isValidSyncPlace, reading area_timestamp with the same parsing and the
     * same strict comparison.
     */
    public boolean isValidSyncArea(String timeStamp) {
    	
    	int id = 1;
    	Sync sync = this.getSync(id);
    	boolean isValid = true;
    	
    	if(sync!=null){
    		
    		long dbTimestamp = Long.valueOf(sync.getAreaTimestamp());
    		long objTimestamp = Long.valueOf(timeStamp);
    		
    		if(dbTimestamp >= objTimestamp){
    			
    			isValid = false;
    		}
    		
    	}
    	
    	return isValid;
    }
    
    /**
     * Area counterpart of updateSyncPlace. It updates area_timestamp only when the new value is
     * larger, or creates row 1 with just that column.
     */
    public boolean updateSyncArea(String timeStamp) {
    	
    	int id = 1;
    	Sync sync = this.getSync(id);
    	boolean success = true;
    	
    	if(sync!=null){

    		long dbTimestamp = Long.valueOf(sync.getAreaTimestamp());
    		long objTimestamp = Long.valueOf(timeStamp);
    		
    		if(dbTimestamp < objTimestamp){
    			
    			SQLiteDatabase db = this.getWritableDatabase();
                
                ContentValues values = new ContentValues();
                values.put(KEY_AREA_TIMESTAMP, timeStamp);
                
                db.update(TABLE_SYNC, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
                db.close();
                
    		}else{
    			
    			success = false;
    		}
    		
    		
    	}else{
    		
    		// insert
    		SQLiteDatabase db = this.getWritableDatabase();
        	 
            ContentValues values = new ContentValues();
            values.put(KEY_ID, id);
        	values.put(KEY_AREA_TIMESTAMP, timeStamp);
        	 
            // Inserting Row
            db.insert(TABLE_SYNC, null, values);
            db.close(); // Closing database connection
    		
    	}

    	return success;
    }
    
    
    /**
     * Info counterpart of isValidSyncPlace, comparing against info_timestamp.
     */
    public boolean isValidSyncInfo(String timeStamp) {
    	
    	int id = 1;
    	Sync sync = this.getSync(id);
    	boolean isValid = true;
    	
    	if(sync!=null){
    		
    		long dbTimestamp = Long.valueOf(sync.getInfoTimestamp());
    		long objTimestamp = Long.valueOf(timeStamp);
    		
    		if(dbTimestamp >= objTimestamp){
    			
    			isValid = false;
    		}
    		
    	}
    	
    	return isValid;
    }
    
    /**
     * Info counterpart of updateSyncPlace. It writes info_timestamp when the new value is larger,
     * or creates row 1 with just that column.
     */
    public boolean updateSyncInfo(String timeStamp) {
    	
    	int id = 1;
    	Sync sync = this.getSync(id);
    	boolean success = true;
    	
    	if(sync!=null){

    		long dbTimestamp = Long.valueOf(sync.getInfoTimestamp());
    		long objTimestamp = Long.valueOf(timeStamp);
    		
    		if(dbTimestamp < objTimestamp){
    			
    			SQLiteDatabase db = this.getWritableDatabase();
                
                ContentValues values = new ContentValues();
                values.put(KEY_INFO_TIMESTAMP, timeStamp);
                
                db.update(TABLE_SYNC, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
                db.close();
                
    		}else{
    			
    			success = false;
    		}
    		
    		
    	}else{
    		
    		// insert
    		SQLiteDatabase db = this.getWritableDatabase();
        	 
            ContentValues values = new ContentValues();
            values.put(KEY_ID, id);
        	values.put(KEY_INFO_TIMESTAMP, timeStamp);
        	 
            // Inserting Row
            db.insert(TABLE_SYNC, null, values);
            db.close(); // Closing database connection
    		
    	}

    	return success;
    }
    
    /**
     * Removes row 1. Afterwards getSync returns null and each isValidSync method accepts any
     * timestamp, so the next sync of every feed re-applies its whole array.
     */
    public void deleteSync() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SYNC, KEY_ID + " = ?",
                new String[] { String.valueOf(1) });
        db.close();
    }
    
   
   
}
