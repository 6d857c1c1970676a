package videoconfig

import io.agora.rtc.video.VideoEncoderConfiguration

/**
 * The video size and frame rate calls start with.
 */
object VideoConfigDefaults {
    /**
     * 640x360 at 15 fps. Both are encoder presets, not free values.
     */
    val dimensions: VideoEncoderConfiguration.VideoDimensions = VideoEncoderConfiguration.VD_640x360
    val frameRate: VideoEncoderConfiguration.FRAME_RATE = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15
}
