/*
 * Checks the home screen: its action-bar tabs, its view pager and the travel-guide tile grid. The
 * test then moves the selection from each side and expects the other to follow. It also prints a
 * short summary of the tab titles and the tile count for the run log, which no assertion checks.
 */
package com.renrenor.batamciti;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the home with its six pages and tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void homeHasSixTabsInStepWithThePagesAndTheGuideTiles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(6, main.getSupportActionBar().getTabCount());
        // There are as many tabs as pages, so tab index i selects page i.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Golf", main.getSupportActionBar().getTabAt(4).getText());

        GridView tiles = (GridView) main.findViewById(R.id.gridCategory);
        // The travel-guide grid holds 17 tiles, and other tests open tiles by their position in
        // it.
        assertEquals(17, tiles.getAdapter().getCount());
        // the start: what the first screen shows
        StringBuilder shown = new StringBuilder("tabs:");
        for (int i = 0; i < 6; i++) shown.append(" [").append(main.getSupportActionBar().getTabAt(i).getText()).append(']');
        shown.append("\ntravel guide: ").append(tiles.getAdapter().getCount()).append(" tiles");
        System.out.println(shown);

        // Selecting tab 2 must move the pager to page 2.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        assertEquals(2, pager.getCurrentItem());
        // Swiping the pager to page 4 must select tab 4 in turn, so the two stay in step both
        // ways.
        pager.setCurrentItem(4);
        assertEquals(4, main.getSupportActionBar().getSelectedNavigationIndex());
    }
}
