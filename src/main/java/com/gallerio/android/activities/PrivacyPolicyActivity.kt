/*
 * Shows the terms of service and the privacy notice as two swipeable tabs, with a back button that
 * finishes the activity.
 */
package com.gallerio.android.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterSectionsFragment
import com.gallerio.android.fragments.home.profile.PrivacyFragment
import com.gallerio.android.fragments.home.profile.TermsFragment

import kotlinx.android.synthetic.main.activity_privacy_policy.*

class PrivacyPolicyActivity : AppCompatActivity() {
    private var adapter: AdapterSectionsFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        adapter = AdapterSectionsFragment(supportFragmentManager)
        // Insertion order sets tab order, so terms appear first and privacy second.
        adapter!!.addFragment(TermsFragment(), getString(R.string.service_terms_title))
        adapter!!.addFragment(PrivacyFragment(), getString(R.string.notice_of_privacy_title))
        viewPagerPrivacy.adapter = adapter
        // A limit of 2 keeps both pages alive, so neither fragment is rebuilt when switching tabs.
        viewPagerPrivacy.offscreenPageLimit = 2
        // Creates one tab per adapter page and keeps tab selection and swipes in sync.
        tablayout.setupWithViewPager(viewPagerPrivacy)

        btnBackTerms.setOnClickListener {
            finish()
        }

    }
}
