/*
 * Builds each ViewPager page from the step at its position, adds the inflated view to the
 * container and returns that same view as the page key; isViewFromObject compares against it and
 * destroyItem removes it.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.gallerio.android.R
import com.gallerio.android.models.StepModel

/**
 * One onboarding page per step: illustration, title and description.
 */
class OnboardingAdapter(private val steps: ArrayList<StepModel>, private val context: Context) : PagerAdapter() {

    override fun getCount(): Int {
        return steps.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val step = steps[position]
        // attachToRoot is false because instantiateItem adds the page to the container itself just
        // below.
        val view = LayoutInflater.from(context).inflate(R.layout.item_onboarding, container, false)
        view.findViewById<ImageView>(R.id.imgIllustration).setImageResource(step.image)
        view.findViewById<TextView>(R.id.txtTitle).text = step.title
        view.findViewById<TextView>(R.id.txtDescription).text = step.description
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key is the view returned by instantiateItem, so it can be removed directly.
        container.removeView(`object` as View)
    }
}
