// Stands in for com.google.firebase.storage.OnProgressListener (firebase-storage).
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
