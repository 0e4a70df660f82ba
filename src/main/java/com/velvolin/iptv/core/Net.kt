/*
 * Builds one OkHttp client and one Retrofit stack for the backend API when the object is first
 * used, and creates the device API on top of them. It exposes two DNS resolvers for other clients
 * to reuse. resetConnections drops pooled sockets here and in the Xtream and stream clients.
 */
package com.velvolin.iptv.core

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.velvolin.iptv.core.xtream.Xtream
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Process-wide singleton HTTP client + Retrofit stack.
 */
object Net {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    val resilientDns: Dns = ResilientDns
    val streamDns: Dns = FastDns

    /**
     * The 40 s call timeout caps the whole call, including connect, reads and retries, so a slow
     * connect plus a slow read cannot exceed it.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        // Retry on stale keep-alive sockets, resolve through the resilient DNS.
        .dns(ResilientDns)
        .retryOnConnectionFailure(true)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    /** The backend's base address; the system property points it elsewhere (the stand-in). */
    val baseUrl: String = System.getProperty("iptv.api.base") ?: "https://api.iptv.example/"

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    /**
     * Every DeviceApi call goes through the client above and parses its JSON with the shared Moshi
     * instance.
     */
    val device: DeviceApi = retrofit.create(DeviceApi::class.java)

    /**
     * Drop keep-alive sockets held by the API, Xtream and stream clients.
     * Failures are ignored.
     */
    fun resetConnections() {
        // All three steps share one runCatching, so a throw from one skips the steps after it.
        runCatching {
            client.connectionPool.evictAll()
            Xtream.evictConnections()
            PlayerFactory.evictConnections()
        }
    }
}
