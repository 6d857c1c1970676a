// Stand-in for Cloud Storage for Firebase: an upload or download as a gms Task. The copy runs on
// the main Looper (so listeners added right after start are told everything), reports progress
// after each chunk, and can be cancelled until it finishes.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * The library's StorageTask also offers pause, resume, getSnapshot, paused listeners and Activity
 * or Executor progress listeners; this stub has none of these.
 */
public abstract class StorageTask<ResultT extends StorageTask.SnapshotBase> extends Task<ResultT> {
    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new CopyOnWriteArrayList<>();
    private volatile boolean canceled;

    /** Common part of UploadTask.TaskSnapshot and FileDownloadTask.TaskSnapshot. */
    public static class SnapshotBase {
        private final StorageReference storage;
        private final long bytesTransferred;
        private final long totalByteCount;

        SnapshotBase(StorageReference storage, long bytesTransferred, long totalByteCount) {
            this.storage = storage;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public StorageReference getStorage() {
            return storage;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** -1 while the size is not known. */
        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    StorageTask() {
    }

    /** Does the work: reads the source and writes target through copy(). */
    abstract void run() throws IOException, StorageException;

    abstract ResultT snapshot(long bytesTransferred, long totalByteCount);

    void start() {
        Looper main = Looper.getMainLooper();
        Runnable work = () -> {
            try {
                if (canceled) throw canceledException();
                run();
            } catch (StorageException e) {
                source.trySetException(e);
            } catch (IOException | RuntimeException e) {
                source.trySetException(new StorageException(StorageException.ERROR_UNKNOWN, e.toString(), e));
            }
        };
        // With no main Looper the copy runs inline, before start returns, so progress listeners
        // added afterwards hear nothing; the library never runs the transfer on the caller's
        // thread.
        if (main == null) work.run();
        else new Handler(main).post(work);
    }

    /** Copies in to target, reporting progress after each chunk; a cancelled copy leaves no target. */
    void copy(InputStream in, File target, long total) throws IOException, StorageException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        long done = 0;
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[256 * 1024];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                ResultT progress = snapshot(done, Math.max(total, done));
                for (OnProgressListener<? super ResultT> l : progressListeners) l.onProgress(progress);
                if (canceled) break;
            }
        }
        if (canceled) {
            target.delete();
            throw canceledException();
        }
        source.trySetResult(snapshot(done, done));
    }

    private StorageException canceledException() {
        return new StorageException(StorageException.ERROR_CANCELED, "The operation was cancelled.", null);
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** True if the task had not finished; it then fails with ERROR_CANCELED. */
    public boolean cancel() {
        if (isComplete()) return false;
        canceled = true;
        return true;
    }

    @Override
    public boolean isCanceled() {
        return canceled && isComplete() && !isSuccessful();
    }

    // ---- Task: everything goes to the TaskCompletionSource's task; listeners get this task ----

    private Task<ResultT> task() {
        return source.getTask();
    }

    @Override
    public boolean isComplete() {
        return task().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task().isSuccessful();
    }

    @Override
    public ResultT getResult() {
        return task().getResult();
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> exceptionType) throws X {
        return task().getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task().getException();
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        task().addOnCompleteListener(t -> listener.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Activity activity, OnCompleteListener<ResultT> listener) {
        task().addOnCompleteListener(activity, t -> listener.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Executor executor, OnCompleteListener<ResultT> listener) {
        task().addOnCompleteListener(executor, t -> listener.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        task().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        task().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        task().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        task().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task().addOnFailureListener(executor, listener);
        return this;
    }

    /** Cancelled storage tasks fail rather than cancel their gms task, so these are never called. */
    @Override
    public StorageTask<ResultT> addOnCanceledListener(OnCanceledListener listener) {
        task().addOnCanceledListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        task().addOnCanceledListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        task().addOnCanceledListener(executor, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWith(Continuation<ResultT, R> continuation) {
        return task().continueWith(continuation);
    }

    @Override
    public <R> Task<R> continueWith(Executor executor, Continuation<ResultT, R> continuation) {
        return task().continueWith(executor, continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<ResultT, Task<R>> continuation) {
        return task().continueWithTask(continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Executor executor, Continuation<ResultT, Task<R>> continuation) {
        return task().continueWithTask(executor, continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<ResultT, R> continuation) {
        return task().onSuccessTask(continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(Executor executor, SuccessContinuation<ResultT, R> continuation) {
        return task().onSuccessTask(executor, continuation);
    }
}
