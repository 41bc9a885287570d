/*
 * Serializable value with nullable Int, String and Boolean fields.
 */
package com.MelmeTra.Fummy.models

import kotlinx.serialization.Serializable

@Serializable
data class PrimitiveData (
    val int: Int?,
    val string: String?,
    val boolean: Boolean?
)
