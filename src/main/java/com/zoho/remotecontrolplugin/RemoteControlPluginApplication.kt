package com.zoho.remotecontrolplugin

import android.app.Application
import android.widget.Toast
import com.zoho.remotecontrolplugin.interfaces.CustomInjection

class RemoteControlPluginApplication : Application(), CustomInjection {

    /**
     * The keys that the last valid plugin validation handed over: the licence key and the
     * backward compatibility key.
     */
    var injectionMap: HashMap<String, Any> = hashMapOf()
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun setupInjection(injectionMap: HashMap<String, Any>) {
        this.injectionMap = injectionMap
    }

    companion object {
        private var instance: RemoteControlPluginApplication? = null

        /**
         * Shows a short toast through the running application, if there is one.
         */
        fun showToast(message: String) {
            instance?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
        }
    }
}
