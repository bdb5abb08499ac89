package com.tencent.mtt.video.internal.player.ui.controls;

/**
 * Holder of overlay values in public fields.
 */
public class OverlayParams
{
  public int mode = 0;
  public int maxValue = 1000;
  public int volume = 0;
  public int offset = 0;
  public int speed = 0;
  public int brightness = 0;
  public int ratioWidth = 1;
  public int ratioHeight = 1;
  public int level = 1;
  public int scaleFactor = 1;
  public int bufferMode = 1;
  public int zoom = 0;

  /**
   * Only keys 30, 35, 39, 40 and 41 are stored; any other key is ignored.
   */
  public void setParam(int paramInt1, int paramInt2)
  {
    switch (paramInt1)
    {
    case 30:
      this.volume = paramInt2;
      break;
    case 35:
      this.speed = paramInt2;
      break;
    case 39:
      this.ratioWidth = paramInt2;
      break;
    case 40:
      this.ratioHeight = paramInt2;
      break;
    case 41:
      this.level = paramInt2;
      break;
    default:
      break;
    }
  }
}
