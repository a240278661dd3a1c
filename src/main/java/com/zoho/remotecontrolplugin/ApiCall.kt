/*
 * Checks whether a plugin token is valid, either by trusting a server token signature that reads
 * "true" or by calling a validation endpoint through Retrofit. A call goes checkPluginValidation
 * or checkPluginValidationWithUrl, then getPluginValidateService and getRetrofitInstance, then an
 * asynchronous enqueue whose callbacks reach onAPIResponse or onAPIFailure. Both of those end in
 * onTokenValidationResponse, which stores the result through setPluginVerifier. On success it also
 * marks the verifier map and injects keys into the application; on failure it unbinds the service.
 * The stored flag lives in SharedPreferences: isPluginValid reads it and reset wipes it.
 */
package com.zoho.remotecontrolplugin

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Messenger
import android.util.Base64
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.zoho.remotecontrolplugin.interfaces.CustomInjection
import com.zoho.remotecontrolplugin.interfaces.Validation
import com.zoho.remotecontrolplugin.logging.DefaultLogger
import com.zoho.remotecontrolplugin.util.RsaEncryptionUtil
import com.zoho.remotecontrolplugin.util.ValidationUtil
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * This class initializes the Retrofit instance and calls the API.
 */
enum class ApiCall {
    /**
     * The only instance, so the preference names and the base URL below act as process-wide state.
     */
    INSTANCE;

    /**
     * Default base URL, used when the caller passes an empty domain or when Retrofit rejects the
     * domain it was given.
     */
    internal var API_BASE_URL = "https://assist.zoho.com"
    /**
     * Preferences file holding the validity flag: setPluginVerifier writes it, isPluginValid reads
     * it and reset clears it.
     */
    internal var PREFS_FILE_NAME = "PLUGIN_VERIFIER"
    internal var IS_PLUGIN_VALID = "IS_PLUGIN_VERIFIER"

