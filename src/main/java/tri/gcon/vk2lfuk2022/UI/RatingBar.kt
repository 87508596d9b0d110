package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import tri.gcon.vk2lfuk2022.R

/**
 * Five stars; currentRating is 0 until a star is chosen, else 1..5. Chosen stars are drawn fully,
 * the rest faded.
 */
class RatingBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var currentRating = 0

    init {
        orientation = HORIZONTAL
        for (i in 0 until 5) {
            val star = ImageView(context)
            val size = getPxfromDP(40f)
            star.layoutParams = LayoutParams(size, size)
            star.setPadding(getPxfromDP(4f), getPxfromDP(4f), getPxfromDP(4f), getPxfromDP(4f))
            star.setImageDrawable(context.getDrawable(R.drawable.iconrating))
            // Each star captures its own i, so star i sets rating i + 1.
            star.setOnClickListener { changeRate(i) }
            addView(star)
        }
        // Starts with nothing chosen: currentRating 0 and all five stars faded.
        changeRate(-1)
    }

    /**
     * index is the rating minus one, so -1 clears the choice.
     */
    fun changeRate(index: Int) {
        currentRating = index + 1
        for (i in 0 until childCount) {
            // E.g. index 2 (rating 3) draws three stars fully and two at 0.3 alpha.
            getChildAt(i).alpha = if (i <= index) 1f else 0.3f
        }
    }

    private fun getPxfromDP(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()).toInt()
    }
}
