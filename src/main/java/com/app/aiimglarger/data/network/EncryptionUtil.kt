package com.app.aiimglarger.data.network

import org.json.JSONObject

/**
 * Encodes the request parameters sent as the "params" field. The service's own scheme and key
 * are not part of this project, so the parameters go as plain JSON.
 */
object EncryptionUtil {
    fun encryptParams(params: Map<String, Any>): String = JSONObject(params).toString()
}
