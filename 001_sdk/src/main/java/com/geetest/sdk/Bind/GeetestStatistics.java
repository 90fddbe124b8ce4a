/*
 * Holds the outcome of one bind verification for reporting: a "0" or "1" status for each of api1,
 * gettype, get, ajax and the result, plus the gt, challenge, success and result values. Every
 * field has a plain getter and setter. Nothing here checks the fields or links them to each other,
 * so callers must keep them consistent.
 */
package com.geetest.sdk.Bind;

/**
 * The stages of one bind verification, reported as statistics JSON; each status is "1" once its
 * stage succeeded, "0" until then.
 */
public class GeetestStatistics {
    /**
     * Statuses start at "0", but the setters accept any text, so nothing here limits them to "0"
     * or "1". The other fields start as null.
     */
    private String api1Status = "0";
    private String typeStatus = "0";
    private String phpStatus = "0";
    private String ajaxStatus = "0";
    private String resultStatus = "0";
    private String gt;
    private String challenge;
    private String success;
    private String result;

    public String getApi1Status() {
        return api1Status;
    }

    public void setApi1Status(String api1Status) {
        this.api1Status = api1Status;
    }

    public String getTypeStatus() {
        return typeStatus;
    }

    public void setTypeStatus(String typeStatus) {
        this.typeStatus = typeStatus;
    }

    public String getPhpStatus() {
        return phpStatus;
    }

    public void setPhpStatus(String phpStatus) {
        this.phpStatus = phpStatus;
    }

    public String getAjaxStatus() {
        return ajaxStatus;
    }

    public void setAjaxStatus(String ajaxStatus) {
        this.ajaxStatus = ajaxStatus;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getGt() {
        return gt;
    }

    public void setGt(String gt) {
        this.gt = gt;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
