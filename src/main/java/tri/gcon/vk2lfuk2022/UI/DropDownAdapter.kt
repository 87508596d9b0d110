/*
 * Adapter for a list of Day objects. The count comes from the list. Each row is either inflated
 * from the spinner_day layout or reused from convertView, with its holder kept in the view's tag.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import tri.gcon.vk2lfuk2022.Objects.Day
import tri.gcon.vk2lfuk2022.R

class DropDownAdapter (val context: Context, var listItemsTxt: List<Day>) :
    BaseAdapter() {

    val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(context)
    }

    /**
     * listItemsTxt is a var, so the count reflects whichever list it holds when this is called.
     */
    override fun getCount(): Int {
        return listItemsTxt.size
    }



    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: ItemRowHolder
        if (convertView == null) {
            view = mInflater.inflate(R.layout.spinner_day, parent, false)
            vh = ItemRowHolder(view)
            view?.tag = vh

        } else {
            view = convertView
            vh = convertView.tag as ItemRowHolder
        }


        // Forces the row height to wrap its content, whatever the layout file declares. Inflating
        // with the parent is what gives the view layout params that can be edited here.
        val lp =view.layoutParams
        lp.height =  ViewGroup.LayoutParams.WRAP_CONTENT;
        view.layoutParams = lp


        return view
    }

    private class ItemRowHolder(row: View?)
}
