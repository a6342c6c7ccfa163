/*
 * Shared static values for the chat SDK: cache keys for head data, the SDK version string, an
 * emoji key, and integer codes for a message's send state.
 */
package com.elvator.chat.sdk;

public class Constants {

    public static String HEAD_CACHE_KEY = "head_cache";

    public static String HEAD_URL_CACHE_KEY = "head_cache_url";

    public static String SDK_Version = "2.18.0";

    public static final String STAR_EMOJI = "star_chat_emoji";

    //发送数据数据发送失败
    public static int SEND_MESSAGE_FAILED = 1;
    //数据待发送
    public static int SEND_MESSAGE_TO_BE_SENT = -1;
    //数据发送成功
    public static int SEND_MESSAGE_SUCCESS = 3;
    //数据发送loading
    public static int SEND_MESSAGE_LOADING = 4;
}
