/*
 * Lazily builds one Retrofit instance that targets AppConfig.CDN_BASE_URL and parses JSON with
 * Gson. getInstance shares it, and getApiService creates an Api proxy from it on each call.
 */
package ru.alrivio.launcher.network;

import java.util.concurrent.TimeUnit;

import app.config.AppConfig;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiService {
    private final Retrofit retrofit;

    private static ApiService instance;

    /**
     * Connecting must finish within 2 s, each read or write within 3 s, and a whole call within 4
     * s.
     */
    private ApiService() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .callTimeout(4, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.CDN_BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static ApiService getInstance() {
        if (instance == null) {
            instance = new ApiService();
        }
        return instance;
    }

    public Api getApiService() {
        return retrofit.create(Api.class);
    }
}
