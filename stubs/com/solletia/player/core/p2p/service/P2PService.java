// Stand-in for the P2P download SDK: the service the engine runs in; the stand-in engine needs no service work.
package com.solletia.player.core.p2p.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class P2PService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
