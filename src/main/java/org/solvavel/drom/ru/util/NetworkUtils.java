/*
 * Reports whether the device has an active network connection and whether that connection counts
 * as fast, using the system ConnectivityManager. getNetworkInfo is the shared lookup. isConnected
 * and isConnectedFast both call it, and isConnectedFast also passes the active network's type and
 * subtype to isHighSpeedNetwork for classification.
 */
package org.solvavel.drom.ru.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, so callers must null-check
        // the result.
        return cm.getActiveNetworkInfo();
    }

    /**
     * Pure table lookup that needs no Context. Mobile subtypes EVDO 0/A/B, HSDPA, HSPA, HSUPA,
     * HSPAP, UMTS, EHRPD and LTE count as fast. 1xRTT, CDMA, EDGE, GPRS, iDEN and any unlisted
     * subtype count as slow. For example, TYPE_MOBILE with NETWORK_TYPE_EDGE gives false.
     */
    public static boolean isHighSpeedNetwork(int type, int subType) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return true;
                    default:
                        return false;
                }
            // These three cases fall through together and are fast whatever subType is passed.
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
                return true;
            // Any connectivity type not listed above is treated as slow.
            default:
                return false;
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo activeNetwork = getNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isConnectedFast(Context context) {
        NetworkInfo activeNetwork = getNetworkInfo(context);
        // Short-circuit order matters: the null check must precede isConnected, getType and
        // getSubtype.
        return activeNetwork != null && activeNetwork.isConnected()
                && isHighSpeedNetwork(activeNetwork.getType(), activeNetwork.getSubtype());
    }

}
