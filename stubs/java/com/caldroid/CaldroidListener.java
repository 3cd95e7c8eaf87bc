// Stand-in for Caldroid's CaldroidListener (com.caldroid); see CaldroidFragment.java for why.
// Written from the app's callers.
package com.caldroid;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {
    /**
     * A day that may be chosen was tapped: its date at 00:00, and the tapped cell.
     */
    public abstract void onSelectDate(Date date, View view);
}
