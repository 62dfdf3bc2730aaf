/*
 * Declares the Retrofit REST calls the app makes to its backend: OAuth token grants, user profile
 * and password changes, health record create, read, update and delete under /health_resources,
 * connected-partner enrollment, and share-binding invitations. Each method blocks and returns the
 * response as a Gson JsonObject or JsonArray, and failures are declared as StratusException.
 * Form-encoded methods send their @Field values as the request body, while createDatum,
 * updateDatum and the UserBody calls send a serialized object. Several methods use the same verb
 * and path and differ only in the fields they send.
 */
package com.solvobex.nimbus.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.authentication.models.UserBody;
import com.solvobex.nimbus.sync.models.DatumBody;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface API {

	/**
	 * The three token requests share one endpoint and differ only in their grant fields; this one
	 * sends the client credentials alone.
	 */
	@FormUrlEncoded
	@POST("/oauth/token")
	JsonObject getClientAccessToken(
			@Field("grant_type") String grantType,
			@Field("client_id") String clientId,
			@Field("client_secret") String clientSecret
	) throws StratusException;

	/**
	 * Adds the user's name and password to the client credentials.
	 */
	@FormUrlEncoded
	@POST("/oauth/token")
	JsonObject requestAuthTokenWithCredentials(
			@Field("username") String userName, 
			@Field("password") String password, 
			@Field("grant_type") String grantType,
			@Field("client_id") String clientId, 
			@Field("client_secret") String clientSecret
	) throws StratusException;

	/**
	 * Both change methods send the current password beside the new value as form fields on PUT
	 * /user, unlike updateUser, which sends a serialized body.
	 */
	@FormUrlEncoded
	@PUT("/user")
	JsonObject requestChangePassword(
			@Field("oldPassword") String oldPassword,
			@Field("password") String newPassword
	) throws StratusException;

	@FormUrlEncoded
	@PUT("/user")
	JsonObject requestChangeEmail(
			@Field("oldPassword") String oldPassword,
			@Field("email") String newEmail
	) throws StratusException;

	/**
	 * Exchanges a refresh token for a new access token.
	 */
	@FormUrlEncoded
	@POST("/oauth/token")
	JsonObject getAccessTokenWithRefresh(
			@Field("grant_type") String grantType,
			@Field("client_id") String clientId,
			@Field("client_secret") String clientSecret,
			@Field("refresh_token") String refreshToken
	) throws StratusException;

	/**
	 * Filters by one card type and change_seq, and caps the result size with limit.
	 */
	@GET("/health_resources")
	JsonArray getDatum(
			@Query("cardType") String cardType,
			@Query("change_seq") long change_seq,
			@Query("limit") int limit
	) throws StratusException;

	/**
	 * Reads another user's records, and sends the two int parameters as query values.
	 */
	@GET("/health_resources")
	JsonArray getDatumsForUser(
			@Query("cardType") String cardType,
			@Query("watched") String watchedUserId,
			@Query("since") String since,
			@Query("control") int includeControl,
			@Query("readingError") int includeErrors
	) throws StratusException;

	@POST("/health_resources")
	JsonObject createDatum(@Body DatumBody body) throws StratusException;

	@PUT("/health_resources/{guid}")
	JsonObject updateDatum(
			@Path("guid") String guid,
			@Body DatumBody body
	) throws StratusException;

	@DELETE("/health_resources/{guid}")
	JsonObject deleteDatum(@Path("guid") String guid) throws StratusException;

	/**
	 * The enrollment code that activates a partner also identifies it for deactivation.
	 */
	@FormUrlEncoded
	@POST("/care_providers")
	JsonObject activateConnectedPartner(@Field("enrollment_code") String enrollmentCode) throws StratusException;

	@DELETE("/care_providers/{enrollment_code}")
	JsonObject deactivateConnectedPartner(@Path("enrollment_code") String enrollmentCode) throws StratusException;

	@GET("/care_providers")
	JsonArray getConnectedPartners() throws StratusException;

	@POST("/user")
	JsonObject createUser(@Body UserBody body) throws StratusException;

	@PUT("/user")
	JsonObject updateUser(@Body UserBody body) throws StratusException;

	@GET("/user")
	JsonObject getUser() throws StratusException;

	/**
	 * Overloads: the POST asks for a reset code for the email, and the PUT submits that code with
	 * the new password.
	 */
	@FormUrlEncoded
	@POST("/user/reset_password_code")
	JsonObject requestResetPasswordCode(@Field("email") String email) throws StratusException;

	@FormUrlEncoded
	@PUT("/user/reset_password_code")
	JsonObject requestResetPasswordCode(
			@Field("email") String email,
			@Field("reset_code") String resetCode,
			@Field("password") String newPassword
	) throws StratusException;

	@FormUrlEncoded
	@POST("/share_bindings")
	JsonObject sendInvite(@Field("watcher_email") String targetEmail) throws StratusException;

	/**
	 * acceptInvitation and resendInvite send an identical PUT with an empty body (OkHttp refuses a
	 * PUT without one), so the server cannot tell them apart from the request alone.
	 */
	@PUT("/share_bindings/{guid}")
	JsonObject acceptInvitation(@Path("guid") String guid, @Body JsonObject empty) throws StratusException;

	@PUT("/share_bindings/{guid}")
	JsonObject resendInvite(@Path("guid") String guid, @Body JsonObject empty) throws StratusException;

	@DELETE("/share_bindings/{guid}")
	JsonObject deleteInvitation(@Path("guid") String guid) throws StratusException;
	
	/**
	 * Sends the same request as deleteInvitation.
	 */
	@DELETE("/share_bindings/{guid}")
	JsonObject deleteShareBinding(@Path("guid") String guid) throws StratusException;

	@GET("/share_bindings")
	JsonArray getShareBindings() throws StratusException;

}
