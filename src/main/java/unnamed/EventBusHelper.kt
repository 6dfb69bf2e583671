package unnamed

import org.greenrobot.eventbus.EventBus

/**
 * The app's event bus: greenrobot EventBus's default instance. Handlers are `@Subscribe` methods.
 */
object EventBusHelper {

    @JvmStatic
    fun post(event: Any) = EventBus.getDefault().post(event)

    @JvmStatic
    fun register(subscriber: Any) = EventBus.getDefault().register(subscriber)

    @JvmStatic
    fun unregister(subscriber: Any) = EventBus.getDefault().unregister(subscriber)
}
