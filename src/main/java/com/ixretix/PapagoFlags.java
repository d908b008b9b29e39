package com.ixretix;

/**
 * Process-wide flag that starts false. It is not persisted.
 */
public class PapagoFlags {
    public static boolean enabled = false;
}
