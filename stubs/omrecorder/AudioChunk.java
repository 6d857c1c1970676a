// Stands in for OmRecorder's AudioChunk (com.kailashdabhi:om-recorder, JCenter only): one block of
// PCM bytes read from the microphone.
package omrecorder;

/**
 * Only toBytes() is offered; OmRecorder's AudioChunk also gives toShorts() and maxAmplitude().
 */
public interface AudioChunk {
    byte[] toBytes();

    final class Bytes implements AudioChunk {
        private final byte[] bytes;

        public Bytes(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] toBytes() {
            return bytes;
        }
    }
}
