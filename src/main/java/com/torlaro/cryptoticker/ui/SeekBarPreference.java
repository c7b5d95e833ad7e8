/*
 * A preference whose integer value is chosen on a SeekBar and stored as a string. XML attributes
 * set the bounds and whether the number is shown. onSetInitialValue loads the stored or default
 * value, onBindView shows the current value each time the view is bound, and lifting the thumb
 * saves the new value.
 */
package com.torlaro.cryptoticker.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlaro.cryptoticker.R;

public class SeekBarPreference extends Preference {
    private int min = 0;
    private int max = 100;
    private int progress = 0;
    private boolean showValue = true;
    /**
     * These hold the views from the most recent bind, and the listener reads and updates the views
     * through them.
     */
    private SeekBar seekBar;
    private TextView valueView;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_seekbar);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes that are not set keep the field defaults.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        min = array.getInteger(R.styleable.SeekBarPreference_min, min);
        max = array.getInteger(R.styleable.SeekBarPreference_max, max);
        showValue = array.getBoolean(R.styleable.SeekBarPreference_showValue, showValue);
        // After recycle the TypedArray must not be read again.
        array.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Title view
        final TextView titleView = view.findViewById(R.id.text1);
        titleView.setText(getTitle());
        // Value view
        valueView = view.findViewById(R.id.text2);
        valueView.setText(String.valueOf(progress));
        valueView.setVisibility(showValue ? View.VISIBLE : View.GONE);
        // SeekBar
        seekBar = view.findViewById(R.id.seekBar1);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seek, int newProgress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seek) {}

            // The value is saved only when the user lets go, not on every step. Dragging from 10
            // to 42, for example, writes "42" once and sets the label to 42.
            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int tempProgress = seekBar.getProgress();
                if (tempProgress <= max) {
                    progress = tempProgress;
                }
                // Puts the thumb back on the kept value in case the read value was not accepted.
                seekBar.setProgress(progress);
                valueView.setText(String.valueOf(progress));
                persistString(String.valueOf(progress));
            }

        });
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        return array.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // When restoring, the persisted string is parsed; otherwise the XML default is parsed, so
        // a default of "30" sets progress to 30. Either text must be a decimal integer, or
        // parseInt throws.
        progress = Integer.parseInt(restoreValue ? getPersistedString(null) : (String) defaultValue);
    }
}
