/*
 * Immutable value object that bundles gt, challenge, the api and static servers, the type, its
 * value and an integer ratio. All of them are fixed by the constructor and are only read through
 * getters.
 */
package com.geetest.sdk.Bind;

/**
 * What the captcha page is loaded with: the api1 answer, the get answer's servers and the ajax
 * answer's type.
 */
public class GtConfig {
    private final String gt;
    private final String challenge;
    private final String apiServer;
    private final String type;
    private final String staticServers;
    private final String typeValue;
    /**
     * The ratio has no range check; any value passed in is returned unchanged.
     */
    private final int ratio;

    public GtConfig(String gt, String challenge, String apiServer, String type, String staticServers,
                    String typeValue, int ratio) {
        this.gt = gt;
        this.challenge = challenge;
        this.apiServer = apiServer;
        this.type = type;
        this.staticServers = staticServers;
        this.typeValue = typeValue;
        this.ratio = ratio;
    }

    public String getGt() {
        return gt;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getType() {
        return type;
    }

    public String getStaticServers() {
        return staticServers;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public int getRatio() {
        return ratio;
    }
}
