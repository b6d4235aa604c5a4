/*
 * Three wheels for year, month and day make up a date. The constructor sets up the wheels, then
 * setRange and setTime fill them. Each change of year or month by the user re-runs updateDays, so
 * the day wheel's maximum matches that month. On 确定 the three values become a Date at local
 * midnight.
 */
package com.renvafen.pickerview;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Year, month and day wheels; the day wheel follows the length of the month shown.
 */
public class TimePickerView extends BasePickerView {

    public enum Type {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final NumberPicker year;
    private final NumberPicker month;
    private final NumberPicker day;
    private OnTimeSelectListener listener;

    public TimePickerView(Context context, Type type) {
        super(context);
        year = addWheel();
        month = addWheel();
        day = addWheel();
        year.setFormatter(value -> value + "年");
        month.setFormatter(value -> value + "月");
        day.setFormatter(value -> value + "日");
        month.setMinValue(1);
        month.setMaxValue(12);
        day.setMinValue(1);
        // Only the user's scrolling fires this listener; setValue from code does not, so setRange
        // and setTime call updateDays themselves.
        NumberPicker.OnValueChangeListener follow = (picker, oldVal, newVal) -> updateDays();
        year.setOnValueChangedListener(follow);
        month.setOnValueChangedListener(follow);
        setRange(1900, 2100);
        setTime(new Date());
    }

    /** The years offered, both ends included. */
    public void setRange(int startYear, int endYear) {
        year.setMinValue(startYear);
        year.setMaxValue(endYear);
        updateDays();
    }

    /** Shows the date's day; a year outside the range shows the nearest end of it. */
    public void setTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        year.setValue(calendar.get(Calendar.YEAR));
        month.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day range is updated before the day is set, so the 31st is not cut down to the
        // maximum of the month shown before.
        updateDays();
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year.getValue(), month.getValue() - 1, 1);
        // For example, year 2024 with month 2 gives 29, and 2023 gives 28; a day above the new
        // maximum is lowered to it by NumberPicker.
        day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        applyCyclic();
    }

    @Override
    protected void onConfirm() {
        if (listener != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            // Calendar months start at 0, hence the -1; clear() leaves hours, minutes and seconds
            // at 0.
            calendar.set(year.getValue(), month.getValue() - 1, day.getValue());
            listener.onTimeSelect(calendar.getTime());
        }
    }
}
