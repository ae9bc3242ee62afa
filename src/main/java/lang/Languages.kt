package lang

/** The locales the program has texts for (ids as made by RtlConfig.toLanguageId). */
object Languages {
    @JvmField
    val supportedIds = listOf(
        "en", "ar", "be", "bg", "ca", "cs", "da", "de", "el", "es", "et", "fa", "fi", "fr", "he", "hi", "hr", "hu",
        "id", "it", "ja", "ko", "lt", "lv", "nl", "no", "pl", "pt", "pt_BR", "ro", "ru", "sk", "sl", "sr", "sv",
        "th", "tr", "uk", "vi", "zh_CN", "zh_TW",
    )
}
