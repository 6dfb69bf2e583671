package ru.weltarel.wolfy.tv.androidstb.util.events

import android.content.Intent

/** Событие о начале записи голосового поиска */
data class StartSpeechRecognition(val intent: Intent)
