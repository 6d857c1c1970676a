package sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares a file by its URL: a send intent of the given type, offered through the system chooser.
 */
public class ShareBuilder {
    private final Activity activity;
    private final String url;
    private String type;

    public ShareBuilder(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public ShareBuilder setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * A null type leaves the intent with no MIME type, so call setType first.
     */
    public void start() {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(url))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title lets the chooser use the system's default.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
