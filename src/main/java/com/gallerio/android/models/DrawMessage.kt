/*
 * Immutable drawing payload with Float size, optional position, draw string, view box and JSON
 * form.
 */
package com.gallerio.android.models

import org.json.JSONObject

class DrawMessage(val width: Float, val height: Float, val x: Float? = null, val y: Float? = null, val draw: String?, val viewBox: String?, val draw_json: JSONObject? = null)
