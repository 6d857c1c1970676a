// Stand-in for com.wafflecopter.multicontactpicker.MultiContactPicker (MultiContactPicker, served
// by JitPack only): the builder that opens the picker for a result, and obtainResult to read the
// picked contacts back.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class MultiContactPicker {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    public static ArrayList<ContactResult> obtainResult(Intent data) {
        ArrayList<ContactResult> results = data == null ? null : data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        return results == null ? new ArrayList<>() : results;
    }

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        // Colours only style the library's own screen; the stand-in screen is plain.
        public Builder handleColor(int color) {
            return this;
        }

        public Builder bubbleColor(int color) {
            return this;
        }

        public void showPickerForResult(int requestCode) {
            activity.startActivityForResult(new Intent(activity, MultiContactPickerActivity.class), requestCode);
        }
    }
}
