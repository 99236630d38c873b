package utils

import com.bumptech.glide.RequestManager

/**
 * Loads an image by its url.
 */
fun RequestManager.loadUrl(url: String) = load(url)
