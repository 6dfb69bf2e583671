package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The apps' icons, saved as `<package>.png` in the web-assets folder for the portal.
 */
object AppIconCache {
    private const val DEFAULT_SIZE = 96

    /** The app's icon, or null when the app is not installed. */
    @JvmStatic
    fun loadIcon(context: Context, packageName: String): Bitmap? {
        val drawable = try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: DEFAULT_SIZE
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: DEFAULT_SIZE
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    @JvmStatic
    fun saveIcon(context: Context, packageName: String, bitmap: Bitmap) {
        try {
            FileOutputStream(File(WebAssetsStorage.getDirectory(context), "$packageName.png")).use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        } catch (e: IOException) {
            Logger.logException(e, Logger.Level.WARNING)
        }
    }
}
