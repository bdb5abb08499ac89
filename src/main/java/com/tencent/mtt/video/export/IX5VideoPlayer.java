/*
 * A third player kind with exactly IH5VideoPlayer's methods.
 */
package com.tencent.mtt.video.export;

public interface IX5VideoPlayer extends IH5VideoPlayer {
}
