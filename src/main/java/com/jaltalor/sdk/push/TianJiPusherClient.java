/*
 * Push client that takes its app key from the JALTALOR_PUSH_KEY application metadata and forwards
 * each delivered push to an optional listener.
 */
package com.jaltalor.sdk.push;

import android.content.Context;

import com.jaltalor.sdk.util.Utils;

public class TianJiPusherClient extends Tcpclient {

	private MPusherTcpClientMsgHandler mHandler;

	public TianJiPusherClient(String strIp, int port, int UID,
			Context context) {
		// The metadata value must be a decimal number; otherwise Long.parseLong throws and no
		// client is built.
		super(strIp, port, Long.parseLong(Utils.getApplicationMetaData(
				context, "JALTALOR_PUSH_KEY")), UID, context);
	}

	/**
	 * @describe TcpClient push msg Handler
	 * @param msg
	 *            push msg
	 */
	@Override
	public void TcpClientPushMsgHandler(final String msg) {
		// Without a listener the message is dropped, yet Tcpclient still records its session id.
		if (mHandler != null)
			mHandler.TcpClientPushMsgHandler(msg);
	}

	public void setMPusherTcpClientMsgHandler(
			MPusherTcpClientMsgHandler handler) {
		this.mHandler = handler;
	}
}
