// Stand-in for Cloud Storage for Firebase: copies a stored file to a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final StorageReference ref;
    private final File destination;

    public class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(ref, bytesTransferred, totalByteCount);
        }
    }

    FileDownloadTask(StorageReference ref, File destination) {
        this.ref = ref;
        this.destination = destination;
    }

    @Override
    void run() throws IOException, StorageException {
        File stored = ref.file();
        if (!stored.isFile()) throw ref.notFound();
        copy(new FileInputStream(stored), destination, stored.length());
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) {
        return new TaskSnapshot(bytesTransferred, totalByteCount);
    }
}
