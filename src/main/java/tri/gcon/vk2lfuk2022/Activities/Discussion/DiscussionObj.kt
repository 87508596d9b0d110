/*
 * Holds one discussion entry as string fields that must be set before reading.
 */
package tri.gcon.vk2lfuk2022.Activities.Discussion

class DiscussionObj {
    lateinit var id:String
    lateinit var time:String
    lateinit var participantName:String
    lateinit var text:String
    lateinit var type:String
    lateinit var count:String
}
