package app.transfer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.devlomi.fireapp.utils.MyApp;
import com.two3four.R;

public class CallActionType {

    // About screen: intents that write to, visit and follow the app's makers.

    /**
     * A new e-mail to the app's support address.
     */
    public static Intent getEmailIntent(Context context) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
    }

    public static Intent getUrlIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The app's Twitter page.
     */
    public static Intent getTwitterIntent() {
        return getUrlIntent(MyApp.context().getString(R.string.twitter_url));
    }
}
