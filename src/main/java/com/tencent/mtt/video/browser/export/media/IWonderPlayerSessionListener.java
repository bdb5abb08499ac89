package com.tencent.mtt.video.browser.export.media;

import com.tencent.common.plugin.IQBZipPluginSessionListener;

/** The player plugin's session callbacks: the same set as the plugin session listener. */
public interface IWonderPlayerSessionListener extends IQBZipPluginSessionListener {
}
