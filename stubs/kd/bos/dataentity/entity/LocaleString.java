/* Stand-in for the host platform (kd.bos): a text in several languages; the stand-in has one. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /**
     * This stub always reads zh_CN, unlike the platform, which reads the current user's language.
     */
    public String getLocaleValue() {
        return get(LOCALE);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put(LOCALE, value);
    }

    public void setItem(String locale, String value) {
        put(locale, value);
    }

    public String getItem(String locale) {
        return get(locale);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
