package de.prinevex.npc.plugin.utils;

/**
 * A functional interface representing an operation that accepts three input arguments and returns no result.
 * This is similar to {@link java.util.function.Consumer} but with three parameters instead of one or two.
 *
 * <p>This interface is used when you need to perform an action that operates on three inputs.
 * Implementations of this interface can be provided using lambda expressions or method references.
 *
 * @param <A> The type of the first input to the operation.
 * @param <B> The type of the second input to the operation.
 * @param <C> The type of the third input to the operation.
 * @see java.util.function.Consumer
 */
@FunctionalInterface
public interface TriConsumer<A, B, C>
{
    /**
     * Performs this operation on the given arguments.
     *
     * @param a The first input argument.
     * @param b The second input argument.
     * @param c The third input argument.
     */
    void accept(A a, B b, C c);
}
