// Stands in for Matisse's GlideEngine (com.zhihu.android:matisse, JCenter only): the Glide-backed
// ImageEngine.
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
