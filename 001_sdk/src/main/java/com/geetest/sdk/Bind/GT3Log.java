package com.geetest.sdk.Bind;

import android.util.Log;

/**
 * Logging is off by default; show writes at info level only after setShowLog(true).
 */
public class GT3Log {
    public static boolean isShowLog = false;

    public static boolean isShowLog(){
        return isShowLog;
    }

    /**
     * You can decide whether to print log by this parameter.
     */
    public static void setShowLog(boolean isShowLog) {
        GT3Log.isShowLog = isShowLog;
    }

    public static void show(String tag,String msg){
        if(isShowLog){
            Log.i(tag,msg);
        }
    }
}
