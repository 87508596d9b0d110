package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox

/**
 * The row handles taps, so the box itself only shows the state it is given.
 */
class SurveyCheckBox(context: Context, attrs: AttributeSet?) : AppCompatCheckBox(context, attrs) {
    init {
        // Not clickable, so taps reach the row, which sets the state through changeChecked.
        isClickable = false
    }

    fun changeChecked(checked: Boolean) {
        isChecked = checked
    }
}
