/*
 * Glide request listener for the zoomable image view.
 */
package app.chat.ui

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zoho.livechat.android.ui.customviews.ZoomableImageView

class ZoomImageLoadListener(private val view: ZoomableImageView): RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        // The view is cleared, and returning true tells Glide the failure is handled, so it sets
        // no error drawable on the target.
        view.setImageDrawable(null)
        return true
    }
    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        // Returning false lets Glide put the loaded drawable into the target as usual.
        return false
    }
}
