/*
 * Serializable wrapper around a string-keyed map of Game entries, stored as JSON by the loader.
 */
package com.MelmeTra.Fummy.models

import kotlinx.serialization.Serializable

@Serializable
data class GameMap (val map: MutableMap<String, Game>) {

    companion object
}
