/*
 * Shared intent extra keys and activity result request codes, kept as constants so senders and
 * receivers use identical values.
 */
package com.renmenia.android.utils;

public class ActivityResult {
    public final static String Extra_IsShowTemp = "IsShowTemp";
    public final static String Extra_IsRescan = "IsRescan";
    /**
     * 第一次收到蓝牙温度数据的ActivityForResult code
     */
    public final static int Code_FirstConnect = 1;
    /**
     * 手动点击连接按钮
     */
    public final static int Code_ConnectHelp = 2;
}
