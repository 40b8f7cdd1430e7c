/*
 * Starts the transaction upload service whenever a connectivity broadcast does not report a lost
 * connection.
 */
package com.garbevia.bestring.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garbevia.bestring.services.TransactionUploadService;
import com.garbevia.bestring.utilities.Logger;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The default is false, so a broadcast without this extra counts as connected and still
		// starts the upload service; starting a service that is already running delivers another
		// start command rather than a second instance.
		final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (!noConnectivity) {
            Logger.debug("starting network from ConnectivityBroadcastReceiver");
            // Start the TransactionUploadService
            Intent startUploadService = new Intent(context, TransactionUploadService.class);
            context.startService(startUploadService);
        }
	}
}
