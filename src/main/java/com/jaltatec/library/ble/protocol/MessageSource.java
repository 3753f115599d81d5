/*
 * Message origins, each keyed by a name string; valueToMessageSoure scans every constant for an
 * exact, case-sensitive match and returns null when none matches, including for a null argument.
 */
package com.jaltatec.library.ble.protocol;

public enum MessageSource {
    SMS("SMS"), WeChat("WeChat"), QQ("QQ"), Facebook("Facebook"), Twitter(
            "Twitter"), WhatsApp("WhatsApp");

    private final String mValue;

    public static MessageSource valueToMessageSoure(final String value) {
        final  MessageSource[] source =  values();
        for(int i = 0 ; i < source.length ; i++) {
            if(source[i].getValue().equals(value)) {
                return source[i];
            }
        }
        return  null;
    }

    MessageSource(final String value) {
        mValue = value;
    }




    public String getValue() {
        return mValue;
    }
}
