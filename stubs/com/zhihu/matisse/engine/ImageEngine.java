// Stands in for Matisse's ImageEngine (com.zhihu.android:matisse, JCenter only): the thumbnail
// loader the picker is given. The stand-in picker hands the choice to the system's content
// picker, which draws its own thumbnails, so nothing is called on it.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
