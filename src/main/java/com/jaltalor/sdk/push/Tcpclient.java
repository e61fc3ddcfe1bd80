/*
 * Speaks a binary push protocol over a blocking TCP socket. Start runs MPusherTcpClientHandle on
 * the caller's thread. That method connects whenever Closed is set, then hands over to
 * HandleMsgSendRecv, which sends a keepalive every KeepaliveTimeval seconds and reads one byte at
 * a time into RecvBuffer, decoding the 27-byte header and then the body. Push frames (mode 7) are
 * acknowledged with a mode 8 reply and, if their session id is new, passed to the subclass's
 * TcpClientPushMsgHandler. Any I/O or protocol error returns -1, so the outer loop closes the
 * socket and reconnects; Stop, called from another thread, sets State and closes the socket to end
 * both loops.
 */
package com.jaltalor.sdk.push;

import android.content.Context;
import android.util.Log;

import com.jaltalor.sdk.util.LogUtil;
import com.jaltalor.sdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Header layout, each integer 4 bytes big-endian: version, mode and message id as single bytes,
 * then key, from, to, session, expire and body length, giving 3 + 6*4 = 27 bytes, which is
 * HeaderLength.
 */
@SuppressWarnings("ALL")
public abstract class Tcpclient {
    //消息头长度
    static final int HeaderLength = 27;
    // 接收的消息长度
    static final int RecvBufferLength = 2048;
    //网络超时限制
    static final int NetworkTimeout = 5;//seconds
    /**
     * Keepalive interval in seconds, compared against differences of CurrentTimeUnix.
     */
    static final int KeepaliveTimeval = 30;
    /**服务器IP**/
    public String ServerIp;
    /**服务器端口**/
    public int ServerPort;
    /**上下文**/
    public Context mContext;
    /**App Key**/
    public long key;
    /**认证函数:app_login#Uid**/
    public int UID;
    public byte PhoneType;
    /**服务器socket**/
    public Socket Sock;
    /**消息读取流**/
    public InputStream In;
    /**消息输出流**/
    public OutputStream Out;
    /**消息读取字段：消息接收字节长度**/
    public int RecvBytes;
    /**消息读取字段：消息体**/
    public byte[] RecvBuffer;
    /**消息读取字段：是否完成状态**/
    public boolean RecvDone;
    /**
     * Mode byte of the last decoded header: 2 is a keepalive reply, 7 a push, and any other value
     * ends the connection.
     */
    public byte ParseMode;
    /**版本号**/
    public byte ParseVersion;
    public byte ParseMessageId;
    /**具体appkey**/
    public int ParseKey;
    /**具体发送方user_id**/
    public int ParseFrom;
    /**具体接收方user_id**/
    public int ParseTo;
    /**
     * Session id of the last decoded header, echoed back by SendPushReply and used to skip pushes
     * already delivered.
     */
    public int ParseSession;
    /**消息过期时间**/
    public int ParseExpire;
    /**消息长度**/
    public int ParseBodyLength;
    /**消息内容**/
    public byte[] ParseBody;
    /**
     * True while no socket is connected; MPusherTcpClientHandle connects whenever it is set.
     */
    public boolean Closed;
/**
* 上一次心跳时间
*/
    public long KeepaliveTimeLast;
    /**客户端状态(停止状态)**/
    public static final int StateStop = 1;
    /**客户端状态(开始状态)**/
    public static final int StateStart = 0;
    /**
     * Volatile because Stop writes it from another thread while both loops poll it.
     */
    public volatile int State;
    public long CurrentTimeUnix()
    {
        // Whole seconds since the epoch, the unit used by KeepaliveTimeLast.
        return System.currentTimeMillis() / 1000;
    }

    public int getSessionID(){
        int max=9999999;
        int min=100;
        Random random = new Random();

        // nextInt(max) gives 0..9999998, the modulus by 9999900 folds that into 0..9999899, and
        // adding min gives 100..9999999; for example 9999950 becomes 50 + 100 = 150.
        return random.nextInt(max)%(max-min+1) + min;
    }

