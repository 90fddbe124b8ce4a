package com.geetest.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * 验证回调，所有方法默认为空实现
 */
public abstract class GT3GeetestListener {

    public Map<String, String> gt3CaptchaApi1() {
        return null;
    }

    public void gt3DialogOnError(String error) {
    }

    public void gt3CloseDialog(int status_code) {
    }

    public void gt3GetDialogResult(String result) {
    }

    public void gt3GetDialogResult(boolean isSuccess, String geetest_id) {
    }

    public void gt3FirstResult(JSONObject s) {
    }

    public Map<String, String> gt3SecondResult() {
        return null;
    }

    public void gt3DialogSuccessResult(String geetest_challenge) {
    }

    public void gt3DialogReady() {
    }

    /**
     * Defaults to false unless a subclass overrides it.
     */
    public boolean gt3SetIsCustom() {
        return false;
    }

    public void gtOnClick(boolean success) {
    }
}
