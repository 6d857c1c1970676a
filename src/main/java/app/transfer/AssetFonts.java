/*
 * Checks whether a file with exactly the given name is listed in the app's fonts asset folder, and
 * treats an unreadable listing as not available.
 */
package app.transfer;

import com.devlomi.fireapp.utils.MyApp;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class AssetFonts {

    public static boolean isFontAvailable(String fontname) {
        try {
            List arr = Arrays.asList(MyApp.context().getResources().getAssets().list("fonts"));

            if (arr.contains(fontname))
                return true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
