/*
 * A Boolean callback that ignores its argument and returns nothing.
 */
package com.MelmeTra.Fummy.adapters

class CheckPromptToggleIgnored : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // no-op
    }
}
