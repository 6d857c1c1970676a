// Stand-in for the CanHub image cropper (not served): the crop screen's builder, holding the
// options that the app sets.
package com.canhub.cropper;

public final class CropImage {

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static final class ActivityBuilder {
        private int requestedWidth;
        private int requestedHeight;
        private boolean fixAspectRatio = true;

        /** The size the cropped picture is scaled down to, at most. */
        public ActivityBuilder setRequestedSize(int width, int height) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        /** Whether the crop window keeps its aspect ratio while it is resized. */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }
    }
}
