package app.uniapp

/**
 * What getBundleUniPackageInfo answers for a bundled mini-program.
 */
data class PackageInfo(
    val appId: String?,
    val releaseVersion: String?,
    val appVersion: String?
)
