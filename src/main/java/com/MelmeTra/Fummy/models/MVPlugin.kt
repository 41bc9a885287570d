/*
 * Mutable holder for a plugin's name, boolean status, description and JSON parameters, marked
 * java.io.Serializable.
 */
package com.MelmeTra.Fummy.models

import java.io.Serializable
import org.json.JSONObject

class MVPlugin (
    var name: String,
    var status: Boolean,
    var description: String,
    var parameters: JSONObject

) : Serializable