    /**
     * Sends a mode 1 frame from and to this UID, with a fresh random session, expire 60 and an
     * empty body, so the frame is just the 27-byte header. Write errors propagate, and
     * HandleMsgSendRecv treats them as a dropped connection.
     */
    public void SendKeepalive() throws IOException, SocketTimeoutException {
        List<byte[]> byteArray = new ArrayList<byte[]>();
        byte Version = 2;
        byte[] bVersion = {Version};
        byteArray.add(bVersion);

        byte Mode = 1;
        byte[] bmode = {Mode};
        byteArray.add(bmode);

        byte MessageId = 0;
        byte[] bMessageId = {MessageId};
        byteArray.add(bMessageId);

        // key is a long, but only its low 32 bits are written.
        byte[] bkey = uintToBytes(key);
        byteArray.add(bkey);

        byte[] bintFrom = uintToBytes(UID);
        byteArray.add(bintFrom);
        // To String
        byte[] bintTo = uintToBytes(UID);
        byteArray.add(bintTo);

        int Session = getSessionID();
        byte[] bsessionid = uintToBytes(Session);
        byteArray.add(bsessionid);

        int expire = 60;
        byte[] bsesExpire = uintToBytes(expire);
        byteArray.add(bsesExpire);
        //body length
        int Length = 0;
        byte[] blength = uintToBytes(Length);
        byteArray.add(blength);

        //body
        byte[] body = new byte[0];
        byteArray.add(body);

        byte[] resultByte = sysCopy(byteArray);
        this.Out.write(resultByte);
        this.Out.flush();
    }

    /**
     * Acknowledges a push with the same layout as the keepalive, but with mode 8 and the session
     * id of the received push in place of a random one.
     */
    public void SendPushReply(final int SessionID) throws IOException, SocketTimeoutException {

        List<byte[]> byteArray = new ArrayList<byte[]>();
        byte Version = 2;
        byte[] bVersion = {Version};
        byteArray.add(bVersion);

        byte Mode = 8;
        byte[] bmode = {Mode};
        byteArray.add(bmode);

        byte MessageId = 0;
        byte[] bMessageId = {MessageId};
        byteArray.add(bMessageId);

        byte[] bkey = uintToBytes(key);
        byteArray.add(bkey);

        byte[] bintFrom = uintToBytes(UID);
        byteArray.add(bintFrom);
        // To String
        byte[] bintTo = uintToBytes(UID);
        byteArray.add(bintTo);
        // Session
        byte[] bsessionid = uintToBytes(SessionID);
        byteArray.add(bsessionid);

        System.out.println("push reply sessionid:"+SessionID);
        int expire = 60;
        byte[] bsesExpire = uintToBytes(expire);
        byteArray.add(bsesExpire);
        //body length
        int Length = 0;
        byte[] blength = uintToBytes(Length);
        byteArray.add(blength);
        //body
        byte[] body = new byte[0];
        byteArray.add(body);

        byte[] resultByte = sysCopy(byteArray);
        this.Out.write(resultByte);
        this.Out.flush();
    }

    /**
     * Concatenates the pieces in list order into one array sized by their total length; empty
     * pieces add nothing.
     */
    public static byte[] sysCopy(List<byte[]> srcArrays) {
        int len = 0;
        for (byte[] srcArray : srcArrays) {
            len += srcArray.length;
        }
        byte[] destArray = new byte[len];
        int destLen = 0;
        for (byte[] srcArray : srcArrays) {
            System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
            destLen += srcArray.length;
        }
        return destArray;
    }

