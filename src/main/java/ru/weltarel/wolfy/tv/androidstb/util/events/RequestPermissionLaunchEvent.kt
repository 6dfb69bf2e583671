package ru.weltarel.wolfy.tv.androidstb.util.events

import unnamed.PermissionCallback

/** Событие о необходимости получить разрешение приложению */
data class RequestPermissionLaunchEvent(val permissionString: String, val callback: PermissionCallback)
