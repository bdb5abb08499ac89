/*
 * A player kind adding nothing to IH5VideoPlayer.
 */
package com.tencent.mtt.video.export;

public interface IMTTVideoPlayer extends IH5VideoPlayer {
}
