/*
 * Immutable event value that carries one power change, given as an action string.
 */
package ru.weltarel.wolfy.tv.androidstb.util.events

data class PowerChangedEvent(val action: String)
