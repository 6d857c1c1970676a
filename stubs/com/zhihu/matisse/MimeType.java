// Stands in for Matisse's MimeType (com.zhihu.android:matisse, JCenter only): the media types the
// picker may offer, with their MIME strings.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * Matisse's own enum offers more types than these.
 */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/x-ms-bmp"),
    MP4("video/mp4"),
    THREEGPP("video/3gpp"),
    THREEGPP2("video/3gpp2");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    public static Set<MimeType> of(MimeType type, MimeType... rest) {
        return EnumSet.of(type, rest);
    }

    @Override
    public String toString() {
        return mimeTypeName;
    }
}
