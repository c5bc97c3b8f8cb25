package com.belriza.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;

import com.belriza.api.ApiClient;

/**
 * Knows whether the Voxel server answered the last time it was asked. It asks again on
 * VoxelSDK.ACTION_CONNECTIVITY_CHANGED and whenever checkConnectivity() is called.
 */
public class ConnectionMonitor {

    /**
     * Volatile because a background task writes it and other threads read it. It stays false until
     * the first answer arrives.
     */
    private volatile boolean connectable = false;

    public void startMonitoring(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkConnectivity();
            }
        };
        IntentFilter filter = new IntentFilter(VoxelSDK.ACTION_CONNECTIVITY_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver can be registered with an export flag. This one takes no
            // broadcasts from other apps.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // The first check runs right away rather than waiting for a broadcast.
        checkConnectivity();
    }

    /**
     * Asks the server in the background; isConnectable() keeps the last answer meanwhile.
     */
    public void checkConnectivity() {
        // execute() runs tasks one at a time on the serial executor, so answers land in call
        // order.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ApiClient apiClient = VoxelSDK.getApiClient();
                // With no ApiClient, the server counts as unreachable.
                connectable = apiClient != null && apiClient.isReachable();
                return null;
            }
        }.execute();
    }

    public boolean isConnectable() {
        return connectable;
    }
}
