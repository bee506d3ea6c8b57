/*
 * Shows the privacy text by inflating fragment_privacy and rendering the privacy_description
 * string resource as HTML in txtPrivacy, with no requests or callbacks.
 */
package com.gallerio.android.fragments.home.profile

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.gallerio.android.R

class PrivacyFragment : Fragment() {

    private var v: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_privacy, container, false)
        // Html.fromHtml turns the resource's markup into styled text, so tags in the string show
        // as formatting rather than as literal characters.
        v!!.findViewById<TextView>(R.id.txtPrivacy).text = Html.fromHtml(getString(R.string.privacy_description))

        return v!!

    }

}
