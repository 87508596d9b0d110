/*
 * Plain, non-persisted message model. Its type field holds one of the companion codes PARTICIPANT,
 * INCOME, OUTCOME or MESSAGE, and it defaults to PARTICIPANT.
 */
package tri.gcon.vk2lfuk2022.Objects

class NetworkingMessage {
    companion object {
        val PARTICIPANT = 0
        val INCOME = 1
        val OUTCOME = 2
        val MESSAGE = 3
    }

    var id : Int = 0
    /**
     * Reading text or time before assigning it throws UninitializedPropertyAccessException.
     */
    lateinit var text : String
    lateinit var time : String
    var type : Int = 0
    var firstname: String = ""
    var surname: String = ""
    var company: String = ""
    var country: String = ""
    var participation: String = ""
}
