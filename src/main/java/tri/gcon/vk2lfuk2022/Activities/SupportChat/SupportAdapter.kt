/*
 * Backs the chat list with one row type. Binding empties a recycled container and fills it with a
 * new ChatRow built from the message, and getLastItemId gives the chat screen the newest id for
 * its incremental fetches.
 */
package tri.gcon.vk2lfuk2022.Activities.SupportChat

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import tri.gcon.vk2lfuk2022.Objects.SupportMessage
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.ChatRow

class SupportAdapter(
        private val items: List<SupportMessage>,
        val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    class ViewHolderEmpty (itemView: View) : RecyclerView.ViewHolder(itemView){
        val rootBox: LinearLayout = itemView.findViewById(rs2022.R.id.root_box)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * One layout serves every position, so viewType is not used.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolderEmpty(LayoutInflater.from(context).inflate(R.layout.chat_empty_row, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        holder.let {
            holder as ViewHolderEmpty
            Log.e("1", position.toString())
            // A recycled holder still contains the previous ChatRow, so it is cleared first to
            // avoid stacking two messages in one row.
            holder.rootBox.removeAllViews()
            holder.rootBox.addView(ChatRow(context, item))
        }
    }

    fun getLastItemId(): String? {
        // Returns null for an empty list; otherwise it returns the id of the last message.
        return if(itemCount > 0) items[items.size - 1].id
                else null
    }
}
