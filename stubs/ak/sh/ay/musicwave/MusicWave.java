// Stands in for the MusicWave view (ak.sh.ay.musicwave, Bintray only, not served): a view that
// draws the last waveform frame captured from the playing audio.
package ak.sh.ay.musicwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MusicWave extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] bytes;

    public MusicWave(Context context) {
        super(context);
    }

    public MusicWave(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes a waveform frame (8-bit unsigned samples, as Visualizer captures them) and redraws.
     */
    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || bytes.length < 2) return;
        float width = getWidth();
        float height = getHeight();
        for (int i = 0; i < bytes.length - 1; i++) {
            float x1 = width * i / (bytes.length - 1);
            float x2 = width * (i + 1) / (bytes.length - 1);
            float y1 = height / 2 + ((byte) (bytes[i] + 128)) * (height / 2) / 128;
            float y2 = height / 2 + ((byte) (bytes[i + 1] + 128)) * (height / 2) / 128;
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }
}
