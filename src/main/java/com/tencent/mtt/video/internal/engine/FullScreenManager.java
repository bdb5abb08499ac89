/*
 * A process-wide singleton keeps the ids of players in full screen. The first one's activity has
 * its full-screen flag, requested orientation and brightness saved before FLAG_FULLSCREEN is set,
 * and the last exit puts them back. updateScreenMode stores each player's state apart, and it
 * becomes the orientation whenever that player enters or updates while full screen.
 */
package com.tencent.mtt.video.internal.engine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.mtt.video.export.PlayerEnv;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Puts the host activity in full screen while any player asks for it, with the orientation of the
 * player's state (2 landscape, 3 portrait, 4 free, 5 reverse landscape), and restores the
 * activity's flags, orientation and brightness when the last player leaves.
 */
public class FullScreenManager {
    private static final FullScreenManager instance = new FullScreenManager();
    /**
     * Ids in full screen; a set, so entering twice counts once.
     */
    private final HashSet<String> fullScreenPlayers = new HashSet<String>();
    /**
     * Last state per id, kept even outside full screen so a later enter can apply it.
     */
    private final HashMap<String, Integer> states = new HashMap<String, Integer>();
    /**
     * Owner of the saved settings; non-null from the first enter until the set empties.
     */
    private Activity activity;
    private boolean savedFullScreen;
    private int savedOrientation;
    private float savedBrightness;

    public static FullScreenManager getInstance() {
        return instance;
    }

    public static void setWindowBrightness(Window window, float brightness) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    public void enterFullScreen(String playerId, PlayerEnv env) {
        Context ctx = env.getContext();
        // Without an Activity no window can change, so the player is not counted either.
        if (!(ctx instanceof Activity))
            return;
        fullScreenPlayers.add(playerId);
        // Only the first entrant saves the originals; later ones, even from another activity, act
        // on this stored activity.
        if (activity == null) {
            activity = (Activity) ctx;
            Window window = activity.getWindow();
            savedFullScreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            savedOrientation = activity.getRequestedOrientation();
            savedBrightness = window.getAttributes().screenBrightness;
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        applyOrientation(playerId);
    }

    public void updateScreenMode(String playerId, int state, PlayerEnv env) {
        states.put(playerId, state);
        if (fullScreenPlayers.contains(playerId))
            applyOrientation(playerId);
    }

    public void exitFullScreen(String playerId, PlayerEnv env) {
        // remove is false for an unknown id, so repeated exits do nothing; restoring waits for the
        // last one.
        if (fullScreenPlayers.remove(playerId) && fullScreenPlayers.isEmpty() && activity != null) {
            Window window = activity.getWindow();
            // Only a window that lacked the flag before loses it.
            if (!savedFullScreen)
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(savedOrientation);
            setWindowBrightness(window, savedBrightness);
            activity = null;
        }
    }

    public void removePlayer(String playerId, PlayerEnv env) {
        states.remove(playerId);
        exitFullScreen(playerId, env);
    }

    private void applyOrientation(String playerId) {
        // null until updateScreenMode ran for the id; orientation then stays as it is.
        Integer state = states.get(playerId);
        if (activity == null || state == null)
            return;
        switch (state) {
        case 2:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        case 3:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 4:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            break;
        case 5:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            break;
        // Other states, e.g. 1, keep the current orientation.
        default:
            break;
        }
    }
}
