/*
 * Shows a static confirmation screen once call feedback has been saved. The view is inflated from
 * fragment_feedback_saved and has no listeners or state.
 */
package com.gallerio.android.fragments.call

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.gallerio.android.R

class FeedbackSavedFragment : Fragment() {
    private var v: View? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        super.onCreate(savedInstanceState)
        // Inflated without attaching to container; the fragment manager adds the returned view.
        v = inflater.inflate(R.layout.fragment_feedback_saved, container, false)

        return v!!
    }

}
