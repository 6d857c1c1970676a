package utils;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import omrecorder.AudioRecordConfig;
import omrecorder.PullableSource;

/**
 * The audio sources the voice recorder pulls from.
 */
public class AudioSources {

    /**
     * The microphone: 16-bit mono PCM at 44.1 kHz.
     */
    public static PullableSource getAudioSource() {
        // Each call makes a new source. 44.1 kHz mono at 16 bits is 88,200 bytes of PCM a second.
        return new PullableSource.Default(new AudioRecordConfig.Default(MediaRecorder.AudioSource.MIC,
                AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100));
    }
}
