/*
 * Three-argument callback type used by DialogMenu's customAction click hook.
 */
package de.prinevex.dialogMenu;

@FunctionalInterface
public interface TriConsumer<P, N, J>
{
    void accept(P p, N n, J j);
}
