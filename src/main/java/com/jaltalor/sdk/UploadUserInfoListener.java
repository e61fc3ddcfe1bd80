/*
 * Callback for the outcome of one user-profile upload.
 */
package com.jaltalor.sdk;

/**
 * 上传用户画像接口回调函数
 */
public interface UploadUserInfoListener {
    public void onSuccess(String message, String status);

    public void onError(String message, String status);
}
