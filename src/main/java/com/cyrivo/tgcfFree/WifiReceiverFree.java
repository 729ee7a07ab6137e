/*
 * Gives the shared Wi-Fi receiver BCRServiceFree as its service class through getServiceClass.
 */
package com.cyrivo.tgcfFree;

import com.cyrivo.tgcf.WifiReceiver;

public class WifiReceiverFree extends WifiReceiver {

    @Override
    public Class<?> getServiceClass()
    {
        return BCRServiceFree.class;
    }
}
