/*
 * A BiPredicate that is also Serializable, so lambdas typed as it can be serialized.
 */
package de.prinevex.npc.api.utils;

import java.io.Serializable;
import java.util.function.BiPredicate;

@FunctionalInterface
public interface SerializableBiPredicate<T, U> extends BiPredicate<T, U>, Serializable {}
