// Stands in for RecordView's OnRecordClickListener (com.devlomi.record-view, JitPack only): a tap
// on the record button while it does not listen for recording.
package com.devlomi.record_view;

import android.view.View;

public interface OnRecordClickListener {
    void onClick(View v);
}
