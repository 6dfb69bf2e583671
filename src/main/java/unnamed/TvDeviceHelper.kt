/*
 * Stateless helpers that a TV or set-top-box app calls to open system settings, list launchable
 * apps, store a JSON config on external storage, read device facts and react to WebView SSL
 * errors. The settings openers try TV-specific components first and fall back to generic Settings
 * actions through startSettingsFallback or startSettingsIntent. openDateSettings and
 * startSettingsIntent go through startActivityTrackingError, which keeps a timestamp in default
 * shared preferences. The object itself holds no fields. Persisted state lives in shared
 * preferences keys such as preferenceSslErrorIgnore and activePlayer, and in config.txt.
 * writePersistentData and readPersistentData both locate config.txt in the directory chosen by
 * findExternalStorageDir.
 */
package unnamed

import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.webkit.SslErrorHandler
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.util.Locale
import java.util.Scanner
import kotlin.math.ceil
import ru.weltarel.wolfy.tv.androidstb.R
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent
import ru.weltarel.wolfy.tv.androidstb.view.GreetingsDialog
import ru.weltarel.wolfy.tv.androidstb.view.SplashActivity
import ru.weltarel.wolfy.tv.androidstb.view.StbDialogs

object TvDeviceHelper {

    /**
     * On API 29 and lower this opens the HOME intent with the splash activity briefly disabled.
     * Newer releases open the home-settings screen only when some default activity resolves it,
     * and otherwise only log.
     */
    @JvmStatic
    fun openHomeSettings(context: Context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // Temporarily disable our launcher activity, open the home screen,
            // then enable the activity again

            val launcherActivity = ComponentName(context, SplashActivity::class.java)
            // Disabling the splash component before the HOME intent starts keeps it out of that
            // intent's targets while it launches; DONT_KILL_APP keeps the running process alive.
            context.packageManager.setComponentEnabledSetting(
                launcherActivity,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )

            val homeSettings =
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            context.startActivity(homeSettings)

            // Re-enabled right after startActivity returns, so the component stays disabled only
            // around the HOME launch.
            context.packageManager.setComponentEnabledSetting(
                launcherActivity,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )

            return
        }

        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        // Starting only when a default handler resolves avoids the exception in the usual case;
        // when none resolves, nothing opens and an error is logged.
        if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            try { context.startActivity(intent) } catch (e: ActivityNotFoundException) { e.printStackTrace() }
        } else {
            Log.e("LauncherSelector", "Activity not found for intent: ${intent.action}")
        }
    }

    @JvmStatic
    fun openDateSettings(activity: Activity) {
        // Runs through startActivityWithPrefs, so the date screen may be preceded by the splash
        // relaunch, and the timestamp is stored in default shared preferences.
        startActivityWithPrefs(activity, Intent(Settings.ACTION_DATE_SETTINGS))
    }

    @JvmStatic
    fun openDisplaySettings(activity: Activity) {
        // In TV UI mode this targets the TV settings display activity by explicit component; any
        // exception falls back to the generic display settings action.
        if (isTvUiMode(activity)) {
            try {
                val comp = ComponentName(
                    "com.android.tv.settings",
                    "com.android.tv.settings.device.display.DisplayActivity"
                )
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                intent.component = comp
                activity.startActivity(intent)
            } catch (e: Exception) {
                // Unlike startSettingsIntent, this fallback has no catch of its own, so an
                // exception from it reaches the caller.
                startSettingsFallback(activity, Settings.ACTION_DISPLAY_SETTINGS)
            }
            return
        }

        // Non-TV devices use startSettingsIntent, which goes through startActivityTrackingError
        // and logs a failure as a warning instead of throwing.
        startSettingsIntent(activity, Settings.ACTION_DISPLAY_SETTINGS)
    }

    @JvmStatic
    fun openSettings(activity: Activity) {
        // On TV it tries four targets in turn: the TV settings main activity, the TV settings
        // package's launch intent, the phone settings activity, and finally the plain
        // ACTION_SETTINGS action.
        if (isTvUiMode(activity)) {
            val intent = Intent()
            // The same intent object is reused for the third attempt with only its component
            // replaced, so these flags apply to both explicit-component starts.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
            try {
                val cn = ComponentName(
                    "com.android.tv.settings",
                    "com.android.tv.settings.MainSettings"
                )
                intent.component = cn
                activity.startActivity(intent)
            } catch (e: Exception) {
                try {
                    // Any RuntimeException from this second attempt moves on to the phone settings
                    // component.
                    activity.startActivity(
                        activity.packageManager
                            .getLaunchIntentForPackage("com.android.tv.settings")
                    )
                } catch (e: RuntimeException) {
                    Logger.info("tv.settings not found!")
                    try {
                        val cn = ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings"
                        )
                        intent.component = cn
                        activity.startActivity(intent)
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                        Logger.info("android.settings not found!")
                        startSettingsFallback(activity, Settings.ACTION_SETTINGS)
                    }
                }
            }
        } else {
            // Outside TV UI mode only the generic settings action is tried, with no exception
            // handling.
            startSettingsFallback(activity, Settings.ACTION_SETTINGS)
        }
    }

    @JvmStatic
    fun openWifiSettings(activity: Activity, forcePreOreo: Boolean) {
        // Non-TV devices get the Wi-Fi settings action. On TV, forcePreOreo skips straight to that
        // action; otherwise the wireless settings screen is tried first and Wi-Fi settings is the
        // fallback.
        if (!isTvUiMode(activity)) {
            startSettingsIntent(activity, Settings.ACTION_WIFI_SETTINGS)
        } else {
            if (forcePreOreo) {
                startSettingsFallback(activity, Settings.ACTION_WIFI_SETTINGS)
            } else {
                try {
                    activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                } catch (e: Exception) {
                    startSettingsFallback(activity, Settings.ACTION_WIFI_SETTINGS)
                }
            }
        }
    }

    @JvmStatic
    fun openStorePage(context: Context) {
        val pkgName = context.packageName
        // Both store addresses are the resource prefix followed directly by the package name, so
        // each resource must end where the package name begins.
        val url = context.getString(R.string.url_play_store) + pkgName
        val secUrl = context.getString(R.string.url_play_store_site) + pkgName

        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // Used only when nothing handles the first URL; an exception from this second start is
            // not caught here.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(secUrl)))
        }
    }

    @JvmStatic
    fun getServerUrl(context: Context): String {
        val serverUrl = DeploymentConfig().getServerUrl()

        if (serverUrl.isNullOrEmpty().not()) {
            if (serverUrl?.startsWith("http://") == true || serverUrl?.startsWith("https://") == true) {
                return serverUrl
            } else {
                throw IllegalArgumentException(context.getString(R.string.error_server_url_scheme))
            }
        }

        Logger.error(
            IllegalArgumentException(context.getString(R.string.error_server_url_empty)),
            context.getString(R.string.error_server_url)
        )

        return ""
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(context: Context): Int {
        // This is the int versionCode field that getActivePlayer compares against its stored
        // override version.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    @JvmStatic
    fun getLauncherApps(context: Context): List<LauncherApp> {
        val pm: PackageManager = context.packageManager
        val apps = ArrayList<LauncherApp>()
        val ownPackageName = context.packageName
        // Icon paths combine this asset host with the web assets directory name, so an entry's
        // localPath reads prefix/dirName/pkg.png.
        val resPrefix: String =
            "https://appassets.androidplatform.net/" + WebAssetsStorage.getDirectory(context).name
        // Authority passed to FileProvider.getUriForFile; if no matching provider is declared, the
        // call throws and the entry gets an empty uri.
        val provider = "${context.packageName}.provider"

        val launcherIntent = Intent(Intent.ACTION_MAIN, null)
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val packages = pm.queryIntentActivities(launcherIntent, 0)
        // Records whether the settings package already appeared among the launcher entries, so it
        // is not added a second time below.
        var processedSettings = false
        val settingsIntent = Intent(Settings.ACTION_SETTINGS)
        val settingsInfo = pm.resolveActivity(settingsIntent, 0)

        for (item in packages) {
            val pkgName = item.activityInfo.packageName
            val intent = pm.getLaunchIntentForPackage(pkgName)
            // Skips this app's own package and any package without a launch intent.
            if (pkgName != ownPackageName && intent != null) {
                val label = item.loadLabel(pm).toString()
                addLauncherEntry(context, resPrefix, provider, apps, pkgName, label, intent, false)

                if (pkgName == settingsInfo?.activityInfo?.packageName) {
                    processedSettings = true
                }
            }
        }
        // When the settings package produced no launcher entry, it is appended last with the setup
        // label, the ACTION_SETTINGS intent and skipAppsImage set to true.
        if (!processedSettings && settingsInfo != null) {
            val settingsLabel = context.getString(R.string.activity_title_setup)
            addLauncherEntry(
                context,
                resPrefix,
                provider,
                apps,
                settingsInfo.activityInfo.packageName,
                settingsLabel,
                settingsIntent,
                true
            )
        }

        return apps
    }

    /**
     * Loads the package icon through AppIconCache and saves it back when one is found. It then
     * appends a LauncherApp with the asset-host path and a FileProvider uri for pkgName.png in the
     * web assets directory. For pkgName com.example.app, localPath ends in /com.example.app.png.
     * If getUriForFile throws, the uri is an empty string but the entry is still added.
     */
    private fun addLauncherEntry(
        ctx: Context,
        resPrefix: String,
        provider: String,
        apps: MutableList<LauncherApp>,
        pkgName: String,
        label: String,
        intent: Intent,
        skipAppsImage: Boolean
    ) {
        var iconBitmap = AppIconCache.loadIcon(ctx, pkgName)
        if (iconBitmap != null) {
            AppIconCache.saveIcon(ctx, pkgName, iconBitmap)
        }

        val localPath = "$resPrefix/$pkgName.png"
        var uri = try {
            FileProvider.getUriForFile(
                ctx, provider,
                File(WebAssetsStorage.getDirectory(ctx), "$pkgName.png")
            ).toString()
        } catch (e: Exception) { "" }

        apps.add(LauncherApp(label, localPath, uri, intent, skipAppsImage))
    }

    @JvmStatic
    fun writePersistentData(data: JSONObject, context: Context): Boolean {
        try {
            val extDir = findExternalStorageDir(context) ?: return false
            // createNewFile does nothing if the file already exists; the FileOutputStream below
            // creates or truncates it in either case.
            File(extDir, "config.txt").createNewFile()

            PrintWriter(
                BufferedWriter(
                    OutputStreamWriter(
                        FileOutputStream(File(extDir, "config.txt")),
                        Charsets.UTF_8
                    )
                )
            ).use { out ->

                try {
                    out.write(data.toString())
                    // PrintWriter keeps write errors to itself; checkError flushes and reports them
                    return !out.checkError()
                } catch (e: Exception) {
                    Log.d("writePersistentData", e.toString())
                    return false
                }
            }
        } catch (e: Exception) {
            Log.d("writePersistentData", e.toString())
            return false
        }
    }

    @JvmStatic
    fun readPersistentData(context: Context): JSONObject {

        val extDir = try {
            findExternalStorageDir(context)
        } catch (e: Exception) {
            Log.d("readPersistentData", e.toString())
            null
        } ?: return JSONObject()

        try {
            BufferedReader(
                InputStreamReader(
                    FileInputStream(File(extDir, "config.txt")),
                    Charsets.UTF_8
                )
            ).use { reader ->
                return JSONObject(reader.readText())
            }
        } catch (e: Exception) {
            Log.d("readPersistentData", e.toString())
            return JSONObject()
        }
    }

    @JvmStatic
    fun checkAppAvailability(
        coroutineScope: CoroutineScope,
        context: Context,
        onResult: (Boolean) -> Unit
    ) {
        coroutineScope.launch(Dispatchers.IO) {
            val available = try {
                AvailabilityChecker.isAvailable(context, getServerUrl(context))
            } catch (_: Exception) {
                // a failed check counts as unavailable
                false
            }

            withContext(Dispatchers.Main) {
                onResult.invoke(available)
            }
        }
    }

    @JvmStatic
    fun clearIntentExtras(activity: Activity) {
        val intent = activity.intent
        intent.replaceExtras(Bundle())
        intent.action = ""
        intent.data = null
        intent.flags = 0
        // Assigning the property calls setIntent, so getIntent returns this object from then on.
        activity.intent = intent
    }

    // Prefers a removable storage directory, otherwise the emulated one
    @JvmStatic
    fun findExternalStorageDir(context: Context): File? {
        var removableDir: File? = null
        // getExternalFilesDirs returns one app-specific directory per shared storage volume, with
        // the primary volume first.
        val externalDirs = context.getExternalFilesDirs(null)
        if (externalDirs == null) {
            Log.d("External storage", "no access granted")
            return null
        }

        var emulatedDir: File? = null
        // An unmounted volume's entry is null
        for (dir in externalDirs.filterNotNull()) {
            // When several removable volumes exist, the last one in the array wins. A volume that
            // reports emulated is never kept as the removable choice, even if it also reports
            // removable.
            val removable = Environment.isExternalStorageRemovable(dir)
            if (Environment.isExternalStorageEmulated(dir)) {
                emulatedDir = dir
                continue
            }
            if (removable) {
                removableDir = dir
            }
        }

        // For the entries emulated and SD card, the SD card is returned; with only the emulated
        // entry, that one is returned; with neither, the result is null.
        return removableDir ?: emulatedDir
    }

    @JvmStatic
    fun isTvLauncherInstalled(context: Context): Boolean {
        return try {
            val packageInfo = context.packageManager.getPackageInfo("com.google.android.tvlauncher", PackageManager.GET_ACTIVITIES)
            Log.d("AndroidTV", "Launcher found: ${packageInfo.packageName}")
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("AndroidTV", "Launcher not found")
            false
        }
    }

    /**
     * Resolves the HOME intent to its current default and confirms that this package is also among
     * the HOME handlers. An empty string comes back when nothing resolves or no handler matches,
     * for example when resolution lands on the system chooser.
     */
    private fun getDefaultLauncherPackage(context: Context): String {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)

        if (resolveInfo == null) {
            return ""
        }

        val defaultPackageName = resolveInfo.activityInfo.packageName
        val activities = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return activities
            .find { it.activityInfo.packageName == defaultPackageName }
            ?.activityInfo
            ?.packageName
            ?.also {
                Log.d("DefaultLauncher", it)
            } ?: ""
    }

    @JvmStatic
    fun isDefaultLauncher(context: Context): Boolean {
        // True only when this app is the resolved HOME default; the empty string from the lookup
        // never equals a package name.
        return context.packageName == getDefaultLauncherPackage(context)
    }

    @JvmStatic
    fun isOreoOrLaterTv(context: Context): Boolean {
        // Both conditions must hold: API 26 or later, and TV UI mode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isTvUiMode(context)
    }

    @JvmStatic
    fun handleSslError(context: Context, handler: SslErrorHandler?, error: SslError, dialogs: StbDialogs?, onErrorDialogCancelledListener: DialogInterface.OnCancelListener) {
        Logger.log("SSL Error on retrieve url ${error.url}", Logger.Level.ERROR)

        val errorCode = error.primaryError

        // Codes not listed here map to the unknown-error text.
        val errorTextId = when (errorCode) {
            SslError.SSL_UNTRUSTED -> {
                R.string.error_ssl_untrusted
            }

            SslError.SSL_INVALID -> {
                R.string.error_ssl_invalid
            }

            SslError.SSL_NOTYETVALID -> {
                R.string.error_ssl_not_yet_valid
            }

            SslError.SSL_IDMISMATCH -> {
                R.string.error_ssl_id_mismatch
            }

            SslError.SSL_EXPIRED -> {
                R.string.error_ssl_expired
            }

            SslError.SSL_DATE_INVALID -> {
                R.string.error_ssl_date_invalid
            }

            else -> {
                R.string.error_ssl_unknown
            }
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val ignoreSslErrors = prefs.getBoolean("preferenceSslErrorIgnore", false)

        Logger.debug("SSL error: $errorTextId $error")

        if (!ignoreSslErrors) {
            if (dialogs != null) {
                dialogs.showSslErrorDialog(handler, prefs, errorCode, errorTextId, onErrorDialogCancelledListener)
            }
        } else {
            handler?.proceed()
        }
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun requestAppReview(context: Context) {
        if (context !is Activity) {
            Logger.info("Context is not an instance of Activity")
            return
        }

        val manager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                reviewInfo?.let {
                    val flow = manager.launchReviewFlow(context, it)
                    flow.addOnFailureListener { exception ->
                        Logger.info("Rating failed: ${exception.message}")
                        // The exception message goes through escapeJs before it is placed inside
                        // the single-quoted alert string.
                        EventBusHelper.post(
                            RequestExecuteJavascriptEvent("alert('Rating failed: ${exception.message?.escapeJs()}')")
                        )
                    }
                    // This listener fires when the flow ends whether or not a review was shown, so
                    // the log does not mean the user rated.
                    flow.addOnCompleteListener {
                        Logger.info("Review completed")
                    }
                }
            }
        }.addOnFailureListener {
            Logger.info("In-app request failed: ${it.message}")
            EventBusHelper.post(
                RequestExecuteJavascriptEvent("alert('In-app request failed: ${it.message?.escapeJs()}')")
            )
        }
    }

    @JvmStatic
    fun isModelAllowed(activity: Activity): Boolean {
        val allowedModels = DeploymentConfig.getAllowedModels()

        if (allowedModels == null) {
            return true;
        } else {
            if (allowedModels.isNotEmpty()) {
                allowedModels.forEach {
                    if (DeviceInfo.getModel().contains(it) || it.contains(DeviceInfo.getModel())) {
                        return true
                    }
                }
            }
        }

        // model is not in the list: close and show the greetings screen
        activity.finish()
        // The current activity is finished before the greetings screen starts; NO_HISTORY keeps
        // that screen off the back stack once the user leaves it.
        val intent = Intent(activity, GreetingsDialog::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        activity.startActivity(intent)
        return false
    }

    @JvmStatic
    fun getMetaDataString(context: Context): String {
        try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = applicationInfo.metaData

            val id = bundle.getInt("com.microimpuls.meta")
            return context.resources.getString(id)
        } catch (_: Exception) {}

        return ""
    }

    @JvmStatic
    fun getActivePlayer(context: Context, sharedPrefs: SharedPreferences): String {
        var value = sharedPrefs.getString("activePlayer", context.getString(R.string.player_default))

        if (context.resources.getBoolean(R.bool.enable_prefs_override)) {
            var currentVersion = 0;

            try {
                // If the package lookup fails, the version stays 0, which cannot exceed the stored
                // value, so no reset happens.
                currentVersion = getVersionCode(context)
            } catch (e: PackageManager.NameNotFoundException) {}

            val lastOverrideVersion = sharedPrefs.getInt("activePlayerPrefsOverrideVersion", 0)

            if (currentVersion > lastOverrideVersion) {
                // The lambda assigns value as well as writing it, so the returned name matches
                // what is stored.
                sharedPrefs.edit {
                    value = context.getString(R.string.player_default)
                    putString("activePlayer", value)
                    putInt("activePlayerPrefsOverrideVersion", currentVersion)
                }
            }
        }

        val validPlayers = listOf("exoplayer", "libvlc", "libvlc_mediacodec", "native")

        // Any name outside these four, including a null read, becomes exoplayer.
        if (value !in validPlayers) {
            value = "exoplayer"; // unknown values fall back to exoplayer
        }

        return value ?: context.getString(R.string.player_default)
    }

    @JvmStatic
    fun isTvUiMode(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val uiMode = uiModeManager.currentModeType
        return uiMode == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun isAndroidTv(context: Context): Boolean {
        return hasTvMetaFlag(context) || context.resources.getBoolean(R.bool.force_atv)
    }

    @JvmStatic
    fun hasTvMetaFlag(context: Context): Boolean {
        try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = applicationInfo.metaData

            if (bundle.getBoolean(context.getString(R.string.meta_is_android_tv), false)) {
                return true
            }
        } catch (_: Exception) {}

        return false
    }

    @JvmStatic
    fun hasHomeScreenSettings(context: Context): Boolean {
        val intent = Intent().also {
            it.component = ComponentName("com.google.android.tvlauncher", "com.google.android.tvlauncher.settings.HomeScreenSettingsActivity")
        }
        return intent.resolveActivity(context.packageManager) != null
    }

    @JvmStatic
    fun isHdmiConnected(): Boolean {
        val hdmiFilePath = "/sys/devices/virtual/switch/hdmi/state"
        val alternativeFilePath = "/sys/class/switch/hdmi/state"

        var isHdmiConnected = false

        try {
            val file = File(hdmiFilePath)
            val stateFile = if (!file.exists()) File(alternativeFilePath) else file

            val scanner = Scanner(stateFile)
            val hdmiStatus = scanner.use { it.nextInt() }

            if (hdmiStatus > 0) {
                isHdmiConnected = true
            }
        } catch (e: Exception) {}

        return isHdmiConnected
    }

    @JvmStatic
    fun getAverageMaxCpuFreq(numCores: Int): Int {
        var sum = 0
        var count = 0

        outerLoop@for (times in 0..2) {
            for (i in 0 until numCores) {
                try {
                    val filePath = String.format(
                        Locale.ENGLISH,
                        "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq",
                        i
                    )

                    val reader = RandomAccessFile(filePath, "r")

                    val line = reader.use { it.readLine() }

                    if (line != null && line.isNotEmpty()) {
                        val freq = line.toInt()

                        if (freq > 0) {
                            // Integer division converts kHz to MHz and truncates each core's value
                            // before averaging.
                            sum += freq / 1000
                            count++
                        }
                    }
                } catch (t: Throwable) {
                    // unreadable core, skip it
                }
            }

            if (count > 0) {
                break@outerLoop // succeed, no more retries required
            }
        }

        if (count == 0) {
            return -1
        }

        return ceil(sum.toFloat() / count).toInt()
    }

    @JvmStatic
    fun getSystemProperty(key: String?): String? {
        var result: String? = null

        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            result = get.invoke(null, key) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (result == null) {
            result = readShellProperty(key)
        }

        return result
    }

    /**
     * Runs getprop with stderr merged into stdout and keeps the last line printed. An empty string
     * comes back when there is no output or an IOException occurs.
     */
    private fun readShellProperty(key: String?): String {
        var propertyValue = ""

        try {
            val process = ProcessBuilder("/system/bin/getprop", key)
                .redirectErrorStream(true)
                .start()
            val inputStream = process.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))

            while (true) {
                val line = reader.readLine() ?: break
                propertyValue = line // keep the last line of the output
            }

            process.destroy()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return propertyValue
    }

    fun getAppIconRes(context: Context): Int? {
        return try {
            context.packageManager.getApplicationInfo(context.packageName, 0).icon
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Adds NEW_TASK and routes through startActivityWithPrefs. Any exception, including one from
     * the splash relaunch step, is logged as a warning instead of propagating.
     */
    private fun startSettingsIntent(activity: Activity, action: String) {
        val intent = Intent(action)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        try {
            startActivityWithPrefs(activity, intent)
        } catch (e: Exception) {
            Logger.logException(e, Logger.Level.WARNING)
        }
    }

    /**
     * Starts the action with NEW_TASK directly: no splash relaunch, no timestamp and no exception
     * handling.
     */
    private fun startSettingsFallback(activity: Activity, action: String) {
        val intent = Intent(action)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
    }

    private fun startActivityWithPrefs(activity: Activity, intent: Intent) {
        // Uses the default shared preferences, the same store that handleSslError reads.
        startActivityTrackingError(activity, PreferenceManager.getDefaultSharedPreferences(activity), intent)
    }

    @JvmStatic
    fun startActivityTrackingError(activity: Activity, sharedPrefs: SharedPreferences, intent: Intent?) {
        val openingErrorTime: Long = sharedPrefs.getLong("dateSettingsOpeningError", 0)

        // bring up the splash screen first unless this happened within the last 12 seconds
        if (System.currentTimeMillis() - openingErrorTime > 12000) {

            val wake = Intent(activity, SplashActivity::class.java)
            wake.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

            try {
                activity.startActivity(wake)
            } catch (_: ActivityNotFoundException) {

            }
        }

        activity.startActivity(intent)

        // Written only after startActivity returns, so an exception from it leaves the previous
        // timestamp in place.
        sharedPrefs.edit {
            putLong("dateSettingsOpeningError", System.currentTimeMillis());
        }
    }

}