    /**
     * Decodes the first 27 bytes of b into the Parse* fields, reusing one 4-byte scratch array for
     * each big-endian integer. Returns -1 when the version is not 2 or the body length is outside
     * 0..2021 (RecvBufferLength - HeaderLength), so header plus body always fit in RecvBuffer;
     * otherwise returns 0.
     */
    public int ParseMsgHeader(byte []b) {
        System.out.println("++++++++++++++++++++++++解包b[0]"+b[0]);
        System.out.println("++++++++++++++++++++++++解包b[1]"+b[1]);
        System.out.println("++++++++++++++++++++++++解包b[2]"+b[2]);
        System.out.println("++++++++++++++++++++++++解包b[3]"+b[3]);
        System.out.println("++++++++++++++++++++++++解包b[4]"+b[4]);
        this.ParseVersion = b[0];
        if (this.ParseVersion != 2) {
            System.out.println("version error:"+ this.ParseVersion);
            return -1;
        }
        System.out.println("version:"+ this.ParseVersion);
        this.ParseMode = b[1];
        System.out.println("Mode:" + this.ParseMode);
        this.ParseMessageId = b[2];
       System.out.println("MessageId:" + this.ParseMessageId);
        //3~7 字节存的是key
        byte []v = new byte[4];
        System.arraycopy(b, 3, v,0, 4);
        this.ParseKey= (int) bytesToUint(v);
        System.out.println("Key:" + this.ParseKey);
        //7~11字节存的是发送方id
        System.arraycopy(b, 7, v,0, 4);
        this.ParseFrom = (int) bytesToUint(v);
        System.out.println("From:" + this.ParseFrom);
        //11~15字节存的是接收方
        System.arraycopy(b, 11, v,0, 4);
        this.ParseTo = (int) bytesToUint(v);
        System.out.println("To:" + this.ParseTo);
        //15~19 字节存的是sessionid
        System.arraycopy(b, 15, v, 0, 4);
        this.ParseSession = (int) bytesToUint(v);
        System.out.println("Session:" + this.ParseSession);

        //19~23 字节存的是expire
        System.arraycopy(b, 19, v, 0, 4);
        this.ParseExpire = (int) bytesToUint(v);
        System.out.println("Expire:" + this.ParseExpire);

        //23~27 字节存的是body长度
        System.arraycopy(b, 23, v, 0, 4);
        // The cast to int turns values above Integer.MAX_VALUE negative; for example bytes 80 00
        // 00 00 give 2147483648, which becomes -2147483648 and fails the check below.
        this.ParseBodyLength = (int) bytesToUint(v);
        System.out.println("BodyLength:" + this.ParseBodyLength);
        if (this.ParseBodyLength < 0 || this.ParseBodyLength > RecvBufferLength - HeaderLength) {
            System.out.println("body length error:" + this.ParseBodyLength);
            return -1;
        }
        return 0;
    }

    /**
     * Big-endian, most significant byte first; for example 300 (0x12C) gives {0, 0, 1, 44}.
     */
    public static byte[] intToBytes(final  int n) {
        byte[] b = new byte[4];
        b[3] = (byte) (n & 0xff);
        b[2] = (byte) (n >> 8 & 0xff);
        b[1] = (byte) (n >> 16 & 0xff);
        b[0] = (byte) (n >> 24 & 0xff);
        return b;
    }

    /**
     * Same encoding as intToBytes, keeping only the low 32 bits of the long, so 4294967297 encodes
     * like 1.
     */
    public static byte[] uintToBytes(final long n) {
        byte[] b = new byte[4];
        b[3] = (byte) (n & 0xff);
        b[2] = (byte) (n >> 8 & 0xff);
        b[1] = (byte) (n >> 16 & 0xff);
        b[0] = (byte) (n >> 24 & 0xff);
        return b;
    }

    /**
     * Two-byte big-endian form of n, high byte first.
     */
    public static byte[] shortToBytes(short n) {
        byte[] b = new byte[2];
        b[1] = (byte) (n & 0xff);
        b[0] = (byte) (n >> 8 & 0xff);
        return b;
    }

    /**
     * Inverse of intToBytes, giving a signed result.
     */
    public static int bytesToInt(byte[] b) {
        return b[3] & 0xff | (b[2] & 0xff) << 8 | (b[1] & 0xff) << 16
                | (b[0] & 0xff) << 24;
    }

    /**
     * Reads 4 big-endian bytes as an unsigned value in 0..4294967295. Masking each byte with 0xff
     * before widening stops sign extension, so {0xFF, 0, 0, 0} gives 4278190080, not a negative
     * number.
     */
    public static long bytesToUint(byte[] array) {
        return ((long) (array[3] & 0xff)) | ((long) (array[2] & 0xff)) << 8 |
                ((long) (array[1] & 0xff)) << 16 | ((long) (array[0] & 0xff)) << 24;
    }
    public static short bytesToShort(byte[] b) {
        return (short) (b[1] & 0xff | (b[0] & 0xff) << 8);
    }

    /**
     * Called on the socket thread with the push body decoded in the platform default charset, once
     * per session id not yet recorded.
     */
    public abstract void TcpClientPushMsgHandler(String msg);

