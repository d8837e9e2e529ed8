package com.bravidor.openudid;

import android.content.Context;

public class OpenUdidManager {
    
    /**
     * get open udid, initializing it first if needed
     */
    public static String getUdid (Context context) {
        if (!OpenUdidStore.isInitialized()) {
            OpenUdidStore.sync(context);
        }
        
        return OpenUdidStore.getOpenUdid();
    }
}
