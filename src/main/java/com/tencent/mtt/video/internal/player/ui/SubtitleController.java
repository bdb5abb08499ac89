/*
 * Shows subtitles for an H5VideoPlayer by polling the playback position on a background
 * HandlerThread and asking native code for the cue that covers it. The public methods
 * setDataSource, setPlay, setPause, seekReset and switchSubtitle only post messages through
 * sendMessage, so all subtitle state changes on that thread inside SubtitleHandler.
 * ON_SUBTITLE_TIME reposts itself to form the polling loop, and ON_SUBTITLE_HIDE restarts that
 * loop once a cue ends. Cue text reaches the screen through the player's setSubtitleText, while
 * showTextSubtitle, addSubtitleView and adjustSubtitleSize create, show, hide and size the
 * SubtitleTextView. setDataSource has to come first, because the other posting methods do nothing
 * until mSubFilesNum is positive.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;
import com.tencent.mtt.video.internal.player.ui.base.SubtitleTextView;

import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class SubtitleController
{

  /**
   * Handles every subtitle message on the looper it is given. Positions from the player are used
   * directly as message delays, so they are handled as milliseconds.
   */
  private class SubtitleHandler extends Handler
  {
    /**
     * Starts at -1, so on the first tick mPreTimeStamp is -1 and the backward-jump check cannot
     * fire.
     */
    int lastPosition;

    public SubtitleHandler(Looper looper)
    {
      super(looper);
      lastPosition = -1;
    }

    @Override
    public void handleMessage(Message msg)
    {
      // Used when the hundreds digit is 0: a result of 203 selects index 2 with 3 files, and a
      // result of 3 selects index 1.
      int defaultIndex = 1;
      switch (msg.what)
      {
        case ON_SUBTITLE_SOURCE:
          try {
            // On IOException, mSubFilesNum keeps its previous value, which is 0 before any load
            // succeeds, so the failure is then handled as "no subtitles".
            mSubFilesNum = setSubDataSource(msg.obj.toString());
          } catch (IOException e) {
            e.printStackTrace();
          } 
          if (mSubFilesNum > 0)
          {
            // the hundreds hold the initial subtitle index, the rest the number of subtitle files
            mCurSubtitleIdx = mSubFilesNum / 100;
            mCurSubtitleIdx = mCurSubtitleIdx > 0 ? mCurSubtitleIdx : defaultIndex;
            if (mPlayer != null) 
            {
              // The player gets the file count (the remainder below 100) and the selected index.
              mPlayer.setSubtitleState(mSubFilesNum % 100, mCurSubtitleIdx);
            }
            // Starts the polling loop.
            sendEmptyMessage(ON_SUBTITLE_TIME);
          }
          else
          {
            // A negative result means an unsupported format. A result of 0 means no subtitles, and
            // index -1 keeps ON_SUBTITLE_TIME from doing anything.
            if (mSubFilesNum < 0) 
            {
              if (mPlayer != null) {
                mPlayer.sendShowMessage(TESResources.getString("video_subtitle_format_not_support"));
              }
              
            } else {
              mCurSubtitleIdx = -1;
              if (mPlayer != null) 
              {
                mPlayer.setSubtitleState(0, mCurSubtitleIdx);
              }
            } 
          } 
          break;
        case ON_SUBTITLE_TIME:
          // With no player or no selected subtitle, the tick posts nothing, so the loop ends here.
          if ((mPlayer != null) && (mCurSubtitleIdx > 0)) 
          {
            // adjustSubtitleSize clears mNeedAdjustSize only once the view exists and the video
            // width is known, so every tick retries it until then.
            if (mNeedAdjustSize && (mPlayer.getVideoView() != null))
            {
              int width = VideoManager.getInstance().getWidth();
              LogUtils.d(TAG, "screenwidth" + width);
              // the subtitle view is sized on the main thread, which owns it
              new Handler(Looper.getMainLooper()).post(() -> adjustSubtitleSize(width));
            } 
            // The previous position is kept so that a jump backwards can be detected below.
            mPreTimeStamp = lastPosition;
            lastPosition = mPlayer.getCurrentPosition();
            // A position of zero or less means playback has not started, so the tick retries every
            // 200 ms.
            if (lastPosition <= 0) 
            {
              sendEmptyMessageDelayed(ON_SUBTITLE_TIME, 200L);
            }
            else
            {
              LogUtils.d(TAG, "currentTime:" + lastPosition + ", start:" + mOutArray[0] + ", end:" + mOutArray[1]);
              // A backward jump, for example from 50000 to 10000, clears the cached cue window and
              // the text. With a window of -1..-1 the position is past its end, so a fresh lookup
              // follows.
              if ((mPreTimeStamp > 0) && (mPreTimeStamp > lastPosition))
              {
                mOutArray[0] = -1;
                mOutArray[1] = -1;
                mPlayer.setSubtitleText("");
              } 
              // The frame rate is fetched on each tick until the player reports a positive value.
              // It is passed to the native lookup through mOutArray[0].
              if (mFrameRate <= 0) 
              {
                mFrameRate = mPlayer.getFrameRate();
              }
              // The cached cue covers mOutArray[0]..mOutArray[1], both ends included.
              // mCurSubNeedShow makes sure its text is set only once.
              if ((lastPosition >= mOutArray[0]) && (lastPosition <= mOutArray[1]))
              {
                if (mCurSubNeedShow)
                {
                  mCurSubNeedShow = false;
                  LogUtils.d(TAG, "need showSubtitle currentTime:" + lastPosition + ", start:" + mOutArray[0] + ", end:" + mOutArray[1]);
                  // mIsUnicode was set from the charset flag when this cue was looked up.
                  if (mIsUnicode)
                  {
                    mPlayer.setSubtitleText(EncodingUtils.getString(mSubtitleData, 0, mSutitleLen, "UTF-8"));
                  }
                  else
                  {
                    mPlayer.setSubtitleText(EncodingUtils.getString(mSubtitleData, 0, mSutitleLen, "GB2312"));
                  } 
                  if (mStatus == STATUS_PLAY)
                  {
                    // The hide is scheduled for the cue end: with end 12000 and position 10500 it
                    // fires after 1500 ms. When paused, nothing is scheduled and the loop stops
                    // until ON_SUBTITLE_PLAY.
                    sendEmptyMessageDelayed(ON_SUBTITLE_HIDE, mOutArray[1] - lastPosition);
                  } 
                }
                else
                {
                  // The cue is already on screen, so the loop keeps polling every 200 ms while
                  // playing.
                  if (mStatus == STATUS_PLAY)
                  {
                    mDelayTime = mOutArray[1] - lastPosition;
                    mDelayTime = mDelayTime > 200 ? mDelayTime : 200;
                    sendEmptyMessageDelayed(ON_SUBTITLE_TIME, 200L);
                  }
                } 
              }
              else if (lastPosition < mOutArray[0])
              {
                // Before the cached cue, the tick waits until its start, but at least 50 ms: with
                // start 8000 and position 7980 the gap of 20 becomes 50.
                if (mStatus == STATUS_PLAY)
                {
                  mDelayTime = mOutArray[0] - lastPosition;
                  mDelayTime = mDelayTime > 50 ? mDelayTime : 50;
                  sendEmptyMessageDelayed(ON_SUBTITLE_TIME, mDelayTime);
                } 
              }
              else
              {
                // The position is past the cached cue, so a new one is looked up. mOutArray[0]
                // carries the frame rate into the native call. Afterwards [0] and [1] are read as
                // the cue start and end, and [2] > 0 selects UTF-8 over GB2312.
                mCurSubNeedShow = true;
                mOutArray[0] = mFrameRate;
                // The result is the number of bytes written into mSubtitleData, capped by
                // SUBTITLE_MAX_LEN.
                mSutitleLen = getSubtitleByTime(mSubtitleData, SUBTITLE_MAX_LEN, lastPosition, true, mOutArray);
                if (mSutitleLen > 0)
                {
                  if (mOutArray[2] > 0)
                  {
                    mIsUnicode = true;
                    LogUtils.d(TAG, "mSubtitleData:" + EncodingUtils.getString(mSubtitleData, 0, mSutitleLen, "UTF-8"));
                  }
                  else
                  {
                    mIsUnicode = false;
                    LogUtils.d(TAG, "mSubtitleData:" + EncodingUtils.getString(mSubtitleData, 0, mSutitleLen, "GB2312"));
                  } 
                  // The cue found starts later, so its decoded text is posted as ON_SUBTITLE_DELAY
                  // at start minus position plus 50 ms: with start 15000 and position 14000 that
                  // is 1050 ms.
                  if (lastPosition < mOutArray[0])
                  {
                    Message message = obtainMessage(ON_SUBTITLE_DELAY, 0, 0);
                    if (mIsUnicode)
                    {
                      message.obj = EncodingUtils.getString(mSubtitleData, 0, mSutitleLen, "UTF-8");
                    }
                    else
                    {
                      message.obj = EncodingUtils.getString(mSubtitleData, 0, mSutitleLen, "GB2312");
                    } 
                    if (mStatus == STATUS_PLAY) 
                    {
                      sendMessageDelayed(message, mOutArray[0] - lastPosition + 50);
                    }
                  }
                  else
                  {
                    // The position already lies inside the cue found, so it is shown right away.
                    mCurSubNeedShow = false;
                    LogUtils.d(TAG, "showSubtitle currentTime:" + lastPosition + ", start:" + mOutArray[0] + ", end:" + mOutArray[1]);
                    if (mIsUnicode)
                    {
                      mPlayer.setSubtitleText(EncodingUtils.getString(mSubtitleData, 0, mSutitleLen, "UTF-8"));
                    }
                    else
                    {
                      mPlayer.setSubtitleText(EncodingUtils.getString(mSubtitleData, 0, mSutitleLen, "GB2312"));
                    } 
                    if (mStatus == STATUS_PLAY)
                    {
                      sendEmptyMessageDelayed(ON_SUBTITLE_HIDE, mOutArray[1] - lastPosition);
                    } 
                  }
                }
                else if ((mSutitleLen == 0) && 
                  (mStatus == STATUS_PLAY))
                {
                  // A length of 0 means there is no cue at this time, so the tick retries in 100
                  // ms. A negative length posts nothing, and polling stops.
                  sendEmptyMessageDelayed(ON_SUBTITLE_TIME, 100L);
                }
              } 
            } 
          } 
          break;
        case ON_SUBTITLE_PAUSE:
          // Pending ticks, delays and hides are dropped, so the loop halts until ON_SUBTITLE_PLAY
          // posts a new tick.
          mStatus = STATUS_PAUSE;
          if (mCurSubtitleIdx > 0)
          {
            removeShowSubtitleMsg();
          }
          break;
        case ON_SUBTITLE_RELEASE:
          // Once the looper quits, messages sent to this handler are no longer handled.
          releaseSubSource();
          mHandlerThread.quit();
          break;
        case ON_SUBTITLE_RESET:
          // Sent after a seek. Clearing the window forces a fresh lookup on the tick posted 200 ms
          // later.
          mOutArray[0] = -1;
          mOutArray[1] = -1;
          removeShowSubtitleMsg();
          if (mPlayer != null)
          {
            mPlayer.setSubtitleText("");
          } 
          if (mCurSubtitleIdx > 0)
          {
            sendEmptyMessageDelayed(ON_SUBTITLE_TIME, 200L);
          }
          break;
        case ON_SUBTITLE_DELAY:
          if (mPlayer != null) 
          {
            mCurSubNeedShow = false;
            LogUtils.d(TAG, "showSubtitle, start:" + mOutArray[0] + ", end:" + mOutArray[1]);
            mPlayer.setSubtitleText((String)msg.obj);
          } 
          // The text stays up for the cue length, end minus start.
          sendEmptyMessageDelayed(ON_SUBTITLE_HIDE, mOutArray[1] - mOutArray[0]);
          break;
        case ON_SUBTITLE_HIDE:
          if (mPlayer != null)
          {
            mPlayer.setSubtitleText("");
          } 
          if (mCurSubtitleIdx > 0)
          {
            sendEmptyMessage(ON_SUBTITLE_TIME);
          }
          break;
        case ON_SUBTITLE_SWITCH:
          // The new index comes from arg1. An index of 0 or less turns subtitles off and leaves no
          // loop running.
          mOutArray[0] = -1;
          mOutArray[1] = -1;
          removeShowSubtitleMsg();
          if (mPlayer != null) 
          {
            mPlayer.setSubtitleText("");
          }
          mCurSubtitleIdx = msg.arg1;
          if (mCurSubtitleIdx > 0)
          {
            // If switchSubSource returns a negative value, the unsupported-format message is shown
            // and polling does not restart.
            if (switchSubSource(mCurSubtitleIdx) < 0)
            {
              if (mPlayer != null) {
                mPlayer.sendShowMessage(TESResources.getString("video_subtitle_format_not_support"));
              }
            }
            else
            {
              sendEmptyMessage(ON_SUBTITLE_TIME);
            } 
          }
          break;
        case ON_SUBTITLE_PLAY:
          mStatus = STATUS_PLAY;
          if (mCurSubtitleIdx > 0) 
          {
            sendEmptyMessage(ON_SUBTITLE_TIME);
          }
          break;
      } 
    }
  }

  private static final String TAG = "SubtitleController";
  /**
   * Message codes for SubtitleHandler. sendMessage keeps at most one queued message of each code.
   */
  static final int ON_SUBTITLE_SOURCE = 1;
  static final int ON_SUBTITLE_TIME = 2;
  static final int ON_SUBTITLE_PAUSE = 3;
  static final int ON_SUBTITLE_RELEASE = 4;
  static final int ON_SUBTITLE_RESET = 5;
  static final int ON_SUBTITLE_DELAY = 6;
  static final int ON_SUBTITLE_HIDE = 7;
  static final int ON_SUBTITLE_SWITCH = 8;
  static final int ON_SUBTITLE_PLAY = 9;
  private Context mContext;
  private SubtitleTextView mSubtitleView;
  private SubtitleHandler mEventHandler = null;
  private HandlerThread mHandlerThread = null;
  /**
   * Maximum number of cue bytes asked from native code. The buffer allocated in the constructor is
   * one byte larger.
   */
  static final int SUBTITLE_MAX_LEN = 1000;
  byte[] mSubtitleData = null;
  int mSutitleLen = 0;
  int mSubFilesNum = 0;
  /**
   * Shared with the native lookup: [0] carries the frame rate in and the cue start out, [1] holds
   * the cue end and [2] the charset flag. The other slots are not read here.
   */
  int[] mOutArray = new int[5];
  private H5VideoPlayer mPlayer = null;
  /**
   * True after a new lookup until that cue's text is set, so the same text is not pushed again on
   * every tick.
   */
  boolean mCurSubNeedShow = true;
  boolean mIsUnicode = false;
  int mDelayTime = 50;
  int mCurSubtitleIdx = -1;
  /**
   * Follow-up ticks, hides and delayed shows are scheduled only while this is STATUS_PLAY.
   */
  int mStatus = STATUS_PLAY;
  static final int STATUS_PAUSE = 1;
  static final int STATUS_PLAY = 2;
  int mFrameRate = 0;
  int mPreTimeStamp = -1;
  boolean mNeedAdjustSize = true;

  private native int getSubtitleByTime(byte[] buffer, int maxLength, int time, boolean searchFlag, int[] outArray);

  private native void interruptScan();

  private native void releaseSubSource();

  private native int setSubDataSource(String path) throws IOException;

  private native int switchSubSource(int index);

  /**
   * The handler thread starts here and runs until ON_SUBTITLE_RELEASE quits it.
   */
  public SubtitleController(Context context, H5VideoPlayer player)
  {
    mContext = context;
    mHandlerThread = new HandlerThread("SubtitleController");
    mHandlerThread.start();
    mEventHandler = new SubtitleHandler(mHandlerThread.getLooper());
    mSubtitleData = new byte[1001];
    mPlayer = player;
    mOutArray[0] = -1;
    mOutArray[1] = -1;
    mIsUnicode = false;
    mFrameRate = 0;
  }

  public void showTextSubtitle(String content)
  {
    // Empty content, a player that disallows subtitles or a missing video view hides the view
    // instead of showing text.
    if ((mPlayer.canDisplaySubtitle) && (content.length() > 0) && (mPlayer.getVideoView() != null))
    {
      addSubtitleView();
      mSubtitleView.setText(content);
    }
    else
    {
      hideSubtitleView();
    } 
  }

  public void addSubtitleView()
  {
    // The view is built and attached at the bottom only once. Later calls just make it visible
    // again.
    if (mSubtitleView == null)
    {
      mSubtitleView = new SubtitleTextView(mContext);
      mSubtitleView.setId(54);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      lp.setMargins(0, 0, 0, TESResources.getDimensionPixelSize("video_dp_14"));
      lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
      mPlayer.addControlView(mSubtitleView, lp);
      if (mNeedAdjustSize && (mPlayer.getVideoView() != null)) 
      {
        int screenWidth = VideoManager.getInstance().getWidth();
        LogUtils.d(TAG, "screenwidth" + screenWidth);
        adjustSubtitleSize(screenWidth);
      } 
    }
    else
    {
      mSubtitleView.setVisibility(View.VISIBLE);
    } 
  }
  
  public void removeSubtitleView()
  {
    // Dropping the reference makes the next addSubtitleView build and attach a new view.
    if ((mSubtitleView != null) && (mSubtitleView.getParent() != null))
    {
      mPlayer.removeControlView(mSubtitleView);
      mSubtitleView  = null;
    } 
  }

  public void hideSubtitleView()
  {
    if (mSubtitleView != null)
    {
      mSubtitleView.setVisibility(View.INVISIBLE);
    } 
  }

  public TextView getSubtitleView()
  {
    return mSubtitleView;
  }

  /**
   * Picks a base size from the screen width (16, 18 or 20 sp), shrinks it to 4/5 in portrait, and
   * scales it by screenWidth/width, clamped to 10..20 sp. Padding is clamped to 5..40 and vertical
   * padding to 1..4. Callers pass the same VideoManager width, so the ratio is 1: width 720,
   * height 1280 gives 18*4/5=14.4 sp with paddings 25 and 3.
   */
  private void adjustSubtitleSize(int screenWidth)
  {
    if ((mSubtitleView != null) && (mPlayer.getVideoWidth() > 0))
    {
      // Sizing now runs once, until setAdjustSubtitleSizeFlag re-arms it.
      mNeedAdjustSize = false;
      int width = VideoManager.getInstance().getWidth();
      int height = VideoManager.getInstance().getHeight();
      float orignSize = 20.0F;
      if (width < 700)
      {
        orignSize = 16.0F;
      }
      else if (width < 1000)
      {
        orignSize = 18.0F;
      } 
      int defaultOrignPadding = 4;
      int defaultRightPadding = 40;
      if (width < height)
      {
        orignSize = 4.0F * orignSize / 5.0F;
        defaultOrignPadding = 3;
        defaultRightPadding = 25;
      } 
      float textSize = orignSize * screenWidth / width;
      textSize = textSize > 10.0F ? textSize : 10.0F;
      textSize = textSize > 20.0F ? 20.0F : textSize;
      int padding = defaultRightPadding * screenWidth / width;
      padding = padding > 5 ? padding : 5;
      padding = padding > 40 ? 40 : padding;
      int paddingVertical = defaultOrignPadding * screenWidth / width;
      paddingVertical = paddingVertical > 0 ? paddingVertical : 1;
      paddingVertical = paddingVertical > 4 ? 4 : paddingVertical;
      LogUtils.d(TAG, "adjustSubtitleSize:" + textSize + ", " + padding + ", " + paddingVertical);
      mSubtitleView.setPadding(padding, paddingVertical, padding, paddingVertical);
      mSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    } 
  }

  /**
   * Returns 0 right away. The real outcome arrives later on the handler thread, through
   * setSubtitleState or the unsupported-format message.
   */
  public int setDataSource(String path)
  {
    LogUtils.d(TAG, "setDataSource:" + path);
    sendMessage(ON_SUBTITLE_SOURCE, 0, path);
    return 0;
  }

  public void releaseNativeSubSource()
  {
    LogUtils.d(TAG, "releaseNativeSubSource");
    // interruptScan runs on the calling thread, ahead of the queued release.
    interruptScan();
    sendMessage(ON_SUBTITLE_RELEASE, 0, null);
  }

  private void sendMessage(int what, int arg1, Object obj)
  {
    if (mEventHandler != null)
    {
      // Any pending message with the same code is dropped first. If two switchSubtitle calls
      // arrive before the first is handled, only the last index is applied.
      mEventHandler.removeMessages(what);
      Message msg = mEventHandler.obtainMessage(what, arg1, 0);
      msg.obj = obj;
      mEventHandler.sendMessage(msg);
    } 
  }

  public void seekReset()
  {
    if (mSubFilesNum > 0)
    {
      LogUtils.d(TAG, "seekReset");
      sendMessage(ON_SUBTITLE_RESET, 0, null);
    } 
  }

  public void switchSubtitle(int index)
  {
    if (mSubFilesNum > 0)
    {
      LogUtils.d(TAG, "switchSubtitle");
      sendMessage(ON_SUBTITLE_SWITCH, index, null);
    } 
  }

  public void setPause()
  {
    if (mSubFilesNum > 0)
    {
      LogUtils.d(TAG, "setPause");
      sendMessage(ON_SUBTITLE_PAUSE, 0, null);
    } 
  }

  public void setPlay()
  {
    if (mSubFilesNum > 0)
    {
      LogUtils.d(TAG, "setPlay");
      sendMessage(ON_SUBTITLE_PLAY, 0, null);
    } 
  }

  private void removeShowSubtitleMsg()
  {
    if (mEventHandler != null)
    {
      // These three codes cover every scheduled display step: the tick, the delayed show and the
      // hide.
      mEventHandler.removeMessages(ON_SUBTITLE_DELAY);
      mEventHandler.removeMessages(ON_SUBTITLE_TIME);
      mEventHandler.removeMessages(ON_SUBTITLE_HIDE);
    } 
  }

  /**
   * The next tick, or the next new view, recomputes the size.
   */
  public void setAdjustSubtitleSizeFlag()
  {
    mNeedAdjustSize = true;
  }
}
