package app.transfer;

public class CropDefaults {

    /**
     * Fixed arguments 2000, 2000 and false apply to every caller.
     */
    public static com.canhub.cropper.d_2.b_2 defaultCropOptions() {
        return com.canhub.cropper.d_2.b().d(2000, 2000).c(false);
    }
}
