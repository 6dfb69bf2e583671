package ru.weltarel.wolfy.tv.androidstb.feeds.model

import unnamed.JsonName

/**
 * Response for the feed list; feeds is nullable alongside the error code and message.
 */
data class FeedListResponse(
        @JsonName("error")
        val error: Int,
        @JsonName("error_message")
        val errorMessage: String?,
        @JsonName("feeds")
        val feeds: List<Feed>?
)
