// Stands in for OmRecorder's PullableSource (com.kailashdabhi:om-recorder, JCenter only): an
// android.media.AudioRecord made from an AudioRecordConfig, with the buffer size it needs.
package omrecorder;

import android.media.AudioRecord;

public interface PullableSource {
    AudioRecordConfig config();

    int pullSizeInBytes();

    AudioRecord preparedToBePulled();

    final class Default implements PullableSource {
        private final AudioRecordConfig config;
        private final int pullSizeInBytes;

        public Default(AudioRecordConfig config) {
            this.config = config;
            int min = AudioRecord.getMinBufferSize(config.frequency(), config.channelPositionMask(), config.audioEncoding());
            this.pullSizeInBytes = min > 0 ? min : 4096;
        }

        @Override
        public AudioRecordConfig config() {
            return config;
        }

        @Override
        public int pullSizeInBytes() {
            return pullSizeInBytes;
        }

        @Override
        public AudioRecord preparedToBePulled() {
            AudioRecord audioRecord = new AudioRecord(config.audioSource(), config.frequency(),
                    config.channelPositionMask(), config.audioEncoding(), pullSizeInBytes);
            audioRecord.startRecording();
            return audioRecord;
        }
    }
}
