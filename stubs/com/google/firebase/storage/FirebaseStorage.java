// Stands in for com.google.firebase.storage.FirebaseStorage (firebase-storage): buckets are
// folders under firebase-storage in java.io.tmpdir.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    static final File folder = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    public static FirebaseStorage getInstance() {
        return instance;
    }

    // fullUrl is gs://<bucket>/<path>
    public StorageReference getReferenceFromUrl(String fullUrl) {
        return new StorageReference(new File(folder, fullUrl.substring("gs://".length())));
    }
}
