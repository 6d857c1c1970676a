/*
 * Supplies the crop request every caller starts from: output capped at 2000 by 2000 pixels with a
 * free aspect ratio.
 */
package app.transfer;

import com.canhub.cropper.CropImage;

public class CropDefaults {

    public static CropImage.ActivityBuilder defaultCropOptions() {
        return CropImage.activity().setRequestedSize(2000, 2000).setFixAspectRatio(false);
    }
}
