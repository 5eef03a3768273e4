/*
 * Stand-in for ML Kit's on-device translation (com.google.mlkit:translate), which is not served here and whose
 * models download from Google. TranslateLanguage maps a language tag to the code of one of the languages the
 * Translate API supports, as the real fromLanguageTag does; the language constants the app does not use are left out.
 */
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class TranslateLanguage {
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa", "fi",
            "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn", "ko", "lt",
            "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sv", "sw", "ta",
            "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"));

    private TranslateLanguage() {
    }

    /** The supported language of a BCP-47 tag ("pt-BR" gives "pt"), or null when the API does not support it. */
    public static String fromLanguageTag(String languageTag) {
        String language = languageTag.split("[-_]", 2)[0].toLowerCase(Locale.ROOT);
        if (language.equals("iw")) language = "he";
        if (language.equals("in")) language = "id";
        return SUPPORTED.contains(language) ? language : null;
    }
}
