/*
 * Receives the result of a request for one ad made for a given slot and drives the popup from it.
 * onResponse takes the first returned ad, reports fetch events, downloads its icon and picture and
 * returns it; onSuccess casts its data argument back to AdTask and, when a picture is present,
 * stores it in the slot, applies its duration and shows it. An empty result, a missing picture or
 * a failure resets the duration to 15 s; onSuccess and onFailure both end by scheduling the next
 * rotation after the current duration.
 */
package com.melrodor.sdk.other;

class AdLoadCallback extends RequestCallback<AdResponse> {
    final PopupTaskHandler owner;
    /**
     * The slot the request was made for; it may differ from the page shown when the response
     * arrives.
     */
    private int index;

    public AdLoadCallback(PopupTaskHandler popupTaskHandler, int taskIndex) {
        super();
        this.owner = popupTaskHandler;
        this.index = taskIndex;
    }

    @Override
    public void onPrepare(RequestBuilder request) {
        EventReporter.getInstance().addEvent(EventFactory.buildAdRequestStartEvent());
    }

    @Override
    public Object onResponse(AdResponse result, Request request) {
        AdTask adInfo = null;
        if (result != null && !result.ads.isEmpty()) {
            // Only the first ad of the response is used; any others are ignored here.
            adInfo = result.ads.remove(0);

            EventReporter.getInstance().addEvent(EventFactory.buildAdFetchedEvent(adInfo));
            SdkContext.getInstance().setTaskState(adInfo.taskId, false);

            // 下载图标
            adInfo.iconBitmap = ImageLoader.getInstance().loadBitmap(
                    adInfo.appIconUrl, true);

            // 下载图片
            adInfo.adBitmap = ImageLoader.getInstance().loadBitmap(
                    adInfo.pictureUrl, true);

            // The downloaded event is reported only when the ad picture decoded; a missing icon
            // alone does not block it.
            if (adInfo.adBitmap != null) {
                EventReporter.getInstance().addEvent(EventFactory.buildAdResDownloadedEvent(adInfo));
            }
        } else {
            owner.popup.setAdDuration(15000);
        }
        return adInfo;
    }

    @Override
    public void onSuccess(AdResponse result, Request request, Object data) {
        AdTask adInfo = (AdTask) data;
        if (adInfo != null && adInfo.adBitmap != null) {
            owner.popup.adList.set(index, adInfo);
            // The ad's duration is in seconds, e.g. 10 becomes 10000 ms.
            owner.popup.setAdDuration(adInfo.effectiveAdDuration * 1000);
            owner.popup.showAd(index);
        } else {
            owner.popup.setAdDuration(15000);
        }

        // Runs on both branches so the popup keeps rotating even when nothing new was shown.
        owner.popup.scheduleDefault();
    }

    @Override
    public void onFailure(AdResponse result, Request request, ErrorCode exception) {
        Logger.error("", "onError:" + exception.code, ErrorCode.getMessage(exception));

        owner.popup.setAdDuration(15000);
        owner.popup.scheduleDefault();
    }
}
