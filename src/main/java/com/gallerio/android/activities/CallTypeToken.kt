/*
 * Captures the Call model type as a Gson TypeToken for deserialization.
 */
package com.gallerio.android.activities

import com.google.gson.reflect.TypeToken
import com.gallerio.android.models.Call

class CallTypeToken: TypeToken<Call>()
