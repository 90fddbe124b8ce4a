/*
 * Supplies a callback base type whose every method does nothing or returns null or false, so a
 * subclass overrides only the callbacks it needs; an instance is handed to
 * GT3GeetestUtils.getGeetest together with the two request URLs and a language.
 */
package com.geetest.sdk;

import java.util.Map;

import org.json.JSONObject;

public abstract class GT3GeetestListener {

    public GT3GeetestListener() {}

    public void gt3DialogOnError(String error) {
    }

    public void gt3CloseDialog(int position) {
    }

    public void gt3GetDialogResult(String result) {
    }

    public void gt3GetDialogResult(boolean status, String info) {
    }

    public void gt3FirstResult(JSONObject jsonObj) {
    }

    public Map<String, String> gt3SecondResult() {
        return null;
    }

    public void gt3DialogSuccessResult(String result) {
    }

    public void gt3DialogReady() {
    }

    public boolean gt3SetIsCustom() {
        return false;
    }

    public void gtOnClick(boolean isClick) {
    }

    public Map<String, String> gt3CaptchaApi1() {
        return null;
    }

    public Map<String, String> gt3UserInfo() {
        return null;
    }
}
