package com.teldenia.android.mypos.courier;

/**
 * A courier service: its code, display texts, tracking and contact URLs and the colours ("#RRGGBB")
 * its rows and headers are drawn in.
 */
public class Courier {

    private final String code;
    private final String name;
    private final String desc;
    private final String url;
    private final String contactUrl;
    private final String bgColor;
    private final String textColor;

    public Courier(String code, String name, String desc, String url, String contactUrl,
                   String bgColor, String textColor) {
        this.code = code;
        this.name = name;
        this.desc = desc;
        this.url = url;
        this.contactUrl = contactUrl;
        this.bgColor = bgColor;
        this.textColor = textColor;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The tracking address in the form the courier's task uses it, e.g. with a "<CODE>"
     * placeholder for the tasks that replace it.
     */
    public String getUrl() {
        return url;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getTextColor() {
        return textColor;
    }
}
