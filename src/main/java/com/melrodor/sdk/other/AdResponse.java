/*
 * The ad tasks read from the answer's ads JSON list.
 */
package com.melrodor.sdk.other;

import java.util.List;

/** 广告请求的返回 */
public class AdResponse {

    @JsonKey(name = "ads")
    public List<AdTask> ads;
}
