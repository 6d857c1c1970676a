// Stand-in for Cloud Storage for Firebase: copies a file:// or content:// URI into storage.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final StorageReference ref;
    private final Uri uri;

    public class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(ref, bytesTransferred, totalByteCount);
        }
    }

    UploadTask(StorageReference ref, Uri uri) {
        this.ref = ref;
        this.uri = uri;
    }

    @Override
    void run() throws IOException, StorageException {
        InputStream in;
        long total = -1;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            total = file.length();
            in = new FileInputStream(file);
        } else {
            Context app = FirebaseStorage.application();
            if (app == null) throw new FileNotFoundException("No application to resolve " + uri);
            in = app.getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException(uri.toString());
        }
        copy(in, ref.file(), total);
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) {
        return new TaskSnapshot(bytesTransferred, totalByteCount);
    }
}
