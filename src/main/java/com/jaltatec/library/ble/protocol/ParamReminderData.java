/*
 * Holds reminder settings: an effective window given as hour and minute pairs, one on/off flag for
 * each notification source, and two bike values. All fields are public and unchecked.
 */
package com.jaltatec.library.ble.protocol;

public class ParamReminderData extends AData {
    public Unit unit;
    /**
     * The window start and end are stored as separate hour and minute values with no check that
     * the start comes before the end.
     */
    public int startEffectiveHour;
    public int startEffectiveMinute;
    public int endEffectiveHour;
    public int endEffectiveMinute;

    public boolean isCallOn;
    public boolean isSmsOn;

    public boolean isWechatOn;
    public boolean isWhatsAppOn;
    public boolean isFacebookOn;
    public boolean isVkOn;
    public boolean isTwitterOn;
    public boolean isSkepeOn;

    public boolean isQqOn;
    public boolean isWeiboOn;
    public boolean isMessengerOn;
    public boolean isInstagramOn;
    public boolean isLinkedInOn;
    public boolean isSnapchatOn;
    public boolean isPinterestOn;
    public boolean isYandexOn;

    public boolean isLineOn;
    public boolean isKakaoTalkOn;
    public boolean isViberOn;
    public boolean isTelegramOn;
    /**
     * A float, unlike the other numeric fields, which are ints.
     */
    public float bikeCrank;
    public int bikePerimeter;
    
}
