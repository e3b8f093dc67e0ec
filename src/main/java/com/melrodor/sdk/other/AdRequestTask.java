package com.melrodor.sdk.other;

/**
 * 请求广告. The body lists the states of the ad tasks fetched so far.
 */
public class AdRequestTask extends Request {

    private final int type;
    private final int count;

    public AdRequestTask(int type, int count) {
        this.type = type;
        this.count = count;
    }

    @Override
    protected String getPath() {
        return "/ads?type=" + type + "&count=" + count;
    }

    @Override
    protected Object defaultBody() {
        AdListParams params = new AdListParams();
        params.adList = SdkContext.getInstance().getTaskStates();
        return params;
    }
}
