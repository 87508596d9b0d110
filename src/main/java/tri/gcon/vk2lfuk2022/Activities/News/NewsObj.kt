package tri.gcon.vk2lfuk2022.Activities.News

/**
 * The lateinit text fields are set only for rowType 0 rows; reading them on a placeholder
 * throws.
 */
class NewsObj {
    lateinit var startTime: String
    lateinit var text: String
    lateinit var type: String
    lateinit var hyperlink: String
    var read = false
    // 0: news item, 1: empty placeholder, 4: connection error
    var rowType = 0
}
