/*
 * Base class for the captcha flow's callbacks. Every method has an empty, false or null default,
 * so a subclass overrides only the events and data hooks it needs.
 */
package com.geetest.sdk.Bind;

import java.util.Map;

import org.json.JSONObject;

public abstract class GT3GeetestBindListener {
    public void gt3CloseDialog(int num) {}

    public void gt3DialogReady() {}

    public void gt3FirstResult(JSONObject jsonObject) {}

    /**
     * 自定义参数
     * @return {@link java.util.Map}<{@link String}, {@link String}>
     */
    public Map<String,String> gt3CaptchaApi1() {return null;};

    /**
     *
     * @return appWeb 是否自定义接口 默认false
     */
    public boolean gt3SetIsCustom() {return false;}

    /**
     * 统计json数据
     *
     * @param gt3BaseBean {@link JSONObject}
     */
    public void gt3GeetestStatisticsJson(JSONObject gt3BaseBean) {}

    public void gt3GetDialogResult(String result) { }

    /**
     * This overload is a separate default from the one-argument form. Overriding one does not
     * route calls to the other.
     */
    public void gt3GetDialogResult(boolean status, String result) { }

    public Map<String,String>  gt3SecondResult() {
        return null;
    }

    /**
     * 附加给 ajax 请求的用户信息
     */
    public Map<String,String> gt3UserInfo() {
        return null;
    }

    public void gt3DialogSuccessResult(String result) { }

    public void gt3DialogOnError(String error) {}
}
