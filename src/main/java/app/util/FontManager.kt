/*
 * Sets typefaces on text views, tab labels, toolbar titles, text drawables and paints, loading
 * custom fonts from the "fonts/" asset folder through one shared cache. Every apply function goes
 * through loadTypeface, except that applyFont creates the two system families "sans-serif" and
 * "sans-serif-medium" without touching assets. When a custom font cannot be loaded or the toolbar
 * title cannot be reached, the target's typeface is left as it was.
 */
package app.util

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.velnevio.ringmd.customview.TextDrawable

/**
 * For loading a font asset into memory and caching so subsequent
 * calls will not cause another load.
 */
object FontManager {

    // font cache
    private val typefaceCache = HashMap<String, Typeface>()

    /**
     * Loads a typeface given the asset name below the "fonts/" asset folder.
     *
     * @param typefaceName the typeface asset file name.
     * @return the typeface, or null if it cannot be loaded.
     */
    fun loadTypeface(context: Context, typefaceName: String): Typeface? {
        // Locking the map makes the check, load and store one step, so two threads asking for the
        // same name load it only once.
        synchronized(typefaceCache) {
            if (!typefaceCache.containsKey(typefaceName)) {
                try {
                    val typeface = Typeface.createFromAsset(context.assets, "fonts/$typefaceName")
                    typefaceCache[typefaceName] = typeface
                } catch (e: Exception) {
                    // Failures are not cached, so a missing asset is tried again on every call and
                    // each time yields null.
                    return null
                }
            }
            return typefaceCache[typefaceName]
        }
    }

    fun applyFont(textView: TextView, fontName: String) {
        when (fontName) {
            "sans-serif" -> textView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            "sans-serif-medium" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textView.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            } else {
                // Before Lollipop the medium family falls back to bold sans-serif.
                textView.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
            else -> {
                val context = textView.context
                loadTypeface(context, fontName)?.run {
                    textView.typeface = this
                }
            }
        }
    }

    fun applyFontToDrawable(context: Context, textDrawable: TextDrawable, fontName: String) {
        loadTypeface(context, fontName)?.run {
            textDrawable.typeface = this
        }
    }

    fun applyFontToTabs(tabLayout: TabLayout, fontName: String) {
        // Assumes the TabLayout's first child is a ViewGroup holding one ViewGroup per tab; any
        // other layout fails these casts with a ClassCastException.
        val vg = tabLayout.getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount

        for (j in 0 until tabsCount) {
            val vgTab = vg.getChildAt(j) as ViewGroup
            val tabChildCount = vgTab.childCount

            for (i in 0 until tabChildCount) {
                val tabViewChild = vgTab.getChildAt(i)
                // Only direct TextView children of each tab get the font; icons and nested views
                // are passed over.
                if (tabViewChild is TextView) {
                    applyFont(tabViewChild, fontName)
                }
            }
        }
    }

    fun applyFontToToolbar(toolbar: Toolbar, fontName: String) {
        findTitleTextView(toolbar)?.run {
            applyFont(this, fontName)
        }
    }

    private fun findTitleTextView(toolbar: Toolbar): TextView? {
        try {
            // getDeclaredField looks only at the runtime class itself, so on a Toolbar subclass
            // the field is not found and null is returned.
            val titleView = toolbar.javaClass.getDeclaredField("mTitleTextView")
            titleView.isAccessible = true
            // If the field holds null, the cast throws and the catch below turns that into a null
            // result too.
            return titleView.get(toolbar) as TextView
        } catch (t: Throwable) {
            // not supported
        }
        return null
    }

    fun applyFontToPaint(context: Context, paint: Paint, fontName: String) {
        loadTypeface(context, fontName)?.run {
            paint.typeface = this
        }
    }
}
