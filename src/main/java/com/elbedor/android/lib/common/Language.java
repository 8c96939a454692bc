/*
 * Pairs a Locale with a language code and derives the UI language from that code. Only en, de, fr,
 * es and it are kept as UI languages; any other code falls back to English, e.g. new
 * Language(Locale.JAPANESE, "ja") keeps lang "ja" but has uiLang "en".
 */
package com.elbedor.android.lib.common;

import java.util.Locale;

public class Language {

    public static final String EN_STR = "en";
    public static final Language EN = new Language(Locale.ENGLISH, EN_STR);
    public static final String DE_STR = "de";
    public static final Language DE = new Language(Locale.GERMAN, DE_STR);
    public static final String FR_STR = "fr";
    public static final Language FR = new Language(Locale.FRENCH, FR_STR);
    public static final String ES_STR = "es";
    /**
     * Locale has no Spanish constant, so ES builds its Locale from the code.
     */
    public static final Language ES = new Language(new Locale(ES_STR, ""), ES_STR);
    public static final String IT_STR = "it";
    public static final Language IT = new Language(Locale.ITALIAN, IT_STR);

    private final Locale locale;
    private final String lang;
    private final String uiLang;

    public Language(Locale locale, String lang) {
        this.locale = locale;
        this.lang = lang;
        String t;
        // A switch on a String throws NullPointerException for null, so lang must not be null.
        switch (lang) {
            case DE_STR:
            case EN_STR:
            case ES_STR:
            case FR_STR:
            case IT_STR:
                t = lang;
                break;
            default:
                t = EN_STR;
        }
        uiLang = t;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLang() {
        return lang;
    }

    public String getUiLang() {
        return uiLang;
    }

    @Override
    @Deprecated
    public String toString() {
        return getLang();
    }
}
