/*
 * Common request parameters plus a list of ad items, serialized under the JSON key "list".
 */
package com.melrodor.sdk.other;

import java.util.List;

public class AdListParams extends CommonParams {
    
    @JsonKey(name = "list")
    public List<AdItem> adList;

}
