/*
 * Wraps an IMediaPlayer for an HTML5 video and reports its events to an IH5VideoProxy. Callers set
 * a URI, which also builds cookie, privacy and user-agent headers, then call initPlayer to create
 * the player once, then prepareAndDisplay. prepareAndDisplay binds output and then sets the data
 * source and prepares asynchronously. In inline (hardware-accelerated) mode, output goes to a
 * Surface over a GL SurfaceTexture that this class creates, detaches, re-attaches and releases
 * together with its one texture name. Otherwise output goes to the VideoView's SurfaceHolder.
 * Player callbacks update currentState, the VideoView and the proxy.
 */
package com.tencent.mtt.video.internal.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.media.MediaPlayerFactory;
import com.tencent.mtt.video.internal.media.MediaPlayerImpl;
import com.tencent.mtt.video.internal.media.WonderPlayer;
import com.tencent.mtt.video.internal.player.ui.VideoView;
import com.tencent.mtt.video.internal.device.DeviceFeatures;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class H5VideoPlayerBase implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnVideoStartShowingListener
{
  /**
   * Only the application context is kept; it is what MediaPlayerFactory.createPlayer receives.
   */
  private Context appContext;
  /**
   * One-element array with the GL texture name, or null when none exists; genTextures fills it and
   * deleteTextures clears it.
   */
  protected int[] textureIds;
  /**
   * Held as Object and cast to SurfaceTexture wherever it is used.
   */
  protected Object surfaceTexture;
  /**
   * Together with videoHeight, used as the default buffer size when a SurfaceTexture is created.
   */
  protected int videoWidth;
  protected int videoHeight;
  public IH5VideoProxy proxy;
  IMediaPlayer.PlayerType playerType = IMediaPlayer.PlayerType.WONDER_PLAYER;
  boolean privateBrowsing = false;
  /**
   * Set once a Surface or SurfaceHolder has been given to the player; in inline mode it stops
   * decideDisplayMode from making a second Surface.
   */
  public boolean displayBound = false;
  public String webUrl = "";
  protected Uri uri;
  protected Map<String, String> requestHeaders;
  protected String userAgent;
  protected QBZipPluginSessionManager.DecodeType decodeType;
  protected VideoView videoView;
  /**
   * -1 until a player exists; initPlayer sets 0, setDataSourceAndPrepare sets 1, onPrepared sets
   * 2.
   */
  protected int currentState = -1;
  protected Timer timer = null;
  protected boolean hardwareAccelerated;
  protected IMediaPlayer player = null;
  /**
   * True while surfaceTexture is bound to the GL context; it gates both detaching and
   * re-attaching.
   */
  protected boolean textureAttached = false;

  /**
   * Only the application context is kept, with the proxy that the callbacks tell.
   */
  public H5VideoPlayerBase(Context context, IH5VideoProxy videoProxy)
  {
    this.appContext = context.getApplicationContext();
    this.proxy = videoProxy;
  }

  public void setVideoUri(String videoUri)
  {
    LogUtils.d("H5VideoPlayer", "H5VideoIsolateView::setVideoURI()");
    if (videoUri != null)
    {
      this.uri = Uri.parse(videoUri);
      // Headers are built here, once per URI, so a later change of privateBrowsing does not reach
      // them until the URI is set again.
      this.requestHeaders = buildRequestHeaders(videoUri);
    }
  }

  /**
   * A Cookie header is added only when the host returns one. Private browsing adds two flag
   * headers. The user agent is fetched from the host once, cached in userAgent and reused for
   * later URLs. Example: not private and no cookie gives a map holding only user-agent.
   */
  protected Map<String, String> buildRequestHeaders(String url)
  {
    Map<String, String> headers = new HashMap<String, String>();
    String cookie = VideoManager.getInstance().getVideoHost().getCookie(url, privateBrowsing);
    if (cookie != null)
      headers.put("Cookie", cookie);
    if (this.privateBrowsing)
    {
      headers.put("x-hide-urls-from-log", "true");
      headers.put("private-browsing-enabled", "true");
    }
    if (this.userAgent == null)
      this.userAgent = VideoManager.getInstance().getVideoHost().getUa();
    headers.put("user-agent", this.userAgent);
    return headers;
  }

  public boolean hasWonderPlayer()
  {
    return getWonderPlayer(this.player) != null;
  }

  /**
   * Returns a WonderPlayer only when the player is a MediaPlayerImpl whose inner player is one;
   * any other player, including null, gives null.
   */
  public static WonderPlayer getWonderPlayer(IMediaPlayer player)
  {
    WonderPlayer ret = null;
    if (MediaPlayerImpl.class.isInstance(player))
    {
      IMediaPlayer inner = MediaPlayerImpl.class.cast(player).getPlayer();
      if (inner instanceof WonderPlayer)
        ret = WonderPlayer.class.cast(inner);
    }
    return ret;
  }

  /**
   * Repeat calls keep the existing player and only cancel the timer. False is returned only when
   * the factory gives null, and then currentState stays as it was.
   */
  public boolean initPlayer()
  {
    LogUtils.d("H5VideoPlayer", "H5VideoIsolateView::init()");
    if (player == null)
    {
      this.player = MediaPlayerFactory.createPlayer(this.appContext, decodeType, playerType, 0, 0, webUrl, this);
      if (player == null)
      {
        LogUtils.d("H5VideoPlayer", "H5VideoIsolateView::init():createPlayer error");
        return false;
      }
      WonderPlayer wp = getWonderPlayer(this.player);
      if (wp != null)
        wp.setVideoCacheDir(VideoManager.getInstance().getVideoHost().getVideoCacheDir());
      this.currentState = 0;
    }
    cancelTimer();
    return true;
  }

  public void onPrepared(IMediaPlayer player)
  {
    // The VideoView is resized before the proxy hears of the duration and size.
    this.currentState = 2;
    LogUtils.d("H5VideoPlayer", "onPrepared,width:" + player.getVideoWidth() + ",height:" + player.getVideoHeight() + ",duration:" + player.getDuration());
    if (this.videoView != null)
      this.videoView.setVideoSize(player.getVideoWidth(), player.getVideoHeight());
    this.proxy.onPrepared(player.getDuration(), player.getVideoWidth(), player.getVideoHeight());
  }

  public void onCompletion(IMediaPlayer player)
  {
    cancelTimer();
  }

  protected void cancelTimer()
  {
    if (this.timer != null)
    {
      // The reference is dropped after cancel, because a cancelled Timer cannot be scheduled
      // again.
      this.timer.purge();
      this.timer.cancel();
      this.timer = null;
    }
  }

  public boolean onError(IMediaPlayer player, int what, int extra)
  {
    // The proxy is told of every error, whatever the codes. decideDisplayMode also calls this with
    // codes 0, 0.
    this.proxy.onError();
    return false;
  }

  public boolean onInfo(IMediaPlayer player, int what, int extra)
  {
    return false;
  }

  public void onVideoStartShowing(IMediaPlayer player)
  {
    if (this.videoView != null)
      this.videoView.onVideoStart();
  }

  public void onSeekComplete(IMediaPlayer mp)
  {
    this.proxy.onSeekComplete(mp.getCurrentPosition());
  }

  /**
   * Detaching first lets the texture be deleted while the SurfaceTexture is still attached.
   * release runs only on SDK 14 and up, but the reference is dropped on every version.
   */
  public void releaseSurfaceTexture()
  {
    detachSurfaceTexture();
    if (this.surfaceTexture != null)
    {
      if (DeviceFeatures.getSdkVersion() >= 14)
        ((SurfaceTexture)this.surfaceTexture).release();
      this.surfaceTexture = null;
      this.textureAttached = false;
      LogUtils.d("H5VideoPlayer", "SufaceTextureXX,releaseSufaceTexture");
    }
  }

  public void detachSurfaceTexture()
  {
    // Does nothing unless attached. Below SDK 16, or if detachFromGLContext throws, the texture is
    // kept and textureAttached stays true.
    if (!this.textureAttached)
      return;
    boolean deleteFlag = false;
    if (this.surfaceTexture != null)
    {
      LogUtils.d("cleanupSurfaceTexture", "cleanupSurfaceTexture thread:" + Thread.currentThread());
      try
      {
        if (DeviceFeatures.getSdkVersion() >= 16)
        {
          LogUtils.d("H5VideoPlayer", "detachFromGLContext begin");
          SurfaceTexture.class.cast(this.surfaceTexture).detachFromGLContext();
          LogUtils.d("H5VideoPlayer", "detachFromGLContext end");
          deleteFlag = true;
        }
      }
      catch (Throwable th)
      {
      }
    }
    // Textures are only freed once the SurfaceTexture has left the GL context
    if (deleteFlag)
    {
      deleteTextures();
      this.textureAttached = false;
    }
  }

  public void deleteTextures()
  {
    if (this.textureIds != null)
    {
      GLES20.glDeleteTextures(1, this.textureIds, 0);
      // Nulling the array makes the next genTextures create a fresh name.
      this.textureIds = null;
    }
  }

  public void genTextures()
  {
    // A name is generated only when none exists, so repeated calls reuse it.
    if (this.textureIds == null)
    {
      this.textureIds = new int[1];
      GLES20.glGenTextures(1, this.textureIds, 0);
    }
  }

  /**
   * The first call creates a SurfaceTexture on the texture and marks it attached. After a detach,
   * a later call re-attaches it on SDK 16 and up. Both paths hand the texture to the proxy again.
   * When the texture is already attached, the existing one is returned and the proxy is not
   * notified.
   */
  public SurfaceTexture createSurfaceTexture()
  {
    genTextures();
    if (this.surfaceTexture == null)
    {
      this.surfaceTexture = new SurfaceTexture(this.textureIds[0]);
      // The default buffer size is set only above SDK 14.
      if (DeviceFeatures.getSdkVersion() > 14)
        SurfaceTexture.class.cast(this.surfaceTexture).setDefaultBufferSize(this.videoWidth, this.videoHeight);
      SurfaceTexture.class.cast(this.surfaceTexture).setOnFrameAvailableListener(new TextureFrameListener(this));
      this.textureAttached = true;
      attachSurfaceTextureToWebView();
      LogUtils.d("H5VideoPlayer", "SufaceTextureXX,createSufaceTexture ,name = " + this.textureIds[0]);
    }
    else if (!this.textureAttached)
    {
      try
      {
        if (DeviceFeatures.getSdkVersion() >= 16)
        {
          LogUtils.d("H5VideoPlayer", "attachToGLContext begin");
          SurfaceTexture.class.cast(this.surfaceTexture).attachToGLContext(this.textureIds[0]);
          LogUtils.d("H5VideoPlayer", "attachToGLContext end");
          this.textureAttached = true;
        }
      }
      catch (Exception e)
      {
      }
      // The proxy is notified even when attaching failed or the SDK is below 16.
      attachSurfaceTextureToWebView();
    }
    return (SurfaceTexture)surfaceTexture;
  }

  public void attachSurfaceTextureToWebView()
  {
    LogUtils.d("H5VideoPlayer", "attachSufaceTetureToWebView:" + this.surfaceTexture + ",mTextureNames[0]:" + this.textureIds[0]);
    this.proxy.onAttachSurfaceTexture((SurfaceTexture)this.surfaceTexture, this.textureIds[0], getDisplayView());
  }

  /**
   * The base class returns null, so the proxy gets no display view unless a subclass overrides
   * this.
   */
  View getDisplayView() {
    return null;
  }

  /**
   * In inline mode a Surface is created only while displayBound is false. Otherwise setDisplay
   * runs on every call that finds a player and a holder. Any exception is passed to onError with
   * codes 0, 0.
   */
  public void decideDisplayMode()
  {
    try
    {
      if (isInlineMode())
      {
        if ((this.player != null) && (!this.displayBound))
        {
          LogUtils.d("H5VideoPlayer", "decideDisplayMode,setSurface");
          this.player.setSurface(new Surface(createSurfaceTexture()));
          this.displayBound = true;
        }
      }
      else if ((this.videoView != null) && (this.videoView.getSurfaceHolder() != null) && (this.player != null))
      {
        this.player.setDisplay(this.videoView.getSurfaceHolder());
        this.displayBound = true;
      }
    }
    catch (Exception e)
    {
      onError(this.player, 0, 0);
    }
  }

  /**
   * A null type is ignored. Outside inline mode, videoView must be non-null here.
   */
  public void setDecodeType(QBZipPluginSessionManager.DecodeType dt, boolean isPrefer)
  {
    if (dt != null)
    {
      this.decodeType = dt;
      if (isInlineMode())
        onSurfaceCreated();
      else
        this.videoView.setDecodeType(dt, isPrefer);
    }
  }

  void onSurfaceCreated()
  {
  }

  public boolean isInlineMode()
  {
    return this.hardwareAccelerated;
  }

  public void prepareAndDisplay()
  {
    LogUtils.d("H5VideoPlayer", "H5VideoIsolateView::prepareDataAndDisplayMode()");
    // Output is bound before the listeners and the data source, so preparation starts with a
    // display in place.
    decideDisplayMode();
    if (this.player != null)
    {
      this.player.setOnCompletionListener(this);
      this.player.setOnPreparedListener(this);
      this.player.setOnErrorListener(this);
      this.player.setOnInfoListener(this);
      this.player.setOnSeekCompleteListener(this);
      setDataSourceAndPrepare();
    }
  }

  /**
   * The player must be non-null. A data-source failure is thrown on to the caller, before
   * prepareAsync.
   */
  public void setDataSourceAndPrepare()
  {
    // A missing or empty URI returns without preparing and leaves currentState unchanged.
    if ((this.uri == null) || (TextUtils.isEmpty(this.uri.toString())))
      return;
    try
    {
      this.player.setDataSource(VideoManager.getInstance().getApplicationContext(), this.uri, this.requestHeaders);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new IllegalStateException(e);
    }
    this.player.prepareAsync();
    // currentState becomes 1 only after prepareAsync has returned.
    this.currentState = 1;
  }
}
