/*
 * Shows the popup ad in its own window, which is full screen, transparent, centered and dims what
 * lies behind it. onCreate sets up the window first and then places an AdPopupView in the middle
 * as the content. Back presses close it only when PopupAdManager allows it, and onDestroy tells
 * the close listener held by PopupAdManager that the popup has closed.
 */
package com.melrodor.sdk.popup;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melrodor.sdk.other.AdPopupView;
import com.melrodor.sdk.other.PopupAdManager;

/**
 * 广告弹窗Activity
 */
public class NccPopupActivity extends Activity {

    private AdPopupView popupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // The window must be set up before setupPopupView, since requestWindowFeature has to be
        // called before setContentView or Android throws.
        configureWindow(this);
        setupPopupView(this);
        
    }
    
    @Override
    public void onBackPressed() {
        // When closing on back is not allowed, the key press is swallowed and the activity stays
        // open.
        if (PopupAdManager.getInstance().isCloseableOnBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != popupView) {
            popupView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        finish();
        NccPopupListener<Void> closeListener = PopupAdManager.getInstance().getPopupListener();
        if (null != closeListener) {
            // Closing is reported through onSucceed with null data, because the listener's type
            // parameter is Void.
            closeListener.onSucceed(null);
        }
        super.onDestroy();
    }
    
    private void setupPopupView(NccPopupActivity host) {
        
        popupView = new AdPopupView(host, false);
        
        host.setContentView(popupView);
        // The cast holds because setContentView places the view inside the window's FrameLayout
        // content container.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) popupView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
    }

    /**
     * 设置窗口属性
     * 
     * @param host
     */
    private void configureWindow(NccPopupActivity host) {
        
        host.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏
        host.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 设置背景为 透明
        host.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // 设置显示对齐方式 居中
        host.getWindow().setGravity(Gravity.CENTER);
        
        // 设置窗口属性(半透明、背景变暗、屏内居中、窗口外的触摸事件向下传递)
        WindowManager.LayoutParams wl = host.getWindow().getAttributes();
        wl.format = PixelFormat.RGBA_8888;
        // Alpha 0.95 leaves the popup slightly see-through, and dimAmount 0.5 darkens the screen
        // behind by half, which takes effect only with FLAG_DIM_BEHIND below.
        wl.alpha = 0.95f;
        wl.dimAmount = 0.5f;
        wl.gravity = Gravity.CENTER;
        // The flags are OR-ed onto the existing ones so earlier flags such as fullscreen stay set.
        wl.flags = wl.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }
    
}
