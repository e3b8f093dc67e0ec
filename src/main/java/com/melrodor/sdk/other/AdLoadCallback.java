package com.melrodor.sdk.other;

class AdLoadCallback extends RequestCallback<AdListResult> {
    final PopupTaskHandler owner;
    private int index;

    public AdLoadCallback(PopupTaskHandler popupTaskHandler, int taskIndex) {
        super();
        this.owner = popupTaskHandler;
        this.index = taskIndex;
    }

    @Override
    public void onCancel(BaseRequest request) {
        EventReporter.getInstance().addEvent(AdEvents.requestStarted());
    }

    @Override
    public Object doInBackground(AdListResult result, RequestInfo request) {
        // Only the first ad of the result is used. Success depends on the picture alone, and a
        // missing icon falls back to a default image in showPage.
        AdInfo adInfo = null;
        if (result != null && !result.ads.isEmpty()) {
            adInfo = result.ads.remove(0);

            EventReporter.getInstance().addEvent(AdEvents.adFetched(adInfo));
            AdTaskTracker.getInstance().setTaskState(adInfo.taskId, false);

            // 下载图标
            adInfo.iconBitmap = ImageLoader.getInstance().loadBitmap(
                    adInfo.appIconUrl, true);

            // 下载图片
            adInfo.adBitmap = ImageLoader.getInstance().loadBitmap(
                    adInfo.pictureUrlSquare, true);

            if (adInfo.adBitmap != null) {
                EventReporter.getInstance().addEvent(AdEvents.resourceDownloaded(adInfo));
            }
        } else {
            // An empty result keeps the default 15000 ms.
            owner.popup.setAdDuration(15000);
        }
        return adInfo;
    }

    @Override
    public void onSuccess(AdListResult result, RequestInfo request, Object data) {
        AdInfo adInfo = (AdInfo) data;
        if (adInfo != null && adInfo.adBitmap != null) {
            owner.popup.adList.set(index, adInfo);
            owner.popup.setAdDuration(adInfo.effectiveAdDuration.intValue() * 1000);
            owner.popup.showAd(index);
        } else {
            owner.popup.setAdDuration(15000);
        }

        // Always reschedules, so a failed or empty load is retried after 15000 ms.
        owner.popup.scheduleDefault();
    }

    @Override
    public void onError(AdListResult result, RequestInfo request, RequestException exception) {
        LogUtil.error("", "onError:" + exception.errorCode, RequestException.getDetail(exception));

        // Uses the same retry delay as an empty result.
        owner.popup.setAdDuration(15000);
        owner.popup.scheduleDefault();
    }
}
