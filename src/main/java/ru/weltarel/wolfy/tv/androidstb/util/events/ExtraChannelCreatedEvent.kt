package ru.weltarel.wolfy.tv.androidstb.util.events

/** Событие об добавлении дополнительного канала */
data class ExtraChannelCreatedEvent(val channelId: Long)
