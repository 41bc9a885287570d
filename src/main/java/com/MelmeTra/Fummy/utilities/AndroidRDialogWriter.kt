/*
 * Stores a boolean in Paper's default book under one fixed key, overwriting any earlier value.
 */
package com.MelmeTra.Fummy.utilities

import io.paperdb.Paper

object AndroidRDialogWriter : (Boolean) -> Unit
{
    override fun invoke(value: Boolean)
    {
        Paper.book().write("androidsdialog", value)
    }
}
