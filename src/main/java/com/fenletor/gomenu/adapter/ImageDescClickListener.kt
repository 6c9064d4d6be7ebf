/*
 * Opens a dialog with the "_desc" variant of an item's local image for the device language, which
 * is Chinese, English or Japanese. It does nothing if the item has no local images, the language
 * is another one, or the description file is not on disk.
 */
package com.fenletor.gomenu.adapter

import android.view.View

import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.shoppingcart.Item

import java.io.File
import java.util.Locale

internal class ImageDescClickListener(private val adapter: MenuAdapter, private val url: String, private val item: Item) : View.OnClickListener {
    override fun onClick(view: View) {
        // The extension is the last four characters of the server URL joined with the image path,
        // e.g. ".png" for ".../a.png". The joined string must be at least four characters long.
        val extension = (url + item.imageUrl).substring((url + item.imageUrl).length - 4, (url + item.imageUrl).length)
        if (item.imageExist) {
            when (Locale.getDefault().language) {
                Locale.CHINESE.language -> {
                    val url = item.imageTC!!.replace(extension, "_desc$extension")
                    if (File(url.substring(url.indexOf("://") + "://".length)).exists()) {
                        GoMenuUIManager.openImageDialog(adapter.activity, url)
                    }
                }
                Locale.ENGLISH.language -> {
                    val url = item.imageEN!!.replace(extension, "_desc$extension")
                    if (File(url.substring(url.indexOf("://") + "://".length)).exists()) {
                        GoMenuUIManager.openImageDialog(adapter.activity, url)
                    }
                }
                Locale.JAPANESE.language -> {
                    val url = item.imageJP!!.replace(extension, "_desc$extension")
                    if (File(url.substring(url.indexOf("://") + "://".length)).exists()) {
                        GoMenuUIManager.openImageDialog(adapter.activity, url)
                    }
                }
            }
        }
    }
}
