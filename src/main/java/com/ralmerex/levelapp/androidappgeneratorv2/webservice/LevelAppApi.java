/*
 * Holds a lazily created singleton that owns the Retrofit client for the portal's web services.
 * The private constructor wires OkHttp, a Gson converter using snake_case field names, and the
 * base URL from UrlProvider. Callers take the LevelAppService proxy from getWebService and execute
 * the Calls it returns. The interface declares three endpoints: one fetches an app's remote file
 * list, one registers a device token, and one records that a notification was read.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.webservice;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralmerex.levelapp.androidappgeneratorv2.model.RemoteFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.util.UrlProvider;
import com.squareup.okhttp.OkHttpClient;

import java.util.List;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public class LevelAppApi {
    private static LevelAppApi levelAppApi;

    /**
     * The first call builds the client; later calls return that same instance.
     */
    public static LevelAppApi getInstance() {
        if (levelAppApi == null) {
            levelAppApi = new LevelAppApi();
        }
        return levelAppApi;
    }

    private final LevelAppService webService;

    private LevelAppApi() {
        OkHttpClient okHttpClient = new OkHttpClient();
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlProvider.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
        webService = retrofit.create(LevelAppService.class);
    }

    public LevelAppService getWebService() {
        return webService;
    }

    public interface LevelAppService {
        /**
         * appId is substituted into the path, so appId 42 requests
         * /it/async/servizio-aggiornamento-app/42.
         */
        @GET("/it/async/servizio-aggiornamento-app/{appId}")
        Call<List<RemoteFileDescriptor>> getListaRemoteFileDescriptor(@Path("appId") String appId);

        /**
         * Fields are sent as a form-encoded body under the hyphenated keys given. The Void
         * response means any returned body is ignored.
         */
        @FormUrlEncoded
        @POST("/it/async/servizio-notifiche/registra-device")
        Call<Void> registraDevice(@Field("codice-app") String codiceApp,
                                  @Field("device-token") String deviceToken,
                                  @Field("tipo-os") String tipoOs,
                                  @Field("versione-os") String versioneOs,
                                  @Field("categoria-device") String categoriaDevice,
                                  @Field("lingua") String lingua);

        /**
         * The id-notifica field uses the same key as the push payload read in
         * AppGcmListenerService.
         */
        @FormUrlEncoded
        @POST("/it/async/servizio-notifiche/registra-lettura-notifica")
        Call<Void> registraLetturaNotifica(@Field("codice-app") String codiceApp,
                                           @Field("device-token") String deviceToken,
                                           @Field("id-notifica") String idNotifica);
    }
}
