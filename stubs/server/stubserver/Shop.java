// Stand-in for the account and booking part of the app's backend (svc2: login, likes, reviews,
// blocked dates, availability, orders, cancellation, order-detail mail) and for its billing pages,
// which only ever report an order as unpaid unless a test calls StubServer.markPaid. State is kept
// in memory; prices and dates come from data.json (via Catalog) and the request.
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Http;
import stubserver.StubServer.Req;

final class Shop {
    static final String EXPIRED = "Your session has expired. Please sign in again.";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Catalog c;
    final Map<Long, JSONObject> orders = new LinkedHashMap<>();
    long nextOrder = 1001, nextLine = 1, nextReview = 1;

    Shop(Catalog c) {
        this.c = c;
        for (JSONObject r : c.reviews) nextReview = Math.max(nextReview, r.optLong("id") + 1);
    }

    Object get(String name, Req q) throws Exception {
        switch (name) {
            case "login": return login(q);
            case "add_like": case "remove_like": return like(q, name.equals("add_like"));
            case "user_likes": return userLikes(q);
            case "add_review": return addReview(q, "place_id", "placeid", "message");
            case "add_travel_package_review": return addReview(q, "travel_package_id", "travelpackageid", "statusText");
            case "user_reviews": return userReviews(q);
            case "place_blocked_dates": return placeBlocked(q.l(1));
            case "place_availability": return placeAvailability(q);
            case "travel_package_blocked_dates": return packageBlocked(q.l(1));
            case "travel_package_availability2": return packageAvailability(q);
            case "order_place": return orderPlace(q);
            case "order_travel_package": return orderPackage(q);
            case "user_history_orders": case "user_pending_orders": case "user_confirmed_orders": case "user_cancelled_orders":
                return userOrders(name.split("_")[1], q);
            case "user_order_place": return userOrder(q, "place");
            case "user_order_travel_package": return userOrder(q, "travel_package");
            case "cancellation_reasons": return reasons(q.s(1));
            case "request_cancel": return requestCancel(q);
            case "send_order_detail": return sendOrderDetail(q);
            case "sale_to_offer_by_order": return offers(q.l(2));
            case "order_place_payment": case "order_travel_package_payment": return paymentPage(q);
            case "payment_done": return "<html><body><h3>Payment page closed</h3></body></html>";
            default: return null;
        }
    }

    // ---- helpers ----

    static JSONObject fail(String key, String msg) throws Exception {
        return new JSONObject().put("success", false).put(key, msg);
    }

    static String[] list(String v) { return v.isEmpty() ? new String[0] : v.split("\\|", -1); }

    static String at(String[] a, int i) { return i < a.length ? a[i].trim() : ""; }

    String fmt(String cur, double v) { return cur + " " + Catalog.money(v); }

    JSONObject user(String id, String key) {
        JSONObject u = c.users.get(Req.num(id).longValue());
        return u != null && !key.isEmpty() && u.optString("access_key").equals(key) ? u : null;
    }

    /** The user of a POST (userid + accesskey); a mismatch ends the request with the app's refusal. */
    JSONObject postUser(Req q, String msgKey) throws Exception {
        JSONObject u = user(q.f("userid"), q.f("accesskey"));
        if (u == null) throw new Http(200, fail(msgKey, EXPIRED));
        return u;
    }

    JSONObject getUser(String key, String id) throws Exception {
        JSONObject u = user(id, key);
        if (u == null) throw new Http(403, fail("message", EXPIRED).put("statusText", EXPIRED));
        return u;
    }

    Set<String> dates(JSONObject o) {
        Set<String> s = new java.util.HashSet<>();
        JSONArray a = o.optJSONArray("blocked_dates");
        for (int i = 0; a != null && i < a.length(); i++) s.add(Catalog.iso(Catalog.day(a.optString(i), null)));
        return s;
    }

    /** Days of a stay: [in, out) or just in. */
    static List<LocalDate> nights(LocalDate in, LocalDate out) {
        List<LocalDate> l = new ArrayList<>();
        for (LocalDate d = in; l.isEmpty() || d.isBefore(out); d = d.plusDays(1)) l.add(d);
        return l;
    }

