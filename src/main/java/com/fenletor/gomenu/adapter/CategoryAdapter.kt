/*
 * Shows a list of Category objects as RecyclerView rows, each with a name and an image, and
 * reports taps to a CategoryClickListener by list position. Each bind looks up the server download
 * URL from the "goMenuConfig" preferences. For a category with its own images, the bind chooses
 * the variant for the device language and loads it if its file exists on the device. Otherwise it
 * loads the server URL joined with the category's imageUrl.
 */
package com.fenletor.gomenu.adapter

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.fenletor.gomenu.R
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.PointsoftWSClient
import com.fenletor.gomenu.shoppingcart.Category

import java.io.File
import java.util.Locale

class CategoryAdapter (val activity: FragmentActivity, val categoryList: List<Category>, val listener: CategoryClickListener): RecyclerView.Adapter<CategoryAdapter.CategoryItemHolder>(){

    val imageLoader = ImageLoader.getInstance()
    /**
     * Supplies the server download URL used as the image prefix, falling back to
     * GoMenuConfig.DEF_SERVER_DOWNLOAD_URL when unset.
     */
    val confPref = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
    val psPref = activity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CategoryItemHolder {
        val view: View = LayoutInflater.from(activity).inflate(R.layout.adapter_category, parent, false)
        return CategoryItemHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryItemHolder, position: Int) {

        val category: Category = categoryList[position]

        // The listener is set again on every bind because holders are recycled, so a tap always
        // reports the position this holder was last bound to.
        holder.viewItem.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onClick(position)
            }
        })

        holder.categoryName.setText(category.getBaseName())

        val serverUrl = confPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL)

        if (category.imageExist) {
            // English and Japanese get their own variants and every other language gets imageTC;
            // the chosen field must be non-null whenever imageExist is true, or the !! throws.
            var imageUrl = when (Locale.getDefault().language) {
                Locale.ENGLISH.language -> category.imageEN!!
                Locale.JAPANESE.language -> category.imageJP!!
                else -> category.imageTC!!
            }
            val localPath = imageUrl.substring(imageUrl.indexOf("://") + "://".length)
            val imageFile = File(localPath)
            if (imageFile.exists())
                imageLoader.displayImage(imageUrl, holder.categoryImage)
            else {
                // The local file is missing, so the image is fetched from the server instead.
                imageUrl = serverUrl!! + category.imageUrl!!
                imageLoader.displayImage(imageUrl, holder.categoryImage)
            }
        } else {
            val imageUrl = serverUrl!! + category.imageUrl!!
            imageLoader.displayImage(imageUrl, holder.categoryImage)
        }
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    /**
     * Looks up the image and name views once, when the holder is created, so later binds reuse
     * them.
     */
    class CategoryItemHolder (val viewItem: View): RecyclerView.ViewHolder(viewItem) {
        val categoryImage = viewItem.findViewById(R.id.category_image) as ImageView
        val categoryName = viewItem.findViewById(R.id.category_name) as TextView
    }
}
