package ru.weltarel.wolfy.tv.androidstb.util.events

import androidx.core.util.Consumer

/** Событие о необходимости получить разрешение приложению */
data class RequestPermissionLaunchEvent(val permissionString: String, val callback: Consumer<Boolean>)
