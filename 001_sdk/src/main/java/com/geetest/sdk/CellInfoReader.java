/*
 * Reads the device's cell information as one string, or "unknown" when fine location permission is
 * missing or no cells are reported.
 */
package com.geetest.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * The phone info's cell field.
 */
public class CellInfoReader {

    /**
     * The cells the telephony service reports, or "unknown" without the permission or cells.
     */
    public String getCellInfo(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return "unknown";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives a null list, which also yields "unknown".
        List<CellInfo> cells = tm == null ? null : tm.getAllCellInfo();
        // The list's toString joins each CellInfo's own text inside brackets.
        return cells == null || cells.isEmpty() ? "unknown" : cells.toString();
    }
}
