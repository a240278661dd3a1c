/*
 * Retrofit API of the validation server: one call builds a GET to validatePluginToken from device
 * and session query parameters, and the other GETs a whole URL as given.
 */
package com.zoho.remotecontrolplugin.interfaces

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The validation server's API.
 */
interface Validation {

    @GET("validatePluginToken")
    fun validatePluginToken(
        @Query("encripKey") encripKey: String,
        @Query("deviceType") deviceType: String,
        @Query("sdkVersion") sdkVersion: String,
        @Query("osVersion") osVersion: String,
        @Query("sessionKey") sessionKey: String?,
        @Query("isPlugin") isPlugin: Boolean,
        @Query("manufacturer") manufacturer: String,
        @Query("model") model: String,
    ): Call<ResponseBody>

    @GET
    fun validatePluginTokenWithUrl(@Url url: String): Call<ResponseBody>
}
