/*
 * A dialog for choosing the date and time of an order, which must not fall before a minimum set
 * through setmMinimalDate. That setter has to run before the dialog is first shown, because
 * onCreate copies the minimum into the mutable date at once. The pager gets its pages from
 * PickTimePageAdapter: position 0 carries the time title and position 1 the date title. Picker
 * changes arrive in onSelectedDayChange and onTimeChanged, which update date and refresh the
 * labels through setDateTexts. Pressing continue validates date, fills the public result fields
 * and dismisses, so callers read those fields after dismissal.
 */
package com.peldafen.passenger.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.adapters.PickTimePageAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * The dialog registers as both the calendar listener and the time listener, so all picker edits
 * meet in the single shared date field.
 */
public class PickTimeDialog extends Dialog implements CalendarView.OnDateChangeListener, TimePicker.OnTimeChangedListener {

    private boolean mIs24HourFormat;
    public ViewPager mPager;
    /**
     * The candidate selection. It starts as a copy of mMinimalDate, and the continue button
     * validates it after each listener has changed it in place.
     */
    private MutableDateTime date;
    private Button mCheckPrice;
    /**
     * Holds the time as "hour:minute" text. onTimeChanged writes it, and the continue path
     * overwrites it with the adapter's own time string.
     */
    public String selectedTime;
    public String selectedDate;
    /**
     * The earliest instant allowed. It must be non-null before onCreate runs, or the copy into
     * date fails.
     */
    private DateTime mMinimalDate;
    private Button mContinueOrderButton;
    private PickTimePageAdapter mAdapter;
    /**
     * The chosen instant formatted with BaseFragment.sReadFormat. It is set only when the
     * selection passes validation.
     */
    public String requestedDate;
    /**
     * False when the continue button closes the dialog, true when confirmOrder closes it. It stays
     * null if the dialog is dismissed any other way.
     */
    public Boolean mfinishOrder;
    /**
     * Midnight of the current day. setDateTexts compares only its month abbreviation and day
     * number.
     */
    private Date mToday;
    private TextView mDateTextView;
    private TextView mDateButton;
    private MenuToolbar mMenuToolbar;
    /**
     * The most recent warning alert. It is kept so a new warning is not stacked on top of one that
     * is still showing.
     */
    private AlertDialog mAlert;
    private Context mContext;

    public PickTimeDialog(Context context) {
        super(context);
        mContext = context;
    }

    public PickTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected PickTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is attached here rather than in onCreate's setup of the pager. Dialog calls
        // onCreate before onStart, so mAdapter already exists at this point.
        mPager.setAdapter(mAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_time);

        int pickerColor;
        // Context.getColor exists only from API 23, so older versions use the deprecated Resources
        // lookup.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            pickerColor = mContext.getResources().getColor(R.color.picker_bg);
        else
            pickerColor = mContext.getColor(R.color.picker_bg);
        float[] hsv = new float[3];
        Color.colorToHSV(pickerColor, hsv);
        // Lowers the HSV value (brightness) by 5% so the root background is slightly darker than
        // the picker colour. For example, a value of 0.80 becomes 0.76.
        hsv[2] *= 0.95f;
        int backgroundColor = Color.HSVToColor(hsv);
        findViewById(R.id.rootview).setBackgroundColor(backgroundColor);

        mIs24HourFormat = DateFormat.is24HourFormat(mContext);
        mPager = findViewById(R.id.time_view_pager);
        mDateTextView = findViewById(R.id.time_selected_date_time);
        mDateButton = findViewById(R.id.date_button);
        mMenuToolbar = findViewById(R.id.menu_toolbar);
        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setTitle(Application.getSharedInstance().getString("select_time"));
        // Jumps to the page at position 1 and hides the button. onPageSelected hides it as well
        // when that page is reached by swiping.
        mDateButton.setOnClickListener(click_view -> {
            mPager.setCurrentItem(1);
            mDateButton.setVisibility(View.GONE);
        });
        // Clears hour, minute, second and millisecond so mToday marks the start of the current day
        // in the default time zone.
        Calendar myCal = GregorianCalendar.getInstance();
        myCal.set(Calendar.HOUR_OF_DAY, 0);
        myCal.set(Calendar.MINUTE, 0);
        myCal.set(Calendar.SECOND, 0);
        myCal.set(Calendar.MILLISECOND, 0);
        mToday = myCal.getTime();

