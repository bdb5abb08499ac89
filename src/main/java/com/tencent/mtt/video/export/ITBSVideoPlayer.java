/*
 * A second player kind, identical in methods to IH5VideoPlayer.
 */
package com.tencent.mtt.video.export;

public interface ITBSVideoPlayer extends IH5VideoPlayer {
}
