package com.melrodor.sdk.offerwall;

import com.melrodor.sdk.popup.NccPopupListener;

/**
 * 积分墙操作监听，与弹窗监听相同
 */
public interface NccOfferWallListener<T> extends NccPopupListener<T> {
}
