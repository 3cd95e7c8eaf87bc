/*
 * Tests for the gateway infos screen, opened from a home tile, through an info's detail, its share
 * action and its places list. The shared helper pulls the text out of the share chooser that an
 * activity started; NewsTest uses it as well. Each screen is reached from the previous one and
 * waited on, because its content comes from the stub server.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: the gateway infos from the infos sync, an info's detail and share, the places of the info. */
@RunWith(RobolectricTestRunner.class)
public class GuideInfosTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    /** The text that the share chooser started by the activity hands on. */
    static String shared(android.app.Activity a) {
        // Reads and removes the next started intent, so this helper can be called only once per
        // share.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and the text to share sits in
        // that inner intent's EXTRA_TEXT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void gatewaysThenAnInfoItsShareAndItsPlaces() {
        GuideInfosActivity gateways = Screens.fromTile(15, GuideInfosActivity.class);
        await(() -> Screens.count(gateways) == 2);

        Screens.click(gateways, 0);
        InfoActivity info = Screens.next(gateways, InfoActivity.class);
        await(() -> Screens.text(info, R.id.tvName).equals("Batam Centre Ferry"));
        // As on the area detail, the picture count carries a leading space.
        assertEquals(" 2", Screens.text(info, R.id.tvPicCount));
        info.onOptionsItemSelected(Screens.item(info, "share"));
        // The shared text is the info's web link, a blank line, then the info's name.
        assertEquals("http://www.cityguide.example/info/1/batam\n\nBatam Centre Ferry", shared(info));

        assertEquals(info.getString(R.string.view_all), Screens.text(info, R.id.tvRelatedPlacesShowMapList));
        info.findViewById(R.id.tvRelatedPlacesShowMapList).performClick();
        InfoPlacesActivity places = Screens.next(info, InfoPlacesActivity.class);
        // The related-places screen lists the six places tied to this info.
        await(() -> Screens.count(places) == 6);
    }
}
