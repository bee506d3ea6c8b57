/*
 * Shows the terms text by reading a string resource and rendering its HTML markup as styled text
 * in a single TextView.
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

class TermsFragment : Fragment() {

    private lateinit var v: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)

        v = inflater.inflate(R.layout.fragment_terms, container, false)

        // Html.fromHtml turns the markup tags in the resource into styled spans for the TextView.
        v.findViewById<TextView>(R.id.txtTerms).text = Html.fromHtml(getString(R.string.terms_description))

        return v
    }
}
