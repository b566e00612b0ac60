package com.garrelia.desktop

/**
 * Ignores its argument and always returns null, whatever the input.
 */
public object NullResultFunction : Function1<Any?, Nothing?> {
    public override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
