package images;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import util.ChatPreferences;

/**
 * Loads images into views with Glide.
 */
public class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Loads an image (a URL or a local path) into the view, centre-cropped with rounded corners of
     * radiusDp. A null image, or a failed load, leaves the view empty.
     */
    public static void loadRoundedImage(ImageView imageView, String image, int radiusDp) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        if (isDestroyed(context)) {
            return;
        }
        if (image == null || image.isEmpty()) {
            Glide.with(imageView).clear(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        int radiusPx = Math.max(1, ChatPreferences.dpToPx(radiusDp));
        // Glide's string model takes URLs and URIs as they are, and a string without a scheme as a
        // local file path.
        Glide.with(imageView)
                .load(image)
                .transform(new CenterCrop(), new RoundedCorners(radiusPx))
                .into(imageView);
    }

    /** Glide refuses to start a load for an activity that is already destroyed. */
    private static boolean isDestroyed(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                return activity.isFinishing() || activity.isDestroyed();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }
}
