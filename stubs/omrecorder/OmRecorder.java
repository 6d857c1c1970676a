// Stands in for OmRecorder's OmRecorder (com.kailashdabhi:om-recorder, JCenter only): wav(...) makes
// a Recorder that pulls the microphone on its own thread into the file and, when stopped, writes
// the WAV header for the bytes recorded.
package omrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class OmRecorder {
    private OmRecorder() {
    }

    public static Recorder wav(PullTransport pullTransport, File file) {
        return new Wav(pullTransport, file);
    }

    private static final class Wav implements Recorder {
        private static final int HEADER_SIZE = 44;
        private final PullTransport transport;
        private final File file;
        private final CountDownLatch finished = new CountDownLatch(1);
        private Thread thread;
        private boolean stopped;

        Wav(PullTransport transport, File file) {
            this.transport = transport;
            this.file = file;
        }

        @Override
        public void startRecording() {
            // A recorder stopped before it started stays stopped.
            if (stopped || thread != null) return;
            thread = new Thread(() -> {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(new byte[HEADER_SIZE]);
                    transport.start(out);
                } catch (Exception e) {
                    // The microphone could not be opened or read: the file keeps what was written.
                } finally {
                    finished.countDown();
                }
            }, "OmRecorder");
            thread.start();
        }

        @Override
        public void stopRecording() throws IOException {
            stopped = true;
            transport.stop();
            if (thread != null) {
                try {
                    finished.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            writeHeader();
        }

        private void writeHeader() throws IOException {
            AudioRecordConfig config = transport.pullableSource().config();
            int channels = 1, bytesPerSample = 2;
            if (config instanceof AudioRecordConfig.Default) {
                channels = ((AudioRecordConfig.Default) config).channels();
                bytesPerSample = ((AudioRecordConfig.Default) config).bytesPerSample();
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                long dataSize = Math.max(0, raf.length() - HEADER_SIZE);
                if (raf.length() < HEADER_SIZE) raf.setLength(HEADER_SIZE);
                int rate = config.frequency();
                int byteRate = rate * channels * bytesPerSample;
                raf.seek(0);
                raf.writeBytes("RIFF");
                raf.writeInt(Integer.reverseBytes((int) (dataSize + 36)));
                raf.writeBytes("WAVEfmt ");
                raf.writeInt(Integer.reverseBytes(16));
                raf.writeShort(Short.reverseBytes((short) 1));
                raf.writeShort(Short.reverseBytes((short) channels));
                raf.writeInt(Integer.reverseBytes(rate));
                raf.writeInt(Integer.reverseBytes(byteRate));
                raf.writeShort(Short.reverseBytes((short) (channels * bytesPerSample)));
                raf.writeShort(Short.reverseBytes((short) (bytesPerSample * 8)));
                raf.writeBytes("data");
                raf.writeInt(Integer.reverseBytes((int) dataSize));
            }
        }
    }
}
