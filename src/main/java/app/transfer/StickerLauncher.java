/*
 * Starts a ShareBuilder share of the given image URL, with type stickers, from the given activity.
 */
package app.transfer;

import android.app.Activity;

import sharing.ShareBuilder;

public class StickerLauncher {



    public static void openStickers(Activity activity, String imageUrl) {

        new ShareBuilder(activity, imageUrl)
                .setType("stickers")
                .start();
    }
}
