/*
 * Caches the WUP reply for the URL held in the request bundle. The reply is stored only when the
 * code is 0 and it is a String; otherwise an empty string is stored. Then the player's playability
 * check runs.
 */
package com.tencent.mtt.video.internal.player;

import android.os.Bundle;

import com.tencent.mtt.video.browser.export.data.VideoWupRequester;

class WupRequestCallback extends VideoWupRequester
{
  final UrlInfoRequester owner;

  WupRequestCallback(UrlInfoRequester requester)
  {
    this.owner = requester;
  }

  public void onWupReqCompleted(int resultCode)
  {
    String str = "";
    if ((resultCode == 0) && ((owner.requester.mRspObj instanceof String)))
      str = (String)owner.requester.mRspObj;
    String url = Bundle.class.cast(owner.requester.mReqObj).getString("web_url");
    owner.urlCache.put(url, str);
    owner.owner.checkPlayability();
  }
}
