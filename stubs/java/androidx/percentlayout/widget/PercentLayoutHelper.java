/*
 * Stand-in for androidx.percentlayout's PercentLayoutHelper, which no registry serves: only the
 * per-child percentage info that PercentRelativeLayout applies.
 */
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    /**
     * Only widthPercent here; the library's PercentLayoutInfo also holds height, margin and
     * aspect-ratio percentages.
     */
    public static class PercentLayoutInfo {
        /** Share of the parent's inner width, 0..1; below 0 leaves the child's own width. */
        public float widthPercent = -1f;
    }
}
