// Stand-in for the read-only part of the app's backend (svc2 catalogue endpoints: syncs, details,
// place and package lists, filter options). Every reply is computed from data.json and the request;
// reviews and likes live here too (Shop changes them) because details and lists show them.
package stubserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Req;

/**
 * Answers catalogue requests from the JSON it is built with: the constructor indexes places,
 * areas, infos, packages and users by id and loads reviews and like keys, and get maps an endpoint
 * name and numbered path segments to a builder. Builders mostly skip records whose status is
 * neither "A" nor absent, shape the rest into short and detail objects, and page lists by pageSize
 * from a start index with the rate attached. Dates given as day offsets resolve against today, so
 * sale windows move with the clock. Reviews and likes are read on every request, so counts and
 * ratings follow their current contents.
 */
final class Catalog {
    static final double NEAR_KM = 20;
    static final int SECTION = 5;
    static final String[] TEXTS = {"address", "email", "phone_1", "phone_2", "phone_3", "website", "mobilesite",
        "website_label", "duration_label", "operation_hour", "description", "terms", "get_here", "editor_review",
        "booking_terms", "booking_label", "booking_checkin_date_label", "booking_checkout_date_label",
        "booking_checkin_time_label"};

    interface Row { JSONObject of(JSONObject o) throws Exception; }

    final JSONObject data;
    double rate;
    int pageSize;
    final Map<Long, JSONObject> places = new LinkedHashMap<>(), areas = new LinkedHashMap<>(),
        infos = new LinkedHashMap<>(), packages = new LinkedHashMap<>(), users = new LinkedHashMap<>();
    final List<JSONObject> reviews = new ArrayList<>();
    final Set<String> likes = new HashSet<>(); // "p:<user>:<place>" and "t:<user>:<package>"

    Catalog(JSONObject d) throws Exception {
        data = d;
        rate = d.optDouble("rate_sgd_idr", 1);
        pageSize = d.optInt("page_size", 10);
        index(d.optJSONArray("places"), places);
        index(d.optJSONArray("areas"), areas);
        index(d.optJSONArray("infos"), infos);
        index(d.optJSONArray("travel_packages"), packages);
        index(d.optJSONArray("users"), users);
        reviews.addAll(objs(d.optJSONArray("reviews")));
        for (JSONObject l : objs(d.optJSONArray("likes")))
            likes.add(l.has("place_id") ? "p:" + l.optLong("user_id") + ":" + l.optLong("place_id")
                : "t:" + l.optLong("user_id") + ":" + l.optLong("travel_package_id"));
    }

    Object get(String name, Req q) throws Exception {
        LocalDate today = LocalDate.now();
        switch (name) {
            case "areas_for_sync": return sync(areas.values(), q, this::areaRow);
            case "infos_for_sync": return sync(infos.values(), q, this::infoRow);
            case "places_for_sync": return sync(places.values(), q, this::placeRow);
            case "area": return area(q.l(1));
            case "info": return info(q.l(1));
            case "place": return place(q.l(1), q.l(2));
            case "place_item": return placeItem(q.l(1), day(q.s(2), today));
            case "place_activity": return activity(q.l(1));
            case "travel_package": return travelPackage(q.l(1), q.l(2));
            case "sale_hotels2": return placeList(p -> onSale(p, day(q.s(12), today)) && inCat(p, "PTS"), q, 1, 2, 4, 5, 6, 7, 9);
            case "sale_wellnesses2": return placeList(p -> onSale(p, day(q.s(11), today)) && inCat(p, "RLX"), q, 1, 2, 4, 5, -1, 6, 8);
            case "sale_golfs2": return placeList(p -> onSale(p, day(q.s(11), today)) && inCat(p, "GLF"), q, 1, 2, 4, 5, -1, 6, 8);
            case "sale_places_more2": return placeList(p -> onSale(p, day(q.s(11), today)) && isMore(p), q, 1, 2, 4, 5, -1, 6, 8);
            case "places_by_category2": return placeList(p -> inCat(p, q.s(1)), q, 2, 3, 5, 6, 7, -1, 8);
            case "sale_travel_packages2": return packageList(q, day(q.s(10), today));
            case "sale_hotel_filters": return filters(select(p -> onSale(p, today) && inCat(p, "PTS")), true, true);
            case "sale_wellness_filters": return filters(select(p -> onSale(p, today) && inCat(p, "RLX")), false, true);
            case "sale_golf_filters": return filters(select(p -> onSale(p, today) && inCat(p, "GLF")), false, true);
            case "sale_places_more_filters": return filters(select(p -> onSale(p, today) && isMore(p)), false, true);
            case "place_filters": return filters(select(p -> inCat(p, q.s(1))), "PTS".equalsIgnoreCase(q.s(1)), false);
            case "sale_travel_package_filters": return packageFilters(today);
            case "places_by_area": return page(shorts(select(p -> p.optLong("city_area_id") == q.l(1)), null), q.i(2));
            case "places_by_info": return page(shorts(infoPlaces(infos.get(q.l(1))), null), q.i(2));
            case "places_in_location": return page(shorts(select(p -> p.optLong("location_place_id", -1) == q.l(1)), null), q.i(2));
            case "places_in_city": return page(shorts(select(Catalog::hasXY), null), q.i(1));
            case "places_featured": return page(shorts(select(p -> p.optInt("is_featured") == 1), null), q.i(1));
            case "places_nearby_me": return page(nearby(q.d(1), q.d(2), -1, p -> true), q.i(3));
            case "places_search": return search(q);
            case "places_related": return page(shorts(related(places.get(q.l(1))), null), q.i(2));
            case "hotels_nearby_place": return page(nearPlace(q.l(1), p -> inCat(p, "PTS")), q.i(2));
            case "spas_nearby_place": return page(nearPlace(q.l(1), p -> inCat(p, "RLX")), q.i(2));
            case "foods_nearby_place": return page(nearPlace(q.l(1), p -> inCat(p, "END") || inCat(p, "BNN")), q.i(2));
            case "places_nearby_place": return page(nearPlace(q.l(1), p -> inCat(p, "ENT") || inCat(p, "SHO") || inCat(p, "SIG")), q.i(4));
            case "newslist": return newsList(q.i(1));
            case "place_items": return placeItems(q.l(1), day(q.s(3), today), q.i(2));
            case "place_activities": return placeActivities(q.l(1), q.i(2));
            case "place_travel_packages": return packagePage(p -> ids(p.optJSONArray("places")).contains(q.s(1)), -1, q.i(2));
            case "similiar_travel_packages": return similar(q.l(1), q.i(2));
            case "place_reviews": return page(reviewsOf("place_id", q.l(1), Integer.MAX_VALUE), q.i(2));
            case "travel_package_reviews": return page(reviewsOf("travel_package_id", q.l(1), Integer.MAX_VALUE), q.i(2));
            default: return null;
        }
    }

