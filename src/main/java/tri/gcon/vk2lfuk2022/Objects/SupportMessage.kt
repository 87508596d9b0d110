/*
 * Plain support-message holder, not stored in Realm; id, time and text must be assigned before
 * being read.
 */
package tri.gcon.vk2lfuk2022.Objects

class SupportMessage {
    lateinit var id: String
    lateinit var time: String
    lateinit var text: String
    var sender_id: String? = null
    var timeStamp: String? = null
    var type: Int = 0
}
