/*
 * A Consumer that is also Serializable, so lambdas typed as it can be serialized.
 */
package de.prinevex.npc.api.utils;

import java.io.Serializable;
import java.util.function.Consumer;

@FunctionalInterface
public interface SerializableConsumer<T> extends Consumer<T>, Serializable {}
