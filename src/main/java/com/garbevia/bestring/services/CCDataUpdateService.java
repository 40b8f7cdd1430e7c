/*
 * Keeps a local card-info table in step with the server, paging through updates on a background
 * thread and then stopping itself. On creation the service gets its injected API and product
 * settings, derives the table name, and runs one update; success and error both end in stopSelf.
 * Each time it is destroyed with a table name set, it schedules its own restart two minutes later.
 * A saved per-table counter marks how far past updates have been applied, and it is advanced only
 * when the last page fetched comes back short.
 */
package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.CCInfoManager;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;

import javax.inject.Inject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CCDataUpdateService extends Service {

    private EncryptionUtilities eu;
	private String macAddress;
    private String tableName;
    private CCInfoManager infoManager;
    /**
     * Both injected fields stay null until the inject call at the top of onCreate, so that call
     * must come before anything that reads them.
     */
    @Inject BestRingApi mApi;
    @Inject ClientProducts mClientProducts;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((BestRingApp) getApplication()).inject(this);
        Logger.debug("CCDataUpdateService onCreate");

        eu = new EncryptionUtilities();
        infoManager = new CCInfoManager(this);
        // An empty name means there is nothing to sync, so the service logs the problem and stops
        // at once without fetching.
        tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());

        if (!TextUtils.isEmpty(tableName)) {
            updateCCData();
        } else {
            Logger.error(new IllegalStateException("tableName null from ClientProducts"));
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The fetch runs from onCreate, so a start command sent to an instance that is already
        // running does not begin a second update.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.debug("CCDataUpdateService onDestroy");

        // With a table name set, each destroy schedules a fresh start, for example destroyed at
        // time T, started again at T + 120000 ms, which is two minutes. The RTC type does not wake
        // a sleeping device.
        if (!TextUtils.isEmpty(mClientProducts.getTableName())) {
            Intent serviceRestarter = new Intent(CCDataUpdateService.this, CCDataUpdateService.class);
            // Request code 0 and no flags yield the same PendingIntent on every call, so setting
            // the alarm replaces any restart that is still pending instead of adding another.
            PendingIntent pendingRestarter = PendingIntent.getService(CCDataUpdateService.this, 0, serviceRestarter, 0);
            long time = System.currentTimeMillis();
            time += 120000;
            AlarmManager serviceRestartAlarm = (AlarmManager)getSystemService(ALARM_SERVICE);
            serviceRestartAlarm.set(AlarmManager.RTC, time, pendingRestarter);
        }
        super.onDestroy();
    }

    private void updateCCData() {
        // The fetch loop blocks on network and database calls, so it runs on the shared AsyncTask
        // pool; results are observed on the main thread, where stopSelf is called. An exception
        // thrown inside the loop reaches the error action below.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                Logger.debug("updating CC list");
                // The counter is read once and sent unchanged with every page; only pageNum moves
                // from page to page.
                int counter = GeneralUtilities.getLastUpdatedCCCounter(CCDataUpdateService.this, tableName);

                WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                macAddress = info.getMacAddress();
                int pageNum = 0;
                // Worked trace: pages of 15000, 15000 and 4200 rows give three requests with
                // pageNum 0, 1 and 2, and the loop ends once size drops to 4200.
                int pageSize = 15000;
                int size = pageSize;

                // keep fetching pages until one comes back smaller than the page size
                while (pageSize == size) {
                    Response theResponse = mApi.updateCCInfoList("UpdateCCData", tableName, counter,"YOUR_CC_UPDATE_KEY", pageNum, pageSize, macAddress);

                    if (theResponse.getBody() != null) {
                        String response = new String(((TypedByteArray) theResponse.getBody()).getBytes());
                        if (!TextUtils.isEmpty(response)) {
                            Logger.debug("CC INFO TABLET SERVLET DATA ENCRYPTED LENGTH:" + response.length());
                            Logger.debug("cc info response: " + response);

                            // "NO UPDATES" sets size to 0, which ends the loop and counts as a
                            // finished sync, so the counter is saved.
                            if (response.compareTo("NO UPDATES") != 0) {
                                response = eu.decrypt(response, 1);
                                size = infoManager.insertDataInLocalDB(response, tableName);
                                ++pageNum;
                                Logger.debug("CC INFO TABLET SERVLET DATA LENGTH:" + response.length());
                                Logger.debug("getCCInfo, size: " + size);
                                Logger.debug("getCCInfo, page: " + pageNum);
                            } else {
                                size = 0;
                                Logger.debug("getCCInfo, size: " + size);
                                Logger.debug("CC INFO TABLET SERVLET DATA :NO UPDATES");
                            }
                            continue;
                        }
                    }
                    // An empty answer ends the run with the counter unsaved, so the next run asks
                    // for the same page again.
                    break;
                }

                // The counter is saved only when the last page came back shorter than the page
                // size. A break on the very first request leaves size at 15000, so no save
                // happens.
                if (pageSize > size) {
                    GeneralUtilities.setLastUpdatedCCCounter(CCDataUpdateService.this, tableName);
                }
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // Stopping triggers onDestroy, which schedules the next run, so every update leads
                // to another one two minutes later.
                stopSelf();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.errorNotify(throwable);
                stopSelf();
            }
        });

    }
}