    companion object {
        /**
         * One interceptor shared by every client this class builds, so each getRetrofitInstance
         * call resets its level for all earlier clients too.
         */
        private val logging = HttpLoggingInterceptor()
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call; nothing is cached between
     * validations.
     */
    private fun getRetrofitInstance(context: Context, domain: String, userAgentHeader: String): Retrofit {
        val httpClient = getOkHttpClient()
        // The log shows the keys in the request's URL and the bodies: debuggable builds only
        logging.level = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // All three timeouts are set to 40 minutes.
        httpClient.connectTimeout(40, TimeUnit.MINUTES)
            .writeTimeout(40, TimeUnit.MINUTES).readTimeout(40, TimeUnit.MINUTES)
        // Sends the given header as the User-Agent of every request
        httpClient.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                // header() replaces any User-Agent already on the request rather than adding a
                // second one.
                val request = chain.request().newBuilder()
                    .header("User-Agent", userAgentHeader)
                    .build()
                return chain.proceed(request)
            }
        })
        // Added after the User-Agent interceptor, so the logged request already carries the
        // replaced header.
        httpClient.addInterceptor(logging)

        return try{
            Retrofit.Builder().baseUrl(domain)
                .client(httpClient.build()).addConverterFactory(GsonConverterFactory.create()).build()
        }catch (e: IllegalArgumentException){
            Retrofit.Builder().baseUrl(API_BASE_URL)
                .client(httpClient.build()).addConverterFactory(GsonConverterFactory.create()).build()
        }
    }

    private fun getPluginValidateService(context: Context, domain: String, header: String): Validation {
        // An empty domain falls back here; a non-empty but unusable one falls back inside
        // getRetrofitInstance.
        val baseDomain = if(domain.isEmpty()) API_BASE_URL else domain
        return getRetrofitInstance(context, baseDomain, header).create(Validation::class.java)
    }

    /**
     * Plugin Authentication for validation.
     */
    fun checkPluginValidation(
        context: Context,
        sessionKey: String?,
        baseUrl: String,
        encripKey: String,
        sdkVersion: String,
        deviceType: String,
        osVersion: String,
        isPlugin: String,
        manufacturer: String,
        model: String,
        header: String,
        serverTokenSignature: String,
        binderCallback: IBoundServiceCallback,
        pluginVerifier: PluginVerifier,
    ) {
        DefaultLogger.info("checkPluginValidation", true)
        // String.toBoolean is true only for "true" in any case, so a value such as "TRUE" stores
        // true and returns. This shortcut invokes no callback, leaves the verifier map untouched
        // and injects nothing; "false" or any other non-empty text goes on to the network call.
        if (serverTokenSignature.isNotEmpty() && serverTokenSignature.lowercase().toBoolean()) {
            setPluginVerifier(context, serverTokenSignature.lowercase().toBoolean())
            return
        }

        // The catch covers only exceptions thrown while building the service or the call; the
        // server's answer arrives later through the callbacks.
        try {
            // The arguments are passed in the order the Validation method declares, which differs
            // from this function's parameter order; isPlugin becomes true only for "true" in any
            // case.
            getPluginValidateService(context, baseUrl, header).validatePluginToken(encripKey, deviceType, sdkVersion, osVersion, sessionKey, isPlugin.toBoolean(), manufacturer, model).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    onAPIResponse(context, call, response, binderCallback, pluginVerifier)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    onAPIFailure(context, call, t, binderCallback, pluginVerifier)
                }
            })
        }catch (e: Exception) {
            DefaultLogger.error("Validation call exception ", e)
            // Counts as a failed validation, so it stores false and unbinds the service.
            onTokenValidationResponse( context, false, "Internal Error", binderCallback, pluginVerifier)
        }

    }

    /**
     * Same flow as checkPluginValidation, but baseUrl serves both as the Retrofit base and as the
     * argument of validatePluginTokenWithUrl.
     */
    fun checkPluginValidationWithUrl(context: Context, sessionKey: String, baseUrl: String, header: String, serverTokenSignature: String, binderCallback: IBoundServiceCallback, pluginVerifier: PluginVerifier) {
        // Same shortcut as in checkPluginValidation: a "true" signature skips the network and
        // calls no callback.
        if (serverTokenSignature.isNotEmpty() && serverTokenSignature.lowercase().toBoolean()) {
            setPluginVerifier(context, serverTokenSignature.lowercase().toBoolean())
            return
        }
        try {
            DefaultLogger.info("Start service call", true)
            getPluginValidateService(context, baseUrl, header).validatePluginTokenWithUrl(baseUrl).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    DefaultLogger.info("onAPIResponse", true)
                    onAPIResponse(context, call, response, binderCallback, pluginVerifier)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    DefaultLogger.info("onAPIFailure", true)
                    onAPIFailure(context, call, t, binderCallback, pluginVerifier)
                }
            })
        } catch (e: Exception) {
            DefaultLogger.error("Validation call exception ", e)
            e.printStackTrace()
            onTokenValidationResponse(context, false, "Internal Error", binderCallback, pluginVerifier)
        }
    }

    /**
     * Handles every HTTP response. If the body is null or has no representation or pluginDetails,
     * Gson yields null and the chain reports nothing, leaving the stored flag unchanged.
     */
    private fun onAPIResponse(
        context: Context,
        call: Call<ResponseBody>,
        response: Response<ResponseBody>,
        bindedCallback: IBoundServiceCallback?,
        verifier: IPluginVerifer
    ) {
        // Remains null when the response has no backward compatibility key, and in that case no
        // key is injected.
        var backwardCompatibilityKey: String? =null
        val gson = GsonBuilder().create()
        if (response.isSuccessful) {
            try {
                DefaultLogger.info("API:Success", true)
                // string() reads and closes the body; a read failure lands in the IOException
                // handler further down.
                val authenticateResponse = gson.fromJson(response.body()?.string(), AuthenticateResponse::class.java)
                // The key is Base64-decoded and then decrypted with RsaEncryptionUtil's public
                // key. This sits outside the inner try, so only the outer IOException and
                // JsonSyntaxException handlers cover it.
                backwardCompatibilityKey = authenticateResponse?.representation?.backwardCompatibilityKey?.let {
                    String(
                        RsaEncryptionUtil.decryptByPublicKey(Base64.decode(it, Base64.DEFAULT)))
                }

               // Any exception while decoding, decrypting or parsing pluginDetails ends in the
               // "Plugin details corrupted" failure.
               authenticateResponse?.representation?.pluginDetails?.let {
                   try {
                       val decryptedResp= String(RsaEncryptionUtil.decryptByPublicKey(Base64.decode(it, Base64.DEFAULT)))
                       val pluginDetails = gson.fromJson(decryptedResp, PluginDetails::class.java)
                       // screenShare is compared to "true" ignoring case; a null or other value
                       // ends in a plain "Server Error".
                       if(pluginDetails?.screenShare?.lowercase() == "true"){
                           // Compares the caller id in verifier.sendingId with the app ID and
                           // certificate from the server, as ValidationUtil decides.
                           if(ValidationUtil.isValidUid(context, verifier.sendingId, pluginDetails.appID, pluginDetails.certificate )){
                               // Expiry is compared in epoch milliseconds with a strict less-than,
                               // so an expiry equal to the current time already counts as expired.
                               if(System.currentTimeMillis() < pluginDetails.expiry){
                                   DefaultLogger.info("Validated", true)
                                   // This is the only place that reports success, and it passes
                                   // pluginDetails and the decrypted key on for injection.
                                   onTokenValidationResponse(context, true, "SUCCESS", bindedCallback, verifier, pluginDetails, backwardCompatibilityKey)
                                   RemoteControlPluginApplication.showToast("Valid Session")
                               }else {
                                   DefaultLogger.info("Validate error - Expired", true)
                                   onTokenValidationResponse(context, false, "Server Error - Expired", bindedCallback,verifier)
                                   RemoteControlPluginApplication.showToast("Validate error - Expired")
                               }
                           }else{
                               DefaultLogger.info("Validate error - Invalid details", true)
                               onTokenValidationResponse(context, false, "Server Error - Invalid details", bindedCallback,verifier)
                               RemoteControlPluginApplication.showToast("Validate error - Invalid details")
                           }
                       }else{
                           DefaultLogger.info("Validate error", true)
                           onTokenValidationResponse(context, false, "Server Error", bindedCallback,verifier)
                           RemoteControlPluginApplication.showToast("Validate error")
                       }
                   }catch (e: Exception){
                       DefaultLogger.error("Exception:${e.message}")
                       onTokenValidationResponse(context, false, "Plugin details corrupted", bindedCallback,verifier)
                       RemoteControlPluginApplication.showToast("Validate exception")
                   }
               }

            } catch (e: IOException) {
                DefaultLogger.error("Exception:${e.message}")
                onTokenValidationResponse(context, false,"HTTP Status 400 – Bad Request", bindedCallback,verifier)
                RemoteControlPluginApplication.showToast("Validate error code : 400")
            } catch (e: JsonSyntaxException) {
                DefaultLogger.error(e.message)
                onTokenValidationResponse(context, false, "Internal error.", bindedCallback,verifier)
                RemoteControlPluginApplication.showToast("Validate exception:J")
            }
        }
        else{
            DefaultLogger.info("onAPIResponse error", true)
            assert(response.errorBody() != null)
            // These status codes fail at once with the message "<code> : GateWayError", for
            // example "500 : GateWayError", and the error body is never read.
            if(response.code() == 500 || response.code() == 1000 || response.code() == 1011 || response.code() == 2000){
                DefaultLogger.error(response.code().toString())
                onTokenValidationResponse(context, false,"${response.code()} : GateWayError", bindedCallback,verifier)
                RemoteControlPluginApplication.showToast("Validate error code : ${response.code()}")
                return
            }
            try {
                // For other codes the error body is parsed; if it is empty or has no error object,
                // nothing is reported.
                val authenticateResponse: AuthenticateResponse? = gson.fromJson(response.errorBody()?.string(), AuthenticateResponse::class.java)
                if(null != authenticateResponse && null != authenticateResponse.error){
                    // Both branches report the server's message and toast its code. The first
                    // shows the toast only when the message is non-null, while the else branch
                    // shows it even when no message was reported.
                    when(authenticateResponse.error?.errorCode){
                        "500", "1000", "1011", "2000" ->{
                            DefaultLogger.error("Error:"+response.code())
                            authenticateResponse.error?.message?.let {
                                onTokenValidationResponse(context, false, it, bindedCallback,verifier)
                                RemoteControlPluginApplication.showToast("Validate error code : ${authenticateResponse.error?.errorCode}")
                            }
                        }
                        else->{
                            DefaultLogger.error(response.code().toString())
                            authenticateResponse.error?.message?.let { onTokenValidationResponse(context, false, it, bindedCallback,verifier) }
                            RemoteControlPluginApplication.showToast("Validate error code : ${authenticateResponse.error?.errorCode}")
                        }
                    }
                }
            }catch (e: IllegalStateException){
                onTokenValidationResponse(context, false, "Internal Error", bindedCallback,verifier)
                RemoteControlPluginApplication.showToast("Validate exception:i")
                DefaultLogger.error(e.message)
            }catch (e: JsonSyntaxException){
                DefaultLogger.error(e.message)
                onTokenValidationResponse(context, false, "Internal error.", bindedCallback,verifier)
                RemoteControlPluginApplication.showToast("Validate exception:J")
            }catch(e: IOException){
                DefaultLogger.error(e.message)
                onTokenValidationResponse(context, false,"Internal error ", bindedCallback,verifier)
                RemoteControlPluginApplication.showToast("Validate exception:IO")
            }
        }
    }

    /**
     * Called for network failures and cancelled calls; an exception thrown while reporting is
     * logged and swallowed.
     */
    private fun onAPIFailure( context: Context, call: Call<ResponseBody>, t: Throwable, bindedCallback: IBoundServiceCallback?, verifier: IPluginVerifer){
        try{
            DefaultLogger.error(t.message)
            onTokenValidationResponse(context, false, "Internal Error", bindedCallback, verifier)
            RemoteControlPluginApplication.showToast("Validate Error: API")
        }catch (e: Exception){
            DefaultLogger.error(e.message)
        }
    }

    /**
     * Every path that settles a result ends here. Any message other than "SUCCESS" is shown as a
     * Toast, which needs a Looper thread; Retrofit on Android delivers enqueue callbacks on the
     * main thread.
     */
    private fun onTokenValidationResponse(context: Context, isValid: Boolean, error: String, bindedCallback: IBoundServiceCallback?, verifier: IPluginVerifer, pluginDetails: PluginDetails? = null, backwardCompatibilityKey: String? = null) {
        if(error != "SUCCESS") Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        // The flag is stored before binding or unbinding, so isPluginValid reflects the result
        // even if the later steps throw.
        setPluginVerifier(context, isValid)
        try {
            if (!isValid){
                DefaultLogger.info("Service unbind", true)
                // Skipped when the callback is null.
                bindedCallback?.unBindService()
                RemoteControlPluginApplication.showToast("UN_BIND")
            } else {
                // Marks the caller's id as verified in the map owned by the verifier.
                verifier.verifier.put(verifier.sendingId, true)
                val injectionMap : HashMap<String, Any> = hashMapOf()
                // Each key is added only when its value is present, so the map can reach
                // setupInjection empty.
                pluginDetails?.licenseKey?.let { injectionMap["ELM_LICENSE_KEY"] = it }
                backwardCompatibilityKey?.let {injectionMap["BACKWARD_COMPATIBILITY_KEY"] = it }
                // Injection happens only if the Application object implements CustomInjection;
                // otherwise it is skipped silently.
                val injection = context.applicationContext as? CustomInjection
                injection?.setupInjection(injectionMap)
                DefaultLogger.info("Service Bind", true)
                RemoteControlPluginApplication.showToast("BIND")
            }
        } catch (e: Exception) {
            DefaultLogger.info("onTokenValidationResponse error", true)
            DefaultLogger.error(e.message)
            RemoteControlPluginApplication.showToast("BINDED_ERROR")
        }
    }

    /**
     * Returns false if the flag was never written or after reset; it never returns null despite
     * the nullable type.
     */
    fun isPluginValid(context: Context): Boolean? {
        val prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(IS_PLUGIN_VALID, false)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later isPluginValid sees the new value.
     */
    internal fun setPluginVerifier(context: Context, isPluginValid: Boolean) {
        try {
            DefaultLogger.info("setPluginVerifier", true)
            val editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
            editor.putBoolean(IS_PLUGIN_VALID, isPluginValid)
            editor.apply()
        }catch (e: Exception){
            DefaultLogger.error(e.message)
        }
    }

    /**
     * clear() removes every entry in the file, so isPluginValid returns false afterwards.
     */
    fun reset(context: Context) {
        try {
            DefaultLogger.info("reset", true)
            val prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
            val editor = prefs?.edit()
            editor?.clear()
            editor?.apply()
        }catch (e: Exception){
            DefaultLogger.error(e.message)
        }
    }


    /**
     * ApiCall itself calls only unBindService, and only after a failed validation.
     */
    interface IBoundServiceCallback {
        val messenger: Messenger?
        fun unBindService()
    }

    /**
     * sendingId is read both for the caller check and as the map key, so it must be set before a
     * validation starts.
     */
    interface IPluginVerifer {
        val verifier: HashMap<Int, Boolean>
        var sendingId: Int
    }


    /**
     * Client builder that keeps the platform's default certificate and host name checks.
     */
    fun getOkHttpClient(): OkHttpClient.Builder {
        try {
            return OkHttpClient.Builder()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }


}
