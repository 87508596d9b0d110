package tri.gcon.vk2lfuk2022.Library

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts spacingPx around every item of a vertical list; only the first item gets it above, so each
 * gap between items is spacingPx too.
 */
class EqualSpacingItemDecoration(private val spacingPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = spacingPx
        outRect.right = spacingPx
        // Only position 0 gets space above; every other item relies on the bottom space of the
        // item before it.
        outRect.top = if (parent.getChildAdapterPosition(view) == 0) spacingPx else 0
        outRect.bottom = spacingPx
    }
}
