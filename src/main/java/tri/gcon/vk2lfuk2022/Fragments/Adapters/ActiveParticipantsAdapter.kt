/*
 * Shows each Participant in a Realm result as one RecyclerView row. On bind, each row inflates
 * active_participant_item and fills its root_box with a new ParticipantRow. A tap on a row asks
 * the hosting Programme activity to open that participant's info.
 */
package tri.gcon.vk2lfuk2022.Fragments.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.ParticipantRow

class ActiveParticipantsAdapter(private val items:RealmResults<Participant>, val context: Context?) :
    RecyclerView.Adapter<ActiveParticipantsAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mInflater = LayoutInflater.from(context)
        val view = mInflater.inflate(R.layout.active_participant_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
           val item = items[position]!!
           // A recycled holder still holds the previous item's row, so clearing it first keeps
           // exactly one ParticipantRow per bound item.
           holder.rootBox.removeAllViews()
           val participantRow = ParticipantRow(context!!, item,false, true)
           holder.rootBox.addView(participantRow)



        // The context must be a Programme activity for this click handler to work.
        holder.itemView.setOnClickListener {
            (context as Programme).startParticipantInfo(item.id!!, true)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootBox: LinearLayout = view.findViewById(R.id.root_box)
    }
}
