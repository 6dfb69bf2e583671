/*
 * Gson model of one feed. SerializedName binds each snake_case JSON key to a nullable property,
 * and only id is mutable.
 */
package ru.weltarel.wolfy.tv.androidstb.feeds.model

import com.google.gson.annotations.SerializedName

data class Feed(
    @SerializedName("name") val name: String?,
    @SerializedName("id") var id: Int?,
    @SerializedName("auth_required") val authRequired: Int?,
    @SerializedName("is_continue_watching") val isContinueWatching: Int?,
    @SerializedName("continue_watching_count") val continueWatchingCount: Int?,
)
