package app.util2

import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Reflection helpers that look a member up by any of several candidate names and take the first
 * match on the class itself; inherited members are not searched.
 */
object Reflect {

    /**
     * Returns the value of the first declared field whose name is in [whitelist], or `null`.
     */
    @JvmStatic
    fun getFieldValue(clazz: Class<*>, whitelist: Set<String>, obj: Any): Any? {
        // Null comes back both when no field matches and when the field holds null, so callers
        // cannot tell the two apart.
        val f = findField(clazz, whitelist)
        if (f != null) {
            try {
                return f.get(obj)
            } catch (e: IllegalAccessException) {
                // An access failure is logged and reported as null rather than thrown.
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Returns the first declared method whose name is in [whitelist].
     */
    @JvmStatic
    fun findMethod(clazz: Class<*>, whitelist: Collection<String>): Method? = clazz.declaredMethods.firstOrNull { it.name in whitelist }

    /**
     * Returns the first declared field whose name is in [whitelist], made accessible.
     */
    @JvmStatic
    fun findField(clazz: Class<*>, whitelist: Collection<String>): Field? = clazz.declaredFields.firstOrNull { it.name in whitelist }?.apply {
        // Accessibility is switched on, so private fields are readable as well. declaredFields has
        // no guaranteed order, so with several matching names any one of them may be picked.
        isAccessible = true
    }
}
