// Stands in for OmRecorder's Recorder (com.kailashdabhi:om-recorder, JCenter only).
package omrecorder;

import java.io.IOException;

/**
 * OmRecorder's Recorder also has pauseRecording and resumeRecording; this one has neither.
 */
public interface Recorder {
    void startRecording();

    void stopRecording() throws IOException;
}
