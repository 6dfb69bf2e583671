/*
 * Holds the optional values sent when requesting the feed list; any value left out stays null.
 */
package ru.weltarel.wolfy.tv.androidstb.feeds.model

data class FeedListRequestParams(
        val clientId: Int? = null,
        val apiKey: String? = null,
        val device: String? = null,
        val authKey: String? = null,
        val deviceUid: String? = null,
        val lang: String? = null
)
