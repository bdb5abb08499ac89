// Stand-in for the host application's common library: requested image size (0 = native size).
package com.tencent.common.utils.bitmap;

public class QImageParams {
    public int mWidth;
    public int mHeight;
}