        // Copies the minimum rather than sharing it, so later setHourOfDay and setDayOfMonth calls
        // change only the selection.
        date = mMinimalDate.toMutableDateTime();
        TextView timeOrDivider = findViewById(R.id.time_or_divider);
        mContinueOrderButton = findViewById(R.id.time_continue_order);
        mContinueOrderButton.setText(Application.getSharedInstance()
                .getString("button_continue_ordering"));
        mContinueOrderButton.setOnClickListener(select_time_button -> {
            // On API level 21 only, hour and minute are read from the adapter into date before
            // validating. Otherwise date keeps whatever onTimeChanged last stored.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                date.setHourOfDay(mAdapter.getHour());
                date.setMinuteOfHour(mAdapter.getMinute());
            }
            // Here a selection equal to the minimum is accepted. onTimeChanged, by contrast, warns
            // unless date is strictly after the minimum.
            if (mMinimalDate.isBefore(date) || mMinimalDate.isEqual(date)) {
                mfinishOrder = false;
                selectedTime = mAdapter.getTime();

                // An empty label falls back to the localized "today" string. Otherwise the visible
                // label text becomes selectedDate.
                if(mDateTextView.getText().toString().trim().equals(""))
                    selectedDate = Application.getSharedInstance().getString("today");
                else
                    selectedDate = mDateTextView.getText().toString().trim();

                requestedDate = date.toString(BaseFragment.sReadFormat);
                dismiss();
            }
            else {
                    new AlertDialog.
                            Builder(mContext).
                            setMessage(Application.getSharedInstance().
                                    getString("invalid_date")).
                            setNeutralButton(Application.getSharedInstance().
                                    getString("ok"), null).show();
            }
        });
        // The price-check button and the divider are hidden. The divider text is still set.
        findViewById(R.id.time_check_price).setVisibility(View.GONE);
        timeOrDivider.setVisibility(View.GONE);
        timeOrDivider.setText(Application.getSharedInstance()
                .getString("or"));
        // The dialog itself is passed in twice, as the object implementing both listener
        // interfaces. The adapter also receives the minimum date.
        mAdapter = new PickTimePageAdapter(mContext,
                mMinimalDate, this, this);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Returning to position 0 restores the date button and label. Position 1 hides the
                // button, and no other positions are handled.
                if (position == 0) {
                    mMenuToolbar.setTitle(Application.getSharedInstance().getString("select_time"));
                    mDateButton.setVisibility(View.VISIBLE);
                    mDateTextView.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    mMenuToolbar.setTitle(Application.getSharedInstance().getString("select_date"));
                    mDateButton.setVisibility(View.GONE);
                 }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Fills both labels from the initial selection, which equals the minimum at this point.
        setDateTexts(date.toDateTime());
    }

    /**
     * Validates exactly as the continue button does, but marks mfinishOrder true and skips the API
     * 21 sync from the adapter.
     */
    private void confirmOrder(View view) {
        if (mMinimalDate.isBefore(date) || mMinimalDate.isEqual(date)) {
            mfinishOrder = true;
            selectedTime = mAdapter.getTime();
            if(mDateTextView.getText().toString().trim().equals(""))
                selectedDate = Application.getSharedInstance().getString("today");
            else
                selectedDate = mDateTextView.getText().toString().trim();
            requestedDate = date.toString(BaseFragment.sReadFormat);
            dismiss();
        } else {

            new AlertDialog.
                    Builder(mContext).
                    setMessage(Application.getSharedInstance().
                            getString("invalid_date")).
                    setNeutralButton(Application.getSharedInstance().
                            getString("ok"), null).show();
        }
    }

    /**
     * TimePicker passes the hour of day in i (0 to 23) and the minute in i1. Example: 9 and 5 give
     * "9:05", because only the minute is zero-padded.
     */
    @Override
    public void onTimeChanged(TimePicker timePicker, int i, int i1) {
        if (i1 >= 10)
            selectedTime = i + ":" + i1;
        else
            selectedTime = i + ":0" + i1;
        // Only the changed fields are written. The date part of date is left as the calendar page
        // set it.
        if (date.getHourOfDay() != i)
            date.setHourOfDay(i);
        // The minimum check runs only when the minute changes, so an hour-only change updates date
        // without a warning.
        if (date.getMinuteOfHour() != i1) {
            date.setMinuteOfHour(i1);
            // A warning is raised when date is at or before the minimum and no earlier alert is on
            // screen.
            if (!mMinimalDate.isBefore(date) && ((mAlert == null ||
                    !mAlert.isShowing()))) {
                String errorMessage;
                // Minutes of 10 or more are printed as they are. The else branch inserts ":0" to
                // pad single-digit minutes.
                if (mMinimalDate.getMinuteOfHour() >= 10) {
                    // In 24-hour mode the minimum prints as, for example, "14:30". In 12-hour mode
                    // 12 is subtracted for the afternoon, so 14:30 reads "2:30p.m." with no space
                    // before the suffix.
                    if (mIs24HourFormat)
                        errorMessage =
                                String.format("%s %s%s%s", Application.getSharedInstance().
                                        getString("invalid_time"), mMinimalDate.getHourOfDay(),
                                        ":", mMinimalDate.getMinuteOfHour());
                    else if (mMinimalDate.getHourOfDay() < 12)
                        errorMessage =
                                String.format("%s %s%s%s%s",
                                        Application.getSharedInstance().
                                                getString("invalid_time"), mMinimalDate.getHourOfDay(),
                                        ":", mMinimalDate.getMinuteOfHour(), "a.m.");
                    else if (mMinimalDate.getHourOfDay() == 24)
                        errorMessage =
                                String.format("%s %s%s%s%s",
                                        Application.getSharedInstance().
                                                getString("invalid_time"), mMinimalDate.getHourOfDay() - 12,
                                        ":", mMinimalDate.getMinuteOfHour(), "a.m.");
                    else
                        errorMessage =
                                String.format("%s %s%s%s%s",
                                        Application.getSharedInstance().
                                                getString("invalid_time"), mMinimalDate.getHourOfDay() - 12,
                                        ":", mMinimalDate.getMinuteOfHour(), "p.m.");
                    // Kept in mAlert so the next change can see whether this warning is still
                    // showing.
                    mAlert = new AlertDialog.
                            Builder(mContext).
                            setMessage(errorMessage).
                            setNeutralButton(Application.getSharedInstance().
                                    getString("ok"), null).show();
                } else {
                    // Same message layout as above, but with a padded minute. For example, a
                    // minimum of 14:05 in 12-hour mode reads "2:05p.m.".
                    if (mIs24HourFormat)
                        errorMessage =
                                String.format("%s %s%s%s", Application.getSharedInstance().
                                        getString("invalid_time"), mMinimalDate.getHourOfDay(),
                                        ":0", mMinimalDate.getMinuteOfHour());
                    else if (mMinimalDate.getHourOfDay() < 12)
                        errorMessage =
                                String.format("%s %s%s%s%s",
                                        Application.getSharedInstance().
                                                getString("invalid_time"), mMinimalDate.getHourOfDay(),
                                        ":0", mMinimalDate.getMinuteOfHour(), "a.m.");
                    else if (mMinimalDate.getHourOfDay() == 24)
                        errorMessage =
                                String.format("%s %s%s%s%s",
                                        Application.getSharedInstance().
                                                getString("invalid_time"), mMinimalDate.getHourOfDay() - 12,
                                        ":0", mMinimalDate.getMinuteOfHour(), "a.m.");
                    else
                        errorMessage =
                                String.format("%s %s%s%s%s",
                                        Application.getSharedInstance().
                                                getString("invalid_time"), mMinimalDate.getHourOfDay() - 12,
                                        ":0", mMinimalDate.getMinuteOfHour(), "p.m.");
                    mAlert = new AlertDialog.
                            Builder(mContext).
                            setMessage(errorMessage).
                            setNeutralButton(Application.getSharedInstance().
                                    getString("ok"), null).show();
                }
            }
        }
        // The labels are refreshed on every callback, including when a warning was shown.
        setDateTexts(date.toDateTime());
    }

    @Override
    public void onBackPressed() {
         // Back on the page at position 1 returns to position 0 instead of closing the dialog.
         if (mPager.getCurrentItem() == 1)
             mPager.setCurrentItem(0);
         else
            super.onBackPressed();
    }

    /**
     * Must be called before the dialog is shown. onCreate reads this value for both date and the
     * adapter.
     */
    public void setmMinimalDate(DateTime mMinimalDate) {
        this.mMinimalDate = mMinimalDate;
    }

    /**
     * Builds the long label (date and time) and the short button text (date only). When the month
     * abbreviation and the day number match mToday, "today" replaces the date.
     */
    public void setDateTexts(DateTime dateTime) {
        // The "MMM" and "dd" patterns use the default locale, so month abbreviations follow the
        // device language.
        String month_today = new SimpleDateFormat("MMM").format(mToday.getTime());
        String day_today = new SimpleDateFormat("dd").format(mToday.getTime());
        String month_resdate = new SimpleDateFormat("MMM").format(dateTime.getMillis());
        String day_resdate = new SimpleDateFormat("dd").format(dateTime.getMillis());
        String year = ""+ dateTime.getYear();

        if(mIs24HourFormat) {

            // In 24-hour mode the hour is not padded and the minute is. For example, 9:07 becomes
            // "9:07", shown as "today", then "at", then "9:07".
            String hour = ""+dateTime.getHourOfDay();
            String min;
            if(dateTime.getMinuteOfHour() >= 10)
                min = ""+dateTime.getMinuteOfHour();
            else
                min = "0"+dateTime.getMinuteOfHour();

            // Only the month abbreviation and the day number are compared with mToday.
            if(month_resdate.equals(month_today) && day_resdate.equals(day_today)) {
                mDateTextView.setText(String.format("%s %s %s%s%s",
                        Application.getSharedInstance().getString("today"),
                        Application.getSharedInstance().getString("at"), hour, ":", min));
                mDateButton.setText(Application.getSharedInstance().
                        getString("today"));
            }
            else {
                // Other days show day, month abbreviation and year, then "at" and the time. The
                // button shows only the day, month and year.
                mDateTextView.setText(String.format("%s %s %s %s %s%s%s",
                        day_resdate,
                        month_resdate,
                        year,
                        Application.getSharedInstance().getString("at"), hour, ":", min));
                mDateButton.setText(String.format("%s %s %s", day_resdate,
                        month_resdate, year));
            }

        }
        else {

            String hour, min;

            // Before noon the hour is shown as it is with " a.m" after the minute. From noon on,
            // 12 is subtracted and " p.m" is added, so 15:30 reads "3:30 p.m".
            if (dateTime.getHourOfDay() < 12) {
                hour = "" + dateTime.getHourOfDay();
                if(dateTime.getMinuteOfHour() >= 10)
                    min = dateTime.getMinuteOfHour() + " a.m";
                else
                    min = "0" + dateTime.getMinuteOfHour() + " a.m";
            } else if (dateTime.getHourOfDay() == 24) {
                hour = "" + (dateTime.getHourOfDay() - 12);
                if(dateTime.getMinuteOfHour() >= 10)
                    min = dateTime.getMinuteOfHour() + " a.m";
                else
                    min = "0" + dateTime.getMinuteOfHour() + " a.m";
            } else {
                hour = "" + (dateTime.getHourOfDay() - 12);
                if(dateTime.getMinuteOfHour() >= 10)
                    min = dateTime.getMinuteOfHour() + " p.m";
                else
                    min = "0" + dateTime.getMinuteOfHour() + " p.m";
            }

            if(month_resdate.equals(month_today) && day_resdate.equals(day_today)) {
                mDateTextView.setText(String.format("%s %s %s%s%s",
                        Application.getSharedInstance().getString("today"),
                        Application.getSharedInstance().getString("at"), hour, ":", min));
                mDateButton.setText(Application.getSharedInstance().
                        getString("today"));
            }
            else {
                mDateTextView.setText(String.format("%s %s %s %s %s%s%s",
                        day_resdate,
                        month_resdate,
                        year,
                        Application.getSharedInstance().getString("at"), hour, ":", min));
                mDateButton.setText(String.format("%s %s %s", day_resdate,
                        month_resdate, year));
            }
        }
    }

    /**
     * CalendarView months are zero-based, so 1 is added both for parsing and for Joda's
     * setMonthOfYear.
     */
    @Override
    public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
        try {
            // If the parse fails, the catch below only prints the stack trace, and date and the
            // labels stay unchanged.
            SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH);
            Date read_date = format.parse(year + " " + (month + 1) + " " + dayOfMonth);

            String month_resdate = new SimpleDateFormat("MMM").format(read_date.getTime());
            String day_resdate = new SimpleDateFormat("E").format(read_date.getTime());

            // The year and then the month are set before the day, so the day is checked against
            // the target month of the target year. Joda clamps the old day when the year or month
            // changes, for example the 31st becomes the 28th or 29th, instead of failing.
            date.setYear(year);
            date.setMonthOfYear(month + 1);
            date.setDayOfMonth(dayOfMonth);
            // The labels are refreshed before validation, so an out-of-range day still appears in
            // the label.
            setDateTexts(date.toDateTime());
            // The pager returns to position 0 when date is strictly after the minimum, when no
            // alert has been created yet, or while one is showing. Only otherwise is the
            // invalid-date alert shown and stored in mAlert.
            if (mMinimalDate.isBefore(date) || mAlert == null || mAlert.isShowing()) {
                mPager.setCurrentItem(0);
            } else {
                mAlert =  new AlertDialog.
                        Builder(mContext).
                        setMessage(Application.getSharedInstance().
                                getString("invalid_date")).
                        setNeutralButton(Application.getSharedInstance().
                                getString("ok"), null).show() ;
                // Writes the minimum's year, month and day to the debug log under the tag "test".
                Log.d("test", "onDateChanged: "+ mMinimalDate.getYear() + " " + mMinimalDate.getMonthOfYear() + " " + mMinimalDate.getDayOfMonth());
            }
            
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
