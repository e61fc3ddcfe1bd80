/*
 * Logs the app user in to the push server over HTTP, then starts the push service. init reads the
 * push key from application metadata and posts it with the client id to the login path. A
 * parseable reply has its uid, IP and port saved through Utils.savePushInfo. TianjiPushService is
 * then started with START_PUSH_FLAG, which makes it drop any current connection and reconnect.
 */
package com.jaltalor.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jaltalor.sdk.model.PushParamResult;
import com.jaltalor.sdk.net.HttpClientUtils;
import com.jaltalor.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class PushManager {
    /**
     * 初始化推送
     *
     * @param PushServerURL 推送服务器URL(可为空)
     * @param Client_id     应用用户唯一标识用户(必传)
     * @param context       上下文(必传)
     */
    public static void init(String PushServerURL, String Client_id, Context context) {
        String key = Utils.getApplicationMetaData(context, "JALTALOR_PUSH_KEY");
        // Nothing is sent unless the client id, the context and the metadata key are all present;
        // init then returns silently.
        if (TextUtils.isEmpty(Client_id) || context == null || TextUtils.isEmpty(key))
            return;
        // An empty PushServerURL falls back to the built-in server; either way the login path is
        // appended.
        String url = TextUtils.isEmpty(PushServerURL) ?
                "https://203.0.113.10:8092" : PushServerURL;
        url = url + "/mpa/app_login";
        Map<String, String> map = new HashMap<>();
        map.put("Key", key);
        map.put("SUid", Client_id);
        map.put("OS", "android");
        // The client id doubles as the device token, and its length goes as a decimal string; for
        // example the id "user42" sends "6".
        map.put("DeviceTokenLength", Client_id.length() + "");
        map.put("DeviceToken", Client_id);

        HttpClientUtils.getInstance().post(url, map, false, new HttpClientUtils.RequestListener() {
            @Override
            public void onSuccess(String result, String tag) {
                if (!TextUtils.isEmpty(result)) {
                    PushParamResult pushParamResult = PushParamResult.parse(result);
                    if (pushParamResult != null && context != null) {
                        // TianjiPushService.startPusher connects with the ip, port and uid it
                        // reads back from shared preferences.
                        Utils.savePushInfo(context, pushParamResult.getUid(), pushParamResult.getIP(), pushParamResult.getPort());
                        Intent intent = new Intent();
                        intent.setClass(context, TianjiPushService.class);
                        intent.putExtra(TianjiPushService.START_PUSH_FLAG, true);
                        context.startService(intent);
                    }
                }
            }

            // Login errors are ignored, so on failure the service is not started.
            @Override
            public void onError(String errorMsg, String tag) {
            }
        });
    }
}
