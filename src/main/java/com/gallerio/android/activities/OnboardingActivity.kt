/*
 * Runs the first-launch walkthrough. It stores an "onboarding" flag as true through Utils and
 * pages through six illustrated steps with a zoom depth transition. A row of dot markers, one per
 * page, tracks the selected step. Every exit goes to LoginActivity and finishes this screen, and
 * only the register button adds an "action" extra of "register".
 */
package com.gallerio.android.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.custom.animation.DepthPageTransformer
import com.gallerio.android.R
import com.gallerio.android.adapters.OnboardingAdapter
import com.gallerio.android.models.StepModel
import com.gallerio.android.utils.Utils

import kotlinx.android.synthetic.main.activity_onboarding.*

class OnboardingActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        // The flag is stored as soon as the screen is created, so it is set even if the user
        // leaves without pressing any button.
        Utils.setBoolean(this,"onboarding",true)

        startWalkthroughSlider()

        txtLogin.setOnClickListener {
            startActivity(Intent(this@OnboardingActivity, LoginActivity::class.java))
            finish()
        }

        txtOnBoarding.setOnClickListener {
            startActivity(Intent(this@OnboardingActivity, LoginActivity::class.java))
            finish()
        }

        btnRegister.setOnClickListener {
            val intent = Intent(this@OnboardingActivity, LoginActivity::class.java)
            intent.putExtra("action","register")
            startActivity(intent)
            finish()
        }

    }



    // List order is page order, and the dot count is taken from the adapter, so adding a step here
    // also adds a dot.
    private fun getSteps(): ArrayList<StepModel> {
        val steps = ArrayList<StepModel>()
        steps.add(StepModel(getString(R.string.onboarding_title_1), getString(R.string.onboarding_description_1), R.drawable.illustration_1))
        steps.add(StepModel(getString(R.string.onboarding_title_2), getString(R.string.onboarding_description_2), R.drawable.illustration_2))
        steps.add(StepModel(getString(R.string.onboarding_title_3), getString(R.string.onboarding_description_3), R.drawable.illustration_3))
        steps.add(StepModel(getString(R.string.onboarding_title_4), getString(R.string.onboarding_description_4), R.drawable.illustration_4))
        steps.add(StepModel(getString(R.string.onboarding_title_5), getString(R.string.onboarding_description_5), R.drawable.illustration_5))
        steps.add(StepModel(getString(R.string.onboarding_title_6), getString(R.string.onboarding_description_6), R.drawable.illustration_6))
        return steps
    }


    // Opens LoginActivity with no extras and finishes, just like the login text clicks.
    fun loginStart(){
        startActivity(Intent(this@OnboardingActivity, LoginActivity::class.java))
        finish()
    }


    private fun startWalkthroughSlider() {
        val cxt: Context = this@OnboardingActivity

        // The false argument keeps the normal drawing order of pages while the transformer
        // animates them.
        pager.setPageTransformer(false,
            DepthPageTransformer(DepthPageTransformer.TransformType.ZOOM, cxt))
        val adapter = OnboardingAdapter(getSteps(), cxt)
        pager.adapter = adapter
        pager.currentItem = 0

        // Six with the current getSteps, and used to create exactly one dot per page.
        val totalPages = adapter.count

        val res = resources
        // create pager marker
        val dots =
            Utils.createDots(totalPages, cxt, pager_count_dots, res, pager)

        // change pager marker
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Resets every dot to unselected, then marks only the dot at position; moving to page
            // 2 leaves dots[2] as the single selected marker. This relies on dots having as many
            // entries as the adapter has pages.
            override fun onPageSelected(position: Int) {
                adapter.instantiateItem(pager as ViewGroup, position)
                val count = adapter.count
                for (i in 0 until count) {
                    dots.get(i).setImageDrawable(ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.dot_nonselected
                    ))
                }
                dots.get(position).setImageDrawable(ContextCompat.getDrawable(
                    applicationContext, R.drawable.dot_selected
                ))

            }

            // Both scroll callbacks are required by the listener interface and do nothing here.
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

}
