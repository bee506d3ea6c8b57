/*
 * Mutable holder pairing a user and a subscription, both null until set.
 */
package com.gallerio.android.models

class Account {
    var user: User? = null
    var subscription : Subscription? = null
}
