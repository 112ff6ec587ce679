/*
 * Shows a chat's images in a swipeable full-screen pager, keeps the toolbar title and subtitle in
 * step with the shown image, and offers share and save actions from its menu. onViewCreated finds
 * the views, offsets the toolbar and posts setupViews. setupViews reads the arguments, asks the
 * view model for the chat's images and collects its flow into the adapter, jumping to the image
 * whose id matches the argument. onResume posts the registration of a local receiver that toggles
 * the toolbar and system bars, and onPause unregisters it. The menu handler and the pause/resume
 * callbacks share launchingExternal, and each page change rewrites the current-image fields.
 */
package app.chat.ui

import adapters.ImagePagerAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.i_2
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ImageViewerViewModel
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.M_2
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.w_2
import files.MediaFileHelper
import helpers.SystemUiHelper
import helpers.TimeFormatter
import helpers.ToolbarHelper
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import livechat.fragments.BaseLiveChatFragment
import util.ChatPreferences
import text.ChatTextFormatter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Full-screen pager over the images of a chat, with share and download actions
 * in the toolbar. The local broadcast "201" toggles the toolbar and system bars.
 */
class ImageViewerFragment : BaseLiveChatFragment() {

    /**
     * Start out holding the arguments of the first image; onPageSelected later overwrites
     * messageId, fileName, mimeType, file and time with those of the image then shown.
     */
    private var chatId: String = ""
    private var messageId: String = ""
    private var displayName: CharSequence = ""
    private var fileName: String = ""
    private var mimeType: String = ""
    private var file: File? = null
    private var time: Long = 0L
    /**
     * Set before leaving for a share sheet or permission dialog so that onPause skips the
     * ChatActivity call; onResume clears it.
     */
    private var launchingExternal: Boolean = false
    /**
     * Invoked at the end of onDestroyView, after the window colors are restored.
     */
    var onDestroyCallback: () -> Unit = {}

