/*
 * Retrofit calls that fetch release metadata as MonikaGoJSON, either from a fixed path or from any
 * URL given.
 */
package com.quadarix.app.mono.management.app_info;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface GetDataService {

    @GET("/wp-content/uploads/ExampleApp/acme/app-acmeVersion-release.json")
    Call<MonikaGoJSON> getReleaseVersion();

    @GET
    Call<MonikaGoJSON> fetchFromUrl(@Url String url);
}
