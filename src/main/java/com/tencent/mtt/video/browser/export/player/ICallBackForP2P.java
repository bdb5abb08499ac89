/*
 * Reports a P2P event to the player side as an event id with a status code.
 */
package com.tencent.mtt.video.browser.export.player;

public interface ICallBackForP2P {
    void onP2PEvent(int eventId, int status);
}
