package unnamed

import java.util.UUID

/**
 * DRM options of a stream: [drmUuid] is the DRM scheme's UUID, [licenseUrl] the licence server's
 * address (null: the one the stream names).
 */
data class MediaItemOptions(val drmUuid: UUID, val licenseUrl: String?)
