/*
 * Bottom dialog with year, month and day PickerView wheels under cancel, title and confirm text.
 * The setters only store the range, the selected date and the styling; show() builds the views
 * again each time, brings the year into the range and fills the wheels. Turning a wheel updates
 * the selected fields and refills the wheels behind it: the year refreshes the months, which
 * refresh the days. Confirm dismisses the dialog and then calls onSubmit, which hands the
 * selection to the listener as text; subclasses add wheels through addTimeWheels and report them
 * by overriding onSubmit.
 */
package com.alberia.hs.view.datepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * @描述 底部弹出的年月日选择框：取消 / 标题 / 确定，下面是年、月、日三个滚轮
 * <p>
 * Months and days offered follow the range: in the first and last year only the months inside
 * it, and only as many days as the month has. Values are handed back as text, the year with four
 * digits and month and day with two ("2020", "05", "07").
 */
public class DatePicker extends Dialog {
    /**
     * Used for resources, strings and as the context of every view built here.
     */
    protected final Activity activity;
    private int startYear, startMonth = 1, startDay = 1;
    private int endYear, endMonth, endDay;
    /**
     * Held as numbers; the getters turn them into text, month and day padded to two digits.
     */
    protected int selectedYear, selectedMonth, selectedDay;
    private int textColor = Color.BLACK;
    private int labelTextColor = Color.BLACK;
    private int cancelTextColor = Color.BLACK;
    private int submitTextColor = Color.BLACK;
    private boolean useWeight;
    private boolean resetWhileWheel = true;//滚动年或月时，后面的滚轮是否回到第一项
    private int topPadding;
    private String titleText = "";
    private TextView titleView;
    private PickerView yearView, monthView, dayView;
    private OnYearMonthDayPickListener onDatePickListener;
    private OnWheelListener onWheelListener;

    public DatePicker(Activity activity) {
        super(activity, R.style.BottomDialog);
        this.activity = activity;
        // Until the callers set them, the range ends today, starts ten years earlier, and today
        // is selected.
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1 to keep months 1 to 12 as the rest of the
        // class does.
        setRangeEnd(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        // The start is month 1, day 1 of the year ten before the end's year.
        setRangeStart(endYear - 10, 1, 1);
        setSelectedItem(endYear, endMonth, endDay);
    }

    /**
     * Only stored, with no check against the end; the wheels read it on the next show().
     */
    public void setRangeStart(int year, int month, int day) {
        startYear = year;
        startMonth = month;
        startDay = day;
    }

    public void setRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
        endDay = day;
    }

    /**
     * The date is brought inside the range when the dialog is built.
     */
    public void setSelectedItem(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Colour of the unit labels beside the wheels.
     */
    public void setLabelTextColor(int labelTextColor) {
        this.labelTextColor = labelTextColor;
    }

    public void setCancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
    }

    public void setSubmitTextColor(int submitTextColor) {
        this.submitTextColor = submitTextColor;
    }

    /**
     * true: the wheels share the width equally; false: each wheel is 64dp wide.
     */
    public void setUseWeight(boolean useWeight) {
        this.useWeight = useWeight;
    }

    /**
     * Space in px above the wheels.
     */
    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    /**
     * false keeps the month and day while the year turns (moved inside the range if needed);
     * true jumps them to the first one offered.
     */
    public void setResetWhileWheel(boolean resetWhileWheel) {
        this.resetWhileWheel = resetWhileWheel;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        // Before the first show() titleView is null, so only the stored text changes; show() puts
        // that text on the new title view.
        if (titleView != null) titleView.setText(titleText);
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.onDatePickListener = listener;
    }

    public void setOnWheelListener(OnWheelListener listener) {
        this.onWheelListener = listener;
    }

    public String getSelectedYear() {
        return String.valueOf(selectedYear);
    }

    public String getSelectedMonth() {
        return twoDigits(selectedMonth);
    }

    public String getSelectedDay() {
        return twoDigits(selectedDay);
    }

    protected static String twoDigits(int value) {
        // Locale.US keeps ASCII digits: 5 gives "05", 12 stays "12".
        return String.format(Locale.US, "%02d", value);
    }

    @Override
    public void show() {
        // Building the content on every show() makes settings changed between shows take effect
        // and gives new wheel views each time.
        setContentView(makeContentView());
        Window window = getWindow();
        // Anchored to the bottom of the screen, as wide as the screen and as tall as its content.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.show();
    }

