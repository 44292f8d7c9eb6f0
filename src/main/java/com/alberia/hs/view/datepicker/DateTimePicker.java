/*
 * Adds hour and minute wheels to the date picker, with both starting at the current time of day.
 * Each wheel's selection listener stores the chosen position in a field. onSubmit then sends the
 * base picker's year, month and day, together with the two-digit hour and minute, to the listener
 * set by setOnDateTimePickListener.
 */
package com.alberia.hs.view.datepicker;

import android.app.Activity;
import android.widget.LinearLayout;

import com.alberia.hs.R;
import com.alberia.hs.view.PickerView;

import java.util.Calendar;

/**
 * @描述 年月日 + 时分 的选择框，默认选中现在
 * <p>
 * The callers all pass dateMode 0 (year, month, day) and timeMode 3 (hour 00-23 and minute), the
 * one layout built here. Hour and minute come back as two-digit text like the month and day.
 */
public class DateTimePicker extends DatePicker {
    /**
     * Hold the chosen time. The constructor seeds them, the wheel listeners update them and
     * onSubmit reads them.
     */
    private int selectedHour, selectedMinute;
    private PickerView hourView, minuteView;
    private OnYearMonthDayTimePickListener onDateTimePickListener;

    /**
     * Takes the current time on the 24-hour clock (HOUR_OF_DAY), so 3 pm seeds selectedHour with
     * 15.
     */
    public DateTimePicker(Activity activity, int dateMode, int timeMode) {
        super(activity);
        Calendar now = Calendar.getInstance();
        selectedHour = now.get(Calendar.HOUR_OF_DAY);
        selectedMinute = now.get(Calendar.MINUTE);
    }

    public void setOnDateTimePickListener(OnYearMonthDayTimePickListener listener) {
        this.onDateTimePickListener = listener;
    }

    @Override
    protected void addTimeWheels(LinearLayout wheels) {
        hourView = addWheel(wheels, R.string.picker_hour_label);
        minuteView = addWheel(wheels, R.string.picker_minute_label);
        // Both wheels start at 0, so a wheel position equals its value: position 9 on hourView is
        // hour 9. The listeners below store the position directly because of this.
        fill(hourView, 0, 23, selectedHour);
        fill(minuteView, 0, 59, selectedMinute);
        hourView.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                selectedHour = pos;
            }
        });
        minuteView.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int pos) {
                selectedMinute = pos;
            }
        });
    }

    @Override
    protected void onSubmit() {
        // When no listener has been set, submitting does nothing.
        if (onDateTimePickListener != null) {
            onDateTimePickListener.onDateTimePicked(getSelectedYear(), getSelectedMonth(), getSelectedDay(),
                    twoDigits(selectedHour), twoDigits(selectedMinute));
        }
    }

    public interface OnYearMonthDayTimePickListener {
        void onDateTimePicked(String year, String month, String day, String hour, String minute);
    }
}
