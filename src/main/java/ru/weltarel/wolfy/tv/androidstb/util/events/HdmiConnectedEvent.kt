package ru.weltarel.wolfy.tv.androidstb.util.events

/** The HDMI output is connected */
class HdmiConnectedEvent
