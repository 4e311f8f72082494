package com.torvovik.totk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A bound service that hands out a plain {@link Binder} and does nothing else.
 */
public final class GameControlService extends Service {
    /**
     * One binder for the service's whole life, so every bind receives the same object.
     */
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
