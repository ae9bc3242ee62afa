package app.provider

/** A weather provider as the settings list it; id "" stands for the default provider. */
class ProviderInfo(@JvmField val id: String, @JvmField val name: String, @JvmField val summary: CharSequence? = null)

/** What a provider row shows besides its name. */
class ProviderItem {
    @JvmField
    var temperature: String? = null
}
