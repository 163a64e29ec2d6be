/*
 * A BiFunction that is also Serializable, so lambdas typed as it can be serialized.
 */
package de.prinevex.npc.api.utils;

import java.io.Serializable;
import java.util.function.BiFunction;

@FunctionalInterface
public interface SerializableBiFunction<T, U, R> extends BiFunction<T, U, R>, Serializable {}
