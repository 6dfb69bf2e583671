package ru.weltarel.wolfy.tv.androidstb.util.events

import unnamed.MediaItem

/** Событие об установке URL видеофайла */
data class SetVideoPathEvent @JvmOverloads constructor(val videoUri: String, val drmConfig: MediaItem? = null)
