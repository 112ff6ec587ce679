package adapters

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import app.chat.ui.ZoomImageLoadListener
import com.bumptech.glide.Glide
import com.zoho.livechat.android.modules.messages.domain.entities.ChatImage
import com.zoho.livechat.android.ui.customviews.ZoomableImageView

/**
 * The image viewer's pages: one zoomable image per chat image, loaded from its path or URL. A tap on a
 * page sends the local broadcast "201", on which the viewer shows or hides its toolbar and the
 * system bars.
 */
class ImagePagerAdapter(private val activity: FragmentActivity, images: List<ChatImage?>) : PagerAdapter() {

    private var images: List<ChatImage?> = images.toList()

    /** Replaces the pages; the caller then calls notifyDataSetChanged. */
    fun setImages(images: List<ChatImage?>) {
        this.images = images.toList()
    }

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ZoomableImageView(container.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.tag = images[position]?.imageid
        view.setOnClickListener {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(TOGGLE_ACTION))
        }
        container.addView(view)
        val url = images[position]?.url
        if (url != null && !activity.isDestroyed) {
            Glide.with(activity)
                .load(url)
                .listener(ZoomImageLoadListener(view))
                .into(view)
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        if (view is ZoomableImageView && !activity.isDestroyed) {
            Glide.with(activity).clear(view)
        }
        container.removeView(view)
    }

    /** Pages whose image left the list, or moved, are rebuilt; others stay. */
    override fun getItemPosition(`object`: Any): Int {
        val id = (`object` as? View)?.tag ?: return POSITION_NONE
        val index = images.indexOfFirst { it?.imageid == id }
        return if (index >= 0) index else POSITION_NONE
    }

    companion object {
        /** The action the image viewer listens for to toggle its toolbar and bars. */
        const val TOGGLE_ACTION = "201"
    }
}
