// Stands in for RecordView's OnBasketAnimationEndListener (com.devlomi.record-view, JitPack only):
// told when the cancel ("basket") animation of a slid-away recording is over.
package com.devlomi.record_view;

public interface OnBasketAnimationEndListener {
    void onAnimationEnd();
}
