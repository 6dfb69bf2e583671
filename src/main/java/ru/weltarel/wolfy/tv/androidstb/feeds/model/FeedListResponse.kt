/*
 * Gson maps a feed-list reply onto this class: a numeric error code, an optional error message and
 * an optional list of feeds.
 */
package ru.weltarel.wolfy.tv.androidstb.feeds.model

import com.google.gson.annotations.SerializedName

data class FeedListResponse(
        @SerializedName("error")
        val error: Int,
        @SerializedName("error_message")
        val errorMessage: String?,
        @SerializedName("feeds")
        val feeds: List<Feed>?
)
