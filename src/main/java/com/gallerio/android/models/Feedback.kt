/*
 * Mutable feedback record: rating starts at 5, problem lists empty, and user and call null.
 */
package com.gallerio.android.models

import java.util.ArrayList

class Feedback {

    var user:String? = null
    var call:String? = null
    var rating:Int = 5
    var audioProblems:ArrayList<String> = arrayListOf()
    var videoProblems:ArrayList<String> = arrayListOf()
    var otherProblems:String = ""


}
