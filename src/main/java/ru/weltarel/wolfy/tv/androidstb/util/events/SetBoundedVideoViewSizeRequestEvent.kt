package ru.weltarel.wolfy.tv.androidstb.util.events

/** Запрос на изменение позиции превью в интерфейсе */
data class SetBoundedVideoViewSizeRequestEvent(val left: Int, val top: Int, val width: Int, val height: Int)
