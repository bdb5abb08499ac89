package com.tencent.mtt.video.internal.player.ui.controls;

/**
 * Button states of the controller; setParam sets one by its button's view id.
 */
public class OverlayParams
{
  public int smallWindowState = 0;
  public int playState = 1000;
  public int cacheState = 0;
  public int offset = 0;
  public int menuState = 0;
  public int seekState = 0;
  public int ratioWidth = 1;
  public int clarityState = 1;
  public int episodeState = 1;
  public int scaleFactor = 1;
  public int bufferMode = 1;
  public int rotateState = 0;

  /**
   * Only button ids 30, 35, 39, 40 and 41 are stored; any other id is ignored.
   */
  public void setParam(int buttonId, int state)
  {
    switch (buttonId)
    {
    case 30:
      this.cacheState = state;
      break;
    case 35:
      this.menuState = state;
      break;
    case 39:
      this.ratioWidth = state;
      break;
    case 40:
      this.clarityState = state;
      break;
    case 41:
      this.episodeState = state;
      break;
    default:
      break;
    }
  }
}
