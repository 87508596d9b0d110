/*
 * Holds one networking list item, either a participant or a message, whose type tells the adapter
 * which layout draws it.
 */
package tri.gcon.vk2lfuk2022.Fragments.Networking

class NetworkingParticipantObj {

    var id = 0
    var firstname = ""
    var surname = ""
    var company = ""
    var message = ""
    var searchName = ""
    var country = ""
    var participation = "passive"
    /**
     * Defaults to 0, PARTICIPANT.
     */
    var type = PARTICIPANT

    constructor()

    constructor(type: Int) : this() {
        this@NetworkingParticipantObj.type = type
    }

    companion object {
        val PARTICIPANT = 0
        val MESSAGE = 1
        val PARTICIPANTMODULE = 2
    }
}
