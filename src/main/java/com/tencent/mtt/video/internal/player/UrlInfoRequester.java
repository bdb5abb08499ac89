/*
 * Fetches information for a page URL through a WUP request and caches the reply per URL. request
 * skips empty or already cached URLs. WupRequestCallback stores the reply and asks the owning
 * H5VideoPlayer to check playability.
 */
package com.tencent.mtt.video.internal.player;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mtt.video.browser.export.data.VideoWupRequester;
import com.tencent.mtt.video.internal.wup.VideoWupManager;

import java.util.HashMap;

public class UrlInfoRequester
{
  VideoWupRequester requester;
  H5VideoPlayer owner = null;
  /**
   * Keyed by web URL. A failed request stores an empty string, so the URL counts as cached and is
   * not requested again.
   */
  HashMap<String, String> urlCache = new HashMap();

  public UrlInfoRequester(H5VideoPlayer player)
  {
    this.owner = player;
    this.requester = new WupRequestCallback(this);
  }

  public String getCachedInfo(String url) {
    return this.urlCache.get(url);
  }

  public void request(String url) {
    if ((!TextUtils.isEmpty(url)) && (!isCached(url)))
      sendRequest(url);
  }

  public boolean isCached(String url)
  {
    return this.urlCache.containsKey(url);
  }

  void sendRequest(String url)
  {
    if (!TextUtils.isEmpty(url))
    {
      Bundle bundle = new Bundle();
      bundle.putString("web_url", url);
      // One requester object is shared, so each send replaces its request bundle.
      this.requester.mReqObj = bundle;
      this.requester.mReqMethodType = 1;
      VideoWupManager.getInstance().sendRequest(this.requester);
    }
  }
}
