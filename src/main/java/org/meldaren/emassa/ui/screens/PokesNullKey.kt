package org.meldaren.emassa.ui.screens

internal object PokesNullKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument and always returns null, whatever is passed in.
     */
    override fun invoke(index: Any?): Any? = null
}
