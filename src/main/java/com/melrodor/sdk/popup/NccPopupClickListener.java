/*
 * A callback with no arguments, held by PopupAdManager and set through
 * NccPopupAPI.setOnClickListener.
 */
package com.melrodor.sdk.popup;

/**
 * 弹框广告点击监听
 * 
 */
public interface NccPopupClickListener {
	public void onClick();
}