    /**
     * Loops until State is StateStop, returning 0, or until any send, read or protocol failure,
     * returning -1. RecvBytes, RecvBuffer and the Parse* fields persist between calls, so the
     * caller must zero RecvBytes before using a new connection.
     */
    public int HandleMsgSendRecv(){
        while (true){
            if (this.State == StateStop) {
                LogUtil.e(toString()+"pusher>>>>>>>stop.<<<<<<<");
                return 0;
            }
            // KeepaliveTimeLast is 0 after construction and after each reset, so the first pass
            // always sends a keepalive at once.
            if ((CurrentTimeUnix() - KeepaliveTimeLast) >= KeepaliveTimeval) {
                LogUtil.e("SendKeepalive.");
                try {
                    SendKeepalive();
                }catch (SocketTimeoutException e){
                  //网络超时重连
                    System.out.println("socket timeout exception when send keepalive.");
                    e.printStackTrace();
                    return -1;
                }catch (IOException e){
                    System.out.println("ioexception when send keepalive.");
                    e.printStackTrace();
                    return -1;
                }
                // The timestamp moves only after a successful write.
                KeepaliveTimeLast = CurrentTimeUnix();
            }
           //从In流中读数据
            int v=0;
            try{
                // A read blocks at most NetworkTimeout seconds because of setSoTimeout; a timeout
                // loops back, so State and the keepalive timer are checked again at least that
                // often.
                v = this.In.read();
            }catch (SocketTimeoutException e){
                // 读超时继续读
                System.out.println("read timeout.");
                continue;
            }catch (IOException e){
                System.out.println("ioexception.");
                return -1;
            }
            //服务器关闭连接,重连
            if (v == -1) {
                return -1;
            }
            //读头部前27个字节
            try{
                System.out.println("++++++++++V=="+(byte)v+"+++++++++++");
                RecvBuffer[RecvBytes] = (byte) v;
            }catch (ArrayIndexOutOfBoundsException e){
                System.out.println(">>>>>>>>Recvbuffer"+e.toString()+"<<<<<<<<<");
             continue;
            }
            RecvBytes++;
            if(RecvBytes > RecvBufferLength){
                return -1;
            }
            //解析数据包
            //头部27个字节 如果头部数据读取完全
            if(RecvBytes == HeaderLength){
                System.out.println("================start======================");
                System.out.println("header recv done.");
                int ret = ParseMsgHeader(this.RecvBuffer);
                if(ret == -1){
                    System.out.println("ParseMsgHeader");
                    return -1;
                }
            }
            //如果body读取完全
            if (this.RecvBytes == HeaderLength + this.ParseBodyLength) {
                System.out.println("Body recv done.");
                this.ParseBody = new byte[this.ParseBodyLength];
                System.arraycopy(RecvBuffer, HeaderLength, ParseBody, 0, ParseBodyLength);
                this.RecvBytes = 0;
                RecvDone = true;
            }
            if (RecvDone) {
                RecvDone = false;
                // Keepalive replies carry nothing to act on.
                if (this.ParseMode == 2) {
                    System.out.println("keepalive reply.");
                    System.out.println("parseMsgType:2");
                }else if(this.ParseMode == 7) {
                    LogUtil.e("push");
                    System.out.println("parseMsgType:3");
                    try {
                        // The reply goes out before the duplicate check, so a repeated push is
                        // still acknowledged but not delivered twice.
                        SendPushReply(this.ParseSession);
                    }catch (SocketTimeoutException e){
                        System.out.println("SendPushReply timeout.");
                        e.printStackTrace();
                        return -1;
                    }catch (IOException e){
                        e.printStackTrace();
                        return -1;
                    }
                    System.out.println("push reply done.");
                    String s = new String(this.ParseBody);
                    LogUtil.e(s);
                    LogUtil.e(toString());
                    // The session id is recorded only after the handler returns, and only for
                    // pushes that were not yet seen.
                    if (!Utils.hasSessionId(mContext, ParseSession)) {
                        TcpClientPushMsgHandler(s);
                        Utils.writeSessionId(mContext, ParseSession);
                    }
                    try { // 处理太快 ,停两秒
                        // Holds the socket thread 2 seconds after each push, so reads and
                        // keepalives wait until then.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    System.out.println("msg type error:"+this.ParseMode+"<<<<<");
                    // Any other mode drops the connection.
                    return -1;
                }
                System.out.println("===================end===================");
            }
        }
    }

    /**
     * Connect-and-serve loop that blocks the calling thread until State becomes StateStop. Each
     * failed connection step continues the loop with Closed still true.
     */
    public  void MPusherTcpClientHandle() {
        while (true) {
            if (this.State == StateStop) {
                LogUtil.e("pusher>>>>>>stop.<<<<<<");
                return;
            }
            //新socket连接
            if (this.Closed) {
                // A socket left from a failed attempt is closed here and followed by a 5 s pause.
                // This paces retries: a refused connect costs up to 5 s of connect timeout plus
                // this 5 s sleep.
                if (this.Sock != null) {
                    try {
                        if (this.In != null) {
                            this.In.close();
                            this.In = null;
                        }
                        if (this.Out != null) {
                            this.Out.close();
                            this.Out = null;
                        }
                        this.Sock.close();
                        this.Sock = null;
                        System.out.println(">>>>>>>>>>>>>Socket close>>>>>>>>>>>");
                        try{
                            Thread.sleep(5000);
                        }catch (InterruptedException e ){
                            e.printStackTrace();
                        }
                    }catch (IOException e){
                        e.printStackTrace();
                        continue;
                    }
                }

                System.out.println(">>>>>>>>>>>>>>>new Socket<<<<<<<<<<<<<<");
                this.Sock = new Socket();
                //连接服务器
                try {
                    //根据ip、端口与地址链接
                    System.out.println(">>>>>>>ServerIp:"+this.ServerIp+">>>>>>>>>>>ServerPort:"+this.ServerPort);
                    // Waits at most 5000 ms for the connection.
                    this.Sock.connect(new InetSocketAddress(this.ServerIp, this.ServerPort), 5000);
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                //多次读阻塞时间
                try {
                    // Read timeout in milliseconds; it sets how often HandleMsgSendRecv wakes up
                    // to check State and the keepalive timer.
                    this.Sock.setSoTimeout(NetworkTimeout * 1000);
                } catch (SocketException e) {
                    e.printStackTrace();
                    continue;
                }
                //获取一个连接后的输入流，即In
                try {
                    this.In = this.Sock.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                //获取一个连接后的输出流
                try {
                    this.Out = this.Sock.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                System.out.println("pusher>>>>>>>>Connect done<<<<<<<<");
                this.Closed = false;//已经连接
            }

            int ret = HandleMsgSendRecv();
            if (ret == -1) {
                // 连接异常~~~~重连
                try {
                    if (this.Sock != null ) {
                        if(this.In != null) {
                            this.In.close();
                            this.In = null;
                        }
                        if(this.Out != null) {
                            this.Out.close();
                            this.Out = null;
                        }
                        this.Sock.close();
                        this.Sock = null;
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
                // Setting Closed and resetting RecvBytes, RecvDone and KeepaliveTimeLast makes the
                // next pass reconnect, start a fresh frame and send a keepalive straight away.
                this.Closed = true;
                System.out.println(">>>>>>>>>>Closed=true>>>>>>>>>>>>");
                //连接重置信息
                try{
                    Thread.sleep(5000);
                }catch (InterruptedException e ){
                }
                this.RecvBytes = 0;
                this.RecvDone = false;
                this.KeepaliveTimeLast = 0;
                continue;
            }else if(ret == 0) {
                try {
                    if(this.In != null) {
                        this.In.close();
                        this.In = null;
                    }
                    if(this.Out != null) {
                        this.Out.close();
                        this.Out = null;
                    }
                    this.Sock.close();
                    this.Sock = null;
                }catch (IOException e){
                    e.printStackTrace();
                }
                System.out.println("pusher>>>>>>>>stop.<<<<<<<<");
                return;
            }
        }
    }

    /**
     * Stores the settings and allocates the receive buffer; nothing connects until Start. Closed
     * starts true so the first loop pass connects.
     */
    public Tcpclient(String strIp, int port,long key, int UID, Context context) {
        this.mContext = context;
        this.ServerIp = strIp;
        this.ServerPort = port;
        this.key = key;
        this.UID = UID;
        this.RecvBytes = 0;
        this.RecvBuffer = new byte[RecvBufferLength];
        this.RecvDone = false;
        this.Closed = true;
        this.KeepaliveTimeLast = 0;
        this.State = StateStart;
        System.out.println(">>>>>>>>>>>>>>>>新创建<<<<<<<<<<<<<<<<<<<<<");

    }

    /**
     * Blocks until stopped, so it must run off the main thread, as TianjiPushService does on its
     * push thread.
     */
    public void Start(){
        Log.e("JaltalorApi","--start-push-success--");
        MPusherTcpClientHandle();
    }


    //Stop
    public void Stop(){
        // Setting State first, then closing the socket, makes a blocked read on the loop thread
        // throw. HandleMsgSendRecv then returns -1, and the outer loop sees StateStop on its next
        // pass after the 5 s pause.
        this.State =StateStop;
        try {
            if(Sock!=null) {
                if (this.In != null)
                    this.In.close();
                if (this.Out != null)
                    this.Out.close();
                this.Sock.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
