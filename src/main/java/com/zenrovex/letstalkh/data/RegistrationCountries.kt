/*
 * Builds a locale-aware list of registration regions and ranks them against a typed query. list
 * turns each ISO region code plus XK into a Country with a localized name, normalized search names
 * and lowercase two- and three-letter codes, sorted by the locale's Collator. search normalizes
 * the query through searchTerm and orders that prepared list by match rank.
 */
package com.zenrovex.letstalkh.data

import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import java.util.MissingResourceException

/**
 * ISO 3166-1 registration region list. Country names come from the platform's
 * locale data for the selected app locale.
 */
object RegistrationCountries {
    private const val KOSOVO = "XK"

    /** ISO regions plus the XK code for Kosovo. */
    private val codes: Set<String> = Locale.getISOCountries().toSet() + KOSOVO

    /**
     * These are extra search-only names per code; list normalizes them with searchTerm, and they
     * never become display names.
     */
    private val aliases = mapOf(
        "AE" to listOf("UAE"),
        "BA" to listOf("Bosnia"),
        "CD" to listOf("DR Congo", "DRC"),
        "CG" to listOf("Republic of the Congo", "Congo Brazzaville"),
        "CI" to listOf("Ivory Coast"),
        "CZ" to listOf("Czechia", "Czech Republic"),
        "GB" to listOf("UK", "Great Britain"),
        "KP" to listOf("North Korea", "DPRK"),
        "KR" to listOf("South Korea", "Republic of Korea"),
        "MM" to listOf("Burma"),
        "MK" to listOf("North Macedonia", "Republic of North Macedonia"),
        "MO" to listOf("Macau"),
        "PH" to listOf("Pilipinas", "The Philippines", "Republic of the Philippines"),
        "PS" to listOf("Palestine", "State of Palestine", "Palestinian Territories"),
        "SZ" to listOf("Eswatini", "Swaziland"),
        "TL" to listOf("East Timor"),
        "TR" to listOf("Turkey", "Türkiye"),
        "US" to listOf("United States of America"),
        "VA" to listOf("Vatican City", "Holy See"),
        "VN" to listOf("Vietnam", "Viet Nam"),
    )

    /**
     * NFD splits accented letters into a base letter plus marks, and this drops the marks, so
     * 'Türkiye' matches 'turkiye'.
     */
    private val combiningMarks = Regex("""\p{M}+""")
    private val separators = Regex("""[^\p{L}\p{N}]+""")

    fun supports(code: String): Boolean = code in codes

    fun name(code: String, locale: Locale): String = countryLocale(code).displayNameIn(locale)

    private fun countryLocale(code: String): Locale = Locale.Builder().setRegion(code).build()

    private fun Locale.displayNameIn(locale: Locale): String {
        val currentCode = country
        val name = getDisplayCountry(locale)
        // A blank result, or one equal to the raw code, means the locale has no real name.
        if (name.isNotBlank() && name != currentCode) return name
        if (currentCode == KOSOVO) return "Kosovo"
        // Without a real name in the requested locale, fall back to English
        // instead of showing the raw region code.
        return getDisplayCountry(Locale.ENGLISH)
    }

    /** Regions sorted by the caller's locale. */
    fun list(locale: Locale): List<Country> {
        // Locale collation orders the names, rather than raw character codes.
        val collator = Collator.getInstance(locale)
        return codes.map { code ->
            val countryLocale = countryLocale(code)
            val name = countryLocale.displayNameIn(locale)
            val englishName = countryLocale.displayNameIn(Locale.ENGLISH)
            // XK gets a fixed alpha-3; any other code whose lookup throws stores an empty string.
            val alpha3 = when (code) {
                KOSOVO -> "XKK"
                else -> try {
                    countryLocale.isO3Country
                } catch (_: MissingResourceException) {
                    ""
                }
            }
            Country(
                code = code,
                name = name,
                searchNames = (listOf(name, englishName) + aliases[code].orEmpty())
                    .map { it.searchTerm() }
                    .distinct(),
                searchCodes = listOf(code.lowercase(Locale.ROOT), alpha3.lowercase(Locale.ROOT)),
            )
        }.sortedWith { left, right -> collator.compare(left.name, right.name) }
    }

    /**
     * Partial local-name matching, exact two-letter/three-letter codes, aliases
     * such as UK or UAE, and accent-insensitive names.
     */
    fun search(countries: List<Country>, query: String): List<Country> {
        // A query with no letters or digits normalizes to empty and returns the list unfiltered.
        val needle = query.searchTerm()
        if (needle.isEmpty()) return countries
        // Only dots are removed here, so 'U.S.' becomes 'us' and matches the US code directly.
        val code = query.trim()
            .replace(".", "")
            .lowercase(Locale.ROOT)
        return countries.mapNotNull { country ->
            val rank = when {
                code.isNotEmpty() && code in country.searchCodes -> 0
                // Matching names against code too lets 'U.K.', whose needle is 'u k', still hit
                // the normalized alias 'uk'.
                country.searchNames.any { it == needle } || country.searchNames.any { it == code } -> 1
                country.searchNames.any { it.startsWith(needle) } -> 2
                country.searchNames.any { it.contains(needle) } -> 3
                else -> return@mapNotNull null
            }
            rank to country
        }.sortedBy { it.first }.map { it.second }
    }

    /**
     * For example, 'Côte d’Ivoire' becomes 'cote d ivoire'.
     */
    private fun String.searchTerm(): String {
        val normalized = Normalizer.normalize(this, Normalizer.Form.NFD)
            .lowercase(Locale.ROOT)
            .replace(combiningMarks, "")
        return normalized.replace(separators, " ").trim()
    }

    /**
     * The internal constructor leaves the search fields to list, which fills them already
     * normalized.
     */
    class Country internal constructor(
        val code: String,
        val name: String,
        internal val searchNames: List<String>,
        internal val searchCodes: List<String>,
    )
}
