package app.util2

/**
 * Fallback helpers for nullable or empty values.
 */
object Defaults {

    /**
     * @return [collection] or [emptyValue] if it's `null` or empty.
     */
    @JvmStatic
    @Suppress("nothing_to_inline")
    inline fun <T : Collection<*>> collectionOrDefault(collection: T?, emptyValue: T): T = if (collection == null || collection.isEmpty()) emptyValue else collection

    /**
     * Returns [value], or [default] if [value] is `null`.
     */
    @JvmStatic
    @Suppress("nothing_to_inline")
    inline fun <T : Any> nullToDefault(value: T?, default: T?): T? {
        // The result is still nullable: a null default gives null back.
        return if (value == null) default else value
    }
}
