package ru.weltarel.wolfy.tv.androidstb.util.events

/** The page sent a new auth key */
class AuthKeyUpdatedEvent
