package app.uniapp

/**
 * A mini-program package: its app id, its .wgt file name and its version.
 */
data class UniAppInfo(
    val appId: String? = null,
    val fileName: String? = null,
    val appVersion: String? = null
)
