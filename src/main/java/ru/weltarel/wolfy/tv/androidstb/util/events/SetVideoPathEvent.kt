package ru.weltarel.wolfy.tv.androidstb.util.events

import unnamed.MediaItemOptions

/** Событие об установке URL видеофайла */
data class SetVideoPathEvent @JvmOverloads constructor(val videoUri: String, val drmConfig: MediaItemOptions? = null)
