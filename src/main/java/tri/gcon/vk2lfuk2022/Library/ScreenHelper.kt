/*
 * Computes button and gap sizes in pixels from the display metrics and stores the display size in
 * gConApp.settings as a side effect. The returned array holds button width, button height,
 * horizontal space, vertical space and side space, in that order.
 */
package tri.gcon.vk2lfuk2022.Library

import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

class ScreenHelper {

    companion object{
        fun GetButtonSize(windowManager: WindowManager, settings: Settings): IntArray {
            val display = DisplayMetrics()

            windowManager.defaultDisplay.getMetrics(display)
            val actualWidth = display.widthPixels
            val actualHeight = display.heightPixels
            var buttonWidth = 0
            var buttonHeight = 0
            var horizontalSpace = 0
            var verticalSpace = 0
            var buttonSideSpace = 0
            Log.e("resolution", "$actualWidth x $actualHeight")

            gConApp.settings.display_width = actualWidth
            gConApp.settings.display_height = actualHeight

            var dynamicWidth = actualWidth.toDouble()

            // Wider screens use a narrowed area, centred by the side space below
            if ((actualHeight / actualWidth.toDouble()) < 1.7) {
                dynamicWidth = (((actualHeight / actualWidth.toDouble()) - 0.7) * actualWidth.toDouble())
            }

            Log.e("dynamicWidth", "$dynamicWidth")
            // Uses the settings argument, not gConApp.settings. With 9 buttons they are square.
            // Either way 3 × 0.3 + 4 × 0.025 = 1.0, so at 1080 the buttons are 324 px and the gaps
            // 27 px.
            if (settings.buttons == 9) {
                buttonWidth = (dynamicWidth * 0.3).toInt()
                buttonHeight = (dynamicWidth * 0.3).toInt()
                horizontalSpace = (dynamicWidth * 0.025).toInt()
                verticalSpace = (dynamicWidth * 0.025).toInt()
            } else {
                buttonWidth = (dynamicWidth * 0.3).toInt()
                buttonHeight = (dynamicWidth * 0.225).toInt()
                horizontalSpace = (dynamicWidth * 0.025).toInt()
                verticalSpace = (dynamicWidth * 0.02).toInt()
            }

            // Narrowed areas are centred by adding half the unused width: (1200 − 1080) / 2 + 27 =
            // 87.
            if (dynamicWidth == actualWidth.toDouble()) {
                buttonSideSpace = horizontalSpace
            } else {
                buttonSideSpace =
                    ((actualWidth.toDouble() - dynamicWidth) / 2).toInt() + horizontalSpace
            }
            Log.e("buttonWidth", "$buttonWidth")
            Log.e("HorizonzalSpace", "$horizontalSpace")

            return intArrayOf(
                buttonWidth,
                buttonHeight,
                horizontalSpace,
                verticalSpace,
                buttonSideSpace
            )
        }
    }
}
