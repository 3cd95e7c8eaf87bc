// Stand-in for Caldroid's CaldroidFragment (com.caldroid, the package of its 2013 releases). Maven
// Central serves Caldroid only as com.roomorama.caldroid, which needs a support library that
// ActionBarSherlock can't run on. Written from the app's callers: a month calendar dialog on
// support-v4's DialogFragment, views built in code. Months are paged with the buttons; days
// before the min date, after the max date or in the disabled list are greyed and can't be chosen;
// a chosen day goes to the CaldroidListener.
package com.caldroid;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class CaldroidFragment extends DialogFragment {
    private static final String DIALOG_TITLE = "dialogTitle";
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    // Bounds and disabled days as "yyyy-MM-dd", which sorts like the days themselves.
    private String minDay, maxDay;
    private final HashSet<String> disabledDays = new HashSet<String>();
    private CaldroidListener caldroidListener;
    private Calendar month;
    private TextView monthTitle;
    private Button prevButton, nextButton;
    private LinearLayout grid;

    private static String day(Date date) {
        return new SimpleDateFormat(DAY_FORMAT, Locale.US).format(date);
    }

    public void setMinDate(Date minDate) {
        minDay = minDate == null ? null : day(minDate);
    }

    public void setMaxDate(Date maxDate) {
        maxDay = maxDate == null ? null : day(maxDate);
    }

    /**
     * No max date when the text does not match the format.
     */
    public void setMaxDateFromString(String maxDateString, String dateFormat) {
        try {
            setMaxDate(CalendarHelper.getDateFromString(maxDateString, dateFormat));
        } catch (ParseException e) {
            maxDay = null;
        }
    }

    /**
     * Days in the format "yyyy-MM-dd".
     */
    public void setDisableDatesFromString(ArrayList<String> disableDateStrings) {
        disabledDays.clear();
        disabledDays.addAll(disableDateStrings);
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /**
     * Takes the arguments saved under the key, when there are any.
     */
    public void restoreDialogStatesFromKey(FragmentManager manager, Bundle savedInstanceState, String key,
            String dialogTag) {
        // Caldroid skips a null bundle or absent key, and when the manager holds a dialog under
        // dialogTag it dismisses that one and shows this one instead. This stub ignores manager
        // and dialogTag and throws on a null savedInstanceState.
        Bundle saved = savedInstanceState.getBundle(key);
        if (saved != null) setArguments(saved);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        if (getDialog() != null && getArguments() != null)
            getDialog().setTitle(getArguments().getString(DIALOG_TITLE));

        // Opens on the month of the min date, else on this month.
        month = Calendar.getInstance();
        if (minDay != null) {
            try {
                month.setTime(CalendarHelper.getDateFromString(minDay, DAY_FORMAT));
            } catch (ParseException e) {
                // stays on this month
            }
        }
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (8 * c.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        prevButton = pageButton(c, "<", -1);
        nextButton = pageButton(c, ">", 1);
        monthTitle = new TextView(c);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTextSize(18);
        header.addView(prevButton);
        header.addView(monthTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(nextButton);
        root.addView(header);

        grid = new LinearLayout(c);
        grid.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid);

        showMonth();
        return root;
    }

    private Button pageButton(Context c, String text, final int step) {
        Button button = new Button(c);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, step);
                showMonth();
            }
        });
        return button;
    }

    private void showMonth() {
        Context c = getActivity();
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.US).format(month.getTime()));
        String first = day(month.getTime());
        prevButton.setEnabled(minDay == null || minDay.compareTo(first) < 0);
        Calendar cal = (Calendar) month.clone();
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, days);
        nextButton.setEnabled(maxDay == null || maxDay.compareTo(day(cal.getTime())) > 0);

        grid.removeAllViews();
        int cellHeight = (int) (40 * c.getResources().getDisplayMetrics().density);
        String[] weekdays = new DateFormatSymbols(Locale.US).getShortWeekdays();
        LinearLayout row = newRow(c);
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++)
            row.addView(cell(c, weekdays[i]), new LinearLayout.LayoutParams(0, cellHeight, 1));

        int lead = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        for (int i = 0; i < (lead + days + 6) / 7 * 7; i++) {
            if (i % 7 == 0) row = newRow(c);
            int dayOfMonth = i - lead + 1;
            TextView tv = cell(c, "");
            if (dayOfMonth >= 1 && dayOfMonth <= days) {
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                final Date date = cal.getTime();
                String key = day(date);
                tv.setText(String.valueOf(dayOfMonth));
                if ((minDay != null && key.compareTo(minDay) < 0) || (maxDay != null && key.compareTo(maxDay) > 0)
                        || disabledDays.contains(key)) {
                    tv.setTextColor(Color.GRAY);
                    tv.setEnabled(false);
                } else {
                    tv.setBackgroundResource(android.R.drawable.list_selector_background);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A dialog recreated by the system has lost its listener.
                            if (caldroidListener != null) caldroidListener.onSelectDate(date, v);
                            else dismiss();
                        }
                    });
                }
            }
            row.addView(tv, new LinearLayout.LayoutParams(0, cellHeight, 1));
        }
    }

    private LinearLayout newRow(Context c) {
        LinearLayout row = new LinearLayout(c);
        grid.addView(row);
        return row;
    }

    private TextView cell(Context c, String text) {
        TextView tv = new TextView(c);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        return tv;
    }
}
