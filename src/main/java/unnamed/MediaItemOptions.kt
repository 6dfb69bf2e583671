package unnamed

import java.util.UUID

/**
 * DRM options of a stream: [primary] is the DRM scheme's UUID, [secondary] the licence server's
 * address (null: the one the stream names).
 */
data class MediaItemOptions(val primary: UUID, val secondary: String?)
