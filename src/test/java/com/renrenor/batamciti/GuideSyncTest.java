/*
 * Checks how the infos and areas grids combine the local database with a sync reply. The test
 * seeds the database with five of the fixture's info rows and opens a tips infos screen. That
 * screen must show its stored rows at once, while the sync then stores every reply row and its
 * time stamp. An areas screen is then checked the same way, comparing what the grid shows with
 * what the database holds.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.renrenor.batamciti.model.InfoShortModel;
import com.renrenor.batamciti.utility.DatabaseHandler;
import com.renrenor.batamciti.utility.DatabaseHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The areas and infos syncs of the guide screens: every row of a reply is stored with its time stamp,
 * the grid shows the stored rows at once and appends only the active rows of its own type that it lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideSyncTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void gridsShowStoredRowsThenAppendOnlyMissingActiveRowsOfTheirTypeWhileEveryRowIsStored() throws Exception {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Pre-stores the first five rows of the infos_for_sync fixture under sync 1, so that the
        // screen has stored rows before any reply.
        db.updateInfos("1", DatabaseHandlerTest.only(DatabaseHandlerTest.rows("infos_for_sync"), 5));

        Intent tipsIntent = new Intent().putExtra("type", "TIP").putExtra("name", "Useful Tips");
        // Opened straight from an intent with type "TIP", so only that type's rows belong on this
        // grid.
        GuideInfosActivity tips = Robolectric.buildActivity(GuideInfosActivity.class, tipsIntent).setup().get();
        // The grid's two rows are checked only after the looper is idled: the stored tips must be
        // shown without waiting on any sync.
        Screens.idle(tips);
        assertEquals(2, Screens.count(tips));
        assertEquals("Money Changers", ((InfoShortModel) Screens.at(tips, 0)).getName());
        assertEquals("Visa on Arrival", ((InfoShortModel) Screens.at(tips, 1)).getName());
        // Eleven infos are stored after the sync, which is every reply row whatever its type or
        // state, not only the rows the grid shows.
        assertEquals(11, db.getAllInfos().size());
        // The sync record keeps the reply's time stamp as a string.
        assertEquals("1700000211", db.getSync(1).getInfoTimestamp());

        GuideAreasActivity areas = Robolectric.buildActivity(GuideAreasActivity.class).setup().get();
        await(() -> Screens.count(areas) == 5);
        // The database holds six areas while the grid shows five, so one stored area is a row the
        // grid leaves out.
        assertEquals(6, db.getAllAreas().size());
    }
}
