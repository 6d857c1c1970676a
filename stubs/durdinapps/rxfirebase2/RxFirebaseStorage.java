// Stand-in for RxFirebase (durdinapps.rxfirebase2): the storage stand-in's tasks as RxJava 2
// streams. Disposing cancels an unfinished upload or download.
package durdinapps.rxfirebase2;

import android.net.Uri;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;

import java.io.File;

import io.reactivex.Maybe;
import io.reactivex.Single;

public class RxFirebaseStorage {
    private RxFirebaseStorage() {
    }

    public static Single<UploadTask.TaskSnapshot> putFile(StorageReference ref, Uri uri) {
        return Single.defer(() -> single(ref.putFile(uri)));
    }

    public static Single<FileDownloadTask.TaskSnapshot> getFile(StorageReference ref, File destination) {
        return Single.defer(() -> single(ref.getFile(destination)));
    }

    public static Maybe<Uri> getDownloadUrl(StorageReference ref) {
        return Maybe.create(emitter -> ref.getDownloadUrl()
                .addOnSuccessListener(emitter::onSuccess)
                .addOnFailureListener(e -> {
                    if (!emitter.isDisposed()) emitter.onError(e);
                }));
    }

    private static <T extends StorageTask.SnapshotBase> Single<T> single(StorageTask<T> task) {
        return Single.create(emitter -> {
            task.addOnSuccessListener(emitter::onSuccess).addOnFailureListener(e -> {
                if (!emitter.isDisposed()) emitter.onError(e);
            });
            emitter.setCancellable(() -> {
                if (!task.isComplete()) task.cancel();
            });
        });
    }
}
