/*
 * A Predicate that is also Serializable, so lambdas typed as it can be serialized.
 */
package de.prinevex.npc.api.utils;

import java.io.Serializable;
import java.util.function.Predicate;

@FunctionalInterface
public interface SerializablePredicate<T> extends Predicate<T>, Serializable {}