    /** Units of a place item taken on a day by orders that are not cancelled. */
    int booked(long itemId, LocalDate d) throws Exception {
        int n = 0;
        for (JSONObject o : orders.values()) {
            if (!o.has("place_id") || "X".equals(o.optString("status"))) continue;
            LocalDate in = Catalog.day(o.optString("checkin_date"), null), out = Catalog.day(o.optString("checkout_date", ""), in);
            if (!nights(in, out).contains(d)) continue;
            for (JSONObject it : Catalog.objs(o.optJSONArray("items"))) if (it.optLong("item_id") == itemId) n += it.optInt("qty");
        }
        return n;
    }

    boolean soldOut(JSONObject it, LocalDate d, int more) throws Exception {
        int allot = it.optInt("allotment", 0);
        return dates(it).contains(d.toString()) || allot > 0 && booked(it.optLong("id"), d) + more > allot;
    }

    boolean placeBlockedOn(JSONObject p, LocalDate d) throws Exception {
        if (dates(p).contains(d.toString())) return true;
        List<JSONObject> items = Catalog.objs(p.optJSONArray("items"));
        for (JSONObject it : items) if (!soldOut(it, d, 1)) return false;
        return !items.isEmpty();
    }

    /** {min, max} booking dates of a place or package. */
    LocalDate[] range(JSONObject o, int advDays) {
        LocalDate today = LocalDate.now(), s = Catalog.day(o.optString("start_date", ""), today), e = Catalog.day(o.optString("end_date", ""), null);
        LocalDate max = today.plusDays(advDays);
        return new LocalDate[] {s.isAfter(today) ? s : today, e != null && e.isBefore(max) ? e : max};
    }

    int advDays(JSONObject p) throws Exception {
        int m = 0;
        for (JSONObject it : Catalog.objs(p.optJSONArray("items"))) m = Math.max(m, it.optInt("booking_adv_max_days", 180));
        return m == 0 ? 180 : m;
    }

    // ---- accounts, likes, reviews ----

    Object login(Req q) throws Exception {
        for (JSONObject u : c.users.values())
            if (u.optString("email").equalsIgnoreCase(q.f("email")) && u.optString("password").equals(q.form.get("password"))) {
                JSONObject d = new JSONObject();
                for (String k : new String[] {"id", "access_key", "name", "email", "mobile", "passport_country_id"}) d.put(k, u.get(k));
                return new JSONObject().put("success", 1).put("data", d);
            }
        return new JSONObject().put("success", 0).put("message", "Wrong e-mail address or password.");
    }

    Object like(Req q, boolean add) throws Exception {
        JSONObject u = postUser(q, "statusText");
        long pid = Req.num(q.f("placeid")).longValue();
        if (!Catalog.active(c.places.get(pid))) return fail("statusText", "This place is not listed.");
        String k = "p:" + u.optLong("id") + ":" + pid;
        if (add) c.likes.add(k); else c.likes.remove(k);
        return new JSONObject().put("success", true).put("likes_total", c.likeCount("p", pid));
    }

    Object userLikes(Req q) throws Exception {
        JSONObject u = getUser(q.s(1), q.s(2));
        return c.page(c.shorts(c.select(p -> c.likes.contains("p:" + u.optLong("id") + ":" + p.optLong("id"))), null), q.i(3));
    }

    Object addReview(Req q, String key, String field, String msgKey) throws Exception {
        JSONObject u = postUser(q, msgKey);
        long id = Req.num(q.f(field)).longValue();
        double rating = Req.num(q.f("rating"));
        if (!Catalog.active(key.equals("place_id") ? c.places.get(id) : c.packages.get(id))) return fail(msgKey, "Not found.");
        if (rating < 1 || rating > 5) return fail(msgKey, "Please give a rating from 1 to 5.");
        if (q.f("comment").isEmpty()) return fail(msgKey, "Please write a comment.");
        c.reviews.removeIf(r -> r.optLong(key, -1) == id && r.optLong("user_id") == u.optLong("id"));
        c.reviews.add(new JSONObject().put("id", nextReview++).put(key, id).put("user_id", u.optLong("id")).put("rating", rating)
            .put("comment", q.f("comment")).put("created_at", LocalDateTime.now().withNano(0).toString()));
        double[] s = c.reviewStats(key, id);
        return new JSONObject().put("success", true).put("avg_rating", String.valueOf(s[0])).put("total_reviewer", String.valueOf((int) s[1]));
    }

