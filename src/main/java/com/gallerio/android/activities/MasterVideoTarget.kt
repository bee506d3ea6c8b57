/*
 * Picasso target that puts a downloaded photo in a participant's circular avatar, or shows the
 * initial text view when the download fails. Both callbacks size the view they show from the
 * height of the video view's RelativeLayout parent and hide the other view. The two views come
 * through Ref holders, so each callback uses whatever view the holder contains when Picasso calls
 * it.
 */
package com.gallerio.android.activities

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.RelativeLayout

import com.custom.font.Roboto
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import de.hdodenhof.circleimageview.CircleImageView

import kotlin.jvm.internal.Ref

class MasterVideoTarget(private val circleImageViewRef : Ref.ObjectRef<CircleImageView>, private val value: View, private val txtInitialRef : Ref.ObjectRef<Roboto>) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

        circleImageViewRef.element!!.setImageBitmap(bitmap!!)
        // Width and height both take half the parent height, so the avatar stays square; a 400 px
        // parent gives a 200 by 200 avatar.
        circleImageViewRef.element!!.layoutParams.height = ((value.parent as RelativeLayout).height * .5).toInt()
        circleImageViewRef.element!!.layoutParams.width = ((value.parent as RelativeLayout).height * .5).toInt()
        txtInitialRef.element!!.visibility = View.GONE
        circleImageViewRef.element!!.visibility = View.VISIBLE

    }

    /**
     * On failure the initial view takes the same half-height square size and replaces the avatar.
     */
    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
        txtInitialRef.element!!.layoutParams.height = ((value.parent as RelativeLayout).height * .5).toInt()
        txtInitialRef.element!!.layoutParams.width = ((value.parent as RelativeLayout).height * .5).toInt()
        txtInitialRef.element!!.visibility = View.VISIBLE
        circleImageViewRef.element!!.visibility = View.GONE
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

    }

}
