/*
 * Wraps a single participant count in a mutable Int property.
 */
package com.gallerio.android.models

class Participants (
        var numParticipants : Int
)
