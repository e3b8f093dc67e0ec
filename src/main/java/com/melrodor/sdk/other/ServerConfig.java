package com.melrodor.sdk.other;

/**
 * Switches and addresses the server sends with the client id and on a config request.
 */
public class ServerConfig {

    /** 0 turns the popup ads off */
    @JsonKey(name = "ad_switch")
    public Integer adSwitch = 1;

    /** 1 launches an app once it is installed */
    @JsonKey(name = "auto_open")
    public Integer autoOpen = 0;

    @JsonKey(name = "offer_wall_enabled")
    public Integer offerWallEnabled = 1;

    /** 1 gives the host a locked popup view */
    @JsonKey(name = "popup_type")
    public Integer popupType = 0;

    /** the wall page's address */
    @JsonKey(name = "offer_wall_url")
    public String offerWallUrl;

    public ServerConfig() {
    }

    public ServerConfig(ServerConfig source) {
        adSwitch = source.adSwitch;
        autoOpen = source.autoOpen;
        offerWallEnabled = source.offerWallEnabled;
        popupType = source.popupType;
        offerWallUrl = source.offerWallUrl;
    }
}
