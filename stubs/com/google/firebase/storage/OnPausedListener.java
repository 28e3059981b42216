// Stands in for com.google.firebase.storage.OnPausedListener (firebase-storage).
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {

    void onPaused(ProgressT snapshot);
}
