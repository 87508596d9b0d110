/*
 * Holds one discussion reply as string fields set before reading.
 */
package tri.gcon.vk2lfuk2022.Activities.Discussion

public class RepliesObj {
    lateinit var time:String
    lateinit var participantName:String
    lateinit var text:String
    lateinit var type:String
}
