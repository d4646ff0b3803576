package com.privilia.mobile.android.zerodrive.sync.asuswebstorage;

import java.util.ArrayList;

/**
 * The XML request document of an Asus WebStorage command: a root element named after the command,
 * holding one child element per parameter, in the order added (a key may repeat).
 */
public class UrlParams {

    private final String name;
    private final ArrayList<String[]> params = new ArrayList<String[]>();

    public UrlParams(String name) {
        this.name = name;
    }

    public void add(String key, String value) {
        params.add(new String[]{ key, value });
    }

    public void addInt(String key, int value) {
        add(key, String.valueOf(value));
    }

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append('<').append(name).append('>');
        for (String[] p : params) {
            sb.append('<').append(p[0]).append('>').append(escape(p[1])).append("</").append(p[0]).append('>');
        }
        sb.append("</").append(name).append('>');
        return sb.toString();
    }
}
