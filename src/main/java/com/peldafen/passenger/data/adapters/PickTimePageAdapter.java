/*
 * Supplies a two-page pager for picking a time on page 0 and a date on page 1, both preset from
 * the DateTime given to the constructor. The constructor stores that hour and minute, and the
 * start of that day as the earliest date. instantiateItem builds each picker from these values and
 * hooks up the caller's listeners. getDate, getTime, getHour and getMinute read the pickers once
 * their pages exist; before then getDate and getTime fall back to the stored values, while getHour
 * and getMinute return null. setTime and setDate only change values that are read when a page is
 * built or a fallback is used.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TimePicker;

import com.peldafen.passenger.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class PickTimePageAdapter extends PagerAdapter {

    private LayoutInflater mInflater;

    private CalendarView mDatepicker;
    private TimePicker mTimePicker;
    private CalendarView.OnDateChangeListener mDateChangeListener;
    private TimePicker.OnTimeChangedListener mTimeChangeListener;

    /**
     * Start of the preset day in milliseconds, used as the calendar's minimum date and as
     * getDate's fallback.
     */
    private long minDate;
    /**
     * Preset hour and minute, used by the time picker when it is built and by getTime's fallback.
     */
    private int minHour;
    private int minMinute;

    private Context mContext;

    public PickTimePageAdapter(Context context, DateTime time, TimePicker.OnTimeChangedListener timeChangeListener, CalendarView.OnDateChangeListener dateChangeListener) {
        mContext = context;
        setTime(time.getHourOfDay(), time.getMinuteOfHour());

        // The given time is cut back to midnight in the default time zone before it is stored as
        // the minimum date.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(time.getMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setDate(calendar.getTimeInMillis());
        mTimeChangeListener = timeChangeListener;
        mDateChangeListener = dateChangeListener;
    }

    @Override
    public int getCount() {
        // Page 0 is the time picker and page 1 the date picker; instantiateItem builds only these
        // two.
        return 2;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        if (position == 1) {// date picker
            ViewGroup layout = (ViewGroup) mInflater.inflate(R.layout.page_pick_date, container, false);
            mDatepicker = (CalendarView) layout.findViewById(R.id.page_date_picker);
            mDatepicker.setMinDate(minDate);
            mDatepicker.setOnDateChangeListener(mDateChangeListener);
            // The maximum date is applied by a task posted 500 ms later rather than together with
            // the minimum.
            mDatepicker.postDelayed(() -> mDatepicker.setMaxDate(minDate + 15552000000L), 500);
            // The picker itself, not the inflated layout, is added and returned as the page key,
            // so isViewFromObject's identity check and destroyItem's removal both work on it.
            container.addView(mDatepicker);
            return mDatepicker;
        } else if (position == 0) {// time picker
            ViewGroup layout = (ViewGroup) mInflater.inflate(R.layout.page_pick_time, container, false);
            mTimePicker = (TimePicker) layout.findViewById(R.id.page_time_picker);
            mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                mTimePicker.setCurrentHour(minHour);
                mTimePicker.setCurrentMinute(minMinute);
            } else {
                mTimePicker.setHour(minHour);
                mTimePicker.setMinute(minMinute);
            }
            mTimePicker.setOnTimeChangedListener(mTimeChangeListener);
            container.addView(mTimePicker);
            return mTimePicker;
        }

        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns local midnight of the picked day. The day is written as year, one-based month and
     * day of month, so a MONTH field of 0 becomes 1, and then parsed back with the yyyy MM dd
     * pattern, which also reads unpadded numbers. Before the date page exists, the preset day is
     * used instead.
     */
    public Date getDate() throws ParseException {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(minDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH);
        if (mDatepicker != null) {
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTimeInMillis(mDatepicker.getDate());
            String day = cal.get(Calendar.YEAR) + " " + (cal.get(Calendar.MONTH) + 1) + " " + cal.get(Calendar.DAY_OF_MONTH);
            return dateFormat.parse(day);
        } else {
            String day = calendar.get(Calendar.YEAR) + " " + (calendar.get(Calendar.MONTH) + 1) + " " + calendar.get(Calendar.DAY_OF_MONTH);
            return dateFormat.parse(day);
        }
    }

    /**
     * Format is unpadded hour and two-digit minute, so 9 and 5 give "9:05". Without the time page,
     * the value is the hour and minute the time page would open at, minHour and minMinute.
     */
    public String getTime() {

        String time;

        if (mTimePicker != null) {
            // From API 23 the picker's getHour and getMinute are read; older versions use
            // getCurrentHour and getCurrentMinute.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (mTimePicker.getMinute() < 10) {
                    time = mTimePicker.getHour() + ":0" + mTimePicker.getMinute();
                } else {
                    time = mTimePicker.getHour() + ":" + mTimePicker.getMinute();
                }
            } else {
                if (mTimePicker.getCurrentMinute() < 10) {
                    time = mTimePicker.getCurrentHour() + ":0" + mTimePicker.getCurrentMinute();
                } else {
                    time = mTimePicker.getCurrentHour() + ":" + mTimePicker.getCurrentMinute();
                }
            }
        } else {
            if (minMinute < 10) {
                time = minHour + ":0" + minMinute;
            } else {
                time = minHour + ":" + minMinute;
            }
        }

        return time;
    }

    /**
     * Returns null rather than the preset hour while the time page has not been built; getMinute
     * does the same.
     */
    public Integer getHour() {

        if (mTimePicker != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                return mTimePicker.getHour();
            } else {
                return mTimePicker.getCurrentHour();
            }
        } else {
            return null;
        }
    }

    public Integer getMinute() {

        if (mTimePicker != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                return mTimePicker.getMinute();
            } else {
                return mTimePicker.getCurrentMinute();
            }
        } else {
            return null;
        }
    }

    //Methods for preselecting date and time.

    public void setTime(int hour, int minute) {
        // Only pickers built after this call see the new values; an existing time picker is not
        // updated, though getTime's fallback uses them at once.
        minHour = hour;
        minMinute = minute;
    }

    public void setDate(long millies) {
        // The value is stored as given without cutting it to midnight: the calendar's minimum
        // takes it as it is, while getDate still reduces it to the start of its day.
        minDate = millies;
    }
}
