/*
 * Uploads queued transactions one at a time, each through the task's own execute with this service
 * as callback. A start runs the head task only if no task is running and a network is connected.
 * Success removes that task and runs the next one. Failure rotates the task to the tail, or stops
 * the service once every queued item has failed in a row. onDestroy sets an alarm five minutes out
 * while items remain, and onCreate cancels any such alarm once the service is up again.
 */
package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.transaction.TransactionUploadTask;
import com.garbevia.bestring.utilities.Logger;
import com.squareup.tape.TaskQueue;

import java.net.SocketTimeoutException;

import javax.inject.Inject;

public class TransactionUploadService extends Service implements TransactionUploadTask.Callback {
	@Inject TaskQueue<TransactionUploadTask> mQueue;

	/**
	 * True from the moment a task starts until its callback fires, so only one upload runs at a
	 * time.
	 */
	private boolean mRunning;
	// Failures since the last success; once every queued item has failed, the alarm retries later.
	private int mFailures;

	@Override
	public void onCreate() {
		super.onCreate();
		((BestRingApp) getApplication()).inject(this);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancelling matters because the service is already running again, so a pending restart
		// alarm would only start it a second time.
		alarmManager.cancel(getPendingIntent());
		Logger.debug("transaction service created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		executeNext();
		Logger.debug("transaction service started");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Logger.debug("transaction service destroyed");
		// The alarm is set only if items are left. That covers a stop from no network or repeated
		// failures, but not an empty queue.
		if (mQueue.size() > 0) {
			Logger.debug("creating alarm");
			long wakeUpTime = System.currentTimeMillis() + 5 * DateUtils.MINUTE_IN_MILLIS;
			((AlarmManager) (getSystemService(ALARM_SERVICE))).
				set(AlarmManager.RTC, wakeUpTime, getPendingIntent());
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onSuccess() {
		mRunning = false;
		mFailures = 0;
		// The head is still the task that just ran, because executeNext only peeks at it and
		// mRunning blocks other starts.
		mQueue.remove();
		executeNext();
	}

	@Override
	public void onFailure(Throwable error) {
		mRunning = false;
		// Timeouts are not reported, but they still count toward mFailures.
		if (!(error instanceof SocketTimeoutException)) {
			Logger.errorNotify(error);
		}
		// Once each item has failed in a row (a single item at once), moving on would only retry
		// them at once, so the service stops and the alarm retries later.
		if (mQueue.size() > ++mFailures) {
			// With 3 queued items, the first and second failures rotate the queue, since 3 > 1 and
			// 3 > 2. The third failure gives 3 > 3, which is false, so the service stops.
			moveTransactionToEndAndContinue();
		} else {
			stopSelf();
		}
	}

	private void executeNext() {
		// A start command that arrives mid-upload does nothing; the running task's callback
		// continues the chain.
		if (!mRunning) {
			// peek leaves the task queued, so it is removed only after a successful upload.
			TransactionUploadTask task = mQueue.peek();
			if (task != null && hasNetworkConnection()) {
				mRunning = true;
				task.execute(this);
			} else {
				stopSelf();
			}
		}
	}

	private void moveTransactionToEndAndContinue() {
		TransactionUploadTask task = mQueue.peek();
		mQueue.remove();
		// Moves the failed head to the tail while keeping the other items in order.
		mQueue.add(task);
		executeNext();
	}

	private boolean hasNetworkConnection() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return  (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
	}

	private PendingIntent getPendingIntent() {
		// The same request code and intent yield matching PendingIntents, so the cancel in
		// onCreate hits the alarm set in onDestroy.
		return PendingIntent.getService(this, 0, new Intent(this, TransactionUploadService.class), 0);
	}
}
