package com.pelronix.uikit

/**
 * Pluggable resolver to apply a different style per message.
 */
public fun interface PelroNixMessageStyleResolver {
    /**
     * Called once per message; fields left null in the result are not overridden.
     */
    public fun resolve(target: PelroNixMessageStyleTarget): PelroNixMessageStyle?
}
