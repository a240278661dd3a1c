/*
 * Decides whether a calling uid may use the plugin, and remembers the uids that pass.
 * isSendingUidValid checks the map first and otherwise asks ValidationUtil to compare the caller's
 * signing certificate. It records only successes, so a uid that fails is checked again on every
 * call.
 */
package com.zoho.remotecontrolplugin;

import android.content.Context;

import com.zoho.remotecontrolplugin.logging.DefaultLogger;
import com.zoho.remotecontrolplugin.util.ValidationUtil;

import java.util.HashMap;

public class PluginVerifier implements ApiCall.IPluginVerifer {

    private HashMap<Integer, Boolean> validUidMap;

    private Context context;

    /**
     * Holds -1 until setSendingId stores a uid; nothing in this class reads it for validation.
     */
    private int sendingUid =-1;

    public PluginVerifier(Context context){
        this.context = context;
        validUidMap = new HashMap<>();
    }

    boolean isSendingUidValid(int sendingUid){
        if(validUidMap.containsKey(sendingUid)){
            DefaultLogger.info("isSendingUidValid sendingUid : true", true);
            return true;
        }
        if(ValidationUtil.isValidUid(context, sendingUid)){
            validUidMap.put(sendingUid, true);
            DefaultLogger.info("isSendingUidValid isValidUid", true);
            return true;
        }
        DefaultLogger.info("isSendingUidValid failed", true);
        return false;
    }

    @Override
    public HashMap<Integer, Boolean> getVerifier() {
        // Returns the live map, not a copy, so entries added through it also count as valid in
        // isSendingUidValid.
        return validUidMap;
    }

    @Override
    public void setSendingId(int sendingUid){
       this.sendingUid = sendingUid;
    }

    @Override
    public int getSendingId(){
        return sendingUid;
    }
}
