/*
 * Builds the contacts screen: a ViewPager with contacts, groups and favorites tabs, wrapped in a
 * swipe-to-refresh layout, plus a search action in the toolbar. The three child fragments are
 * created once as fields, so the pager, the search listener and the refresh wiring all reach the
 * same instances. The pager is filled 200 ms after the view is created. Pull-to-refresh, and the
 * contacts tab's own refresh request, are forwarded to the Callback given through setCallback.
 * Each change of the search text goes to all three tabs.
 */
package com.gallerio.android.fragments.home

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.adapters.AdapterSectionsFragment
import com.gallerio.android.fragments.home.contacts.ContactsFavoritesFragment
import com.gallerio.android.fragments.home.contacts.ContactsFragment
import com.gallerio.android.fragments.home.contacts.GroupsFragment

class MyContactsFragment : Fragment() {

    var adapter: AdapterSectionsFragment? = null
    private var v: View? = null
    lateinit var item_menu_search: MenuItem
    private var sv: SearchView? = null
    var contactsFragment: ContactsFragment = ContactsFragment()
    var contactsFavoritesFragment: ContactsFavoritesFragment = ContactsFavoritesFragment()
    var groupFragment: GroupsFragment = GroupsFragment()
    /**
     * The default callback does nothing, so a refresh gesture before setCallback is simply
     * ignored.
     */
    private var callback: Callback = object : Callback {
        override fun onRefresh() {
        }

        override fun onRefreshContactsOnly() {

        }
    }

    /**
     * Returns this, so the call can be chained straight after construction.
     */
    fun setCallback(callback: Callback): MyContactsFragment {
        this.callback = callback
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_my_contacts, container, false)
        activity!!.title = getString(R.string.contacts)
        (activity!! as AppCompatActivity).supportActionBar!!.setIcon(R.drawable.ic_contacts)
        // Handler() posts to the looper of the calling thread, which here is the thread that runs
        // onCreateView.
        Handler().postDelayed(Runnable {
            fillViewPager()
        }, 200)

        v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                callback.onRefresh()
                // The spinner is hidden at once, not when the refresh ends, because the callback
                // reports no completion.
                v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
        })
        v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(activity!!.getColor(R.color.colorPrimary), activity!!.getColor(R.color.colorPrimaryDark), activity!!.getColor(R.color.accent_1))
        return v!!

    }

    private fun fillViewPager() {
        try {
            // runOnUiThread runs the block immediately when already on the UI thread. Each call
            // builds a new adapter on childFragmentManager.
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    adapter = AdapterSectionsFragment(childFragmentManager)
                    adapter!!.addFragment(contactsFragment.setCallback(object : ContactsFragment.Callback {
                        override fun refreshContacts() {
                            callback.onRefreshContactsOnly()
                        }
                    }), getString(R.string.contacts) + " (" + MyApplication.contacts!!.size + ")")
                    adapter!!.addFragment(groupFragment, getString(R.string.groups))
                    adapter!!.addFragment(contactsFavoritesFragment, getString(R.string.favorites))
                    v!!.findViewById<ViewPager>(R.id.viewPagerContacts).adapter = adapter
                    // With only three pages, a limit of 3 keeps every tab's fragment alive when
                    // the user switches tabs.
                    v!!.findViewById<ViewPager>(R.id.viewPagerContacts).offscreenPageLimit = 3
                    v!!.findViewById<TabLayout>(R.id.tablayout)!!.setupWithViewPager(v!!.findViewById(R.id.viewPagerContacts))
                    if (v!!.findViewById<ViewPager>(R.id.viewPagerContacts) != null) {
                        v!!.findViewById<ViewPager>(R.id.viewPagerContacts).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                            override fun onPageScrolled(position: Int,
                                                        positionOffset: Float, positionOffsetPixels: Int) {
                            }

                            override fun onPageSelected(position: Int) {

                            }

                            override fun onPageScrollStateChanged(state: Int) {
                                // Pull-to-refresh is allowed only while the pager is idle.
                                // Otherwise a sideways drag could also start a refresh.
                                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE)
                            }
                        })
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun enableDisableSwipeRefresh(enable: Boolean) {
        if (v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = enable
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any items already in the menu, so that only menu_contacts is shown while this
        // fragment is active.
        menu.clear()
        inflater.inflate(R.menu.menu_contacts, menu);
        item_menu_search = menu.findItem(R.id.action_search)
        // The SearchView takes the action bar's themed context, so it matches the toolbar's style.
        // The host activity must be a HomeActivity, or this cast throws.
        sv = SearchView((activity!! as HomeActivity).supportActionBar!!.themedContext)

        MenuItemCompat.setShowAsAction(item_menu_search, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM or MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        MenuItemCompat.setActionView(item_menu_search, sv)

        sv!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves the submit to the SearchView's default handling, because
                // filtering already happens on each change.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                // Filtering runs on every keystroke, including an empty query after the text is
                // cleared.
                contactsFragment.filterContact(query)
                groupFragment.filterGroup(query)
                contactsFavoritesFragment.filterContactsGroup(query)
                return false
            }
        })
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Implemented by the host: onRefresh handles a full pull-to-refresh, and onRefreshContactsOnly
     * handles a request from the contacts tab.
     */
    interface Callback {
        fun onRefresh()
        fun onRefreshContactsOnly()
    }

}
