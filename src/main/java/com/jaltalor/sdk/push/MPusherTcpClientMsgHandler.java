/*
 * Callback through which the TCP push client hands each delivered push body to its owner.
 */
package com.jaltalor.sdk.push;

public interface MPusherTcpClientMsgHandler {
    public void TcpClientPushMsgHandler (String  PushData);
}
