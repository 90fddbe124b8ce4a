/*
 * Holds Android string resource ids for the texts a verification control shows in each state
 * (normal, waiting, checking, success, failure, network error, timeout, closed) plus a touch flag.
 * Every field is static, so a value set through any instance or static setter is shared
 * process-wide and returned by every getter afterwards.
 */
package com.geetest.sdk;

public class Gt3GeetestTestMsg {
    private static int normalText = R.string.gt3_geetest_click;//正常文字
    private static int failText = R.string.gt3_geetest_click_again;//失败文字
    private static int netText = R.string.gt3_geetest_http_error;//网络失败文字
    private static int waitText = R.string.gt3_geetest_wait;//等待通信
    private static int successText = R.string.gt3_geetest_success;//验证成功文字

    public static int getClockgeet() {
        return clockgeet;
    }

    /**
     * Instance setter that writes a static field, so the new id is returned by getClockgeet and
     * seen through every other instance too.
     */
    public void setClockgeet(int clockgeet) {
        this.clockgeet = clockgeet;
    }

    public static int getOvertime() {
        return overtime;
    }

    public void setOvertime(int overtime) {
        this.overtime = overtime;
    }

    private static int overtime = R.string.gt3_geetest_http_timeout;//网络超时
    private static int clockgeet= R.string.gt3_geetest_close;
    private static int closed=R.string.gt3_geetest_closed_try_again;//验证被关闭



    /**
     * Starts true; any caller can change it with setCandotouch, and all readers see the same
     * shared value.
     */
    private static boolean candotouch = true;

    public static boolean isCandotouch() {
        return candotouch;
    }

    public static void setCandotouch(boolean candotouch) {
        Gt3GeetestTestMsg.candotouch = candotouch;
    }

    public int getJianceText() {
        return jianceText;
    }

    public void setJianceText(int jianceText) {
        this.jianceText = jianceText;
    }

    /**
     * Default id for the checking text; calling setJianceText on any instance replaces it for all
     * of them.
     */
    private static int jianceText = R.string.gt3_geetest_jiance;//检测文字


    public int getNetText() {
        return netText;
    }

    public void setNetText(int netText) {
        this.netText = netText;
    }


    public int getNormalText() {
        return normalText;
    }

    public void setNormalText(int normalText) {
        this.normalText = normalText;
    }

    public int getFailText() {
        return failText;
    }

    public void setFailText(int failText) {
        this.failText = failText;
    }

    public int getWaitText() {
        return waitText;
    }

    public void setWaitText(int waitText) {
        this.waitText = waitText;
    }

    public int getSuccessText() {
        return successText;
    }

    public void setSuccessText(int successText) {
        this.successText = successText;
    }


    /**
     * Unlike most accessors here, this pair is static and needs no instance to read or change the
     * closed text id.
     */
    public static int getClosed() {
        return closed;
    }
    public static void setClosed(int closed) {
        Gt3GeetestTestMsg.closed = closed;
    }
}
