package unnamed

import ru.weltarel.wolfy.tv.androidstb.R
import ru.weltarel.wolfy.tv.appcore.model.App

/**
 * The operator's deployment settings, kept as resources (res/values/deployment.xml).
 */
class DeploymentConfig {

    /** The portal address. */
    fun getServerUrl(): String? = App.getInstance().getString(R.string.server_url)

    fun getFeedsClientId(): Int = App.getInstance().resources.getInteger(R.integer.feeds_client_id)

    fun getFeedsApiKey(): String = App.getInstance().getString(R.string.feeds_api_key)

    companion object {
        /** The device models this deployment runs on, or null when every model is allowed. */
        @JvmStatic
        fun getAllowedModels(): List<String>? =
            App.getInstance().resources.getStringArray(R.array.allowed_models).toList().ifEmpty { null }
    }
}
