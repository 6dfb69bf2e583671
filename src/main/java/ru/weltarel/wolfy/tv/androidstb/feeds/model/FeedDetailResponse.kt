/*
 * Gson maps a feed-detail reply onto this class: a numeric error code, an optional error message
 * and an optional list of feed details.
 */
package ru.weltarel.wolfy.tv.androidstb.feeds.model

import com.google.gson.annotations.SerializedName

data class FeedDetailResponse(
        @SerializedName("error")
        val error: Int,
        @SerializedName("error_message")
        val errorMessage: String?,
        @SerializedName("feed")
        val feed: List<FeedDetail>?
)
