package velnerel.lib;

import android.net.Uri;

/**
 * Receives the picture the gallery or the camera answered with; null when cancelled.
 */
public interface MSUriReciever {
	/**
	 * Implementations must check for null, which means the pick was cancelled.
	 */
	void onReceive(Uri uri);
}
