package com.jaltalor.sdk;

/**
 * Sdk允许外部开发者传递此对象，并监听Sdk是否初始化成功
 */
public interface JaltalorServiceListener {

    /**
     * 初始化成功,其中url不为空，可以开始获取新闻数据
     *
     * @param url    新闻接口地址
     * @param id     id参数
     * @param token  Token
     */
    public void onSuccess(String url, String id, String token);

    /**
     * Sdk初始化失败。
     *
     * @param msg  错误信息
     * @param code 错误码，值类型见{@link com.jaltalor.sdk.net.ResponseCode 返回值类型}
     */
    public void onError(String msg, int code);
}
