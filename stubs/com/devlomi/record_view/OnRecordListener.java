// Stands in for RecordView's OnRecordListener (com.devlomi.record-view, JitPack only): what a
// hold-to-record gesture reports.
package com.devlomi.record_view;

public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
