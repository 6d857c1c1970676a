/*
 * A multi-select list preference whose summary names the chosen media types, or shows a no-media
 * text when nothing is selected. The summary is rebuilt in both constructors, on every
 * notifyChanged and when the initial value is set, so it follows the stored selection.
 */
package com.devlomi.fireapp.activities.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import com.two3four.R;

import app.transfer.SubstringUtils;

public class SettingsMultiSelectPreference extends MultiSelectListPreference {
    Context context;

    public SettingsMultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This must come before updateSummary, which reads the context field to load the labels.
        setContext(context);
        updateSummary();
    }


    public SettingsMultiSelectPreference(Context context) {
        super(context);
        setContext(context);
        updateSummary();
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void updateSummary() {

        if (getValues().isEmpty()) {
            setSummary(R.string.no_media_summary);
        } else {

            //reset summary to empty string
            String summary = "";
            // Values "0" to "3" map to photos, audio, videos and files, and other values add
            // nothing. With "0" and "2" selected the text becomes "<photos> , <videos> , " in the
            // set's iteration order, before the trailing separator is dropped.
            for (String s : getValues()) {

                if (s.equals("0")) {
                    summary += context.getString(R.string.photos) + " , ";

                }
                if (s.equals("1")) {
                    summary += context.getString(R.string.audio) + " , ";

                }

                if (s.equals("2")) {
                    summary += context.getString(R.string.videos) + " , ";

                }

                if (s.equals("3")) {
                    summary += context.getString(R.string.files) + " , ";

                }
            }

            //drop the trailing separator
            setSummary(SubstringUtils.substringBeforeLast(summary, " , "));
        }
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        updateSummary();
    }

    @Override
    protected void onSetInitialValue(Object newValue) {
        super.onSetInitialValue(newValue);
        updateSummary();
    }
}
