/*
 * Pairs message text with its source, one of the MessageSource constants.
 */
package com.jaltatec.library.ble.protocol;

/**
 * 消息数据类
 */
public class MessageData  {
    public MessageSource source;
    public String content;
}