    private View makeContentView() {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * density);
        TextView cancelView = makeText(activity.getString(R.string.cancel_label), cancelTextColor);
        cancelView.setPadding(pad, pad, pad, pad);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleView = makeText(titleText, Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        TextView submitView = makeText(activity.getString(R.string.confirm_label), submitTextColor);
        submitView.setPadding(pad, pad, pad, pad);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm dismisses the dialog before reporting the selection; cancel only
                // dismisses it.
                dismiss();
                onSubmit();
            }
        });
        top.addView(cancelView);
        // Width 0 with weight 1 gives the title all the room left between the two buttons.
        top.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(submitView);
        root.addView(top);

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER);
        wheels.setPadding(0, topPadding, 0, 0);
        yearView = addWheel(wheels, R.string.picker_year_label);
        monthView = addWheel(wheels, R.string.picker_month_label);
        dayView = addWheel(wheels, R.string.picker_day_label);
        // Runs after the day wheel is added and before the row goes into the dialog, so added
        // wheels come after the day.
        addTimeWheels(wheels);
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * density)));

        // Only the year is clamped here; refreshMonths and refreshDays, called with reset false,
        // bring month and day inside the range.
        selectedYear = Math.max(startYear, Math.min(endYear, selectedYear));
        List<String> years = new ArrayList<>();
        for (int y = startYear; y <= endYear; y++) years.add(String.valueOf(y));
        yearView.setData(years);
        // The year list starts at startYear, so a year's index is year − startYear.
        yearView.setSelected(selectedYear - startYear);
        refreshMonths(false);
        yearView.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                selectedYear = startYear + pos;
                refreshMonths(resetWhileWheel);
                if (onWheelListener != null) onWheelListener.onYearWheeled(pos, getSelectedYear());
            }
        });
        monthView.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                // The month list may start above 1, so the month is read from the text instead of
                // from pos: with months 03 to 12 offered, pos 0 reads "03", which is 3.
                selectedMonth = Integer.parseInt(monthView.getCurrentSelected());
                refreshDays(resetWhileWheel);
                if (onWheelListener != null) onWheelListener.onMonthWheeled(pos, getSelectedMonth());
            }
        });
        dayView.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                // Day lists may start above 1 as well, so the day also comes from the text.
                selectedDay = Integer.parseInt(dayView.getCurrentSelected());
                if (onWheelListener != null) onWheelListener.onDayWheeled(pos, getSelectedDay());
            }
        });
        return root;
    }

    /**
     * Offers the months of the selected year that lie in the range, then the days.
     */
    private void refreshMonths(boolean reset) {
        // With the range starting in month 3 of year Y and ending in month 8 of year Y + 1, year Y
        // offers 3 to 12, year Y + 1 offers 1 to 8, and years between offer 1 to 12.
        int first = selectedYear == startYear ? startMonth : 1;
        int last = selectedYear == endYear ? endMonth : 12;
        // Without a reset the old month is kept if it fits, otherwise moved to the nearest end:
        // month 11 in a year whose last offered month is 8 becomes 8.
        selectedMonth = reset ? first : Math.max(first, Math.min(last, selectedMonth));
        fill(monthView, first, last, selectedMonth);
        refreshDays(reset);
    }

    private void refreshDays(boolean reset) {
        Calendar calendar = Calendar.getInstance();
        // The calendar is set to day 1 of the selected month, so getActualMaximum gives that
        // month's length: 30 for April, 29 for February of a leap year.
        calendar.clear();
        calendar.set(selectedYear, selectedMonth - 1, 1);
        // The first day is startDay only in the start year and month, and the last is endDay only
        // in the end year and month.
        int first = selectedYear == startYear && selectedMonth == startMonth ? startDay : 1;
        int last = selectedYear == endYear && selectedMonth == endMonth
                ? endDay : calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        selectedDay = reset ? first : Math.max(first, Math.min(last, selectedDay));
        fill(dayView, first, last, selectedDay);
    }

    /**
     * Fills a wheel with first to last as two-digit text and selects the entry equal to selected:
     * first 3 and selected 5 select index 2. The callers bring selected inside first to last
     * before calling.
     */
    protected static void fill(PickerView view, int first, int last, int selected) {
        List<String> items = new ArrayList<>();
        for (int i = first; i <= last; i++) items.add(twoDigits(i));
        view.setData(items);
        view.setSelected(selected - first);
    }

    /**
     * Hook for DateTimePicker, which adds hour and minute wheels after the day.
     */
    protected void addTimeWheels(LinearLayout wheels) {
    }

    /**
     * Protected so a subclass can report its added wheels in its own way.
     */
    protected void onSubmit() {
        if (onDatePickListener != null) {
            onDatePickListener.onDatePicked(getSelectedYear(), getSelectedMonth(), getSelectedDay());
        }
    }

    protected PickerView addWheel(LinearLayout wheels, int labelRes) {
        float density = activity.getResources().getDisplayMetrics().density;
        PickerView wheel = new PickerView(activity);
        wheel.setTextColor(textColor);
        // A wheel either takes an equal share of the width or is 64 dp wide, always as tall as the
        // row.
        wheels.addView(wheel, useWeight
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams((int) (64 * density), ViewGroup.LayoutParams.MATCH_PARENT));
        // Each wheel is followed by its unit label, so the row reads wheel, label, wheel, label.
        wheels.addView(makeText(activity.getString(labelRes), labelTextColor));
        return wheel;
    }

    private TextView makeText(String text, int color) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(16);
        return textView;
    }

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    /**
     * Told the index and text of a wheel's new item after the wheels behind it were refreshed.
     */
    public interface OnWheelListener {
        void onYearWheeled(int index, String year);

        void onMonthWheeled(int index, String month);

        void onDayWheeled(int index, String day);
    }
}
