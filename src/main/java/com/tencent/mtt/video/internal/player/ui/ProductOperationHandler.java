/*
 * Runs the product-operation controller's delayed work on the looper it is given. Message 3 starts
 * the web view preload. Message 2 builds the stop dialog from the web and video URLs in its
 * Bundle.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ProductOperationHandler extends Handler
{
	final H5VideoProductOperationController controller;

	ProductOperationHandler(H5VideoProductOperationController controller, Looper looper)
	{
		super(looper);
		this.controller=controller;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what) {
		case 3:
			this.controller.preloadWebView();
			break;
		case 2:
			Bundle bundle = (Bundle)msg.obj;
			String webUrl = bundle.getString("web_url");
			String videoUrl = bundle.getString("video_url");
			this.controller.showProductOpDialog(webUrl, videoUrl, "PLAYER_STOP");
			// Set after the call on the same looper, so the page's ready callback, which arrives
			// later, finds action 3 and shows the dialog.
			this.controller.currentAction = 3;
			this.controller.mMediaController.hidePanel();
			break;
		}
	}
}
