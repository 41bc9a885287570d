/*
 * Java-serializable compatibility report for a title; only patch may be null.
 */
package com.MelmeTra.Fummy.models

import java.io.Serializable

class Compatibility(
    var name: String,
    var version: String,
    var type: String,
    var rating: String,
    var issues: String,
    var patch: String?,
    var id: Int
) : Serializable
