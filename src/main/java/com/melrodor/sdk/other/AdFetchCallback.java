/*
 * Handles the reply to one popup ad request for PopupAdManager. onPrepare logs a request-start
 * event. onResponse moves the first returned ad into the manager's currentAd and loads its icon
 * and picture. onSuccess then sets the manager's state to prepared or loaded, depending on whether
 * the picture arrived. onFailure sets the state to loaded and passes the error to the listener.
 * The manager's state and currentAd fields are read and written directly as shared state.
 */
package com.melrodor.sdk.other;

import com.melrodor.sdk.popup.NccPopupListener;

class AdFetchCallback extends RequestCallback<AdResponse> {
    private NccPopupListener<Void> listener;
    final PopupAdManager manager;

    AdFetchCallback(PopupAdManager manager, NccPopupListener<Void> listener) {
        super();
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onPrepare(RequestBuilder requestBuilder) {
        EventReporter.getInstance().addEvent(EventFactory.buildAdRequestStartEvent());
    }

    @Override
    public Object onResponse(AdResponse response, Request info) {
        // 下载广告
        // Once the manager is destroyed, the response is ignored and currentAd is left as it was.
        if (manager.state == PopupAdManager.ADSTATE_DESTROYED) {
            return null;
        }
        // An empty reply leaves currentAd untouched, so whatever fetchAd placed there earlier,
        // such as a stored ad whose picture failed to load, is what onSuccess inspects next.
        if (response == null || response.ads == null || response.ads.isEmpty()) {
            return null;
        }

        // Taking the ad out of the list means any further ads in the reply are never placed on the
        // manager.
        manager.currentAd = response.ads.remove(0);// 只取第一条广告

        // 保存获取广告事件
        EventReporter.getInstance().addEvent(EventFactory.buildAdFetchedEvent(manager.currentAd));
        SdkContext.getInstance().setTaskState(manager.currentAd.taskId, false);

        // 下载图片到缓存区
        manager.currentAd.iconBitmap = ImageLoader.getInstance().loadBitmap(manager.currentAd.appIconUrl, true);
        manager.currentAd.adBitmap = ImageLoader.getInstance().loadBitmap(manager.currentAd.pictureUrl, true);

        // Only the picture counts as the downloaded resource; a missing icon does not stop the
        // event or the prepared state.
        if (manager.currentAd.adBitmap != null) {
            EventReporter.getInstance().addEvent(EventFactory.buildAdResDownloadedEvent(manager.currentAd));
        }
        return null;
    }

    @Override
    public void onSuccess(AdResponse response, Request info, Object extra) {
        // 这里处理决定一条广告是否显示
        if (manager.state == PopupAdManager.ADSTATE_DESTROYED) {
            return;
        }

        // Trace: fetchAd picked a stored ad whose picture was null, and the reply was empty.
        // currentAd is still that ad, adBitmap is null, so the state becomes LOADED and the
        // listener gets NO_AD_DATA.
        if ((manager.currentAd != null) && (manager.currentAd.adBitmap != null)) {
            manager.state = PopupAdManager.ADSTATE_PREPARED;
            if (listener != null) {
                listener.onSucceed(null);
            }

        } else {
            manager.state = PopupAdManager.ADSTATE_LOADED;
            if (listener != null) {
                listener.onError(ErrorCode.NO_AD_DATA.code, ErrorCode.NO_AD_DATA.message);
            }
        }
    }

    @Override
    public void onFailure(AdResponse response, Request info, ErrorCode e) {
        // Leaving PREPARING here lets a later loadAd, prepareAd or takeAd start a new fetch
        // instead of being refused.
        manager.state = PopupAdManager.ADSTATE_LOADED;
        if (listener != null) {
            listener.onError(e.code, ErrorCode.getMessage(e));
        }
        super.onFailure(response, info, e);
    }
}
