/*
 * Holds one text in several locales and picks the best fit for a requested locale. Values go into
 * a map keyed by locale. get builds a list of candidate locales, from the most specific down to
 * English, and returns the first stored value whose locale suits a candidate. When nothing suits,
 * it returns an empty string.
 */
package com.alterel.tm.kdh.installer.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiLangString {
    private Map<Locale, String> values = new HashMap<>();

    public MultiLangString() {
    }

    /**
     * Stores the value under the JVM default locale as it is at construction time.
     */
    public MultiLangString(String value) {
        values.put(Locale.getDefault(), value);
    }

    /**
     * A second value for an equal locale replaces the first.
     */
    public void addString(Locale locale, String value) {
        values.put(locale, value);
    }

    public String get(Locale locale) {
        // Example: with values for en and de_DE, a request for de_AT tries de_AT, then de, then
        // en. de_DE fails the country check for de_AT, and en has no country. The language-only
        // candidate de then matches de_DE, so the German text is returned.
        List<Locale> candidates = new ArrayList<>();
        if (locale.getVariant() != null) {
            candidates.add(new Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant()));
            candidates.add(new Locale(locale.getLanguage(), locale.getCountry()));
            candidates.add(new Locale(locale.getLanguage()));
            candidates.add(new Locale("en"));
        } else if (locale.getCountry() != null) {
            candidates.add(new Locale(locale.getLanguage(), locale.getCountry()));
            candidates.add(new Locale(locale.getLanguage()));
            candidates.add(new Locale("en"));
        } else {
            candidates.add(new Locale(locale.getLanguage()));
            candidates.add(new Locale("en"));
        }

        for (Locale l : candidates) {
            // When several stored locales suit the same candidate, such as de_DE and de_AT for
            // candidate de, the one returned depends on HashMap iteration order.
            for (Map.Entry<Locale, String> e : values.entrySet()) {
                if (isLocaleSuites(l, e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return "";
    }

    /**
     * Compares language, country and variant as far as the candidate carries them (a missing part
     * is the empty string); a stored locale lacking a part the candidate has never suits.
     */
    private boolean isLocaleSuites(Locale targetLocale, Locale stringLocale) {
        if (!targetLocale.getVariant().isEmpty()) {
            if (stringLocale.getVariant().isEmpty() || stringLocale.getCountry().isEmpty()) {
                return false;
            }
            return targetLocale.getLanguage().equals(stringLocale.getLanguage()) &&
                    targetLocale.getCountry().equals(stringLocale.getCountry()) &&
                    targetLocale.getVariant().equals(stringLocale.getVariant());
        } else if (!targetLocale.getCountry().isEmpty()) {
            if (stringLocale.getCountry().isEmpty()) {
                return false;
            }
            return targetLocale.getLanguage().equals(stringLocale.getLanguage()) &&
                    targetLocale.getCountry().equals(stringLocale.getCountry());
        }
        return targetLocale.getLanguage().equals(stringLocale.getLanguage());
    }

    public String get() {
        return get(Locale.getDefault());
    }
}
