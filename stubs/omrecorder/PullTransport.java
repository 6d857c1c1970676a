// Stands in for OmRecorder's PullTransport (com.kailashdabhi:om-recorder, JCenter only): pulls PCM
// chunks from a PullableSource until stopped, writes each to the output stream and hands it to the
// listener on the main thread.
package omrecorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;

public interface PullTransport {
    void start(OutputStream outputStream) throws IOException;

    void stop();

    PullableSource pullableSource();

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    final class Default implements PullTransport {
        private final PullableSource source;
        private final OnAudioChunkPulledListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile boolean pull = true;

        public Default(PullableSource source, OnAudioChunkPulledListener listener) {
            this.source = source;
            this.listener = listener;
        }

        public Default(PullableSource source) {
            this(source, null);
        }

        @Override
        public PullableSource pullableSource() {
            return source;
        }

        /** Runs on the recorder's thread until stop() (at once if stop() came first); the AudioRecord is released at the end. */
        @Override
        public void start(OutputStream outputStream) throws IOException {
            AudioRecord audioRecord = source.preparedToBePulled();
            AudioRecordConfig config = source.config();
            long bytesPerSecond = (long) config.frequency() * bytesPerFrame(config);
            long started = System.nanoTime();
            long written = 0;
            try {
                byte[] buffer = new byte[source.pullSizeInBytes()];
                while (pull) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) break;
                    if (read == 0) continue;
                    outputStream.write(buffer, 0, read);
                    written += read;
                    if (listener != null) {
                        byte[] chunk = new byte[read];
                        System.arraycopy(buffer, 0, chunk, 0, read);
                        handler.post(() -> listener.onAudioChunkPulled(new AudioChunk.Bytes(chunk)));
                    }
                    // A microphone delivers bytesPerSecond at most; a source that answers at once
                    // is held to that rate.
                    long due = written * 1000 / bytesPerSecond - (System.nanoTime() - started) / 1_000_000;
                    if (due > 0) {
                        try {
                            Thread.sleep(due);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            } finally {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException ignored) {
                }
                audioRecord.release();
            }
        }

        @Override
        public void stop() {
            pull = false;
        }

        static int bytesPerFrame(AudioRecordConfig config) {
            if (config instanceof AudioRecordConfig.Default) {
                AudioRecordConfig.Default d = (AudioRecordConfig.Default) config;
                return d.bytesPerSample() * d.channels();
            }
            return 2;
        }
    }
}
