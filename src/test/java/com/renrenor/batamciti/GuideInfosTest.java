package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** J7: the gateway infos from the infos sync, an info's detail and share, the places of the info. */
@RunWith(RobolectricTestRunner.class)
public class GuideInfosTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    /** The text that the share chooser started by the activity hands on. */
    static String shared(android.app.Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void gatewaysThenAnInfoItsShareAndItsPlaces() {
        GuideInfosActivity gateways = Screens.fromTile(15, GuideInfosActivity.class);
        await(() -> Screens.count(gateways) == 2);

        Screens.click(gateways, 0);
        InfoActivity info = Screens.next(gateways, InfoActivity.class);
        await(() -> Screens.text(info, R.id.tvName).equals("Batam Centre Ferry"));
        assertEquals(" 2", Screens.text(info, R.id.tvPicCount));
        info.onOptionsItemSelected(Screens.item(info, "share"));
        assertEquals("http://www.cityguide.example/info/1/batam\n\nBatam Centre Ferry", shared(info));

        assertEquals(info.getString(R.string.view_all), Screens.text(info, R.id.tvRelatedPlacesShowMapList));
        info.findViewById(R.id.tvRelatedPlacesShowMapList).performClick();
        InfoPlacesActivity places = Screens.next(info, InfoPlacesActivity.class);
        await(() -> Screens.count(places) == 6);
    }

    /** A pull-down while the next page of an info's places is on its way reloads them from the top. */
    @Test
    public void aPullDownWhileTheNextPageIsComingReloadsFromTheTop() throws Exception {
        TestSupport.currencySgd(RuntimeEnvironment.getApplication());
        StubServer.pageSize(1);
        try {
            InfoPlacesActivity places = Robolectric.buildActivity(InfoPlacesActivity.class, new Intent().putExtra("id", 1L)).setup().get();
            await(() -> Screens.count(places) > 0 && (Boolean) Screens.field(places, "_mLoading")); // the grid asks for its next page
            StubServer.REQUESTS.clear();
            Screens.pullDown(Screens.grid(places));
            Screens.idle(places);
            assertTrue(StubServer.REQUESTS.toString(), StubServer.REQUESTS.stream().anyMatch(r -> r.startsWith("places_by_info/API_KEY/1/0/")));
        } finally {
            StubServer.pageSize(0);
        }
    }
}
