package com.velleto.whistlekeyboard.core

/**
 * The translation offer: byte-size and SHA-256 pinned packs. English → Arabic (`ar`), English → Spanish
 * (`es`), and German (`de`), French (`fr`), Italian (`it`) and Dutch (`nl`) both ways with English (`en`).
 * Routes between two non-English languages pivot through English (see [route]).
 */
object TranslationCatalog {
    /**
     * [pack] returns the first match, so a pair listed twice would only ever use its earlier
     * entry.
     */
    val packs: List<TranslationPack> = listOf(
        pack("en", "ar", 88_502_631L,
            "e2a6e84337f7ebbb55f9dc61dcba3a861c0d786ae5a46fa198fd8d6473f5c775", "translate-en_ar-1_0"),
        pack("de", "en", 150_512_831L,
            "becc2b0011f8249fcb89be9ecb75ba0d876b1fab93c28ee6ff0420936897d637", "translate-de_en-1_3"),
        pack("en", "de", 150_508_297L,
            "6cd847f0c06c9c66013e6b0932e07fd54a6d90894659c02bf6c5247b72fb25b1", "translate-en_de-1_3"),
        pack("en", "es", 87_503_191L,
            "d698d0ef87ad70d5d184b7fa6965905bf4368f09a2bb9ffb165a79bac96af0c4", "translate-en_es-1_0"),
        pack("en", "fr", 65_472_327L,
            "3a65ed83364f4e7b06e30f9dd823db1934899ed3ce839e63f46dc7b09dc797b4", "translate-en_fr-1_9"),
        pack("fr", "en", 66_585_033L,
            "3b3052fee6bb1e8e8e632a26a723eb2a2c7710dfe73ba61ffd9b83e85d4f14c1", "translate-fr_en-1_9"),
        pack("en", "it", 87_660_780L,
            "dde2180001a47904ecbbd688a41e35db8a040e4fd5b52e4f29b4bb499516ab32", "translate-en_it-1_0"),
        pack("it", "en", 87_190_224L,
            "d2dd23b8b702f612b8127f07c7a0391f5f2a8b93344e6ddc9dd93c81824e85cb", "translate-it_en-1_0"),
        pack("en", "nl", 71_504_559L,
            "91406f040619fb519e16af9c304709e9f3195297e626eec6924d62c7c981a33b", "translate-en_nl-1_8"),
        pack("nl", "en", 69_944_805L,
            "f49ac90c5812e0cb86a2858f4cfa61accec8709612728e6f805f0771c9a91e0e", "translate-nl_en-1_8")
    )

    /**
     * The URL comes from the archive name alone, so it must match [from]/[to] by hand.
     */
    private fun pack(from: String, to: String, size: Long, sha: String, name: String) = TranslationPack(
        from = from, to = to,
        url = "https://argos-net.com/v1/$name.argosmodel",
        size = size,
        sha256 = sha
    )

    /** The one catalog entry for this pair, or null when no such pack ships. */
    fun pack(from: String, to: String): TranslationPack? =
        packs.firstOrNull { it.from == from && it.to == to }

    /**
     * The route from [from] to [to] as consecutive language pairs: empty when both are equal, one hop
     * when either side is English, else two hops through English (X → `en` → Y).
     */
    fun route(from: String, to: String): List<Pair<String, String>> = when {
        // An empty route makes [packsNeeded] return an empty list, not null.
        from == to -> emptyList()
        // route("de", "fr") gives de→en then en→fr; route("ar", "en") is one hop even though no
        // ar→en pack ships, so [packsNeeded] returns null.
        from == "en" || to == "en" -> listOf(from to to)
        else -> listOf(from to "en", "en" to to)
    }

    /** Every pack [route] needs, or null when any hop lacks a pack. */
    fun packsNeeded(from: String, to: String): List<TranslationPack>? =
        route(from, to).map { (f, t) -> pack(f, t) ?: return null }

    /** The target languages reachable from English. */
    val targets: List<DictationLanguage>
        get() = DictationLanguage.entries.filter { language ->
            language != DictationLanguage.AUTO &&
                (language == DictationLanguage.EN || pack("en", language.raw) != null)
        }

    /** Languages that have packs, each with its packs (English→language, then language→English). */
    val languages: List<Pair<DictationLanguage, List<TranslationPack>>>
        get() = DictationLanguage.entries
            .filter { it != DictationLanguage.AUTO && it != DictationLanguage.EN }
            .mapNotNull { language ->
                val packs = listOfNotNull(pack("en", language.raw), pack(language.raw, "en"))
                // A language is listed when either direction ships, so Arabic appears with only
                // its en→ar pack.
                if (packs.isEmpty()) null else language to packs
            }
}
