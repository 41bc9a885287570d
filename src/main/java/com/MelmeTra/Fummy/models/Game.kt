/*
 * A game entry that can be serialized both by kotlinx JSON and by Java serialization.
 */
package com.MelmeTra.Fummy.models

import kotlinx.serialization.Serializable

@Serializable
data class Game(
    var title: String,
    var id: String,
    var folder: String,
    var execFile: String?,
    var icon: String?,
    var version: String?,
    var type: String
) : java.io.Serializable