    private lateinit var viewModel: ImageViewerViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var imagePager: ImagePager
    private lateinit var adapter: ImagePagerAdapter
    /**
     * Built once in onViewCreated, registered on resume and unregistered on pause, so it receives
     * only while the fragment is resumed.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Registered as a field initializer so it exists before the fragment is created, as the
     * Activity Result API requires; onPermissionResult handles the answer.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onPermissionResult(granted)
        }

    /**
     * Pops the activity's back stack at once and returns whether anything was popped, or false
     * when detached; the navigation-up click uses it.
     */
    override fun isEmbedded(): Boolean = activity?.supportFragmentManager?.popBackStackImmediate() ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.a, container, false)

    override fun onDestroy() {
        super.onDestroy()
        // On API 28 and up, passes 0 to w_2.a and reassigns the attributes, since edits to the
        // returned attributes take effect only when set on the window again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.let { w ->
                val attrs = w.attributes
                if (attrs != null) w_2.a(attrs, 0)
                w.attributes = attrs
            }
        }
    }

    /**
     * Undoes the full-screen state and bar colors applied while viewing, then notifies
     * onDestroyCallback.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        SystemUiHelper.setSystemBarsVisible(activity, true)
        SystemUiHelper.setFullScreen(activity, false)
        activity?.window?.statusBarColor = M_2.e(requireContext(), i_2.b)
        activity?.window?.navigationBarColor = Color.BLACK
        onDestroyCallback()
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            val broadcastManager = LocalBroadcastManager.getInstance(requireActivity())
            // The receiver was created in onViewCreated, which runs before any pause, so it is
            // non-null here.
            broadcastManager.unregisterReceiver(receiver!!)
            if (!launchingExternal) {
                (activity as? ChatActivity)?.Y0(View.VISIBLE)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (activity != null) {
            // Registration is posted to the toolbar's queue; the flag reset below runs first, so
            // the posted check sees false.
            toolbar.post { registerReceiverDeferred() }
        }
        launchingExternal = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ImageViewerViewModel::class.java)
        // Same window change as in setupViews and onDestroy, here with the value 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.let { w ->
                val attrs = w.attributes
                if (attrs != null) w_2.a(attrs, 1)
                w.attributes = attrs
            }
        }

        // Kept across view recreation, so the same instance is registered and unregistered each
        // time.
        if (receiver == null) {
            receiver = createToggleReceiver()
        }

        imagePager = view.findViewById(R.id.X4)
        imagePager.setBackgroundColor(Color.BLACK)
        if (activity != null) {
            (activity as? ChatActivity)?.Y0(View.GONE)
        }

        toolbar = view.findViewById(R.id.u3)
        // Pushes the toolbar below the status bar; below API 30 the toggle receiver clears this
        // margin.
        val params = toolbar.layoutParams as ConstraintLayout.LayoutParams
        params.topMargin = ChatPreferences.getStatusBarHeight()
        toolbar.layoutParams = params
        // Deferred to the toolbar's message queue, so it runs after onViewCreated returns.
        toolbar.post { setupViews() }
    }

    private fun createToggleReceiver(): BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast flips the state: a visible toolbar hides together with the system
            // bars; otherwise both come back and the bar colors are reapplied.
            if (toolbar.visibility == View.VISIBLE) {
                SystemUiHelper.setSystemBarsVisible(activity, false)
                toolbar.visibility = View.INVISIBLE
            } else {
                SystemUiHelper.setSystemBarsVisible(activity, true)
                updateSystemBarColors()
                toolbar.visibility = View.VISIBLE
            }
            // Below API 30, the first toggle drops the status-bar margin set in onViewCreated, and
            // it stays zero afterwards.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val margins = toolbar.layoutParams as? ViewGroup.MarginLayoutParams
                if (margins != null && margins.topMargin != 0) {
                    val lp = toolbar.layoutParams as ConstraintLayout.LayoutParams
                    lp.topMargin = 0
                    toolbar.layoutParams = lp
                }
            }
        }
    }

    /**
     * On each resume, enters full screen and recolors the bars before registering for the toggle
     * action.
     */
    private fun registerReceiverDeferred() {
        SystemUiHelper.setFullScreen(activity, true)
        updateSystemBarColors()
        (activity as? ChatActivity)?.Y0(View.GONE)
        if (!launchingExternal) {
            val broadcastManager = LocalBroadcastManager.getInstance(requireActivity())
            broadcastManager.registerReceiver(receiver!!, IntentFilter(ImagePagerAdapter.TOGGLE_ACTION))
        }
    }

    private fun setupViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.let { w ->
                val attrs = w.attributes
                if (attrs != null) w_2.a(attrs, 1)
                w.attributes = attrs
            }
        }
        if (context != null) {
            val navigationIcon = toolbar.navigationIcon
            if (navigationIcon != null) {
                val color = M_2.e(requireContext(), i_2.n2)
                navigationIcon.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }
        toolbar.setNavigationOnClickListener { onNavigateUpClick(it) }
        toolbar.inflateMenu(R.menu.b)
        toolbar.overflowIcon?.let { icon ->
            icon.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        toolbar.setOnMenuItemClickListener { handleMenuItem(it) }

        val arguments = arguments
        if (arguments != null) {
            chatId = arguments.getString("chat_id") ?: ""
            messageId = arguments.getString("message_id") ?: ""
            displayName = ChatTextFormatter.getInstance().format(arguments.getString("display_name"))
            fileName = arguments.getString("file_name") ?: ""
            time = arguments.getLong("time")
            val mtm = MimeTypeMap.getSingleton()
            // Takes the extension after the last dot: "photo.jpg" gives lastIndexOf 5 and "jpg"; a
            // name without a dot gives -1 + 1 = 0, so the whole name is looked up. An unknown
            // extension leaves mimeType empty.
            val ext = fileName.substring(fileName.lastIndexOf(".") + 1)
            mimeType = mtm.getMimeTypeFromExtension(ext) ?: ""
        }
        // Loads the chat's images into the activity-scoped view model; the adapter starts empty
        // and the collector below fills it.
        viewModel.f(chatId)
        adapter = ImagePagerAdapter(requireActivity(), emptyList())
        imagePager.adapter = adapter
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels a running block when a newer list arrives. Each list replaces
            // the adapter contents and jumps, without animation, to the first image whose id
            // equals messageId; if none matches, no jump happens and file keeps its value.
            viewModel.e().collectLatest { messages ->
                adapter.setImages(messages)
                adapter.notifyDataSetChanged()
                for (i in messages.indices) {
                    if (messages[i].imageid == messageId) {
                        file = messages[i].file
                        imagePager.setCurrentItem(i, false)
                        break
                    }
                }
            }
        }
        toolbar.title = displayName
        // The subtitle joins the relative day and the clock time with ", ", for example a day
        // string from getRelativeDate followed by the formatted time.
        ToolbarHelper.setSubtitle(toolbar, getRelativeDate(time) + ", " + TimeFormatter.formatTime(time))
        imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                // Reads the flow's current value; the size check skips positions beyond it, and a
                // null entry leaves every field unchanged.
                val list = viewModel.e().value
                if (position < list.size) {
                    val image = list[position]
                    if (image != null) {
                        messageId = image.imageid
                        fileName = image.fileName ?: ""
                        time = image.time
                        // This path takes the extension from getFileExtensionFromUrl, unlike the
                        // substring used for the arguments.
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)) ?: ""
                        file = image.file
                        toolbar.title = image.displayName
                        ToolbarHelper.setSubtitle(toolbar, getRelativeDate(time) + ", " + TimeFormatter.formatTime(time))
                    }
                }
            }
        })
    }

    private fun onNavigateUpClick(view: View) {
        isEmbedded()
    }

    /**
     * The image at the pager's current position supplies the file, while fileName supplies the
     * extension and the saved name.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        val imagesList = viewModel.e().value
        val imageFile = imagesList[imagePager.currentItem].file
        var extension = fileName
        if (extension.contains(".")) {
            // Keeps the dot: "photo.jpg" becomes ".jpg"; a name without a dot is passed whole.
            extension = extension.substring(extension.lastIndexOf("."))
        }
        if (item.itemId == R.id.R) {
            MediaFileHelper.shareFile(requireContext(), extension, null, imageFile)
            launchingExternal = true
        } else if (item.itemId == R.id.i) {
            // From API 29 on, saving goes through MediaFileHelper with no permission check; older
            // versions need WRITE_EXTERNAL_STORAGE first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaFileHelper.saveToDownloads(requireContext(), null, fileName, imageFile)
            } else {
                val hasExternalStorage =
                    ContextCompat.checkSelfPermission(
                        requireContext(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) ==
                        PackageManager.PERMISSION_GRANTED
                if (!hasExternalStorage) {
                    // Set before the dialog appears so that the pause it causes skips the
                    // ChatActivity call.
                    launchingExternal = true
                    permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    MediaFileHelper.saveToDownloads(requireContext(), null, fileName, imageFile)
                }
            }
        }
        // Returns false for every item, share and save included.
        return false
    }

    /**
     * On grant, saves fileName and the file field as last set by the collector or a page change;
     * on denial, shows the string resource through MobilistenUtil.
     */
    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            MediaFileHelper.saveToDownloads(requireContext(), null, fileName, file)
        } else {
            MobilistenUtil.r(R.string.M1)
        }
    }

    /**
     * Colors used while viewing; onDestroyView sets different ones back.
     */
    private fun updateSystemBarColors() {
        activity?.window?.statusBarColor =
            ResourcesCompat.getColor(resources, R.color.b, context?.theme)
        activity?.window?.navigationBarColor = Color.TRANSPARENT
    }

    /**
     * Midnight today and midnight yesterday are the bounds, and both comparisons are strict: 10:00
     * today returns R.string.N, 10:00 yesterday returns R.string.O, and a time exactly at today's
     * midnight falls into the yesterday case.
     */
    fun getRelativeDate(time: Long): String {
        val todayCal = startOfDay(Calendar.getInstance())
        val yesterdayCal = startOfDay(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) })
        return when {
            time > todayCal.timeInMillis -> resources.getString(R.string.N)
            time > yesterdayCal.timeInMillis -> resources.getString(R.string.O)
            else -> formatDate(time)
        }
    }

    /**
     * format() leaves the formatted instant in the formatter's calendar, so reading YEAR after
     * each call gives the year of now and then the year of time. A date in the current year prints
     * as month and day; any other year adds a two-digit year.
     */
    private fun formatDate(time: Long): String {
        val formatter = SimpleDateFormat("yyyy", Locale.getDefault())
        formatter.format(System.currentTimeMillis())
        val currYear = formatter.calendar.get(Calendar.YEAR)
        formatter.format(time)
        val timeYear = formatter.calendar.get(Calendar.YEAR)
        val pattern = if (currYear == timeYear) "MMM dd" else "MMM dd, yy"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(time)
    }

    /**
     * Changes and returns the given calendar rather than a copy, zeroing hour, minute, second and
     * milliseconds in its time zone.
     */
    private fun startOfDay(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }
}
