package ru.weltarel.wolfy.tv.androidstb.util.events

/** Событие об ошибке голосового поиска */
data class OnSpeechErrorEvent(val errorType: Int)
