/*
 * Optional values for a feed detail request. Each defaults to null, so callers name only those
 * they set.
 */
package ru.weltarel.wolfy.tv.androidstb.feeds.model

data class FeedDetailRequestParams(
    val id: Int? = null,
    val clientId: Int? = null,
    val apiKey: String? = null,
    val device: String? = null,
    val authKey: String? = null,
    val deviceUid: String? = null,
    val lang: String? = null
)
