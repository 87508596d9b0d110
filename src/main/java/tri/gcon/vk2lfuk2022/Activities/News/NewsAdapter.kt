/*
 * Turns a list of NewsObj into RecyclerView rows and only reads that list by index, never changing
 * it. getItemViewType returns each row's rowType, and onCreateViewHolder inflates the news layout
 * for 0 and the empty layout for any other value. onBindViewHolder branches on rowType again to
 * fill the holder. News rows get an icon, an unread marker, text, time and a link button, rowType
 * 4 gets the connection-error text, and other types keep the empty layout as inflated.
 */
package tri.gcon.vk2lfuk2022.Activities.News

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tri.gcon.vk2lfuk2022.R

@Suppress("PrivatePropertyName")
class NewsAdapter(private val items: List<NewsObj>, val context: Context?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * rowType doubles as the view type: 0 is news, every other value uses the empty layout.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].rowType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false)
            ViewHolderNews(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.news_item_empty, parent, false)
            ViewHolderEmpty(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val obj = items[position]

        // The cast holds because onCreateViewHolder branches on the same value: 0 gets a
        // ViewHolderNews and anything else gets a ViewHolderEmpty.
        if (obj.rowType == 0) initNews(holder as ViewHolderNews, position)
        else if (obj.rowType == 4) initError(holder as ViewHolderEmpty, position)
        else initEmpty(holder as ViewHolderEmpty, position)
    }

    private fun initNews(holder: ViewHolderNews, position: Int) {
        val obj = items[position]
        // A type other than these three leaves the ImageView's drawable unchanged.
        when (obj.type) {
            "info" -> holder.type.setImageDrawable(context!!.getDrawable(R.drawable.iconnewsinfo))
            "alert" -> holder.type.setImageDrawable(context!!.getDrawable(R.drawable.iconnewsalert))
            "warning" -> holder.type.setImageDrawable(context!!.getDrawable(R.drawable.iconnewswarning))
        }
        // The "new" marker is shown only for items the server reports as unread.
        if (obj.read) holder.newsNew.visibility = View.GONE
        else holder.newsNew.visibility = View.VISIBLE
        holder.text.text = obj.text
        holder.time.text = obj.startTime
        // The link icon appears only when hyperlink has at least two characters. For example, ""
        // or "x" hides it.
        if (obj.hyperlink.length > 1) {
            holder.newsHyperlink.visibility = View.VISIBLE
        } else {
            holder.newsHyperlink.visibility = View.GONE
        }
        // The listener is attached even when the icon is hidden. A tap opens ACTION_VIEW on the
        // parsed URI, which whatever app handles that URI receives.
        holder.newsHyperlink.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(obj.hyperlink))
            context!!.startActivity(browserIntent)
        }
    }

    private fun initEmpty(holder: ViewHolderEmpty, position: Int) {
        val obj = items[position]
    }

    private fun initError(holder: ViewHolderEmpty, position: Int) {
        val obj = items[position]
        holder.text.text = context!!.getString(R.string.check_internet_connection)
    }

    class ViewHolderNews(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The child views are looked up once when the holder is created, so rebinding a recycled
         * holder skips findViewById.
         */
        val rootBox = view.findViewById<ConstraintLayout>(rs2022.R.id.root_box)
        val time = view.findViewById<TextView>(rs2022.R.id.neww_time)
        val text = view.findViewById<TextView>(rs2022.R.id.news_text)
        val type = view.findViewById<ImageView>(rs2022.R.id.news_type)
        val newsNew = view.findViewById<TextView>(rs2022.R.id.news_new)
        val newsHyperlink = view.findViewById<ImageView>(rs2022.R.id.news_hyperlink)
    }

    class ViewHolderEmpty(view: View) : RecyclerView.ViewHolder(view) {
        val text = view.findViewById<TextView>(rs2022.R.id.empty_text)
    }
}
