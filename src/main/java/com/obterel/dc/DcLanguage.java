/*
 * Firmware languages, with the ID the device reports.
 */
package com.obterel.dc;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public enum DcLanguage {
    English(0, "English", "en"),
    Italian(1, "Italiano", "it"),
    German(2, "Deutsch", "de"),
    French(3, "Fran\u00E7ais", "fr"),
    Spanish(4, "Espa\u00F1ol", "es"),
    Unknown(-1, "?", "");

    public final int id;
    public final String languageName;
    private final String tag;

    DcLanguage(int id, String languageName, String tag) {
        this.id = id;
        this.languageName = languageName;
        this.tag = tag;
    }

    @NotNull
    public static DcLanguage parse(int id) {
        for (DcLanguage l : values()) if (l.id == id) return l;
        return Unknown;
    }

    /** The firmware language for a locale's language, English when the firmware has none. */
    @NotNull
    public static DcLanguage getLanguageForLocale(@NotNull Locale locale) {
        for (DcLanguage l : values()) if (l != Unknown && l.tag.equals(locale.getLanguage())) return l;
        return English;
    }
}
