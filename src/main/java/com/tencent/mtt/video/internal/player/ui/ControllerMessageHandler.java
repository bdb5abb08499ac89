/*
 * Turns messages posted to it into player UI updates: loading progress, the no-data tip, a status
 * tip with the panel, a panel refresh and a state-dependent UI state. It is built without a
 * looper, so it runs on the looper of the thread that creates it.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.os.Handler;
import android.os.Message;

import com.tencent.common.resources.TESResources;

class ControllerMessageHandler extends Handler
{
	final PlayerUiController controller;

	ControllerMessageHandler(PlayerUiController controller)
	{
		this.controller = controller;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 101:
			// The value is multiplied by ten and anything above 980 is raised to 1000. For
			// example, 98 gives 980 and stays, while 99 gives 990 and becomes 1000.
			int percent = ((Integer)msg.obj).intValue() * 10;
			if (percent > 980)
				percent = 1000;
			this.controller.setLoadingProgress(percent);
			break;
		case 100:
			if (this.controller.player.isQvodPlayer())
			{
				this.controller.mediaController.makeText(TESResources.getString("video_no_data_qvod_tips"));
			}
			else {
				if ((this.controller.player.isPaused()) || (this.controller.player.isCompleted()))
					break;
				this.controller.mediaController.makeText(TESResources.getString("video_no_data_tips"));
			}

			break;
		case 102:
			this.controller.showStatusTip(16, "", true);
			this.controller.mediaController.showPanel();
			break;
		case 103:
			this.controller.updatePanel();
			break;
		case 104:
			if (this.controller.player.getPlayerState() == 7)
				this.controller.setUiState(1);
			break;
		}
	}
}
