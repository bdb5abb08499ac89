/*
 * Destroys a preload web view and then nulls the owning controller's field, so a later
 * releaseWebView finds null and does not destroy it a second time.
 */
package com.tencent.mtt.video.internal.player.ui;

import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;

class DestroyWebViewTask implements Runnable
{
	final H5VideoProductOperationController.PreloadWebViewClient client;
	final IVideoWebViewProxy proxy;
	DestroyWebViewTask(H5VideoProductOperationController.PreloadWebViewClient client, IVideoWebViewProxy proxy){
		this.client=client;
		this.proxy=proxy;
	}

	@Override
	public void run() {
		this.proxy.destroy();
		this.client.owner.webViewProxy = null;
	}
}