    Object userReviews(Req q) throws Exception {
        JSONObject u = getUser(q.s(1), q.s(2));
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : c.reviews) {
            JSONObject p = c.places.get(r.optLong("place_id", -1));
            if (p == null || r.optLong("user_id") != u.optLong("id")) continue;
            JSONObject j = c.reviewJson(r);
            l.add(new JSONObject().put("id", j.get("id")).put("place_id", p.optLong("id")).put("place_name", p.optString("name"))
                .put("place_photo", Catalog.photo("place", p.optLong("id"), 1, "t")).put("rating", j.get("rating"))
                .put("comment", j.get("comment")).put("created_by", j.get("created_by")).put("status", j.get("status"))
                .put("created_time", j.get("created_time")));
        }
        l.sort((a, b) -> b.optString("created_time").compareTo(a.optString("created_time")));
        return c.page(l, q.i(3));
    }

    // ---- blocked dates and availability ----

    Object placeBlocked(long id) throws Exception {
        JSONObject p = c.places.get(id);
        if (!Catalog.active(p)) return null;
        LocalDate[] r = range(p, advDays(p));
        JSONArray a = new JSONArray();
        for (LocalDate d = r[0]; !d.isAfter(r[1]); d = d.plusDays(1))
            if (placeBlockedOn(p, d)) a.put(new JSONObject().put("date", d.toString()));
        return new JSONObject().put("min_date", r[0].toString()).put("max_date", r[1].toString()).put("blocked_dates", a);
    }

    Object placeAvailability(Req q) throws Exception {
        JSONObject p = c.places.get(q.l(1));
        if (!Catalog.active(p) || p.optInt("accept_booking") != 1) return new JSONObject().put("error", "This place takes no bookings.");
        LocalDate in = Catalog.day(q.s(2), null), out = Catalog.day(q.s(3), null);
        String err = stayError(p, in, out, q.s(4));
        if (err != null) return new JSONObject().put("error", err);
        if (p.optInt("booking_checkout_date_required") != 1) out = in;
        JSONArray items = new JSONArray(), blocked = new JSONArray();
        for (JSONObject it : Catalog.objs(p.optJSONArray("items"))) {
            items.put(c.itemJson(p, it, in, out));
            for (LocalDate d : nights(in, out))
                if (soldOut(it, d, 1)) { blocked.put(new JSONObject().put("place_item_id", it.optLong("id"))); break; }
        }
        return new JSONObject().put("blocked_items", blocked).put("rate", c.rate).put("items", items);
    }

    /** Why a stay can't be booked, or null. */
    String stayError(JSONObject p, LocalDate in, LocalDate out, String time) throws Exception {
        if (in == null) return "Please choose the " + p.optString("booking_checkin_date_label", "check-in date").toLowerCase() + ".";
        LocalDate[] r = range(p, advDays(p));
        if (in.isBefore(r[0]) || in.isAfter(r[1])) return "Bookings are open from " + r[0] + " to " + r[1] + ".";
        boolean checkout = p.optInt("booking_checkout_date_required") == 1;
        if (checkout && (out == null || !out.isAfter(in))) return "The check-out date must be after the check-in date.";
        if (p.optInt("booking_checkin_time_required") == 1 && !time.replace(":", "").replace(" ", "").matches("\\d{3,4}(00)?"))
            return "Please choose the " + p.optString("booking_checkin_time_label", "time").toLowerCase() + ".";
        for (LocalDate d : nights(in, checkout ? out : in))
            if (dates(p).contains(d.toString())) return d + " is not available.";
        return null;
    }

    Object packageBlocked(long id) throws Exception {
        JSONObject t = c.packages.get(id);
        if (!Catalog.active(t)) return null;
        LocalDate[] r = range(t, 365);
        JSONArray a = new JSONArray();
        for (LocalDate d = r[0]; !d.isAfter(r[1]); d = d.plusDays(1)) if (packageFull(t, d)) a.put(new JSONObject().put("date", d.toString()));
        return new JSONObject().put("min_date", r[0].toString()).put("max_date", r[1].toString()).put("blocked_dates", a);
    }

    boolean packageFull(JSONObject t, LocalDate d) {
        int n = 0;
        for (JSONObject o : orders.values())
            if (o.optLong("travel_package_id", -1) == t.optLong("id") && !"X".equals(o.optString("status"))
                && o.optString("checkin_date").equals(d.toString())) n++;
        return dates(t).contains(d.toString()) || t.optInt("allotment") > 0 && n >= t.optInt("allotment");
    }

    Object packageAvailability(Req q) throws Exception {
        JSONObject t = c.packages.get(q.l(1));
        LocalDate d = Catalog.day(q.s(2), null);
        int rooms = q.i(3), guests = q.i(4), kids = q.i(5), infants = q.i(6), ext = q.i(7);
        String msg = null;
        if (!Catalog.active(t) || t.optInt("accept_booking") != 1) msg = "This package takes no bookings.";
        else if (d == null) msg = "Please choose a date.";
        else {
            LocalDate[] r = range(t, 365);
            if (d.isBefore(r[0]) || d.isAfter(r[1])) msg = "The package runs from " + r[0] + " to " + r[1] + ".";
            else if (packageFull(t, d)) msg = "The package is fully booked on " + d + ".";
            else if (t.optInt("has_room") == 1) {
                if (rooms < 1 || guests < 1) msg = "Please choose at least one room and one guest.";
                else if (guests + kids > rooms * t.optInt("guests_per_room", 3)) msg = "Too many guests for " + rooms + " room(s).";
                else if (kids > 0 && t.optInt("allow_cnb") != 1) msg = "Children are not accepted for this package.";
                else if (infants > 0 && t.optInt("allow_infant") != 1) msg = "Infants are not accepted for this package.";
                else if (ext > t.optInt("max_night_ext")) msg = "At most " + t.optInt("max_night_ext") + " extra night(s).";
            }
        }
        if (msg != null) return new JSONObject().put("message", msg);
        JSONArray items = new JSONArray(), services = new JSONArray();
        for (JSONObject it : Catalog.objs(t.optJSONArray("items"))) {
            JSONObject j = Catalog.packageItem(t, it);
            if (t.optInt("has_room") == 1) {
                String g = j.optString("age_group");
                int want = g.equals("A") ? guests : g.equals("C") ? kids : infants;
                j.put("qty_min", want).put("qty_max", Math.max(want, j.optInt("qty_max")));
            }
            items.put(j);
        }
        for (JSONObject s : Catalog.objs(t.optJSONArray("additional_services")))
            services.put(new JSONObject().put("id", s.optLong("id")).put("name", s.optString("name")).put("currency_id", "SGD")
                .put("sale_price_weekday", s.optDouble("sale_price_weekday", 0)).put("sale_price_weekend", s.optDouble("sale_price_weekend", 0))
                .put("max_qty", s.optInt("max_qty", 1)));
        return new JSONObject().put("message", "").put("rate", c.rate).put("is_weekend", c.weekend(t, d) ? 1 : 0)
            .put("items", items).put("additional_services", services);
    }

    // ---- orders ----

    JSONArray paxs(Req q) throws Exception {
        String[] name = list(q.f("pax_name")), pass = list(q.f("pax_passport_no")), dob = list(q.f("pax_dob")), sex = list(q.f("pax_gender")),
            nat = list(q.f("pax_nationality_id")), iss = list(q.f("pax_country_issue_id")), exp = list(q.f("pax_expiry")),
            item = list(q.f("pax_travel_package_item_id"));
        JSONObject countries = c.data.optJSONObject("countries");
        JSONArray a = new JSONArray();
        for (int i = 0; i < name.length; i++)
            a.put(new JSONObject().put("id", nextLine++).put("name", at(name, i)).put("passport_no", at(pass, i)).put("dob", at(dob, i))
                .put("gender", at(sex, i)).put("nationality_id", at(nat, i)).put("nationality_name", countries.optString(at(nat, i)))
                .put("issue_country_id", at(iss, i)).put("issue_country_name", countries.optString(at(iss, i)))
                .put("passport_expiry", at(exp, i)).put("travel_package_item_id", at(item, i)));
        return a;
    }

    JSONObject line(String idKey, long itemId, String name, int qty, String group, String cur, double price, double amount, int duration) throws Exception {
        JSONObject j = new JSONObject().put("id", nextLine++).put(idKey, itemId).put("qty", qty).put("currency_id", cur)
            .put("price", Catalog.r2(price)).put("price_amount", Catalog.r2(amount)).put("fprice", fmt(cur, price)).put("fprice_amount", fmt(cur, amount));
        if (idKey.equals("item_id")) j.put("item_name", name).put("age_group", group).put("duration", duration);
        else j.put("additional_service_name", name);
        return j;
    }

    /** The stored order, in the shape of user_order_place / user_order_travel_package. */
    JSONObject newOrder(Req q, JSONObject u, JSONObject of, String cur, LocalDate in, LocalDate out, int duration, double sub,
                        int guests, int autoConfirmed, int noPayment) throws Exception {
        double tax = Catalog.r2(sub * of.optDouble("tax_rate", 0)), fee = Catalog.r2(sub * of.optDouble("service_fee_rate", 0)), total = sub + tax + fee;
        String pc = q.f("buyer_passport_country_id");
        long id = nextOrder++;
        JSONObject o = new JSONObject().put("id", id).put("user_id", u.optLong("id")).put("auto_confirmed", autoConfirmed)
            .put("order_mode", q.f("order_mode").isEmpty() ? "A" : q.f("order_mode")).put("order_date", LocalDateTime.now().format(STAMP))
            .put("currency_id", cur).put("price_amount", Catalog.r2(sub)).put("tax_amount", tax).put("service_fee_amount", fee)
            .put("tax_service_amount", Catalog.r2(tax + fee)).put("total_amount", Catalog.r2(total)).put("total_guest", guests)
            .put("fprice_amount", fmt(cur, sub)).put("ftax_amount", fmt(cur, tax)).put("fservice_fee_amount", fmt(cur, fee))
            .put("ftax_service_amount", fmt(cur, tax + fee)).put("ftotal_amount", fmt(cur, total))
            .put("checkin_date", in.toString()).put("checkout_date", out.toString()).put("duration", duration)
            .put("buyer_name", q.f("buyer_name")).put("buyer_email", q.f("buyer_email")).put("buyer_mobile", q.f("buyer_mobile"))
            .put("special_request", q.f("special_request")).put("is_paid", 0).put("payment_amount", 0).put("fpayment_amount", fmt(cur, 0))
            .put("status", noPayment == 1 ? (autoConfirmed == 1 ? "A" : "P") : "D").put("booking_terms", of.optString("booking_terms", ""))
            .put("paxs", paxs(q));
        if (!pc.isEmpty())
            o.put("buyer_passport_country_id", pc).put("buyer_passport_country_name", c.data.optJSONObject("countries").optString(pc));
        orders.put(id, o);
        return o;
    }

    String buyerError(Req q, String cur) {
        if (q.f("buyer_name").isEmpty() || !q.f("buyer_email").contains("@")) return "Please fill in the buyer's name and e-mail address.";
        if (!cur.equals("SGD") && !cur.equals("IDR")) return "Unknown currency " + cur + ".";
        return null;
    }

    double conv(String cur) { return cur.equals("IDR") ? c.rate : 1; }

    Object orderPlace(Req q) throws Exception {
        JSONObject u = postUser(q, "message");
        JSONObject p = c.places.get(Req.num(q.f("place_id")).longValue());
        if (!Catalog.active(p) || p.optInt("accept_booking") != 1) return fail("message", "This place takes no bookings.");
        String cur = q.f("currency_id").isEmpty() ? "SGD" : q.f("currency_id");
        LocalDate in = Catalog.day(q.f("checkin_date"), null), out = Catalog.day(q.f("checkout_date"), null);
        String time = q.f("checkin_time").length() >= 16 ? q.f("checkin_time").substring(11, 16) : "";
        String err = stayError(p, in, out, time);
        if (err == null) err = buyerError(q, cur);
        if (err != null) return fail("message", err);
        boolean checkout = p.optInt("booking_checkout_date_required") == 1;
        if (!checkout) out = in;
        List<LocalDate> stay = nights(in, out);
        int duration = checkout ? stay.size() : 1;
        String[] ids = list(q.f("place_item_id")), qtys = list(q.f("place_item_qty")), prices = list(q.f("place_item_price"));
        JSONArray lines = new JSONArray();
        double sub = 0;
        int units = 0;
        for (int i = 0; i < ids.length; i++) {
            JSONObject it = null;
            for (JSONObject o : Catalog.objs(p.optJSONArray("items"))) if (o.optString("id").equals(at(ids, i))) it = o;
            int qty = Req.num(at(qtys, i)).intValue();
            if (it == null) return fail("message", "Unknown item " + at(ids, i) + ".");
            if (qty <= 0) continue;
            for (LocalDate d : stay) if (soldOut(it, d, qty)) return fail("message", it.optString("name") + " is sold out on " + d + ".");
            double price = Req.num(at(prices, i));
            if (price <= 0) price = c.itemJson(p, it, in, out).optDouble("sale_price") * conv(cur);
            double amount = price * qty * duration;
            lines.put(line("item_id", it.optLong("id"), it.optString("name"), qty, "A", cur, price, amount, duration));
            sub += amount;
            units += qty;
        }
        if (lines.length() == 0) return fail("message", "Please choose at least one item.");
        int paxCount = list(q.f("pax_name")).length;
        JSONObject o = newOrder(q, u, p, cur, in, out, duration, sub, paxCount > 0 ? paxCount : units,
            p.optInt("auto_confirmed"), p.optInt("booking_without_payment"));
        JSONObject s = c.shortPlace(p, -1);
        o.put("place_id", p.optLong("id")).put("name", p.optString("name")).put("photo_t", s.get("photo_t")).put("photo_s", s.get("photo_s"))
            .put("items", lines).put("place", new JSONArray().put(s)).put("duration_label", p.optString("duration_label", ""));
        for (String k : new String[] {"booking_checkin_date_label", "booking_checkout_date_label", "booking_checkin_time_label"})
            o.put(k, p.optString(k, ""));
        if (!time.isEmpty()) o.put("checkin_time", q.f("checkin_time"));
        if (!checkout) o.remove("checkout_date");
        return new JSONObject().put("success", true).put("orderid", o.optLong("id"));
    }

    Object orderPackage(Req q) throws Exception {
        JSONObject u = postUser(q, "message");
        JSONObject t = c.packages.get(Req.num(q.f("travel_package_id")).longValue());
        if (!Catalog.active(t) || t.optInt("accept_booking") != 1) return fail("message", "This package takes no bookings.");
        String cur = q.f("currency_id").isEmpty() ? "SGD" : q.f("currency_id");
        LocalDate in = Catalog.day(q.f("checkin_date"), null);
        int ext = Req.num(q.f("ext_nights")).intValue();
        String err = in == null ? "Please choose a date." : packageFull(t, in) ? "The package is fully booked on " + in + "." : buyerError(q, cur);
        if (err != null) return fail("message", err);
        boolean weekend = c.weekend(t, in);
        JSONArray lines = new JSONArray(), services = new JSONArray();
        double sub = 0;
        int guests = 0;
        String[][] kinds = {{"travel_package_item", "items", "item_id", weekend ? "price_weekend" : "price_weekday"},
            {"travel_package_additional_service", "additional_services", "additional_service_id", weekend ? "sale_price_weekend" : "sale_price_weekday"}};
        for (String[] k : kinds) {
            String[] ids = list(q.f(k[0] + "_id")), qtys = list(q.f(k[0] + "_qty")), prices = list(q.f(k[0] + "_price"));
            for (int i = 0; i < ids.length; i++) {
                JSONObject it = null;
                for (JSONObject o : Catalog.objs(t.optJSONArray(k[1]))) if (o.optString("id").equals(at(ids, i))) it = o;
                int qty = Req.num(at(qtys, i)).intValue();
                if (it == null) return fail("message", "Unknown item " + at(ids, i) + ".");
                if (qty <= 0) continue;
                double price = Req.num(at(prices, i));
                if (price <= 0) price = it.optDouble(k[3], 0) * conv(cur);
                (k[2].equals("item_id") ? lines : services).put(line(k[2], it.optLong("id"), it.optString("name"), qty,
                    it.optString("age_group", "A"), cur, price, price * qty, 1));
                sub += price * qty;
                if (k[2].equals("item_id")) guests += qty;
            }
        }
        if (lines.length() == 0) return fail("message", "Please choose at least one guest.");
        int nights = t.optInt("nights", 0) + ext;
        JSONObject o = newOrder(q, u, t, cur, in, in.plusDays(nights), Math.max(1, nights), sub, guests,
            t.optInt("auto_confirmed"), t.optInt("booking_without_payment"));
        JSONObject s = c.shortPackage(t);
        o.put("travel_package_id", t.optLong("id")).put("name", t.optString("title")).put("photo_t", s.get("photo_t"))
            .put("photo_s", s.get("photo_s")).put("items", lines).put("additional_services", services)
            .put("travel_package", new JSONArray().put(s)).put("ext_nights", ext);
        for (String k : new String[] {"booking_checkin_date_label", "booking_checkout_date_label", "booking_checkin_time_label"}) o.put(k, "");
        return new JSONObject().put("success", true).put("orderid", o.optLong("id"));
    }

    static String type(JSONObject o) { return o.has("place_id") ? "place" : "travel_package"; }

    JSONObject order(JSONObject u, long id, String type) {
        JSONObject o = orders.get(id);
        if (o == null || o.optLong("user_id") != u.optLong("id") || !type(o).startsWith(type)) throw new Http(404, null);
        return o;
    }

    Object userOrders(String state, Req q) throws Exception {
        JSONObject u = getUser(q.s(1), q.s(2));
        String today = LocalDate.now().toString();
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : orders.values()) {
            if (o.optLong("user_id") != u.optLong("id")) continue;
            String st = o.optString("status");
            boolean past = o.optString("checkin_date").compareTo(today) < 0;
            boolean pick = state.equals("cancelled") ? st.equals("X") : st.equals("X") ? false
                : state.equals("history") ? past : !past && (state.equals("confirmed") ? st.equals("A") : !st.equals("A"));
            if (!pick) continue;
            JSONObject s = new JSONObject().put("type", type(o));
            for (String k : new String[] {"id", "name", "photo_t", "photo_s", "currency_id", "total_amount", "total_guest", "ftotal_amount", "checkin_date"})
                s.put(k, o.get(k));
            l.add(s);
        }
        Collections.reverse(l);
        return c.page(l, q.i(3));
    }

    Object userOrder(Req q, String type) throws Exception {
        return order(getUser(q.s(1), q.s(2)), q.l(3), type);
    }

    Object reasons(String type) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject r : Catalog.objs(c.data.optJSONArray("cancellation_reasons")))
            if (r.optString("types", "place package").contains(type))
                a.put(new JSONObject().put("id", r.optInt("id")).put("description", r.optString("description")));
        return new JSONObject().put("data", a);
    }

    Object requestCancel(Req q) throws Exception {
        JSONObject u = postUser(q, "message");
        String type = q.f("ordertype").equals("package") ? "travel_package" : q.f("ordertype");
        JSONObject o = orders.get(Req.num(q.f("orderid")).longValue());
        if (o == null || o.optLong("user_id") != u.optLong("id") || !type(o).equals(type)) return fail("message", "Order not found.");
        if (o.optString("status").equals("X")) return fail("message", "Order #" + o.optLong("id") + " is already cancelled.");
        int reason = Req.num(q.f("reasonid")).intValue();
        String text = null;
        for (JSONObject r : Catalog.objs(c.data.optJSONArray("cancellation_reasons"))) if (r.optInt("id") == reason) text = r.optString("description");
        if (text == null) return fail("message", "Please choose a reason.");
        if (reason == 9999) { text = q.f("reasonother"); if (text.isEmpty()) return fail("message", "Please tell us the reason."); }
        o.put("status", "X").put("cancel_reason", text);
        return new JSONObject().put("success", true).put("message", "Order #" + o.optLong("id") + " has been cancelled.");
    }

    Object sendOrderDetail(Req q) throws Exception {
        JSONObject u = user(q.f("userid"), q.f("accesskey"));
        String type = q.f("ordertype").equals("package") ? "travel_package" : q.f("ordertype"), to = q.f("email");
        JSONObject o = orders.get(Req.num(q.f("orderid")).longValue());
        String err = u == null ? EXPIRED : o == null || o.optLong("user_id") != u.optLong("id") || !type(o).equals(type) ? "Order not found."
            : !to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Please enter a valid e-mail address." : null;
        if (err != null) return new JSONObject().put("success", 0).put("message", err);
        StringBuilder b = new StringBuilder();
        String st = o.optString("status");
        b.append("Order #").append(o.optLong("id")).append(": ").append(o.optString("name")).append('\n')
            .append("Status: ").append(st.equals("A") ? "Confirmed" : st.equals("P") ? "Waiting for confirmation" : st.equals("X") ? "Cancelled" : "Incomplete (unpaid)")
            .append(o.optInt("is_paid") == 1 ? ", paid" : "").append('\n')
            .append("Check-in: ").append(o.optString("checkin_date")).append(o.has("checkin_time") ? " " + o.optString("checkin_time").substring(11, 16) : "").append('\n');
        if (o.has("checkout_date")) b.append("Check-out: ").append(o.optString("checkout_date")).append('\n');
        b.append("Buyer: ").append(o.optString("buyer_name")).append(" <").append(o.optString("buyer_email")).append(">\n");
        for (String k : new String[] {"items", "additional_services"})
            for (JSONObject it : Catalog.objs(o.optJSONArray(k)))
                b.append(it.optInt("qty")).append(" x ").append(it.optString("item_name", it.optString("additional_service_name")))
                    .append(" @ ").append(it.optString("fprice")).append(" = ").append(it.optString("fprice_amount")).append('\n');
        for (JSONObject p : Catalog.objs(o.optJSONArray("paxs"))) b.append("Passenger: ").append(p.optString("name")).append('\n');
        b.append("Tax & fees: ").append(o.optString("ftax_service_amount")).append('\n').append("Total: ").append(o.optString("ftotal_amount")).append('\n');
        // The order detail is only added to StubServer.OUTBOX, where tests can read it, and
        // nothing is delivered; the backend this imitates e-mails it to the given address, and
        // both reply with the same success message.
        StubServer.OUTBOX.add(new StubServer.Mail(to, "Your Batamciti order #" + o.optLong("id"), b.toString()));
        return new JSONObject().put("success", 1).put("message", "The order detail has been sent to " + to + ".");
    }

    /** Places on sale to offer after an order: same areas as the order's places first, then by rating. */
    Object offers(long orderId) throws Exception {
        JSONObject o = orders.get(orderId);
        Set<String> mine = new java.util.HashSet<>(), areas = new java.util.HashSet<>();
        if (o != null && o.has("place_id")) mine.add(o.optString("place_id"));
        if (o != null && o.has("travel_package_id")) mine.addAll(Catalog.ids(c.packages.get(o.optLong("travel_package_id")).optJSONArray("places")));
        for (String id : mine) areas.add(c.places.get(Long.valueOf(id)).optString("city_area_id"));
        List<JSONObject> l = c.shorts(c.select(p -> c.onSale(p, LocalDate.now()) && !mine.contains(p.optString("id"))), null);
        l.sort((a, b) -> Boolean.compare(areas.contains(b.optString("city_area_id")), areas.contains(a.optString("city_area_id"))));
        return new JSONObject().put("data", Catalog.arr(o == null ? new ArrayList<>() : l, 4)).put("rate", c.rate);
    }

    boolean markPaid(long id) {
        JSONObject o = orders.get(id);
        if (o == null || o.optString("status").equals("X")) return false;
        try {
            // The payment details are fixed values built from the order id, and the whole total is
            // counted as paid, whereas the backend records the details of a payment that was
            // actually made.
            o.put("is_paid", 1).put("payment_amount", o.optDouble("total_amount")).put("fpayment_amount", o.optString("ftotal_amount"))
                .put("payment_mode", "Card (stand-in)").put("payment_date", LocalDateTime.now().format(STAMP))
                .put("payment_doc_no", "INV-" + id).put("payment_ref_no", "PAY-" + id)
                .put("status", o.optInt("auto_confirmed") == 1 ? "A" : "P");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The billing page: tells the amount due and that the order is unpaid; it cannot pay. */
    Object paymentPage(Req q) throws Exception {
        if (user(q.s(2), q.s(1)) == null) throw new Http(403, "<html><body><p>" + EXPIRED + "</p></body></html>");
        JSONObject o = orders.get(q.l(3));
        if (o == null || o.optLong("user_id") != Req.num(q.s(2)).longValue()) return null;
        boolean paid = o.optInt("is_paid") == 1;
        return "<html><head><title>Payment</title></head><body><h3>Order #" + o.optLong("id") + "</h3><p>"
            + o.optString("name") + "</p><p>Amount due: " + o.optString("ftotal_amount") + "</p><p id=\"status\">Status: "
            + (paid ? "PAID" : "UNPAID") + "</p>" + (paid ? "<p><a href=\"http://www.tour-booking.example/svc2/payment_done\">Continue</a></p>"
            : "<p>This billing stand-in takes no payments.</p>") + "</body></html>";
    }
}
