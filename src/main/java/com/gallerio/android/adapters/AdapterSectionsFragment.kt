package com.gallerio.android.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Fragments and titles are added in pairs, so one index reads both lists.
 */
class AdapterSectionsFragment(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    //Init Array Views
    private val fragments: ArrayList<Fragment> = ArrayList()
    private val titleFragments: ArrayList<String> = ArrayList()

    //Get Selected View
    override fun getItem(position: Int): Fragment {
        //Return View
        return fragments[position]
    }

    //Views Size
    override fun getCount(): Int {
        // The page count follows the fragments list only.
        return fragments.size
    }

    //Add View
    fun addFragment(fragment: Fragment, title: String) {
        //Add Fragment View
        fragments.add(fragment)
        //Add Title
        titleFragments.add(title)
    }

    //Get Page Title
    override fun getPageTitle(position: Int): CharSequence? {
        //Return Title
        return titleFragments[position]
    }


}
