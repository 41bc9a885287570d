/*
 * Extension functions wrap one Int, String or Boolean into PrimitiveData, setting that field and
 * leaving the other two null.
 */
@file:JvmName("PrimitiveDataKt")

package com.MelmeTra.Fummy.models

fun Int.toPrimativeData()
        = PrimitiveData(int = this, string = null, boolean = null)

fun String.toPrimativeData()
        = PrimitiveData(int = null, string = this, boolean = null)

fun Boolean.toPrimativeData()
        = PrimitiveData(int = null, string = null, boolean = this)


/**
 * Nullable variants fill in the given fallback, so the chosen field is never null. For example,
 * null.toPrimativeData(0) gives int = 0.
 */
fun Int?.toPrimativeData(valueIfNull: Int)
        = PrimitiveData(int = this ?: valueIfNull, string = null, boolean = null)

fun String?.toPrimativeData(defaultValue: String)
        = PrimitiveData(int = null, string = this ?: defaultValue, boolean = null)

fun Boolean?.toPrimativeData(valueIfNull: Boolean)
        = PrimitiveData(int = null, string = null, boolean = this ?: valueIfNull)