    // ---- small helpers ----

    static List<JSONObject> objs(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static void index(JSONArray a, Map<Long, JSONObject> m) throws Exception {
        for (JSONObject o : objs(a)) m.put(o.optLong("id"), o);
    }

    static Set<String> ids(JSONArray a) {
        Set<String> s = new HashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) s.add(a.optString(i));
        return s;
    }

    /** "_"-joined ids of a path segment; "_" (or "null") means none. */
    static Set<String> ids(String seg) {
        Set<String> s = new HashSet<>();
        for (String v : seg.split("_")) if (!v.trim().isEmpty() && !v.equals("null")) s.add(v.trim());
        return s;
    }

    static boolean active(JSONObject o) { return o != null && "A".equals(o.optString("status", "A")); }

    static boolean hasXY(JSONObject p) { return p.has("location_lat") && p.has("location_lon"); }

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    /** A date of the data: "+N"/"-N" are days from today; else yyyy-MM-dd and a few app forms. */
    static LocalDate day(String v, LocalDate fallback) {
        v = v == null ? "" : v.trim();
        if (v.matches("[+-]\\d+")) return LocalDate.now().plusDays(Long.parseLong(v.replace("+", "")));
        for (String f : new String[] {"yyyy-MM-dd", "yyyyMMdd", "dd MMM yyyy", "dd-MMM-yyyy", "d MMM yyyy", "dd/MM/yyyy"}) {
            try { return LocalDate.parse(v.length() > 10 && f.equals("yyyy-MM-dd") ? v.substring(0, 10) : v,
                    DateTimeFormatter.ofPattern(f, Locale.ENGLISH)); } catch (RuntimeException e) { /* next */ }
        }
        return fallback;
    }

    static String iso(LocalDate d) { return d == null ? "" : d.toString(); }

    static String photo(String kind, long id, int n, String size) {
        return "http://" + StubServer.PHOTO_HOST + "/" + kind + "/" + id + "-" + n + "-" + size + ".png";
    }

