/*
 * Integer preference shown as a 0 to 20 seek bar with a text label. onSetInitialValue loads or
 * persists the starting value, and onBindView applies it to the bar. The label follows each drag
 * step, but the value is persisted only when the drag ends. If a change listener rejects the new
 * value, the last saved value is restored.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int progress;

    /**
     * Last accepted value, restored when callChangeListener rejects a change.
     */
    private int savedValue; // 変更が拒否されたときに戻す値

    private TextView valueView;

    public SeekBarPreference(Context context, AttributeSet attrs) {

        super(context, attrs);

        setWidgetLayoutResource(R.layout.preference_seekbar);

    }

    @Override
    protected void onBindView(View view) {

    	// シークバーの取得
    	SeekBar bar = (SeekBar) view.findViewById(R.id.pref_seekbar); 

        if (bar != null) {

            // The progress is set before the max of 20, while the bar still has its default
            // maximum, so any value from 0 to 20 is kept.
            bar.setProgress(progress);

            bar.setMax(20);

            bar.setOnSeekBarChangeListener(this);

        }
        
        valueView = (TextView) view.findViewById(R.id.textView1);
        valueView.setText(getContext().getString(R.string.pref_shake_text) + progress);

        super.onBindView(view);

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // Falls back to 10 when the attribute gives no integer.
        return a.getInteger(index, 10);

    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        valueView.setText(getContext().getString(R.string.pref_shake_text) + progress);

    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        if (restoreValue) {

            // The current field, 0 before any load, is the fallback when nothing is persisted yet.
            progress = getPersistedInt(progress);

        } else {

            progress = (Integer) defaultValue;

            persistInt(progress);

        }

        savedValue = progress;

    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

        int value = seekBar.getProgress();

        // Example: with 10 saved, a drag to 15 that the listener rejects persists 10 again.
        if (!callChangeListener(value)) {

            value = savedValue;

        }

        progress = value;

        persistInt(progress);

        savedValue = progress;

    }

}
