/*
 * Provides one lazily built Retrofit client for the app info screen. It uses a fixed base URL,
 * Gson conversion and an OkHttp client from createHttpClientBuilder.
 */
package com.quadarix.app.mono.management.app_info

import java.security.SecureRandom

import javax.net.ssl.SSLContext

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClientInstance {
    private var retrofit: Retrofit? = null
    private const val BASE_URL = "https://www.updates.example"

    private fun createHttpClientBuilder(): OkHttpClient.Builder {
        val httpClient = OkHttpClient.Builder()
        try {
            // Creates a TLS 1.2 context and initialises it with the platform's default key and
            // trust managers.
            val sc = SSLContext.getInstance("TLSv1.2")
            sc.init(null, null, SecureRandom())
        } catch (e: Exception) {
            // Ignored: the builder is returned unchanged either way
        }
        return httpClient
    }

    /**
     * Built on the first read and cached in retrofit, so later reads return the same instance with
     * the same settings.
     */
    val retrofitInstance: Retrofit?
        get() {
            if (retrofit == null) {
                val httpClient = createHttpClientBuilder()
                retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(httpClient.build())
                    // answers reach the screens on the main thread, as on a device
                    .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return retrofit
        }
}
