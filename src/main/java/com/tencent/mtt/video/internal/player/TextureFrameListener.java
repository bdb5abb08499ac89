/*
 * Forwards each frame-available event of a player's SurfaceTexture to that player's proxy.
 */
package com.tencent.mtt.video.internal.player;

import android.graphics.SurfaceTexture;

class TextureFrameListener implements SurfaceTexture.OnFrameAvailableListener
{
  final H5VideoPlayerBase owner;

  TextureFrameListener(H5VideoPlayerBase player)
  {
    this.owner = player;
  }

  public void onFrameAvailable(SurfaceTexture surfaceTexture)
  {
    owner.proxy.onFrameAvailable();
  }
}
