package pushdata

/**
 * The title and content a push message's content (JSON) may carry for its notification.
 */
data class PushExtras(val title: String? = null, val content: String? = null)
