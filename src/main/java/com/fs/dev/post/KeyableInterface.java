package com.fs.dev.post;

/**
 * Anything that a DivideKeyInterface can map to a worker; its hashCode is the key.
 */
public interface KeyableInterface {
}
