/*
 * Refreshes the shared declined-card list from the server once each time the service is created,
 * then stops itself. It needs the product settings' table name: without one it logs the problem
 * and stops, and with one it requests the list, decrypts the response, parses out CardIdentifier
 * tag values, and replaces the shared list's contents with them. As in the card-info service, each
 * destroy with a table name set schedules a restart two minutes later, so the list is refreshed
 * repeatedly for as long as a table name exists.
 */
package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.CardIdentifier;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.inject.Inject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DeclinedCardListService extends Service {
    /**
     * The injected list is shared with the rest of the app; this service only empties it and adds
     * to it.
     */
    @Inject DeclinedCardList mDeclinedCardList;
    @Inject BestRingApi mApi;
    @Inject ClientProducts mClientProducts;

    @Override
    public void onCreate() {
        super.onCreate();
        ((BestRingApp) getApplication()).inject(this);
        // The injection must come first because getDeclinedCardList reads mClientProducts and mApi
        // straight away.
        getDeclinedCardList();
        Logger.debug("DeclinedCardListService onCreate");
    }

    @Override
    public void onDestroy() {
        Logger.debug("DeclinedCardListService onDestroy");

        // Restart schedule: destroyed at time T, started again at T + 120000 ms; a pending alarm
        // for the same PendingIntent is replaced, not duplicated.
        if (!TextUtils.isEmpty(mClientProducts.getTableName())) {
            Intent serviceRestarter = new Intent(DeclinedCardListService.this, DeclinedCardListService.class);
            PendingIntent pendingRestarter = PendingIntent.getService(DeclinedCardListService.this, 0, serviceRestarter, 0);
            long time = System.currentTimeMillis();
            time += 120000;
            AlarmManager serviceRestartAlarm = (AlarmManager)getSystemService(ALARM_SERVICE);
            serviceRestartAlarm.set(AlarmManager.RTC, time, pendingRestarter);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void getDeclinedCardList() {
        // Precondition: a table name must be set before the request, since it is the only argument
        // to the API call.
        if (TextUtils.isEmpty(mClientProducts.getTableName())) {
            Logger.errorNotify(new IllegalStateException("ClientProducts hasn't had table name set yet"));
            stopSelf();
        } else {
            // The request runs on the AsyncTask pool, but the callback is observed on the main
            // thread, so decryption and XML parsing run on the main thread.
            mApi.getDeclinedCardList(mClientProducts.getTableName())
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Response>() {
                        @Override
                        public void call(Response theResponse) {
                            // A null body or an empty string leaves the current list untouched;
                            // the service still stops.
                            if (theResponse.getBody() != null) {
                                String response = new String(((TypedByteArray) theResponse.getBody()).getBytes());

                                if (!TextUtils.isEmpty(response)) {
                                    Logger.debug("DECLINED CARD REQUEST SERVER RESPONSE MESSAGE :'" + response + "'");
                                    Logger.debug("DECLINED CARD REQUEST SERVER RESPONSE MESSAGE LENGTH :" + response.length());
                                    // The list is emptied before decrypting, so if the response
                                    // decodes to no CardIdentifier tags, the list ends up empty
                                    // rather than keeping the old entries.
                                    mDeclinedCardList.emptyDeclinedCardList();
                                    if (!TextUtils.isEmpty(response)) {
                                        EncryptionUtilities eu = new EncryptionUtilities();
                                        byte[] encryptedCardDataBytes = GeneralUtilities.stringToByteArray(response);

                                        byte[] rawCardData = eu.decrypt(encryptedCardDataBytes, 3);

                                        String rawCardDataString = "";
                                        try {
                                            // On an UnsupportedEncodingException the string stays
                                            // empty and the parser is given an empty document.
                                            rawCardDataString = new String(rawCardData, "UTF8");
                                        } catch (UnsupportedEncodingException ue) {
                                            Logger.errorNotify(ue);
                                        }

                                        XMLParser parser = XMLParser.getInstance();
                                        ArrayList<String> cids = parser.getTagValues("CardIdentifier", rawCardDataString, true);

                                        // Each tag value becomes one CardIdentifier and is added
                                        // in the order the parser returns them.
                                        if (cids != null) {
                                            for (String ci : cids) {
                                                CardIdentifier cid = new CardIdentifier(ci);
                                                mDeclinedCardList.addDeclinedCard(cid);
                                                Logger.debug("added declined card");
                                            }
                                        }
                                    }
                                }
                            }
                            // Every success path ends here, whether or not the list changed, and
                            // stopping leads to onDestroy and the next scheduled refresh.
                            stopSelf();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A failed request leaves the list as it was; stopping still schedules
                            // a retry through onDestroy.
                            Logger.errorNotify(throwable);
                            stopSelf();
                        }
                    });
        }
    }
}
