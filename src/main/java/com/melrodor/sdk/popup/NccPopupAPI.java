/*
 * Static entry point for host apps that forwards each call to the PopupAdManager or SdkConfig
 * singletons. init must run first: prepare and open throw RuntimeException when the manager is not
 * initialized, while the setters, close and destroy do no such check. The close and click
 * listeners set here are held by PopupAdManager, and the close listener is the one
 * NccPopupActivity calls when it is destroyed. getPopupView gives an embeddable view only for one
 * configured popup type.
 */
package com.melrodor.sdk.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.melrodor.sdk.other.AdPopupView;
import com.melrodor.sdk.other.Logger;
import com.melrodor.sdk.other.PopupAdManager;
import com.melrodor.sdk.other.SdkConfig;

/**
 * 广告弹窗对外接口
 */
public class NccPopupAPI {
	
	/** 
	 * 设置平台id
	 * @param platformId
	 */
	public static void setPlatformId(String platformId) {
	    SdkConfig.getInstance().setPlatformId(platformId);
	}
	
	/**
	 * 设置是否允许在控制台打印该广告SDK相关的日志信息
	 * @param isAllowed
	 */
	public static void setLogAllowed(boolean isAllowed) {
	    Logger.setEnabled(isAllowed);
	}

    /**
     * 载入广告内容并缓存，以备后用；未调用init时抛出RuntimeException
     *
     * @param prepareListener
     */
	public static void prepare(NccPopupListener<Void> prepareListener) {
        // Fails loudly instead of queuing the request, so callers find a missing init right away.
        if (PopupAdManager.getInstance().isInitialized()) {
            PopupAdManager.getInstance().prepareAd(prepareListener);
        } else {
            throw new RuntimeException("请在 启动ACTIVITY 的 onCreate()方法中调用init方法");
        }
	}
	
	/**
	 * 显示缓存了的广告；未调用init时抛出RuntimeException
	 * 
	 * @param context 
	 * @param openListener
	 */
	public static void open(Context context, final NccPopupListener<Void> openListener) {
        if (PopupAdManager.getInstance().isInitialized()) {
            // Same init check as prepare; open shows what prepareAd cached.
            PopupAdManager.getInstance().showAd(context, openListener);
        } else {
            throw new RuntimeException("请在 启动ACTIVITY 的 onCreate()方法中调用init方法");
        }
	}
	
	/**
	 * 关闭弹框
	 * 
	 * @param context
	 */
	public static void close(Context context) {
	    // No init check here; closing is left entirely to PopupAdManager.
	    PopupAdManager.getInstance().sendCloseBroadcast(context);
	}
	
	/**
	 * 设置是否允许在按下回退键(返回键)时关闭弹窗
	 * 
	 * @param yesOrNo 为true弹框将会随着返回键的点击执行关闭操作；
	 * 为false，返回键将不会执行关闭操作
	 */
    public static void setCloseableOnBackPressd(boolean yesOrNo) {
        // NccPopupActivity.onBackPressed reads this flag on each back press.
        PopupAdManager.getInstance().setCloseableOnBackPressed(yesOrNo);
    }
    
    /**
     * 设置弹窗关闭监听
     * 
     * @param closeListener
     */
    public static void setOnCloseListener(NccPopupListener<Void> closeListener) {
        // Stored in PopupAdManager and called with null by NccPopupActivity.onDestroy whenever the
        // popup activity is destroyed.
        PopupAdManager.getInstance().setPopupListener(closeListener);
    }
    

    /**
     * 设置弹框点击监听器
     * 
     * @param clickListener
     */
    public static void setOnClickListener(NccPopupClickListener clickListener) {
        PopupAdManager.getInstance().setClickListener(clickListener);
    }
    
    /**
     * 初始化广告
     * 
     * @param context
     */
	public static void init(Context context) {
		PopupAdManager.getInstance().init(context);
	}
	
	/**
	 * 销毁
	 * 
	 * @param context
	 */
	public static void destroy(Context context) {
	    PopupAdManager.getInstance().destroy(context);
	}
    
    /**
     * 获取弹窗界面对象
     * 
     * @param activity
     * @return 
     */
    public static View getPopupView(Activity activity) {
        AdPopupView view = null;
        // Only popupType 1 yields a view, built with true, whereas NccPopupActivity builds its own
        // with false; any other type returns null, so callers must check the result.
        if (SdkConfig.getInstance().getPopupConfig().popupType == 1) {
            view = new AdPopupView(activity, true);
        }
        return view;
    }
	
}
