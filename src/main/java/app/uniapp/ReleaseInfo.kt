package app.uniapp

/**
 * UniAppReleaseInfo.json: a release and the mini-program packages in it.
 */
data class ReleaseInfo(
    val releaseVersion: String? = null,
    val apps: List<UniAppInfo>? = null
)
