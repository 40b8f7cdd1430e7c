/*
 * Tape queue task that posts one stored transaction payload to the server and reports the outcome
 * through a Callback. execute builds a Retrofit client for the endpoint read at construction,
 * posts on the AsyncTask pool and handles the reply on the Android main thread. A reply containing
 * one of four failure phrases, or any error, goes to onFailure; any other reply calls onSuccess.
 */
package com.garbevia.bestring.transaction;

import android.content.Context;
import android.os.AsyncTask;

import com.garbevia.bestring.R;
import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.utilities.Logger;
import com.squareup.tape.Task;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TransactionUploadTask implements Task<TransactionUploadTask.Callback> {
	private static final long serialVersionUID = 126142781146165256L;
	private String baseServerUrl;
	private String transactionData;
	
	public interface Callback {
		public void onSuccess();
		public void onFailure(Throwable t);
	}

	public TransactionUploadTask(Context context, String transactionData) {
		this.transactionData = transactionData;
		// The endpoint is resolved once from resources at construction, so the task keeps only two
		// strings.
		baseServerUrl = context.getString(R.string.server_url);
	}
	
	@Override
	public void execute(final Callback callback) {
		RestAdapter restAdapter = new RestAdapter.Builder()
		  .setEndpoint(baseServerUrl)
		  .build();
		
		BestRingApi api = restAdapter.create(BestRingApi.class);
		api.postTransaction(transactionData)
			.subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<Response>() {
				
				@Override
				public void call(Response response) {
					Logger.debug("transaction upload success!!");
					
					String responseString = new String(((TypedByteArray) response.getBody()).getBytes()).toLowerCase();
					
					// The same four phrases as the first test in
					// TransactionManager.getTransactionResponse, compared in lower case. A reply
					// like "Declined" therefore counts as success here, because only these phrases
					// mean failure.
					if (responseString.contains("servelet exception") ||
                            responseString.contains("error: transaction not logged") ||
                            responseString.contains("error in connectivity") ||
                            responseString.contains("not processed")){
						callback.onFailure(new Exception("Apparently we got back a response from the server that meant the transaction must be batched again"));
					} else {
						callback.onSuccess();
					}
				}
		}, new Action1<Throwable>() {
			
			@Override
			public void call(Throwable throwable) {
				Logger.error(throwable);
				callback.onFailure(throwable);
			}
		});
	}
}
