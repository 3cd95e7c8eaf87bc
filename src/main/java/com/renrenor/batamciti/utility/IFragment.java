/*
 * Declares the four calls an implementing page receives. Which of refresh and reloadData runs for
 * a given change is decided by the caller, not here.
 */
package com.renrenor.batamciti.utility;

/**
 * The sale pages that MainActivity drives from its menu: currency or sale date changed, sort and
 * filter. The filter parameters follow SaleFiltersActivity's result extras in order.
 */
public interface IFragment {
    void refresh();

    void reloadData();

    void sort(String sortField, String sortOrder);

    void filter(String[] areas, String[] places, String[] facilities, String[] starRatings,
            int priceMin, int priceMax, float locationLat, float locationLon, int distance, float rate);
}
