/*
 * Builds Retrofit API clients for the Nimbus server and wraps the OAuth token calls. Each factory
 * makes a new OkHttp client and RestAdapter aimed at NimbusConfig's URL with a
 * StratusErrorHandler. createApi adds bearer headers, ten-second timeouts and
 * TokenRefreshInterceptor, while the token-grant calls go out with no bearer header. Calls that
 * need the user's token go through createApiForContext, which blocks on AccountManager.
 * Reset-password and sign-up calls first fetch a client-credentials token. refreshTokens returns
 * null on failure, and TokenRefreshInterceptor takes that null as its cue to sign in again with
 * the stored password.
 */
package com.solvobex.nimbus.authentication;

import android.content.Context;
import android.util.Log;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.authentication.errorhandler.StratusErrorHandler;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.authentication.models.FullUserBody;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sync.API;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class ApiClients {

    /**
     * Uses the holder idiom: the JVM creates INSTANCE when ClientHolder is first loaded, which
     * happens on the first call, and class initialisation makes that thread-safe.
     */
    public static ApiClients getInstance() {
        return ClientHolder.INSTANCE;
    }

    public static void initialize() {

    }

    private ApiClients() {
    }

    private static class ClientHolder {
        private static final ApiClients INSTANCE = new ApiClients();
    }

    /**
     * Adds the JSON accept header and the bearer authorization header to each request
     *
     */
    private static class AuthHeaderInterceptor implements RequestInterceptor {
        /**
         * The token is fixed at construction, so a different token needs a new interceptor and
         * therefore a new API.
         */
        private final String accessToken;

        public AuthHeaderInterceptor(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        public void intercept(RequestFacade request) {
            String bearer = "Bearer " + this.accessToken;

            // Runs for every request the RestAdapter makes; for example, a token abc becomes the
            // header value "Bearer abc".
            request.addHeader("Accept", "application/json");
            request.addHeader("Authorization", bearer);
        }
    }

    /**
     * Create an authorized Api from context
     *
     * @return {@link API}
     */
    public static API createApiForContext(Context context, boolean keepNulls) {
        // Blocks the calling thread on AccountManager, and yields an empty string when no account
        // exists or the lookup fails.
        String authToken = NimbusConfig.getAuthToken(context);

        return createApi(authToken, keepNulls);
    }

    public static API createClientCredentialsApi() {
        // Stays empty if the grant call throws or if the reply has no access_token field.
        String clientAuthToken = "";

        StratusErrorHandler stratusErrorHandler = new StratusErrorHandler();

        OkHttpClient httpClient = createHttpClient();
        OkClient okClient = new OkClient(httpClient);

        // This first adapter carries no bearer header; its only job is to fetch the
        // client-credentials token.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(NimbusConfig.getInstance().getUrl())
                .setClient(okClient)
                .setErrorHandler(stratusErrorHandler)
                .build();
        API c_api = restAdapter.create(API.class);

        try {
            // Sends grant type "client_credentials" with the configured client id and client local
            // value.
            JsonObject datums = c_api.getClientAccessToken("client_credentials", NimbusConfig.getInstance().getClientId(), NimbusConfig.getInstance().getClientLocal());
            if (datums.has("access_token")) {
                clientAuthToken = datums.get("access_token").getAsString();
            }
        } catch (StratusException e) {
            Log.e("Nimbus", "Error getting credentials ", e);
            // Only a 401 is reported to Analytics; any other StratusException is just logged, and
            // the method goes on to return an API either way.
            if (e.getHttpStatusCode() == 401) {
                Analytics.trackNetworkEvent("Network Error", "/oauth/client", "POST", "401", "");
            }
        }

        AuthHeaderInterceptor clientAuthInterceptor = new AuthHeaderInterceptor(clientAuthToken);

        // The second adapter sends the client token as the bearer. Unlike createApi, it sets no
        // OkHttp client, no timeouts and no TokenRefreshInterceptor.
        RestAdapter client = new RestAdapter.Builder()
                .setEndpoint(NimbusConfig.getInstance().getUrl())
                .setRequestInterceptor(clientAuthInterceptor)
                .setErrorHandler(new StratusErrorHandler())
                .build();

        return client.create(API.class);
    }

    /**
     * Returns a newly constructed Api
     *
     * @param authToken OAuth 2.0 token
     * @return {@link API}
     */
    public static API createApi(String authToken, boolean keepNulls) {

        OkHttpClient httpClient = createHttpClient();
        // These ten-second connect, read and write limits apply only to clients built by
        // createApi.
        httpClient.setReadTimeout(10, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(10, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        // When a response is a 401 whose WWW-Authenticate header contains invalid_token,
        // TokenRefreshInterceptor refreshes or re-obtains the tokens and retries the request once.
        httpClient.interceptors().add(new TokenRefreshInterceptor());
        OkClient okClient = new OkClient(httpClient);

        Gson gson = null;
        // With keepNulls true, Gson writes null fields as JSON null, for example {"name":null};
        // with the default builder, null fields are left out, giving {}.
        if (keepNulls) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();
            gson = gsonBuilder.create();
        } else {
            gson = new GsonBuilder().create();
        }

        AuthHeaderInterceptor httpHeaderInterceptor = new AuthHeaderInterceptor(authToken);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(NimbusConfig.getInstance().getUrl())
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(httpHeaderInterceptor)
                .setClient(okClient)
                .setErrorHandler(new StratusErrorHandler())
                .build();
        return restAdapter.create(API.class);
    }

    private static OkHttpClient createHttpClient() {
        OkHttpClient httpClient = new OkHttpClient();
        return httpClient;
    }

    /**
     * Exchanges a refresh token for new tokens using grant type "refresh_token" on an adapter with
     * no bearer header. A StratusException is logged and turned into a null return, which callers
     * must check.
     */
    public JsonObject refreshTokens(String rtoken) {
        JsonObject datums;
        OkHttpClient clientCallback = createHttpClient();
        OkClient okClientCallback = new OkClient(clientCallback);

        RestAdapter toReg = new RestAdapter.Builder()
                .setEndpoint(NimbusConfig.getInstance().getUrl())
                .setClient(okClientCallback)
                .setErrorHandler(new StratusErrorHandler())
                .build();
        API listener = toReg.create(API.class);
        try {
            datums = listener.getAccessTokenWithRefresh("refresh_token", NimbusConfig.getInstance().getClientId(), NimbusConfig.getInstance().getClientLocal(), rtoken);
        } catch (StratusException e) {
            Log.e("Nimbus", "Error occurred while refreshing tokens", e);
            return null;
        }
        return datums;
    }

    public JsonObject requestChangeEmail(String password, String newEmail) throws StratusException {
        // Each call builds a fresh API with the stored account token, so it blocks while
        // AccountManager supplies that token.
        return createApiForContext(Nimbus.getInstance().getApplicationContext(), false).requestChangeEmail(password, newEmail);
    }

    public JsonObject requestChangePassword(String oldPassword, String newPassword) throws StratusException {
        return createApiForContext(Nimbus.getInstance().getApplicationContext(), false).requestChangePassword(oldPassword, newPassword);
    }

    public JsonObject requestResetPasswordCode(String email) throws StratusException {
        // No user token exists yet in this flow, so each call first spends one extra request to
        // get a client-credentials token.
        return createClientCredentialsApi().requestResetPasswordCode(email);
    }

    public JsonObject requestResetPasswordCodeWithClient(String email, String appCode, String newPassword) throws StratusException {
        return createClientCredentialsApi().requestResetPasswordCode(email, appCode, newPassword);
    }

    /**
     * Sends the email and password with grant type "password" on an adapter with no bearer header.
     */
    public JsonObject requestAuthToken(String email, String password, String authType) throws StratusException {
        JsonObject result;

        OkHttpClient clientCallback = createHttpClient();
        OkClient okClientCallback = new OkClient(clientCallback);

        RestAdapter toReg = new RestAdapter.Builder()
                .setClient(okClientCallback)
                .setEndpoint(NimbusConfig.getInstance().getUrl())
                .setErrorHandler(new StratusErrorHandler())
                .build();
        API listener = toReg.create(API.class);
        try {
            result = listener.requestAuthTokenWithCredentials(email, password, "password",
                    NimbusConfig.getInstance().getClientId(), NimbusConfig.getInstance().getClientLocal());
        } catch (StratusException e) {
            // A 401 is reported to Analytics and then rethrown, so the caller still sees the
            // failure.
            if (e.getHttpStatusCode() == 401) {
                Analytics.trackNetworkEvent("Network Error", "/oauth/grant", "POST", "401", "");
            }
            throw e;
        }

        return result;
    }

    public JsonObject createUser(String firstName, String lastName, String email, String password) throws StratusException {
        // Sign-up has no user token yet, so it uses a client-credentials API.
        API api = ApiClients.createClientCredentialsApi();

        // The body starts from the profile settings, so locally set profile fields go along with
        // sign-up; the four account fields are then overwritten.
        FullUserBody body = new FullUserBody(ProfileSettings.instance.toUserBody());
        body.email = email;
        body.password = password;
        body.firstName = firstName;
        body.lastName = lastName;

        return api.createUser(body);
    }
}
