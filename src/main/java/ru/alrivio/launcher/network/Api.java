/*
 * Retrofit endpoints: getLinks fetches api.json relative to the base URL, while the file and
 * server lists use absolute URLs passed by the caller.
 */
package ru.alrivio.launcher.network;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface Api {
    @GET("api.json")
    Call<Links> getLinks();

    @GET
    Call<ArrayList<Files>> getFiles(@Url String url);

    @GET
    Call<ArrayList<Server>> getServers(@Url String url);
}
