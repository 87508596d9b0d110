/*
 * Builds a clickable row with an icon picked by button type, a label and, optionally, a rotating
 * arrow. The constructor inflates the layout, sets the icon, then installs a click listener that
 * always runs the caller's onClick first. In drop-down mode, the private isDown flag switches
 * between two prebuilt rotations, so each click turns the arrow another half turn. Padding and
 * margins are given in dp and converted through getPxfromDP before the inflated view is added as
 * the only child.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tri.gcon.vk2lfuk2022.R

class ActionButton(context: Context, name: String, type : buttonType, dropDown: Boolean, onClick: (() -> Unit)): LinearLayout(context) {
    val HEADER_TYPE = 0
    val SINGLE_BUTTON = 1
    /**
     * Records which rotation ran last; false means the next click plays rotateUp.
     */
    private var isDown = false

    init {
        val view = inflate(context,R.layout.action_button,null)
        view.findViewById<TextView>(R.id.button_name).text = name
        // Several types share one drawable: NOTE, LIVEQUESTIONS and DISCUSSION all show
        // iconwritenote.
        when (type) {
            buttonType.PERSONAL -> view.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconaddpersonal))
            buttonType.INFO -> view.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.info))
            buttonType.NOTE -> view.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconwritenote))
            buttonType.DOWNLOAD -> view.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.icondownload))
            buttonType.MESSAGE -> view.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconemail))
            buttonType.RATING -> view.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconrating))
            buttonType.LIVEQUESTIONS -> view.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconwritenote))
            buttonType.DISCUSSION -> view.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconwritenote))
        }

        if (dropDown) {
            view.findViewById<ImageView>(R.id.dropdown).setImageDrawable(context.getDrawable(R.drawable.iconarrowdown))
            view.findViewById<ImageView>(R.id.dropdown).setVisibility(View.VISIBLE);
            val rotateUp = RotateAnimation(0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)

            rotateUp.duration = 300
            // fillAfter holds the arrow at its end angle once the animation stops; without it the
            // arrow would snap back to 0 degrees.
            rotateUp.fillAfter = true
            rotateUp.interpolator = LinearInterpolator()

            // Runs from 180 to 360 rather than back to 0, so the arrow keeps turning the same way
            // and ends at a pose that looks the same as its start.
            val rotateDown = RotateAnimation(180f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)

            rotateDown.fillAfter = true
            rotateDown.duration = 300
            rotateDown.interpolator = LinearInterpolator()

            view.setOnClickListener {
                onClick()
                // Click sequence: first 0→180, second 180→360, third 0→180 again, because 360 and
                // 0 look the same.
                if (!isDown) {
                    view.findViewById<ImageView>(R.id.dropdown).startAnimation(rotateUp)
                    isDown = true
                } else {
                    view.findViewById<ImageView>(R.id.dropdown).startAnimation(rotateDown)
                    isDown = false
                }
            }
            // With a density of 2.0, 3dp becomes 6px and 5dp becomes 10px. With a density of 1.5,
            // 3dp becomes 4.5, which truncates to 4px.
            val pxVert = getPxfromDP(3F)
            val pxHorz = getPxfromDP(5F)
            view.setPadding(pxHorz, pxVert, pxHorz, pxVert)
        } else {
            view.setOnClickListener {
                onClick()
            }
            val pxVert = getPxfromDP(3F)
            val pxHorz = getPxfromDP(5F)


            // Without the arrow, the label gets a trailing space and the right padding grows to
            // 7dp instead of matching the 5dp on the left.
            view.findViewById<TextView>(R.id.button_name).text =  view.findViewById<TextView>(R.id.button_name).text.toString() + " "
            view.setPadding(pxHorz, pxVert, getPxfromDP(7F), pxVert)
        }

        val paramsButton = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Puts 5dp above and to the right of each button, so buttons placed in a row keep a gap
        // between them.
        paramsButton.setMargins(0,getPxfromDP(5F),getPxfromDP(5F),0)
        view.layoutParams = paramsButton

        addView(view)
    }
    /**
     * Converts dp to whole pixels with this view's display metrics; toInt drops any fraction
     * instead of rounding.
     */
    private fun getPxfromDP(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()).toInt()
    }
}
