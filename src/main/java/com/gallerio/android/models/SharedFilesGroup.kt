/*
 * Lists groups with optional page and pageSize values, both null unless set.
 */
package com.gallerio.android.models

import java.util.ArrayList

class SharedFilesGroup(
    val groups: ArrayList<Group>,
    val page: Int? = null,
    val pageSize: Int? = null
)
