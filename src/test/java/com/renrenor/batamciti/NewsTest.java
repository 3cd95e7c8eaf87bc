/*
 * Tests for the news flow: a home tile opens the infos screen, whose first row leads to a news
 * list. That list's first item opens a news detail with its posted date, its share text and its
 * related places. The second test builds a NewsModel from a raw stub-server reply, checks that its
 * galleries and related places survive a parcel, and builds a second model from a reply whose
 * "rate" is an empty string. The share check reuses GuideInfosTest.shared.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;

import com.renrenor.batamciti.model.NewsModel;
import com.renrenor.batamciti.model.NewsShortModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: Tips & Info opens the news list, newest first; a news item's detail, share and places. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void newsListThenNewsDetailItsShareAndItsPlaces() {
        GuideInfosActivity tips = Screens.fromTile(13, GuideInfosActivity.class);
        // Checked with no wait, so these three rows are already there when the screen opens.
        assertEquals(3, Screens.count(tips));
        Screens.click(tips, 0);
        NewsListActivity list = Screens.next(tips, NewsListActivity.class);
        await(() -> Screens.count(list) == 2);
        // The list is newest first, so the festival item comes first.
        assertEquals("Batam Food Festival Opens", ((NewsShortModel) Screens.at(list, 0)).getName());

        Screens.click(list, 0);
        NewsActivity news = Screens.next(list, NewsActivity.class);
        await(() -> Screens.text(news, R.id.tvName).equals("Batam Food Festival Opens"));
        // The expected date is computed from the clock, two days of 86400000 ms back, in the
        // English "dd MMM yyyy" form, so it holds on whatever day the test runs.
        String posted = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("Posted " + posted, Screens.text(news, R.id.tvTime));
        news.onOptionsItemSelected(Screens.item(news, "share"));
        // Same link, blank line, name layout as an info's share, with the news item's own link.
        assertEquals("http://www.cityguide.example/info/9/city\n\nBatam Food Festival Opens", GuideInfosTest.shared(news));

        news.findViewById(R.id.tvRelatedPlacesShowMapList).performClick();
        InfoPlacesActivity places = Screens.next(news, InfoPlacesActivity.class);
        await(() -> Screens.count(places) == 5);
    }

    @Test
    public void aNewsEntryKeepsItsGalleryAndPlacesThroughAParcelAndTakesAnEmptyRate() throws Exception {
        JSONObject reply = new JSONObject(PlaceOrderTest.fetch("http://www.cityguide.example/svc2/info/YOUR_API_KEY/9/0"));
        NewsModel back = TestSupport.parcelled(new NewsModel(reply, "SGD"), NewsModel.CREATOR);
        // Expected values are read from the reply itself, so the test follows the fixture's
        // contents rather than fixed numbers.
        assertEquals(reply.getJSONArray("galleries").length(), back.getGalleries().length);
        assertEquals(reply.getJSONArray("galleries").getJSONObject(0).getString("photo_s"), back.getGalleries()[0].getPhotoS());
        assertEquals(reply.getJSONArray("relplaces").getJSONObject(0).getString("name"), back.getRelatedPlaces()[0].getName());
        // JSONObject.put changes the reply in place and returns it, so this model is built from
        // the same reply with "rate" replaced by an empty string and a different currency.
        NewsModel noRate = new NewsModel(reply.put("rate", ""), "IDR");
        // An empty rate must not stop the related places from being read.
        assertEquals(reply.getJSONArray("relplaces").length(), noRate.getRelatedPlaces().length);
    }
}
