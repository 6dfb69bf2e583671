package ru.weltarel.wolfy.tv.androidstb.util.events

/** Событие об отправке сообщения об ошибке на сервер */
data class SendErrorMessageToServer(
    val errorMessage: String,
    val errorDescription: String
)
