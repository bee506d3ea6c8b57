package com.gallerio.android.models

import androidx.annotation.DrawableRes

/**
 * One onboarding page: title, description and an illustration drawable.
 */
class StepModel(val title: String, val description: String, @DrawableRes val image: Int)
