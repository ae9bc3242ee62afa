package core

/** Persistent key-value storage of the platform, for settings fetched from outside. */
interface SystemService {
    fun getString(key: String): String?

    fun putString(key: String, value: String?)
}
