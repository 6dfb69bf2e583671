package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import ru.weltarel.wolfy.tv.androidstb.R

/**
 * The device's apps on the portal-not-reachable screen.
 */
class AppsAdapter(
    private val apps: List<LauncherApp>,
    private val onClick: (LauncherApp) -> Unit
) : RecyclerView.Adapter<AppsAdapter.Holder>() {

    private var onItemFocused: ((Int) -> Unit)? = null

    fun setOnItemFocusedListener(listener: (Int) -> Unit) {
        onItemFocused = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val app = apps[position]
        holder.label.text = app.label
        holder.icon.setImageBitmap(if (app.skipAppsImage || app.uri.isEmpty()) null else loadIcon(holder.icon, app.uri))
        holder.itemView.setOnClickListener { onClick(app) }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                onItemFocused?.invoke(holder.bindingAdapterPosition)
            }
        }
    }

    override fun getItemCount(): Int = apps.size

    /** The icon that getLauncherApps saved, through the FileProvider. */
    private fun loadIcon(view: View, uri: String): Bitmap? = try {
        view.context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        null
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = ViewCompat.requireViewById(view, R.id.app_icon)
        val label: TextView = ViewCompat.requireViewById(view, R.id.app_label)
    }
}
