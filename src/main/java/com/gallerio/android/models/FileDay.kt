/*
 * Groups a list of File objects under one day string.
 */
package com.gallerio.android.models

import java.util.ArrayList

class FileDay(val day: String, val files: ArrayList<File>)
