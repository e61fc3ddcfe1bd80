package com.jaltalor.sdk.net;

/**
 * 接口返回类型
 */
public class ResponseCode {
    /**
     * 未知异常
     */
    public static final int TypeNone = 0;
    /**
     * 传递的参数异常
     */
    public static final int TypeParamException = 1;
    /**
     * 服务器返回数据异常
     */
    public static final int TypeServerError = 2;
    /**
     * 网络异常。也可能是网络不稳定、服务器的错误
     */
    public static final int TypeNetWorkException = 3;
    /**
     * 开发者传递的 appUid异常，或者服务器tokey校验异常。
     */
    public static final int TypeServerCheckKeyError = 4;
}
