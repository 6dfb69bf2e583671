package ru.weltarel.wolfy.tv.androidstb.feeds.model

import unnamed.JsonName

/**
 * Response for one feed's details; the feed list is nullable, so a failed call can carry only
 * error fields.
 */
data class FeedDetailResponse(
        @JsonName("error")
        val error: Int,
        @JsonName("error_message")
        val errorMessage: String?,
        @JsonName("feed")
        val feed: List<FeedDetail>?
)
