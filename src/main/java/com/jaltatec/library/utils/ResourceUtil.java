package com.jaltatec.library.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.SparseArray;

import com.jaltatec.library.utils.zhy.L;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class ResourceUtil {

    /** Separates the key from the text in a parseStringArray item, e.g. "3|Max speed". */
    public static final String KEY_SEPARATOR = "|";

    private ResourceUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * The resource ids of an array of drawables, e.g.
     * &lt;array name="x"&gt;&lt;item&gt;@drawable/a&lt;/item&gt;...&lt;/array&gt;. An item that
     * is not a resource gives 0.
     */
    public static int[] getDrawableIds(Context context, int arrayId) {
        TypedArray ta = context.getResources().obtainTypedArray(arrayId);
        int[] ids = new int[ta.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
        return ids;
    }

    /**
     * Reads a string array whose items are "key|text", e.g. "0|Work time", into a SparseArray
     * keyed by the integer key. The text may be empty ("5|"). An item without a separator is
     * keyed by its position. SparseArray keeps its keys sorted, so valueAt(i) follows key order.
     */
    public static SparseArray<String> parseStringArray(Context context, int arrayId) {
        String[] items = context.getResources().getStringArray(arrayId);
        SparseArray<String> result = new SparseArray<>(items.length);
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            int sep = item.indexOf(KEY_SEPARATOR);
            if (sep < 0) {
                result.put(i, item);
            } else {
                result.put(Integer.parseInt(item.substring(0, sep).trim()), item.substring(sep + 1));
            }
        }
        return result;
    }

    /**
     * Reads an XML resource of the form
     * &lt;map&gt;&lt;entry key="com.example.app"&gt;VALUE&lt;/entry&gt;...&lt;/map&gt; into a
     * HashMap (key attribute to element text). Returns an empty map if the resource cannot be read.
     */
    public static HashMap<String, String> getHashMapResource(Context context, int xmlId) {
        HashMap<String, String> map = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "key");
                    String value = parser.nextText();
                    if (key != null) {
                        map.put(key, value.trim());
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            L.e(e);
        } finally {
            parser.close();
        }
        return map;
    }
}
