/*
 * Gson model of one content item in a feed, with every property nullable and bound to its
 * snake_case JSON key.
 */
package ru.weltarel.wolfy.tv.androidstb.feeds.model

import com.google.gson.annotations.SerializedName

data class FeedDetail(
    @SerializedName("feed_id") val feedId: Int?,
    @SerializedName("type") val type: String?,
    @SerializedName("content_name") val contentName: String?,
    @SerializedName("genres") val genres: String?,
    @SerializedName("content_id") val contentId: Int?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("deeplink") val deeplink: String?,
    @SerializedName("poster_aspect_ratio") val posterAspectRatio: String?,
    @SerializedName("poster") val posterUrl: String?,
    @SerializedName("description") val description: String?,
) {
    /**
     * Joins the two ids into a key unique across feeds. For example, feedId 3 and contentId 42
     * give "3_42", and a null id is appended as the text "null".
     */
    fun formatUniqueContentId(): String {
        return StringBuilder().append(feedId).append("_").append(contentId).toString()
    }
}
