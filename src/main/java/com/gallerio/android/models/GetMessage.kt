/*
 * Wraps exactly one non-null Message under the property name message.
 */
package com.gallerio.android.models

class GetMessage (val message: Message)
