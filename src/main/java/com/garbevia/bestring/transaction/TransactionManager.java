/*
 * Routes each transaction either to a live server post or to a persistent upload queue, depending
 * on its type, real-time mode and network state. It also maps the server's text reply to a
 * TransactionResponse. processTransaction first records the transaction as the last one in
 * SharedPreferences. It then returns an Observable whose work runs on the AsyncTask thread pool
 * when subscribed. On a SocketTimeoutException the transaction is relabeled and queued as a
 * TransactionUploadTask. The constructor restores the last transaction from preferences, so
 * getLastTransaction has a value after a restart.
 */
package com.garbevia.bestring.transaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.squareup.tape.TaskQueue;

import java.net.SocketTimeoutException;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TransactionManager {

    private static final String SHARED_PREFS_NAME = "transactions";
    private static final String KEY_LAST_TRANSACTION = "lastTransaction";

    public enum TransactionType {
        TRANS_TYPE_VOID,
        TRANS_TYPE_AUTH_CAPTURE,
        TRANS_TYPE_CASH,
        TRANS_TYPE_RFID,
        TRANS_TYPE_DECLINED,
        TRANS_TYPE_EMAIL_ONLY
    }

    /**
     * String values carried by transactions; processTransaction compares getTransactionType
     * against TRANS_TYPE_CASH, and the timeout handler writes TRANS_TYPE_VOID.
     */
    public final static String TRANS_TYPE_AUTH_CAPTURE =	"AUTH_CAPTURE";
    public final static String TRANS_TYPE_CASH =			"CASH";
    public final static String TRANS_TYPE_RFID =			"RFID";
    public final static String TRANS_TYPE_VOID =			"VOID";
    public final static String TRANS_TYPE_AUTH_ONLY =		"AUTH_ONLY";
    public final static String TRANS_TYPE_DECLINED = 		"DECLINED_OR_ERROR";
    public final static String TRANS_TYPE_PRIOR_AUTH_CAPTURE ="PRIOR_AUTH_CAPTURE";
    public final static String TRANS_TYPE_EMAIL_ONLY = 		"TO_EMAIL";

    /**
     * The values processTransaction emits.
     */
    public enum TransactionResponse {
        RESPONSE_NO_INTERNET,
        RESPONSE_TRANS_PROCESSED,
        RESPONSE_TRANS_DECLINED,
        RESPONSE_TRANS_NOT_PROCESSED,
        RESPONSE_TRANS_ERROR,
        RESPONSE_NULL_CC_DATA,
        RESPONSE_TRANS_LOGGED_TABLET,
        RESPONSE_RFID_SERVER_DOWN,
        RESPONSE_APP_SERVER_DOWN,
        RESPONSE_INACTIVE_MERCHANT_ACCOUNT,
        RESPONSE_APP_SERVER_CONNECT_FAILED,
        RESPONSE_SERVER_TIMEOUT
    }

    /**
     * Lower-case fragments matched as substrings against the lowercased reply body in
     * getTransactionResponse.
     */
    protected final static String SERVER_RESPONSE_SERVLET_EXCEPTION = 			"servelet exception";
    protected final static String SERVER_RESPONSE_TRANSACTION_NOT_LOGGED =	"error: transaction not logged";
    protected final static String SERVER_RESPONSE_FGT_CONNECTIVITY_ERROR = 	"error in connectivity";
    protected final static String SERVER_RESPONSE_NOT_PROCESSED =			"not processed";
    protected final static String SERVER_RESPONSE_APPROVED = 				"approved";
    protected final static String SERVER_RESPONSE_DECLINED = 				"declined";
    protected final static String SERVER_RESPONSE_ERROR_PROCESSING_TRANSACTION = "error processing transaction";
    protected final static String SERVER_RESPONSE_INACTIVE_ACCOUNT = "inactive merchant account";
    /**
     * Same text as SERVER_RESPONSE_FGT_CONNECTIVITY_ERROR, so a body containing it always passes
     * the first test in getTransactionResponse too.
     */
    protected final static String SERVER_RESPONSE_ERROR_CONNECTIVITY = "error in connectivity";
    protected final static String SERVER_RESPONSE_UNEXPECTED_ERROR = "unexpected error occurred";

    /**
     * Set before processing starts, so it holds the most recent submitted transaction whatever its
     * outcome; null until one is cached or restored.
     */
    private BestRingTransaction mLastTransaction;
    private ConnectivityManager mConnectivityManager;
    private BestRingApi mApi;
    private SharedPreferences mPrefs;
    private TaskQueue<TransactionUploadTask> mQueue;

    public TransactionManager(Context ctx, BestRingApi api, TaskQueue<TransactionUploadTask> queue) {
        mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        mApi = api;
        mQueue = queue;
        mPrefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        inflateLastTransaction();
    }

    public Observable<TransactionResponse> processTransaction(final Context context, final BestRingTransaction transaction) {
        // Cached at call time, even if the returned Observable is never subscribed.
        cacheLastTransaction(transaction);

        return Observable.create(new Observable.OnSubscribe<TransactionResponse>() {
            @Override
            public void call(Subscriber<? super TransactionResponse> subscriber) {
                // Cash transactions are queued whatever the network state or real-time mode.
                if (TransactionManager.TRANS_TYPE_CASH.equals(transaction.getTransactionType())) {
                    mQueue.add(new TransactionUploadTask(context, transaction.getEncryptedXMLString()));
                    subscriber.onNext(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET);
                } else {
                    NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
                    boolean hasNetworkConnection;
                    // All three checks must pass; a null NetworkInfo means there is no active
                    // network.
                    if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                        hasNetworkConnection = true;
                    } else {
                        hasNetworkConnection = false;
                    }

                    // AUTO posts when online and otherwise queues; OFF always queues; ON posts
                    // when online and otherwise reports RESPONSE_NO_INTERNET without queuing.
                    switch(transaction.getRealTimeMode()) {
                        case AUTO:
                            if (hasNetworkConnection) {
                                // Blocks this worker thread until the post's first response; a
                                // failure is not caught here.
                                subscriber.onNext(getTransactionResponse(mApi.postTransaction(transaction.getEncryptedXMLString()).toBlocking().first()));
                            } else {
                                mQueue.add(new TransactionUploadTask(context, transaction.getEncryptedXMLString()));
                                subscriber.onNext(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET);
                            }
                            break;
                        case OFF:
                            mQueue.add(new TransactionUploadTask(context, transaction.getEncryptedXMLString()));
                            subscriber.onNext(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET);
                            break;
                        case ON:
                            if (hasNetworkConnection) {
                                subscriber.onNext(getTransactionResponse(mApi.postTransaction(transaction.getEncryptedXMLString()).toBlocking().first()));
                            } else {
                                subscriber.onNext(TransactionResponse.RESPONSE_NO_INTERNET);
                            }
                            break;
                    }
                }

                // Reached after at most one onNext; a mode matching no case emits nothing before
                // completing.
                subscriber.onCompleted();
            }
        })
            .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Only socket timeouts are requeued. AUTO keeps its type and is marked "NOT
                    // SUBMITTED"; the other modes become a VOID marked "TO VOID" before queuing.
                    if (throwable instanceof SocketTimeoutException) {
                        if (transaction.getRealTimeMode().equals(GeneralUtilities.RealTimeMode.AUTO)) {
                            transaction.setTransactionResult("NOT SUBMITTED");
                        } else {
                            transaction.setTransactionType(TRANS_TYPE_VOID);
                            transaction.setTransactionResult("TO VOID");
                        }

                        mQueue.add(new TransactionUploadTask(context, transaction.getEncryptedXMLString()));
                    }
                }
            });
    }


    public BestRingTransaction getLastTransaction() {
        return mLastTransaction;
    }

    /**
     * Live count of tasks in the upload queue.
     */
    public int getQueueSize() {
        return mQueue.size();
    }

    private void inflateLastTransaction() {
        // The empty default means nothing is stored; only a non-empty string is parsed.
        String lastTransactionXML = mPrefs.getString(KEY_LAST_TRANSACTION, "");
        if (!TextUtils.isEmpty(lastTransactionXML)) {
            mLastTransaction = new BestRingTransaction(lastTransactionXML);
        }
    }

    /**
     * Synchronized so concurrent callers set the field and the preference together. A null
     * transaction is ignored and the previous one stays. apply writes the preference
     * asynchronously.
     */
    private synchronized void cacheLastTransaction(BestRingTransaction transaction) {
        if (transaction != null) {
            mLastTransaction = transaction;
            mPrefs.edit().putString(KEY_LAST_TRANSACTION, transaction.getEncryptedXMLString()).apply();
        }
    }

    /**
     * The error phrases are checked before the outcome words. So "error in connectivity" gives
     * RESPONSE_RFID_SERVER_DOWN, "not processed" falls through to RESPONSE_TRANS_NOT_PROCESSED,
     * and "approved" gives RESPONSE_TRANS_PROCESSED. A body with both "not processed" and
     * "approved" yields RESPONSE_TRANS_NOT_PROCESSED.
     */
    private TransactionResponse getTransactionResponse(Response response) {
        if (response != null && response.getBody() != null) {
            String body = new String(((TypedByteArray)response.getBody()).getBytes()).toLowerCase();

            if (body.contains(SERVER_RESPONSE_SERVLET_EXCEPTION) ||
                    body.contains(SERVER_RESPONSE_TRANSACTION_NOT_LOGGED) ||
                    body.contains(SERVER_RESPONSE_FGT_CONNECTIVITY_ERROR) ||
                    body.contains(SERVER_RESPONSE_NOT_PROCESSED)) {
                if (body.contains(SERVER_RESPONSE_ERROR_CONNECTIVITY)) {
                    return TransactionResponse.RESPONSE_RFID_SERVER_DOWN;
                }
            } else {
                if (body.contains(SERVER_RESPONSE_APPROVED)) {
                    return TransactionResponse.RESPONSE_TRANS_PROCESSED;
                } else if (body.contains(SERVER_RESPONSE_DECLINED)) {
                    return TransactionResponse.RESPONSE_TRANS_DECLINED;
                } else if (body.contains(SERVER_RESPONSE_ERROR_PROCESSING_TRANSACTION)) {
                    return TransactionResponse.RESPONSE_TRANS_ERROR;
                } else if (body.contains(SERVER_RESPONSE_INACTIVE_ACCOUNT)) {
                    return TransactionResponse.RESPONSE_INACTIVE_MERCHANT_ACCOUNT;
                } else if (body.contains(SERVER_RESPONSE_UNEXPECTED_ERROR)) {
                    return TransactionResponse.RESPONSE_TRANS_ERROR;
                }
            }
        }

        // Fallback for a null response or body, for error bodies without the connectivity phrase,
        // and for bodies matching no fragment.
        return TransactionResponse.RESPONSE_TRANS_NOT_PROCESSED;
    }
}
