package com.melrodor.sdk.popup;

/**
 * 广告操作监听
 * 
 */
public interface NccPopupListener<T> {
    /**
     * 操作成功
     * 
     * @param data
     */
    public void onSucceed(T data);
    
    /**
     * 发生异常时将会被调用
     * 
     * @param errorCode 异常代码
     * @param errorMsg 异常说明
     */
    public void onError(int errorCode, String errorMsg);
    
}
