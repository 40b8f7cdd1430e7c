package com.garbevia.bestring.api;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import rx.Observable;

/**
 * The app's server, on R.string.server_url. Every call is a form post; the answers are read as text.
 */
public interface BestRingApi {

	/**
	 * A CloudTabCommandAndData XML; the answer is a CloudTabActionResponse XML.
	 */
	@FormUrlEncoded
	@POST("/cloudtab")
	Observable<Response> postCloudTabAction(@Field("data") String cloudTabCommandXml);

	/**
	 * An encrypted BestRingTransaction; the answer says approved, declined or an error.
	 */
	@FormUrlEncoded
	@POST("/transaction")
	Observable<Response> postTransaction(@Field("data") String encryptedTransaction);

	/**
	 * The event's declined cards, encrypted; an empty answer means no change.
	 */
	@FormUrlEncoded
	@POST("/declinedcards")
	Observable<Response> getDeclinedCardList(@Field("table") String tableName);

	/**
	 * One page of card-holder rows above the counter, encrypted, or "NO UPDATES".
	 */
	@FormUrlEncoded
	@POST("/ccinfo")
	Response updateCCInfoList(@Field("action") String action, @Field("table") String tableName,
			@Field("counter") int counter, @Field("key") String key, @Field("page") int page,
			@Field("pagesize") int pageSize, @Field("mac") String macAddress);

	/**
	 * One page of wristband rows changed after the timestamp, encrypted, or "NO UPDATES".
	 */
	@FormUrlEncoded
	@POST("/rfidtags")
	Response updateRFIDTagList(@Field("action") String action, @Field("table") String tableName,
			@Field("timestamp") long timestamp, @Field("key") String key, @Field("pagestart") int pageStart,
			@Field("pagesize") int pageSize, @Field("mac") String macAddress);
}
