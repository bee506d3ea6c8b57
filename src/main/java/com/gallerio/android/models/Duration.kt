/*
 * Mutable pair of a type string and a Float quantity.
 */
package com.gallerio.android.models

class Duration(var type: String, var quantity: Float) {
}
