package ru.weltarel.wolfy.tv.androidstb.util.events

/** Event about an app key to dispatch */
class DispatchAppKeyEvent
