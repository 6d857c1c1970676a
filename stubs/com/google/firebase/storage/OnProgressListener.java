// Stand-in for Cloud Storage for Firebase: told how far an upload or download has got.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
