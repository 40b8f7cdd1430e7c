/*
 * Builds the singletons for the Dagger graph that BestRingApp creates at startup. Providers feed
 * one another: OpenBestRingTabs gets the shared LoginInfo, and TransactionManager gets the shared
 * BestRingApi and the upload queue. The queue's listener connects that queue to the event Bus and
 * to TransactionUploadService. Dagger makes each @Singleton once per graph, so every injected
 * class sees the same objects.
 */
package com.garbevia.bestring.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.ClientMenuActivity;
import com.garbevia.bestring.activities.LastTransactionActivity;
import com.garbevia.bestring.activities.LoginActivity;
import com.garbevia.bestring.activities.PaymentActivity;
import com.garbevia.bestring.activities.PrinterSetupActivity;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.activities.RFIDLookupActivity;
import com.garbevia.bestring.activities.SettingsActivity;
import com.garbevia.bestring.activities.TabHomeActivity;
import com.garbevia.bestring.activities.TabPaymentActivity;
import com.garbevia.bestring.adapters.OpenBestRingTabsListItemAdapter;
import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.BarTab;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.services.CCDataUpdateService;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.services.TransactionUploadService;
import com.garbevia.bestring.transaction.QueueSizeEvent;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.transaction.TransactionUploadTask;
import com.squareup.otto.Bus;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.SerializedConverter;
import com.squareup.tape.TaskQueue;

import java.io.File;
import java.io.IOException;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import retrofit.RestAdapter;

/**
 * The app's singletons, shared by every class that calls BestRingApp.inject.
 */
@Module(injects = {LoginActivity.class, ClientMenuActivity.class, ProductMenuActivity.class, PaymentActivity.class,
		TabHomeActivity.class, TabPaymentActivity.class, LastTransactionActivity.class, SettingsActivity.class,
		PrinterSetupActivity.class, RFIDLookupActivity.class, CCDataUpdateService.class, DeclinedCardListService.class,
		RFIDTagListService.class, TransactionUploadService.class, BestRingTab.class, BarTab.class,
		OpenBestRingTabsListItemAdapter.class})
public class BestRingModule {

	// The queue file sits in the app's private files folder. Renaming it would leave any
	// transactions still queued in the old file unread.
	private static final String QUEUE_FILE_NAME = "transaction_queue";

	// This is the BestRingApp instance itself, so the singletons built from it are not tied to any
	// activity's lifetime.
	private final Context mContext;

	public BestRingModule(Context context) {
		mContext = context;
	}

	@Provides @Singleton LoginInfo provideLoginInfo() {
		return new LoginInfo();
	}

	@Provides @Singleton ClientProducts provideClientProducts() {
		return new ClientProducts();
	}

	// The constructor also registers the instance in OpenTabs, so OpenTabs.removeAll has no effect
	// until this provider has run for some injection.
	@Provides @Singleton OpenBestRingTabs provideOpenBestRingTabs(LoginInfo loginInfo) {
		return new OpenBestRingTabs(mContext, loginInfo);
	}

	@Provides @Singleton DeclinedCardList provideDeclinedCardList() {
		return new DeclinedCardList();
	}

	@Provides @Singleton Bus provideBus() {
		return new Bus();
	}

	// Retrofit appends each path in BestRingApi, such as "/cloudtab", to the server_url string.
	@Provides @Singleton BestRingApi provideBestRingApi() {
		return new RestAdapter.Builder().setEndpoint(mContext.getString(R.string.server_url)).build()
				.create(BestRingApi.class);
	}

	@Provides @Singleton TransactionManager provideTransactionManager(BestRingApi api,
			TaskQueue<TransactionUploadTask> queue) {
		// This is the same queue that provideTaskQueue returns, so every task the manager adds
		// goes through the listener below.
		return new TransactionManager(mContext, api, queue);
	}

	/**
	 * The persistent upload queue. Each change posts its new size on the bus (on the main thread, as
	 * otto requires), and each queued transaction starts the upload service.
	 */
	@Provides @Singleton TaskQueue<TransactionUploadTask> provideTaskQueue(final Bus bus) {
		FileObjectQueue<TransactionUploadTask> fileQueue;
		try {
			// FileObjectQueue opens the file, or creates it if missing, so queued uploads survive
			// restarts. SerializedConverter stores each task with Java serialization.
			fileQueue = new FileObjectQueue<TransactionUploadTask>(new File(mContext.getFilesDir(), QUEUE_FILE_NAME),
					new SerializedConverter<TransactionUploadTask>());
		} catch (IOException e) {
			// Rethrowing as unchecked makes the injection fail outright rather than leave the
			// manager without a queue.
			throw new RuntimeException("Unable to open the transaction queue", e);
		}
		TaskQueue<TransactionUploadTask> queue = new TaskQueue<TransactionUploadTask>(fileQueue);
		// Queue callbacks run on whichever thread changed the queue, so the bus posts are moved
		// onto this main-thread handler.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		queue.setListener(new ObjectQueue.Listener<TransactionUploadTask>() {
			@Override
			public void onAdd(final ObjectQueue<TransactionUploadTask> queue, TransactionUploadTask task) {
				// The size is read now and captured, so each event carries the size right after
				// its own change. For example, two quick adds post 1 and then 2, even if both
				// runnables run later.
				postSize(queue.size());
				// This is called on every add. If the service is already running, Android just
				// delivers another start to it.
				mContext.startService(new Intent(mContext, TransactionUploadService.class));
			}

			@Override
			public void onRemove(ObjectQueue<TransactionUploadTask> queue) {
				// A removal only reports the new size and never starts the service.
				postSize(queue.size());
			}

			private void postSize(final int size) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						bus.post(new QueueSizeEvent(size));
					}
				});
			}
		});
		return queue;
	}
}
