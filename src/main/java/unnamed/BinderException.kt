package unnamed

sealed class BinderException(message: String) : Exception(message) {
    class NotConnected : BinderException("the binder is not connected")
}
