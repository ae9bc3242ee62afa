package zip

import locators.Locator

/** A picture stored as [entry] of the zip file [archive]. */
class ZipLocator(@JvmField val archive: String, @JvmField val entry: String) : Locator() {
    override fun toString() = "$archive!$entry"
}
