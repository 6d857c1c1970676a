package providers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.aghajari.emojiview.sticker.Sticker;
import com.aghajari.emojiview.sticker.StickerCategory;
import com.aghajari.emojiview.sticker.StickerLoader;
import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.transfer.FileGenerator;
import app.util.ZipExtensionsKt;
import com.two3four.R;

/**
 * The stickers the emoji keyboard offers: the sticker files kept in the app's sticker folder
 * (those that come with the app, sent and received), newest first, one page; each sticker's data
 * is its file path.
 */
public class StickerProvider implements com.aghajari.emojiview.sticker.StickerProvider {
    private final Context context;

    public StickerProvider(Context context) {
        // Only the application context is kept, so the provider never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public StickerCategory[] getCategories() {
        File folder = new File(FileGenerator.getFilesFolder(), FileGenerator.getFolderName(Message.TYPE_STICKER));
        // The app's own stickers are copied into the folder when missing, so a new install has some.
        folder.mkdirs();
        for (int id : new int[]{R.raw.sticker_red_circle, R.raw.sticker_green_square, R.raw.sticker_blue_triangle}) {
            // The file is named by the resource's entry name, so each built-in sticker is copied
            // once and found again on later calls.
            File file = new File(folder, context.getResources().getResourceEntryName(id) + ".png");
            if (!file.exists()) ZipExtensionsKt.copyStreamTo(context.getResources().openRawResource(id), file);
        }
        // listFiles returns null when the folder cannot be read, and then the page is empty.
        File[] files = folder.listFiles(File::isFile);
        List<Sticker> stickers = new ArrayList<>();
        if (files != null) {
            // Newest modified first. A copied built-in sticker dates from the time it was copied.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) stickers.add(new Sticker<>(file.getPath()));
        }
        Sticker[] page = stickers.toArray(new Sticker[0]);
        // A single category that holds every sticker, listed when this method is called.
        return new StickerCategory[]{(StickerCategory<String>) () -> page};
    }

    @Override
    public StickerLoader getLoader() {
        return (View view, Sticker sticker) -> {
            // Views other than ImageView are left untouched.
            if (view instanceof ImageView)
                Glide.with(context).load(new File((String) sticker.getData())).into((ImageView) view);
        };
    }
}
