/*
 * A Function that is also Serializable, so lambdas typed as it can be serialized.
 */
package de.prinevex.npc.api.utils;

import java.io.Serializable;
import java.util.function.Function;

@FunctionalInterface
public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {}