    static JSONArray gallery(String kind, long id, int count, String title) throws Exception {
        JSONArray a = new JSONArray();
        for (int n = 1; n <= Math.max(1, count); n++)
            a.put(new JSONObject().put("id", n).put("title", title).put("name", title)
                .put("photo_t", photo(kind, id, n, "t")).put("photo_s", photo(kind, id, n, "s")));
        return a;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
            * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double km(JSONObject a, JSONObject b) {
        return km(a.optDouble("location_lat"), a.optDouble("location_lon"), b.optDouble("location_lat"), b.optDouble("location_lon"));
    }

    JSONObject page(List<JSONObject> all, int start) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, start); i < all.size() && a.length() < pageSize; i++) a.put(all.get(i));
        return new JSONObject().put("data", a).put("rate", rate);
    }

    static void sort(List<JSONObject> l, String key, String order) {
        String k = key.isEmpty() || key.equals("null") ? "editor_rating" : key;
        Comparator<JSONObject> c = k.equals("name") || k.equals("title")
            ? Comparator.comparing((JSONObject o) -> o.optString(k, o.optString("title")).toLowerCase(Locale.ROOT))
            : Comparator.comparingDouble((JSONObject o) -> o.optDouble(k, 0));
        l.sort("ASC".equalsIgnoreCase(order) ? c : c.reversed());
    }

    // ---- categories, prices, relations ----

    JSONObject cat(String code) {
        JSONObject c = data.optJSONObject("categories").optJSONObject(code.toUpperCase(Locale.ROOT));
        return c == null ? new JSONObject() : c;
    }

    String parent(JSONObject p) { String c = p.optString("category_id"); return cat(c).optString("parent", c); }

    boolean inCat(JSONObject p, String code) {
        return code.equalsIgnoreCase(p.optString("category_id")) || code.equalsIgnoreCase(parent(p));
    }

    boolean isMore(JSONObject p) { return !inCat(p, "PTS") && !inCat(p, "RLX") && !inCat(p, "GLF"); }

    String areaName(JSONObject p) {
        JSONObject a = areas.get(p.optLong("city_area_id"));
        return a == null ? "" : a.optString("name");
    }

    boolean within(JSONObject o, LocalDate d) {
        LocalDate s = day(o.optString("start_date", null), null), e = day(o.optString("end_date", null), null);
        return (s == null || !d.isBefore(s)) && (e == null || !d.isAfter(e));
    }

    boolean onSale(JSONObject p, LocalDate d) {
        return p.optInt("accept_booking") == 1 && p.optJSONArray("items") != null && within(p, d);
    }

    List<JSONObject> select(Predicate<JSONObject> f) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : places.values()) if (active(p) && f.test(p)) l.add(p);
        return l;
    }

    /** {normal, published, discount %} of a place: its cheapest weekday sale item. */
    static double[] prices(JSONObject p) throws Exception {
        double[] r = {0, 0, 0};
        for (JSONObject it : objs(p.optJSONArray("items"))) {
            double s = it.optDouble("sale_price_weekday", 0);
            if (s > 0 && (r[1] == 0 || s < r[1])) { r[1] = s; r[0] = it.optDouble("normal_price_weekday", s); }
        }
        r[2] = r[0] > 0 ? Math.round((r[0] - r[1]) * 100 / r[0]) : 0;
        return r;
    }

    boolean weekend(JSONObject o, LocalDate d) {
        return ("," + o.optString("weekend_days", "6,7").replace(" ", "") + ",").contains("," + d.getDayOfWeek().getValue() + ",");
    }

    double[] reviewStats(String key, long id) {
        double sum = 0; int n = 0;
        for (JSONObject r : reviews) if (r.optLong(key, -1) == id && active(r)) { sum += r.optDouble("rating", 0); n++; }
        return new double[] {n == 0 ? 0 : r2(sum / n), n};
    }

    int likeCount(String kind, long id) {
        int n = 0;
        for (String l : likes) if (l.startsWith(kind + ":") && l.endsWith(":" + id)) n++;
        return n;
    }

    List<JSONObject> packagesOf(long placeId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : packages.values())
            if (active(t) && ids(t.optJSONArray("places")).contains(String.valueOf(placeId))) l.add(t);
        return l;
    }

    List<JSONObject> related(JSONObject p) throws Exception {
        if (p == null) return new ArrayList<>();
        Set<String> rel = ids(p.optJSONArray("related"));
        return select(o -> o != p && (rel.isEmpty()
            ? parent(o).equals(parent(p)) && o.optLong("city_area_id") == p.optLong("city_area_id") : rel.contains(o.optString("id"))));
    }

    List<JSONObject> infoPlaces(JSONObject info) {
        if (!active(info)) return new ArrayList<>();
        Set<String> ids = ids(info.optJSONArray("places"));
        String c = info.optString("category_id", "");
        return select(p -> ids.contains(p.optString("id")) || ids.isEmpty() && !c.isEmpty() && inCat(p, c));
    }

    // ---- JSON shapes the app parses ----

    /** PlaceShortModel; km < 0 means no distance (the list then prints the name only). */
    JSONObject shortPlace(JSONObject p, double km) throws Exception {
        long id = p.optLong("id");
        double[] pr = prices(p);
        JSONObject s = new JSONObject().put("id", id).put("name", p.optString("name"))
            .put("category_id", p.optString("category_id")).put("category_name", cat(p.optString("category_id")).optString("name"))
            .put("city_area_id", p.optString("city_area_id")).put("city_area_name", areaName(p))
            .put("item_label", p.optString("item_label", cat(parent(p)).optString("item_label", "Items")))
            .put("editor_rating", p.optDouble("editor_rating", 0)).put("distancekm", km < 0 ? -1 : r2(km))
            .put("photo_t", photo("place", id, 1, "t")).put("photo_s", photo("place", id, 1, "s"))
            .put("accept_booking", p.optInt("accept_booking")).put("auto_confirmed", p.optInt("auto_confirmed"))
            .put("booking_without_payment", p.optInt("booking_without_payment"))
            .put("total_item", objs(p.optJSONArray("items")).size()).put("total_package", packagesOf(id).size())
            .put("total_activity", objs(p.optJSONArray("activities")).size()).put("currency_id", "SGD")
            .put("price_normal", pr[0]).put("price_published", pr[1]).put("discount_percent", pr[2])
            .put("likes_total", likeCount("p", id)).put("star_rating", p.optDouble("star_rating", 0));
        if (!p.has("star_rating")) s.put("star_rating", JSONObject.NULL);
        if (hasXY(p)) s.put("location_lat", p.optString("location_lat")).put("location_lon", p.optString("location_lon"));
        return s;
    }

    List<JSONObject> shorts(List<JSONObject> ps, JSONObject from) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : ps) l.add(shortPlace(p, from != null && hasXY(from) && hasXY(p) ? km(from, p) : -1));
        if (from == null) sort(l, "editor_rating", "DESC");
        else l.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble("distancekm") < 0 ? 1e9 : o.optDouble("distancekm")));
        return l;
    }

    List<JSONObject> nearby(double lat, double lon, long exclude, Predicate<JSONObject> f) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : select(p -> hasXY(p) && p.optLong("id") != exclude && f.test(p))) {
            double k = km(lat, lon, p.optDouble("location_lat"), p.optDouble("location_lon"));
            if (k <= NEAR_KM) l.add(shortPlace(p, k));
        }
        l.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble("distancekm")));
        return l;
    }

    List<JSONObject> nearPlace(long id, Predicate<JSONObject> f) throws Exception {
        JSONObject p = places.get(id);
        if (p == null || !hasXY(p)) return new ArrayList<>();
        return nearby(p.optDouble("location_lat"), p.optDouble("location_lon"), id, f);
    }

    static JSONArray arr(List<JSONObject> l, int max) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < l.size() && i < max; i++) a.put(l.get(i));
        return a;
    }

    JSONObject areaRow(JSONObject a) throws Exception {
        long id = a.optLong("id");
        return new JSONObject().put("id", id).put("name", a.optString("name")).put("description", a.optString("description"))
            .put("photo_t", photo("area", id, 1, "t")).put("photo_s", photo("area", id, 1, "s")).put("status", a.optString("status", "A"));
    }

    JSONObject infoRow(JSONObject i) throws Exception {
        long id = i.optLong("id");
        return new JSONObject().put("id", id).put("title", i.optString("title")).put("name", i.optString("title"))
            .put("category_id", i.has("category_id") ? i.optString("category_id") : JSONObject.NULL)
            .put("info_type_id", i.optString("info_type_id")).put("description", i.optString("description"))
            .put("photo_t", photo("info", id, 1, "t")).put("photo_s", photo("info", id, 1, "s"))
            .put("status", i.optString("status", "A")).put("posted_time", posted(i));
    }

    static String posted(JSONObject i) {
        LocalDate d = day(i.optString("posted_time", ""), null);
        return d == null ? "" : d.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH));
    }

    /** Place as Place(JSONObject) reads it for the local database. */
    JSONObject placeRow(JSONObject p) throws Exception {
        JSONObject s = shortPlace(p, -1);
        JSONObject r = new JSONObject().put("id", p.optInt("id")).put("partner_id", p.optInt("partner_id"))
            .put("parent_category_id", parent(p)).put("is_featured", p.optInt("is_featured"))
            .put("status", p.optString("status", "A")).put("editor_review", p.optString("editor_review", ""));
        for (String k : new String[] {"name", "category_id", "category_name", "city_area_id", "city_area_name", "editor_rating",
            "photo_t", "photo_s", "accept_booking", "currency_id", "price_normal", "price_published", "discount_percent"})
            r.put(k, s.get(k));
        for (String k : new String[] {"description", "address", "phone_1", "phone_2", "phone_3", "email", "website", "mobilesite", "website_label"})
            r.put(k, p.optString(k, ""));
        if (p.has("location_place_id")) r.put("location_place_id", p.optString("location_place_id"));
        if (p.has("star_rating")) r.put("star_rating", p.optDouble("star_rating"));
        if (hasXY(p)) r.put("location_lat", p.optString("location_lat")).put("location_lon", p.optString("location_lon"));
        return r;
    }

    JSONObject reviewJson(JSONObject r) throws Exception {
        JSONObject u = users.get(r.optLong("user_id"));
        String name = u == null ? "Guest" : u.optString("name");
        LocalDateTime t = r.has("created_at") ? LocalDateTime.parse(r.optString("created_at"))
            : day(r.optString("created_time", ""), LocalDate.now()).atTime(10, 0);
        return new JSONObject().put("id", r.optLong("id")).put("user_id", r.optString("user_id")).put("user_name", name)
            .put("user_photo", photo("user", r.optLong("user_id"), 1, "t")).put("user_fb_id", "")
            .put("rating", r.optDouble("rating", 0)).put("comment", r.optString("comment")).put("created_by", name)
            .put("status", r.optString("status", "A"))
            .put("created_time", t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    /** Reviews of a place or package, newest first. */
    List<JSONObject> reviewsOf(String key, long id, int max) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : reviews) if (r.optLong(key, -1) == id && active(r)) l.add(reviewJson(r));
        l.sort(Comparator.comparing((JSONObject o) -> o.optString("created_time")).reversed());
        return l.size() > max ? l.subList(0, max) : l;
    }

    /** PlaceItemShortModel / PlaceItemModel keys; sale_price = mean of the nights' weekday/weekend prices. */
    JSONObject itemJson(JSONObject p, JSONObject it, LocalDate from, LocalDate to) throws Exception {
        long id = it.optLong("id");
        double sum = 0; int n = 0;
        for (LocalDate d = from; n == 0 || d.isBefore(to); d = d.plusDays(1), n++)
            sum += weekend(p, d) ? it.optDouble("sale_price_weekend", 0) : it.optDouble("sale_price_weekday", 0);
        double normal = it.optDouble("normal_price_weekday", 0), sale = it.optDouble("sale_price_weekday", 0);
        JSONObject j = new JSONObject().put("id", id).put("place_id", p.optLong("id")).put("place_name", p.optString("name"))
            .put("booking_category_id", parent(p)).put("category_id", p.optString("category_id"))
            .put("city_area_id", p.optString("city_area_id")).put("city_area_name", areaName(p)).put("name", it.optString("name"))
            .put("description", it.optString("description", "")).put("photo_t", photo("item", id, 1, "t"))
            .put("photo_s", photo("item", id, 1, "s")).put("group_item_id", it.optInt("group_item_id", 1))
            .put("group_item_name", it.optString("group_item_name", it.optString("name"))).put("currency_id", "SGD")
            .put("sale_price", r2(sum / n)).put("discount_percent", normal > 0 ? Math.round((normal - sale) * 100 / normal) : 0)
            .put("accept_booking", p.optInt("accept_booking")).put("booking_terms", it.optString("booking_terms", p.optString("booking_terms", "")));
        for (String k : new String[] {"normal_price_weekday", "normal_price_weekend", "sale_price_weekday", "sale_price_weekend"})
            j.put(k, it.optDouble(k, 0));
        String[] ints = {"booking_adv_max_days", "booking_qty_min", "booking_qty_max", "booking_duration_min", "booking_duration_max",
            "capacity_adult", "capacity_child", "capacity_infant"};
        int[] defs = {180, 0, 5, 1, 14, 0, 0, 0};
        for (int i = 0; i < ints.length; i++) j.put(ints[i], it.optInt(ints[i], defs[i]));
        return j;
    }

    JSONObject findItem(long itemId, JSONObject[] placeOut) throws Exception {
        for (JSONObject p : places.values())
            for (JSONObject it : objs(p.optJSONArray("items")))
                if (it.optLong("id") == itemId) { placeOut[0] = p; return it; }
        return null;
    }

    JSONObject shortPackage(JSONObject t) throws Exception {
        long id = t.optLong("id");
        double pub = 0, normal = 0;
        for (JSONObject it : objs(t.optJSONArray("items")))
            if ("A".equals(it.optString("age_group")) && (pub == 0 || it.optDouble("price_weekday") < pub)) {
                pub = it.optDouble("price_weekday"); normal = it.optDouble("normal_price", pub);
            }
        int similar = 0;
        for (JSONObject o : packages.values())
            if (o != t && active(o) && o.optString("group_id").equals(t.optString("group_id"))) similar++;
        return new JSONObject().put("id", id).put("title", t.optString("title")).put("name", t.optString("title"))
            .put("photo_t", photo("package", id, 1, "t")).put("photo_s", photo("package", id, 1, "s")).put("currency_id", "SGD")
            .put("price_normal", normal).put("price_published", pub).put("discount_percent", normal > 0 ? Math.round((normal - pub) * 100 / normal) : 0)
            .put("auto_confirmed", t.optInt("auto_confirmed")).put("booking_without_payment", t.optInt("booking_without_payment"))
            .put("group_id", t.optString("group_id")).put("total_similiar", similar).put("editor_rating", t.optDouble("editor_rating", 0))
            .put("likes_total", likeCount("t", id));
    }

    // ---- endpoints ----

    JSONObject sync(Collection<JSONObject> rows, Req q, Row f) throws Exception {
        long since = q.l(2), last = since;
        int skip = q.i(1);
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) {
            long u = o.optLong("updated");
            last = Math.max(last, u);
            if (u > since && skip-- <= 0) a.put(f.of(o));
        }
        return new JSONObject().put("last_synctimestamp", last).put("data", a);
    }

    Object area(long id) throws Exception {
        JSONObject a = areas.get(id);
        if (!active(a)) return null;
        return areaRow(a).put("rate", rate).put("galleries", gallery("area", id, a.optInt("photos", 1), a.optString("name")))
            .put("places", arr(shorts(select(p -> p.optLong("city_area_id") == id), null), SECTION));
    }

    Object info(long id) throws Exception {
        JSONObject i = infos.get(id);
        if (!active(i)) return null;
        return infoRow(i).put("rate", rate).put("galleries", gallery("info", id, i.optInt("photos", 1), i.optString("title")))
            .put("relplaces", arr(shorts(infoPlaces(i), null), SECTION));
    }

    Object newsList(int start) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject i : infos.values()) if (active(i) && "NWS".equals(i.optString("info_type_id"))) l.add(i);
        l.sort(Comparator.comparing((JSONObject i) -> day(i.optString("posted_time", ""), LocalDate.MIN)).reversed());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject i : l) rows.add(infoRow(i));
        return page(rows, start);
    }

    Object place(long id, long userId) throws Exception {
        JSONObject p = places.get(id);
        if (!active(p)) return null;
        JSONObject s = shortPlace(p, -1);
        double[] rs = reviewStats("place_id", id);
        JSONObject r = new JSONObject().put("id", id).put("category_parent_id", parent(p)).put("city_area_id", p.optLong("city_area_id"))
            .put("reviewer_rating", rs[0]).put("reviewer_total", (int) rs[1])
            .put("liked", likes.contains("p:" + userId + ":" + id)).put("weekend_days", p.optString("weekend_days", "6,7"))
            .put("tax_rate", p.optDouble("tax_rate", 0)).put("service_fee_rate", p.optDouble("service_fee_rate", 0)).put("rate", rate);
        for (String k : new String[] {"name", "category_id", "category_name", "city_area_name", "item_label", "star_rating", "editor_rating",
            "photo_t", "photo_s", "accept_booking", "auto_confirmed", "booking_without_payment", "likes_total", "total_item",
            "total_package", "total_activity", "currency_id", "price_normal", "price_published", "discount_percent"})
            r.put(k, s.get(k));
        for (String k : TEXTS) r.put(k, p.optString(k, ""));
        String[] ints = {"is_open_date", "booking_checkout_date_required", "booking_checkin_time_required", "booking_adult_max",
            "booking_child_max", "booking_infant_max", "booking_adult_min", "booking_child_min", "booking_infant_min",
            "booking_with_pax", "booking_passport_country_required"};
        int[] defs = {1, 0, 0, 4, 2, 2, 1, 0, 0, 0, 0};
        for (int i = 0; i < ints.length; i++) r.put(ints[i], p.optInt(ints[i], defs[i]));
        if (p.has("start_date")) r.put("start_date", iso(day(p.optString("start_date"), null)));
        if (p.has("end_date")) r.put("end_date", iso(day(p.optString("end_date"), null)));
        if (hasXY(p)) r.put("location_lat", p.optString("location_lat")).put("location_lon", p.optString("location_lon"));
        JSONObject loc = places.get(p.optLong("location_place_id", -1));
        JSONArray placeLocation = new JSONArray();
        if (active(loc)) {
            r.put("location_place_id", loc.optString("id")).put("location_place_name", loc.optString("name"));
            placeLocation.put(shortPlace(loc, hasXY(p) && hasXY(loc) ? km(p, loc) : -1));
        }
        JSONArray facilities = new JSONArray();
        for (String f : ids(p.optJSONArray("facilities")))
            facilities.put(new JSONObject().put("id", f).put("name", data.optJSONObject("facilities").optString(f)));
        JSONArray items = new JSONArray();
        LocalDate today = LocalDate.now();
        for (JSONObject it : objs(p.optJSONArray("items"))) items.put(itemJson(p, it, today, today));
        JSONArray transport = new JSONArray();
        for (JSONObject i : infos.values())
            if (active(i) && "TPS".equals(i.optString("info_type_id")))
                transport.put(new JSONObject().put("id", i.optString("category_id")).put("category_id", i.optString("category_id"))
                    .put("name", i.optString("title")).put("title", i.optString("title")));
        String pid = String.valueOf(id), partner = p.optString("partner_id");
        return r.put("facilities", facilities)
            .put("galleries", gallery("place", id, p.optInt("photos", 1), p.optString("name")))
            .put("reviews", arr(reviewsOf("place_id", id, 3), 3)).put("items", items)
            .put("categoryplaces", arr(shorts(select(o -> o != p && o.optString("category_id").equals(p.optString("category_id"))), null), SECTION))
            .put("locationplaces", arr(shorts(select(o -> o.optString("location_place_id").equals(pid)), null), SECTION))
            .put("relplaces", arr(shorts(related(p), null), SECTION)).put("placelocation", placeLocation)
            .put("siblingplaces", arr(shorts(select(o -> o != p && o.optString("partner_id").equals(partner)), null), SECTION))
            .put("areaplaces", arr(shorts(select(o -> o != p && o.optLong("city_area_id") == p.optLong("city_area_id")), p), SECTION))
            .put("nearbyhotels", arr(nearPlace(id, o -> inCat(o, "PTS")), SECTION))
            .put("nearbyspas", arr(nearPlace(id, o -> inCat(o, "RLX")), SECTION))
            .put("nearbyfoods", arr(nearPlace(id, o -> inCat(o, "END") || inCat(o, "BNN")), SECTION))
            .put("nearbyplaces", arr(nearPlace(id, o -> inCat(o, "ENT") || inCat(o, "SHO") || inCat(o, "SIG")), SECTION))
            .put("nearbygateways", arr(nearPlace(id, o -> inCat(o, "GAT")), SECTION))
            .put("transportcategories", transport);
    }

    Object placeItem(long itemId, LocalDate d) throws Exception {
        JSONObject[] p = new JSONObject[1];
        JSONObject it = findItem(itemId, p);
        if (it == null || !active(p[0])) return null;
        JSONArray facilities = new JSONArray();
        for (String f : ids(it.optJSONArray("facilities")))
            facilities.put(new JSONObject().put("id", f).put("name", data.optJSONObject("facilities").optString(f)));
        return itemJson(p[0], it, d, d).put("rate", rate).put("facilities", facilities)
            .put("galleries", gallery("item", itemId, it.optInt("photos", 1), it.optString("name")));
    }

    Object placeItems(long placeId, LocalDate d, int start) throws Exception {
        JSONObject p = places.get(placeId);
        List<JSONObject> l = new ArrayList<>();
        if (active(p)) for (JSONObject it : objs(p.optJSONArray("items"))) l.add(itemJson(p, it, d, d));
        return page(l, start);
    }

    JSONObject activityJson(JSONObject p, JSONObject a) throws Exception {
        long id = a.optLong("id");
        return new JSONObject().put("id", id).put("place_id", p.optLong("id")).put("place_name", p.optString("name"))
            .put("name", a.optString("name")).put("photo_t", photo("activity", id, 1, "t")).put("photo_s", photo("activity", id, 1, "s"));
    }

    Object placeActivities(long placeId, int start) throws Exception {
        JSONObject p = places.get(placeId);
        List<JSONObject> l = new ArrayList<>();
        if (active(p)) for (JSONObject a : objs(p.optJSONArray("activities"))) l.add(activityJson(p, a));
        return page(l, start);
    }

    Object activity(long id) throws Exception {
        for (JSONObject p : select(o -> true))
            for (JSONObject a : objs(p.optJSONArray("activities")))
                if (a.optLong("id") == id) {
                    JSONObject r = activityJson(p, a).put("description", a.optString("description", ""))
                        .put("is_open_date", a.optInt("is_open_date", 1))
                        .put("galleries", gallery("activity", id, a.optInt("photos", 1), a.optString("name")));
                    if (a.has("start_date")) r.put("start_date", iso(day(a.optString("start_date"), null)));
                    if (a.has("end_date")) r.put("end_date", iso(day(a.optString("end_date"), null)));
                    return r;
                }
        return null;
    }

    Object travelPackage(long id, long userId) throws Exception {
        JSONObject t = packages.get(id);
        if (!active(t)) return null;
        JSONObject s = shortPackage(t);
        double[] rs = reviewStats("travel_package_id", id);
        JSONObject r = new JSONObject().put("id", id).put("title", t.optString("title"))
            .put("start_date", iso(day(t.optString("start_date"), LocalDate.now())))
            .put("end_date", iso(day(t.optString("end_date"), LocalDate.now().plusYears(1))))
            .put("reviewer_rating", rs[0]).put("reviewer_total", (int) rs[1]).put("liked", likes.contains("t:" + userId + ":" + id))
            .put("tax_rate", t.optDouble("tax_rate", 0)).put("service_fee_rate", t.optDouble("service_fee_rate", 0))
            .put("editor_rating", t.optDouble("editor_rating", 0)).put("rate", rate)
            .put("with_add_services", objs(t.optJSONArray("additional_services")).isEmpty() ? 0 : 1);
        for (String k : new String[] {"city_id", "city_name", "description", "terms", "itinerary", "booking_terms", "editor_review"})
            r.put(k, t.optString(k, ""));
        for (String k : new String[] {"photo_t", "photo_s", "currency_id", "price_normal", "price_published", "discount_percent",
            "auto_confirmed", "booking_without_payment", "group_id", "total_similiar", "likes_total"})
            r.put(k, s.get(k));
        for (String k : new String[] {"price_normal", "price_published"}) r.put("f" + k, "SGD " + money(s.optDouble(k)));
        r.put("fdiscount_percent", s.optLong("discount_percent") + "%");
        String[] ints = {"accept_booking", "has_room", "booking_qty_min", "booking_qty_max", "allow_cnb", "allow_infant", "max_night_ext"};
        int[] defs = {0, 0, 1, 10, 0, 0, 0};
        for (int i = 0; i < ints.length; i++) r.put(ints[i], t.optInt(ints[i], defs[i]));
        JSONArray items = new JSONArray();
        for (JSONObject it : objs(t.optJSONArray("items"))) items.put(packageItem(t, it));
        Set<String> pl = ids(t.optJSONArray("places"));
        return r.put("items", items).put("galleries", gallery("package", id, t.optInt("photos", 1), t.optString("title")))
            .put("reviews", arr(reviewsOf("travel_package_id", id, 3), 3))
            .put("relplaces", arr(shorts(select(p -> pl.contains(p.optString("id"))), null), 50));
    }

    static JSONObject packageItem(JSONObject t, JSONObject it) throws Exception {
        return new JSONObject().put("id", it.optLong("id")).put("travel_package_id", t.optLong("id")).put("name", it.optString("name"))
            .put("age_group", it.optString("age_group", "A")).put("currency_id", "SGD")
            .put("price_weekday", it.optDouble("price_weekday", 0)).put("price_weekend", it.optDouble("price_weekend", 0))
            .put("qty_min", it.optInt("qty_min", 0)).put("qty_max", it.optInt("qty_max", 10)).put("qty_increment", it.optInt("qty_increment", 1));
    }

    static String money(double v) { return new java.text.DecimalFormat("###,###,##0.##").format(v); }

    JSONObject packagePage(Predicate<JSONObject> f, long exclude, int start) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : packages.values()) if (active(t) && t.optLong("id") != exclude && f.test(t)) l.add(shortPackage(t));
        sort(l, "editor_rating", "DESC");
        return page(l, start);
    }

    Object similar(long id, int start) throws Exception {
        JSONObject t = packages.get(id);
        return t == null ? null : packagePage(o -> o.optString("group_id").equals(t.optString("group_id")), id, start);
    }

    Object search(Req q) throws Exception {
        int n = q.seg.length;
        String text = n < 5 ? "" : String.join("/", java.util.Arrays.copyOfRange(q.seg, 1, n - 3)).trim().toLowerCase(Locale.ROOT);
        List<JSONObject> hits = text.isEmpty() || text.equals("null") ? new ArrayList<>()
            : select(p -> p.optString("name").toLowerCase(Locale.ROOT).contains(text));
        return page(shorts(hits, null), q.i(n - 3));
    }

    /** Place list with the filters at the given segment positions (-1 = not sent); pmax, lon and distance follow pmin and lat. */
    JSONObject placeList(Predicate<JSONObject> base, Req q, int start, int sort, int ar, int fa, int st, int pr, int la) throws Exception {
        Set<String> as = ids(q.s(ar)), fs = ids(q.s(fa)), ss = st < 0 ? new HashSet<>() : ids(q.s(st));
        double pmin = pr < 0 ? 0 : q.d(pr), pmax = pr < 0 ? 0 : q.d(pr + 1);
        double lat = q.d(la), lon = q.d(la + 1), dist = q.d(la + 2);
        boolean here = lat != 0 || lon != 0;
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : select(base)) {
            double price = prices(p)[1], k = here && hasXY(p) ? km(lat, lon, p.optDouble("location_lat"), p.optDouble("location_lon")) : -1;
            if (!as.isEmpty() && !as.contains(p.optString("city_area_id"))) continue;
            if (!fs.isEmpty() && !ids(p.optJSONArray("facilities")).containsAll(fs)) continue;
            if (!ss.isEmpty() && !ss.contains(String.valueOf((int) p.optDouble("star_rating", 0)))) continue;
            if (pmin > 0 && price < pmin || pmax > 0 && price > pmax) continue;
            if (dist > 0 && here && (k < 0 || k > dist)) continue;
            l.add(shortPlace(p, k));
        }
        sort(l, q.s(sort), q.s(sort + 1));
        return page(l, q.i(start));
    }

    JSONObject packageList(Req q, LocalDate d) throws Exception {
        Set<String> as = ids(q.s(4)), ps = ids(q.s(5)), fs = ids(q.s(6)), ss = ids(q.s(7));
        double pmin = q.d(8), pmax = q.d(9);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : packages.values()) {
            if (!active(t) || t.optInt("accept_booking") != 1 || !within(t, d)) continue;
            Set<String> pa = new HashSet<>(), pf = new HashSet<>(), pst = new HashSet<>(), pp = ids(t.optJSONArray("places"));
            for (JSONObject p : select(p -> pp.contains(p.optString("id")))) {
                pa.add(p.optString("city_area_id"));
                pf.addAll(ids(p.optJSONArray("facilities")));
                if (p.has("star_rating")) pst.add(String.valueOf(p.optInt("star_rating")));
            }
            JSONObject s = shortPackage(t);
            double price = s.optDouble("price_published");
            if (!as.isEmpty() && java.util.Collections.disjoint(as, pa) || !ps.isEmpty() && java.util.Collections.disjoint(ps, pp)
                || !fs.isEmpty() && !pf.containsAll(fs) || !ss.isEmpty() && java.util.Collections.disjoint(ss, pst)
                || pmin > 0 && price < pmin || pmax > 0 && price > pmax) continue;
            l.add(s);
        }
        sort(l, q.s(2), q.s(3));
        return page(l, q.i(1));
    }

    /** Filter option rows {id, name, total} counted over a set of places. */
    JSONArray options(List<JSONObject> ps, String kind) throws Exception {
        Map<String, Integer> count = new TreeMap<>();
        for (JSONObject p : ps) {
            Set<String> keys = kind.equals("areas") ? Set.of(p.optString("city_area_id"))
                : kind.equals("places") ? Set.of(p.optString("id"))
                : kind.equals("facilities") ? ids(p.optJSONArray("facilities"))
                : p.has("star_rating") ? Set.of(String.valueOf(p.optInt("star_rating"))) : Set.of();
            for (String k : keys) count.merge(k, 1, Integer::sum);
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            JSONObject named = kind.equals("areas") ? areas.get(Long.valueOf(e.getKey())) : places.get(Long.valueOf(e.getKey()));
            String name = kind.equals("facilities") ? data.optJSONObject("facilities").optString(e.getKey())
                : kind.equals("stars") ? e.getKey() + " star" + (e.getKey().equals("1") ? "" : "s") : named.optString("name");
            a.put(new JSONObject().put("id", e.getKey()).put("name", name).put("total", e.getValue()));
        }
        return a;
    }

    JSONObject filters(List<JSONObject> ps, boolean stars, boolean price) throws Exception {
        JSONObject d = new JSONObject().put("areas", options(ps, "areas")).put("facilities", options(ps, "facilities")).put("rate", rate);
        if (stars) d.put("stars", options(ps, "stars"));
        if (price) d.put("price", priceRange(ps));
        double far = 1;
        for (JSONObject a : ps) for (JSONObject b : ps) if (hasXY(a) && hasXY(b)) far = Math.max(far, km(a, b));
        return new JSONObject().put("data", d.put("distance", (int) Math.ceil(far)));
    }

    JSONObject priceRange(List<JSONObject> ps) throws Exception {
        double min = 0, max = 0;
        for (JSONObject p : ps) {
            double v = p.has("price_published") ? p.optDouble("price_published") : prices(p)[1];
            if (v > 0) { min = min == 0 ? v : Math.min(min, v); max = Math.max(max, v); }
        }
        return new JSONObject().put("min", Math.floor(min)).put("max", Math.ceil(max));
    }

    JSONObject packageFilters(LocalDate d) throws Exception {
        List<JSONObject> ps = new ArrayList<>(), ts = new ArrayList<>();
        for (JSONObject t : packages.values()) {
            if (!active(t) || t.optInt("accept_booking") != 1 || !within(t, d)) continue;
            ts.add(shortPackage(t));
            Set<String> pp = ids(t.optJSONArray("places"));
            for (JSONObject p : select(p -> pp.contains(p.optString("id")))) if (!ps.contains(p)) ps.add(p);
        }
        return new JSONObject().put("data", new JSONObject().put("areas", options(ps, "areas")).put("places", options(ps, "places"))
            .put("facilities", options(ps, "facilities")).put("stars", options(ps, "stars")).put("price", priceRange(ts)).put("rate", rate));
    }
}
