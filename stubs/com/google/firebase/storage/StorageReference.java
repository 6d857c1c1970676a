// Stand-in for Cloud Storage for Firebase: a path in the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class StorageReference {
    private final FirebaseStorage storage;
    /** Slash-separated, no leading or trailing slash; "" is the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder out = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(segment);
        }
        return new StorageReference(storage, out.toString());
    }

    /** "/" followed by the path, as Firebase gives it. */
    public String getPath() {
        return "/" + path;
    }

    /** Copies the file or content at uri into storage; runs on the main Looper after this returns. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(this, uri);
        task.start();
        return task;
    }

    /** Copies the stored file to destination; runs on the main Looper after this returns. */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask(this, destination);
        task.start();
        return task;
    }

    /** The stored file's file:// URI; fails with ERROR_OBJECT_NOT_FOUND when nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) return Tasks.forException(notFound());
        return Tasks.forResult(Uri.fromFile(file));
    }

    File file() {
        return new File(storage.rootDir(), path);
    }

    StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location: "
                + getPath(), null);
    }

    @Override
    public String toString() {
        // The bucket name is fixed here; Firebase uses the app's configured bucket.
        return "gs://stand-in.appspot.com" + getPath();
    }
}
