/*
 * Shows a list as one wheel of its labels and, on 确定, reports the index of the chosen entry to the
 * listener.
 */
package com.renvafen.pickerview;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * One wheel over a list of options, each shown by its toString().
 */
public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        /** options1 is the index picked; options2 and options3 are 0 (there is one wheel). */
        void onOptionsSelect(int options1, int options2, int options3);
    }

    private final NumberPicker wheel;
    private OnOptionsSelectListener listener;

    public OptionsPickerView(Context context) {
        super(context);
        wheel = addWheel();
    }

    public void setPicker(ArrayList<T> options) {
        // Labels come from String.valueOf, so a null entry shows as "null"; the wheel's value is
        // the index, from 0 to size - 1.
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(options.get(i));
        }
        // The old labels are cleared first, so they are never read against the new range before
        // the new array is set. An empty list makes the max -1, which NumberPicker rejects.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setValue(0);
        applyCyclic();
    }

    public void setOnOptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onConfirm() {
        if (listener != null) {
            listener.onOptionsSelect(wheel.getValue(), 0, 0);
        }
    }
}
