/*
 * Decides when a web-page dialog appears over an online video (after a pause, on a recommend
 * request or after a stop) and reports what the user does with it. onVideoStartShowing sends one
 * recommendation request. Its success callback enables actions and preloads the recommendation
 * page through the main-thread handler. Pause and stop dialogs are offered only after that preload
 * reaches the ready URL. currentAction tells the web view callbacks and the stat methods which
 * dialog is open. destory and onReset return all of this state to its start values.
 */
package com.tencent.mtt.video.internal.player.ui;

import MTT.PlayerRecomData;
import MTT.PlayerRecomDataReq;
import MTT.PlayerRecommDataRsp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.common.baseinfo.GUIDFactory;
import com.tencent.common.http.Apn;
import com.tencent.common.resources.TESResources;
import com.tencent.common.settings.PublicSettingManager;
import com.tencent.common.stat.TESStatManager;
import com.tencent.common.utils.IntentUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.TesQBInfoUtils;
import com.tencent.common.utils.UrlUtils;
import com.tencent.common.wup.IWUPRequestCallBack;
import com.tencent.common.wup.QBServiceProxy;
import com.tencent.common.wup.WUPRequest;
import com.tencent.common.wup.WUPResponse;
import com.tencent.common.wup.WUPTaskProxy;
import com.tencent.mtt.video.browser.export.player.IVideoWebViewClient;
import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;
import com.tencent.mtt.video.browser.export.player.ui.VideoMediaAbilityControllerBase;
import com.tencent.mtt.video.internal.device.DeviceFeatures;
import com.tencent.mtt.video.internal.device.PackageHelper;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.player.ui.floatelement.ProductOpDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class H5VideoProductOperationController extends VideoMediaAbilityControllerBase
  implements View.OnClickListener, IWUPRequestCallBack, IVideoWebViewClient
{
	/**
	 * Counts pause dialogs offered since the last resetState and is compared against
	 * pauseShowLimit.
	 */
	private int pauseCount = 0;
	/**
	 * Prefix to which the URL-encoded JSON parameters are appended. It is replaced by the server's
	 * value when that value is non-empty, and resetState restores the default.
	 */
	private String recommUrl = "http://v.html5.qq.com/#p=preco&param=";
	/**
	 * Makes onVideoStartShowing send the recommendation request only once until resetState clears
	 * it.
	 */
	private boolean videoStartShown = false;
	ProductOpDialog productDialog;
	/**
	 * Web view used only for the preload. It is package-visible so that DestroyWebViewTask can
	 * null it.
	 */
	IVideoWebViewProxy webViewProxy = null;
	private String extraParam = "";

	/**
	 * Set when the recommend action paused a playing video, so that dismissing the recommend
	 * dialog in fullscreen resumes playback.
	 */
	private boolean resumeAfterRecomm = false;

	/**
	 * The three enable flags and the pause limit are only set from the server response in
	 * onWUPTaskSuccess.
	 */
	private boolean pauseEnabled = false;
	private int pauseShowLimit = 0;
	private boolean recommEnabled = false;
	private boolean stopEnabled = false;

	/**
	 * Set by PreloadWebViewClient when the preload page reaches the ready URL. Pause and stop
	 * dialogs require it.
	 */
	boolean preloadStarted = false;
	// 1: pause dialog, 2: recommend dialog, 3: stop dialog
	int currentAction = 0;

	/**
	 * Set when the dialog's page asks to navigate anywhere. Recommend stats are recorded only
	 * after this is set.
	 */
	private boolean recommPageLoaded = false;

	Thread thread = null;

	/**
	 * Bound to the main looper, so preloading and the delayed stop dialog run on the UI thread
	 * whatever thread the network callback uses.
	 */
	private Handler handler = new ProductOperationHandler(this, Looper.getMainLooper());

	public H5VideoProductOperationController(Context context, H5VideoMediaController mediaController)
	{
		super(context, mediaController);
	}

	/**
	 * Only dismisses the dialog. The enable flags and counters are kept.
	 */
	void resetOperation()
	{
		cancel();
	}

	// The page of an open dialog was made for the old title.
	void onTitleChanged(String title, String videoUrl)
	{
		LogUtils.d("H5VideoProductOperationController", "onTitleChanged " + title + " " + videoUrl);
		cancel();
	}

	// The player left its error state: start clean.
	void onRetry()
	{
		cancel();
	}

	void onOrientationChanged(int orientation)
	{
		if (this.productDialog != null)
			this.productDialog.relayout();
	}

	/**
	 * The pause dialog is built but not shown here; shouldOverrideUrlLoading shows it when its
	 * page reports ready. pauseCount rises whenever the gate passes, so with a limit of 2 a third
	 * pause offers nothing.
	 */
	void onPlayerPaused(String webUrl, String videoUrl) {

		LogUtils.d("H5VideoProductOperationController", "onPausedAction ");
		if (!this.mMediaController.isLocalVideo()) {
			if ((this.pauseEnabled) && (this.pauseCount < this.pauseShowLimit) && (this.preloadStarted)) {
				showProductOpDialog(webUrl, videoUrl, "PLAYER_PAUSE");
				this.pauseCount += 1;
				this.currentAction = 1;
			}
		}
	}

	void onPlayerRecomm(String webUrl, String videoUrl) {

		LogUtils.d("H5VideoProductOperationController", "onRecommAction ");
		if ((!this.mMediaController.isLiveStreaming()) && (!this.mMediaController.isLocalVideo())) {
			if (!this.recommEnabled)
				return;
			// Without a network the user gets a toast and playback is not paused.
			if (!Apn.isNetworkAvailable())
			{
				this.mMediaController.makeText(TESResources.getString("video_no_recomm_becauseof_no_network"));
				return;
			}
			if (this.mMediaController.isPlaying()) {
				((H5VideoMediaController)this.mMediaController).dispatchPause(true);
				this.resumeAfterRecomm = true;
			}
			this.mMediaController.hidePanel();

			// This runs after resumeAfterRecomm is set, so an already showing dialog is dismissed
			// first. Dismissing clears the flag again.
			cancel();

			// A recommend dialog is shown at once by showProductOpDialog, unlike the pause and
			// stop dialogs.
			showProductOpDialog(webUrl, videoUrl, "PLAYER_RECOMM");
			this.currentAction = 2;

			if (((H5VideoMediaController) this.mMediaController).isSpecialHost())
				TESStatManager.getInstance().userBehaviorStatistics("ABNP4");
			else
				TESStatManager.getInstance().userBehaviorStatistics("ABHP4");
		}
	}

	void onPlayerStopped(String webUrl, String videoUrl) {

		LogUtils.d("H5VideoProductOperationController", "onStopAction ");

		if ((!this.mMediaController.isLiveStreaming()) && (!this.mMediaController.isLocalVideo())) {
			if (!this.stopEnabled)
				return;
			if (!this.preloadStarted)
				return;
			// The stop dialog is posted 500 ms later as message 2 with both URLs in a Bundle.
			// dismissProductDialog removes message 2, so a cancel inside that window drops it.
			Message msg = this.handler.obtainMessage(2);
			Bundle bundle = new Bundle();
			bundle.putString("video_url", videoUrl);
			bundle.putString("web_url", webUrl);
			msg.obj = bundle;
			this.handler.sendMessageDelayed(msg, 500);
			return;
		}
	}

	@Override
	public void request(Object arg0)
	{
	}

	/**
	 * Builds the dialog for an action and sets this controller as its web view client, so the page
	 * callbacks below drive it. The dialog is not rebuilt while one is showing.
	 */
	void showProductOpDialog(String webUrl, String videoUrl, String type) {

		long startMillis = System.currentTimeMillis();
		if ((this.productDialog != null) && (this.productDialog.isDialogShowing())) {
			return;
		}
		LogUtils.d("H5VideoProductOperationController", "showProductOpDialog passed video url " + videoUrl + " cur video url " + this.mMediaController.getVideoUrl());

		// A delayed stop message for an earlier video carries a different video URL and is dropped
		// here. An empty URL skips this check.
		if ((!TextUtils.isEmpty(videoUrl)) && (!videoUrl.equals(this.mMediaController.getVideoUrl()))) {

			LogUtils.d("H5VideoProductOperationController", "showProductOpDialog video url not same");
			return;
		}

		// This local proxy belongs to the dialog, while the field of the same name stays the
		// preload web view. If it is null, no dialog is built, but callers still set
		// currentAction.
		IVideoWebViewProxy webViewProxy = ((H5VideoMediaController)this.mMediaController).getWebViewProxy();
		if (webViewProxy != null) {
			webViewProxy.setVideoWebViewClient(this);
			webViewProxy.addJavascriptInterface(new VideoProductOperationObject((H5VideoMediaController)this.mMediaController, this), "mttadrvideo");

			if (PublicSettingManager.getInstance(this.mContext).getVideoProductJsApi()) {
				webViewProxy.addJavascriptInterface(new VideoProductDownloadObject((H5VideoMediaController)this.mMediaController, this, webViewProxy, false),
						"mttadrvideodownload");
			}
			String recommUrl = buildRecommUrl(type, webUrl, false);
			this.productDialog = new ProductOpDialog(this.mMediaController, this, this.mMediaController.getActivityContext(), webViewProxy, type, recommUrl);

			this.productDialog.setClickListener(this);
			LogUtils.d("H5VideoProductOperationController", "load recomm url " + recommUrl);

			// Pause and stop dialogs wait for the ready URL in shouldOverrideUrlLoading.
			if (type == "PLAYER_RECOMM") {
				this.productDialog.showDialog();
			}
		}

		LogUtils.d("H5VideoProductOperationController", "showProductOpDialog use time" + (System.currentTimeMillis() - startMillis));
	}

	/**
	 * Returns the current prefix followed by URL-encoded JSON describing the player, page, type
	 * and playback position. showType is PRELOAD for the preload and SHOW otherwise. On any
	 * exception only the default prefix is returned, with no parameters.
	 */
	private String buildRecommUrl(String type, String webUrl, boolean preload) {

		JSONObject jobject = new JSONObject();
		String param = "error";
		try {
			// Assigned only so that param is no longer "error". The real value is built below from
			// recommUrl.
			param = "http://v.html5.qq.com/#p=preco&param=";
			jobject.put("qua", TesQBInfoUtils.getQUA2());
			jobject.put("guid", GUIDFactory.getInstance().getStrGuid());
			jobject.put("webUrl", webUrl);
			jobject.put("packageName", getProcessName());
			jobject.put("type", type);
			jobject.put("time", this.mMediaController.getCurrentPosition());
			jobject.put("title", this.mMediaController.getVideoTitle());
			jobject.put("showType", preload ? "PRELOAD" : "SHOW");

		} catch (JSONException e) {
			param = "error";
			e.printStackTrace();
		}

		if (!param.equals("error")) {
			try {
				param = this.recommUrl + URLEncoder.encode(jobject.toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				param = "error";
				e.printStackTrace();
			}
		}
		if (param.equals("error"))
		{
			param = "http://v.html5.qq.com/#p=preco&param=";
		}
		return param;
	}

	public void onPageStarted(String url, Bitmap bmp)
	{
		LogUtils.d("H5VideoProductOperationController", "onPageStarted url " + url);

		// Only the recommend dialog is visible while loading, so only it shows the spinner.
		if ((this.currentAction == 2) && (this.productDialog != null))
			this.productDialog.setLoadingVisibility(View.VISIBLE);
	}

	public boolean shouldOverrideUrlLoading(IVideoWebViewProxy webView, String schemaUrl)
	{
		boolean result = false;
		// Navigation is blocked once the dialog is gone.
		if (this.productDialog == null) {
			LogUtils.d("H5VideoProductOperationController", "shouldOverrideUrlLoading butDialogIsDissmiss" + schemaUrl);
			return true;
		}
		LogUtils.d("H5VideoProductOperationController", "out shouldOverrideUrlLoading url " + schemaUrl);
		LogUtils.d("H5VideoProductOperationController", "webview w " + webView.getView().getWidth() + " h " + webView.getView().getHeight());

		// Any navigation request counts as the page having loaded.
		this.recommPageLoaded = true;

		// The ready URL is a signal, not a page, so it is consumed (true). It shows a waiting
		// pause dialog (action 1) or stop dialog (action 3) and records the matching stat. For
		// recommend it is consumed without any other effect, and all other URLs load normally.
		if (isPrecoReadyUrl(schemaUrl)) {
			if ((this.currentAction == 1) || (this.currentAction == 3)) {

				this.productDialog.showDialog();
				if (this.currentAction == 1) {
					if (((H5VideoMediaController) this.mMediaController).isSpecialHost())
						TESStatManager.getInstance().userBehaviorStatistics("ABNP1");
					else
						TESStatManager.getInstance().userBehaviorStatistics("ABHP1");
				}
				else if (this.currentAction == 3) {
					if (((H5VideoMediaController) this.mMediaController).isSpecialHost())
						TESStatManager.getInstance().userBehaviorStatistics("ABNP7");
					else {
						TESStatManager.getInstance().userBehaviorStatistics("ABHP7");
					}

				}

			}

			result = true;
		}
		return result;
	}

	/**
	 * True only when the scheme, host and path reported by UrlUtils are exactly the ready signal's
	 * parts.
	 */
	private boolean isPrecoReadyUrl(String url) {
		if ("mttvideo://".equals(UrlUtils.getSchema(url)))
		{
			if (("video".equals(UrlUtils.getHost(url))) && ("precoReady".equals(UrlUtils.getPath(url))))
			{
				return true;
			}
		}
		return false;
	}

	private String getProcessName() {
		return IntentUtils.getCurProcessName(this.mContext);
	}

	public void onPageFinished(String url)
	{
		LogUtils.d("H5VideoProductOperationController", "onPageFinished url " + url);

		if ((this.currentAction == 2) && (this.productDialog != null))
			this.productDialog.setLoadingVisibility(View.GONE);
	}

	/**
	 * Destroys only the preload web view. The null check makes repeated calls and calls after
	 * DestroyWebViewTask harmless.
	 */
	private void releaseWebView()
	{
		if (this.webViewProxy != null) {
			this.webViewProxy.destroy();
			this.webViewProxy = null;
		}
	}

	public void onReceivedError(int errorCode, String description, String failingUrl)
	{
		LogUtils.d("H5VideoProductOperationController", "onReceivedError url " + failingUrl);
		if (this.productDialog != null)
		{
			// A failing ready URL is ignored because it was only a signal. Any other failure swaps
			// the spinner for the error view.
			if (!(isPrecoReadyUrl(failingUrl))) {
				this.productDialog.setLoadingVisibility(View.GONE);
				this.productDialog.setErrorVisibility(View.VISIBLE);
			}

		}

		// Recorded on every error, even when no dialog exists.
		QBServiceProxy.getInstance(this.mContext).userBehaviorStatistics("ZZNV2");
	}

	@Override
	public void destory()
	{
		// The dialog is dismissed before resetState so that dismissal can still read
		// resumeAfterRecomm and resume playback. Pending messages 2 and 3 are then removed, so no
		// stale stop dialog or preload runs after the reset.
		releaseWebView();
		dismissProductDialog();
		resetState();
		removeStopMessages();
	}

	public boolean isRecommAvailable() {
		return (this.recommEnabled) && (!this.mMediaController.isLiveStreaming()) && (!this.mMediaController.isLocalVideo());
	}

	public void updateDialogVisibility(int visibility) {
		// Has an effect only in fullscreen.
		if ((this.productDialog != null) && (this.mMediaController.isFullscreen()))
			this.productDialog.setContentVisibility(visibility);
	}

	public void onWUPTaskSuccess(WUPRequest request, WUPResponse response)
	{
		// A null return code counts as success, and type 1 matches the type set in
		// requestPlayerRecomData.
		if ((request != null) && (response != null) && ((response.getReturnCode() == null) || (response.getReturnCode().intValue() == 0)) && (request.getType() == 1))
		{
			Object rspObject = response.get("rsp");

			PlayerRecommDataRsp rsp = null;
			if ((rspObject != null) && ((rspObject instanceof PlayerRecommDataRsp))) {
				rsp = (PlayerRecommDataRsp)rspObject;
			}

			if (rsp != null) {
				LogUtils.d("H5VideoProductOperationController", "onRecommedReceive");
				// Flags are only ever set to true here, never cleared. If several entries have
				// type 0, the last nShowTimes is the limit.
				ArrayList vPlayerRecomData = rsp.vPlayerRecomData;
				if (!(TextUtils.isEmpty(rsp.sVideoRecomUrl))) {
					this.recommUrl = rsp.sVideoRecomUrl;
				}if (vPlayerRecomData != null) {
					Iterator iterator = vPlayerRecomData.iterator();

					while (iterator.hasNext()) {
						PlayerRecomData recomData = (PlayerRecomData)iterator.next();
						if (recomData != null) {
							switch (recomData.ePlayerType) {
							case 0:
								this.pauseEnabled = true;
								this.pauseShowLimit = recomData.nShowTimes;
								LogUtils.d("H5VideoProductOperationController", "PlayerType._PLAYER_PAUSE" + recomData.nShowTimes);
								break;
							case 2:
								this.recommEnabled = true;
								LogUtils.d("H5VideoProductOperationController", "PlayerType._PLAYER_RECOMM" + recomData.nShowTimes);
								break;
							case 1:
								this.stopEnabled = true;
								LogUtils.d("H5VideoProductOperationController", "PlayerType._PLAYER_STOP" + recomData.nShowTimes);
							}

						}
					}
				}
				// Remove-then-send keeps at most one preload message pending. It is sent even when
				// the list is null, and preloadWebView then returns early because no flag is set.
				this.handler.removeMessages(3);
				this.handler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Leaves productDialog and webViewProxy untouched; destory releases those first.
	 */
	private void resetState() {
		this.pauseCount = 0;
		this.recommUrl = "http://v.html5.qq.com/#p=preco&param=";
		this.videoStartShown = false;

		this.resumeAfterRecomm = false;

		this.pauseEnabled = false;
		this.recommEnabled = false;
		this.stopEnabled = false;

		this.preloadStarted = false;
		this.currentAction = 0;

		this.pauseShowLimit = 0;
		this.recommPageLoaded = false;
	}

	private void removeStopMessages() {
		this.handler.removeMessages(2);
		this.handler.removeMessages(3);
	}

	/**
	 * A failed request changes no flag.
	 */
	public void onWUPTaskFail(WUPRequest arg0)
	{
	}

	public void dismissProductDialog()
	{
		// In fullscreen, playback resumes if the recommend action paused it, and otherwise the
		// control panel comes back. Outside fullscreen neither happens.
		if ((this.productDialog != null) && (this.productDialog.isDialogShowing())) {
			if (this.mMediaController.isFullscreen()) {
				if ((this.resumeAfterRecomm) && ("PLAYER_RECOMM".equalsIgnoreCase(this.productDialog.getShowType())))
					this.mMediaController.dispatchPlay();
				else {
					this.mMediaController.showPanel();
				}
			}
			this.resumeAfterRecomm = false;
			this.productDialog.dismiss();
		}
		// Nulled and message 2 removed even when no dialog was showing, so a pending stop dialog
		// is dropped too.
		this.productDialog = null;
		this.handler.removeMessages(2);
	}

	public void onVideoStartShowing()
	{
		if (!this.videoStartShown) {
			this.videoStartShown = true;
			// Local videos never trigger the request.
			if (!(this.mMediaController.isLocalVideo())) {
				requestRecommOnStart();
			}
		}
	}

	public void onReset() {
		LogUtils.d("H5VideoProductOperationController", "onReset");
		destory();
	}

	private void requestRecommOnStart()
	{
		requestPlayerRecomData();
	}

	/**
	 * Returns early when no action is enabled, or when a preload is in progress or has finished.
	 * Storing the proxy in the field makes a second call return early. The page is loaded with
	 * type PLAYER_PAUSE and showType PRELOAD.
	 */
	final void preloadWebView()
	{
		if ((!this.pauseEnabled) && (!this.recommEnabled) && (!this.stopEnabled))
		{
			LogUtils.d("H5VideoProductOperationController", "preloadIsNotNeed");
			return;
		}
		if ((this.webViewProxy != null) || (this.preloadStarted)) {
			LogUtils.d("H5VideoProductOperationController", "preloadIsStartOrFinish" + this.preloadStarted);
			return;
		}
		this.webViewProxy = ((H5VideoMediaController)this.mMediaController).getWebViewProxy();
		final IVideoWebViewProxy proxy = this.webViewProxy;
		if (proxy != null) {
			proxy.setVideoWebViewClient(new PreloadWebViewClient(this));

			if (PublicSettingManager.getInstance(this.mContext).getVideoProductJsApi())
				proxy.addJavascriptInterface(new VideoProductDownloadObject((H5VideoMediaController)this.mMediaController, this, proxy, true), "mttadrvideodownload");
			proxy.loadUrl(buildRecommUrl("PLAYER_PAUSE", this.mMediaController.getWebUrl(), true));
		}
	}

	private void requestPlayerRecomData()
	{
		PlayerRecomDataReq req = new PlayerRecomDataReq();
		req.lTotalTime = this.mMediaController.getDuration();
		req.lVideoId = ((H5VideoMediaController)this.mMediaController).getVideoId();
		req.sTitle = this.mMediaController.getVideoTitle();
		req.sWebUrl = this.mMediaController.getWebUrl();
		req.sPackageName = getProcessName();
		WUPRequest request = new WUPRequest("videorecom", "getPlayerRecomData");
		request.setEmergencyTag(true);
		request.setRequestCallBack(this);
		// Type 1 is the value onWUPTaskSuccess checks for.
		request.setType((byte) 1);
		request.put("req", req);
		WUPTaskProxy.send(request);
	}

	@Override
	public void onClick(View view) {
		// View 12 closes the dialog and records a stat chosen by action and host kind. View 11
		// opens the site's home page, which openUrl leaves out of the stats.
		if (view.getId() == 12) {
			cancel();
			if (((H5VideoMediaController)this.mMediaController).isSpecialHost()) {
				if ((this.currentAction == 2) && (this.recommPageLoaded)) {
					QBServiceProxy.getInstance(this.mContext).userBehaviorStatistics("ABNP6");
				} else {
					if (this.currentAction == 1) {
						QBServiceProxy.getInstance(this.mContext).userBehaviorStatistics("ABNP2");
						return;
					}
					if (this.currentAction == 3)
						QBServiceProxy.getInstance(this.mContext).userBehaviorStatistics("ABNP8");
				}
			}
			else if ((this.currentAction == 2) && (this.recommPageLoaded)) {
				QBServiceProxy.getInstance(this.mContext).userBehaviorStatistics("ABHP6");
			} else {
				if (this.currentAction == 1) {
					QBServiceProxy.getInstance(this.mContext).userBehaviorStatistics("ABHP2");
					return;
				}
				if (this.currentAction == 3)
					QBServiceProxy.getInstance(this.mContext).userBehaviorStatistics("ABHP8");
			}
		}
		else if (view.getId() == 11)
			openUrl("http://v.html5.qq.com", 0, null);
	}

	public void openUrl(String url, int openType, Bundle extras)
	{
		if (this.mContext == null) {
			return;
		}
		// http and https URLs either go to an external browser package (special host, package
		// installed, setting on, openType 0) or replace the player URL. Otherwise the video host
		// opens them and playback exits. After destory has reset currentAction to 0, that last
		// path records no stat.
		if ((UrlUtils.isHttpUrl(url)) || (UrlUtils.isHttpsUrl(url)))
		{
			if (((H5VideoMediaController)this.mMediaController).isSpecialHost()) {
				if ((PackageHelper.getPackageInfo("com.tencent.mtt", this.mContext, PackageManager.GET_META_DATA) != null) && (this.mContext != null) && (PublicSettingManager.getInstance(this.mContext).getVideoProductOpenQb()) && (openType ==
				0))
					IntentUtils.openUrlInQQBrowser(this.mContext, url, "videoProduct", extras);
				else
					((H5VideoMediaController)this.mMediaController).setPlayerUrl(url);
			}
			else {
				VideoManager.getInstance().getVideoHost().openUrl(url, false);
				this.mMediaController.doExitPlay(false);
				destory();
			}
		} else {
			// Any other scheme is parsed as an intent URI and started. A parse or start failure is
			// only logged.
			try {
				// Strip explicit component and selector so the URI cannot target a specific component
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.setComponent(null);
				if (DeviceFeatures.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					intent.setSelector(null);
				this.mContext.startActivity(intent);
			} catch (Throwable t) {
				Log.w("H5VideoProductOperationController", "Bad URI " + url + ": " + t.getMessage());
			}

		}

		if (!("http://v.html5.qq.com".equalsIgnoreCase(url)))
			reportBehaviorStats();
	}

	public void reportBehaviorStats()
	{
		// The stat code depends on host kind and action. Recommend counts only after its page
		// loaded, and action 0 records nothing.
		if (((H5VideoMediaController)this.mMediaController).isSpecialHost()) {
			if ((this.currentAction == 2) && (this.recommPageLoaded))
				TESStatManager.getInstance().userBehaviorStatistics("ABNP5");
			else if (this.currentAction == 1) {
				TESStatManager.getInstance().userBehaviorStatistics("ABNP3");
			} else {
				if (this.currentAction == 3)
					TESStatManager.getInstance().userBehaviorStatistics("ABNP9");
			}
		}
		else if ((this.currentAction == 2) && (this.recommPageLoaded))
			TESStatManager.getInstance().userBehaviorStatistics("ABHP5");
		else if (this.currentAction == 1) {
			TESStatManager.getInstance().userBehaviorStatistics("ABHP3");
		} else {
			if (this.currentAction == 3)
				TESStatManager.getInstance().userBehaviorStatistics("ABHP9");
		}
	}

	@Override
	public void cancel()
	{
		dismissProductDialog();
	}

	public String getRecommUrl() {
		return this.recommUrl;
	}

	/**
	 * Client for the preload web view. It reacts only to the ready URL. Page errors are ignored,
	 * so a failed preload leaves preloadStarted false and pause and stop dialogs are never
	 * offered.
	 */
	class PreloadWebViewClient implements IVideoWebViewClient
	{
		H5VideoProductOperationController owner;

		public PreloadWebViewClient(H5VideoProductOperationController controller)
		{
			this.owner = controller;
		}

		public void onPageStarted(String url, Bitmap bmp)
		{
			LogUtils.d("H5VideoProductOperationController", "pre onPageStarted url " + url);
		}

		public boolean shouldOverrideUrlLoading(final IVideoWebViewProxy webView, String schemaUrl)
		{
			boolean result = false;
			LogUtils.d("H5VideoProductOperationController", "pre shouldOverrideUrlLoading url " + schemaUrl);
			if (H5VideoProductOperationController.this.isPrecoReadyUrl(schemaUrl)) {
				LogUtils.d("H5VideoProductOperationController", "pre shouldOverrideUrlLoading url 2 " + schemaUrl);
				// The web view is destroyed 500 ms later on the main handler, not inside this
				// callback.
				H5VideoProductOperationController.this.handler.postDelayed(new DestroyWebViewTask(this,webView), 500L);

				this.owner.preloadStarted = true;

				result = true;
			}

			return result;
		}

		public void onReceivedError(int errorCode, String description, String failingUrl)
		{
		}

		public void onPageFinished(String url)
		{
			LogUtils.d("H5VideoProductOperationController", "pre onPageFinished url " + url);
		}
	}
}
