package unnamed

import android.content.Intent

/**
 * A launchable app of the device. [localPath] is its icon as the portal's asset loader serves it,
 * [uri] the same icon through the FileProvider.
 */
data class LauncherApp(
    val label: String,
    val localPath: String,
    val uri: String,
    val intent: Intent,
    val skipAppsImage: Boolean
)
