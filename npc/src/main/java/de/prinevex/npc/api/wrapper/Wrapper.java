package de.prinevex.npc.api.wrapper;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of all wrappers around server objects. A wrapper class names its server class with
 * {@link Mapping}s, and each wrapped method or field names its server member the same way. The helpers
 * here find the {@link Mapping} of the method, constructor or class that calls them and use the first
 * one that covers the running version. Wrapper and {@link HandleHolder} arguments are passed on as
 * their handles.
 */
public abstract class Wrapper implements HandleHolder
{
    /**
     * Finds the calling frame outside this class.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * The wrapped server object; null for holders of static members only.
     */
    protected Object handle;

    /**
     * Creates a new wrapper.
     *
     * @param handle the server object, or null for a holder of static members.
     */
    protected Wrapper(@Nullable Object handle)
    {
        this.handle = handle;
    }

    /**
     * Gets the wrapped server object.
     *
     * @return the handle.
     */
    @Override
    @NotNull
    public Object getHandle()
    {
        return handle;
    }

    /**
     * Calls the server method that the calling method is mapped to, on the handle.
     *
     * @param args the arguments, in the server method's order.
     * @return the result of the server method.
     */
    protected <R> R invokeWrappedMethod(Object... args)
    {
        return Var.unsafeCast(Reflections.invokeMethod(handle, getPath(caller()), unwrap(args)).get());
    }

    /**
     * Reads the server field that the calling method is mapped to, on the handle.
     *
     * @return the field value.
     */
    protected <R> R getWrappedFieldValue()
    {
        return Var.unsafeCast(Reflections.getField(handle, getPath(caller())).get());
    }

    /**
     * Sets the server field that the calling method is mapped to, on the handle.
     *
     * @param value the new value.
     */
    protected void setWrappedFieldValue(@Nullable Object value)
    {
        try
        {
            Reflections.findField(handle.getClass(), getPath(caller())).set(handle, unwrap(value)[0]);
        }
        catch(IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gets the mapped member name of the calling method for the running version.
     *
     * @return the member name.
     */
    @NotNull
    protected String getPath()
    {
        return getPath(caller());
    }

    /**
     * Reads a static server field for a field of the calling class. The field's {@link Mapping}s
     * give the server field name, the calling class's ones the server class.
     *
     * @param javaFieldName the name of the field in the calling class.
     * @return the value, or empty if no mapping covers the running version or the field cannot be read.
     */
    @NotNull
    protected static Optional<Object> getStaticWrappedFieldValue(@NotNull String javaFieldName)
    {
        Class<?> caller = caller().getDeclaringClass();

        try
        {
            Mapping mapping = findMapping(caller.getDeclaredField(javaFieldName));
            Class<?> target = getWrappedClass(caller);
            return mapping == null ? Optional.empty() : Optional.ofNullable(Reflections.getStaticField(target, mapping.path()));
        }
        catch(NoSuchFieldException | RuntimeException e)
        {
            return Optional.empty();
        }
    }

    /**
     * Calls the static server method that the calling method is mapped to, in the server class of the
     * calling class. The calling class need not be a wrapper.
     *
     * @param args the arguments; nulls are passed on as they are.
     * @return the result of the server method, may be null.
     */
    public static <R> R invokeStaticWrappedMethod(Object... args)
    {
        StackWalker.StackFrame caller = caller();
        return Var.unsafeCast(Reflections.invokeStaticMethod(getWrappedClass(caller.getDeclaringClass()), getPath(caller), unwrap(args)).get());
    }

    /**
     * Creates a new instance of the server class mapped on the given wrapper class, through the
     * constructor that fits the arguments.
     *
     * @param wrapperClass the wrapper class.
     * @param args         the constructor arguments.
     * @return the new server object.
     */
    @NotNull
    protected static Object createInstance(@NotNull Class<? extends Wrapper> wrapperClass, Object... args)
    {
        return Reflections.newInstance(getWrappedClass(wrapperClass), unwrap(args));
    }

    /**
     * Creates a new instance of the server class mapped on the given wrapper class and wraps it,
     * without running the wrapper's constructors.
     *
     * @param wrapperClass the wrapper class.
     * @param args         the constructor arguments of the server class.
     * @return the new wrapper.
     */
    @NotNull
    protected static <T extends Wrapper> T createWrappedInstance(@NotNull Class<T> wrapperClass, Object... args)
    {
        Object created = createInstance(wrapperClass, args);

        try
        {
            Field field = Reflections.findField(sun.misc.Unsafe.class, "theUnsafe");
            T wrapper = wrapperClass.cast(((sun.misc.Unsafe) field.get(null)).allocateInstance(wrapperClass));
            wrapper.handle = created;
            return wrapper;
        }
        catch(ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gets the server class mapped on a wrapper class (or on its enclosing class, if it has no
     * mapping of its own) for the running version.
     *
     * @param wrapperClass the wrapper class.
     * @return the server class.
     */
    @NotNull
    public static Class<?> getWrappedClass(@NotNull Class<?> wrapperClass)
    {
        for(Class<?> c = wrapperClass; c != null; c = c.getEnclosingClass())
        {
            if(c.getAnnotationsByType(Mapping.class).length == 0)
                continue;

            Mapping mapping = findMapping(c);

            if(mapping == null)
                break;

            return getTargetClass(mapping);
        }

        throw new UnsupportedOperationException(wrapperClass.getName() + " has no mapping for version " + Versions.getVersion().getName());
    }

    /**
     * Gets the server class that a class mapping names.
     *
     * @param mapping the mapping.
     * @return the server class.
     */
    @NotNull
    protected static Class<?> getTargetClass(@NotNull Mapping mapping)
    {
        return Reflections.forName(mapping.path());
    }

    /**
     * Finds the first mapping of an element that covers the running version.
     *
     * @param element the class, method, constructor or field.
     * @return the mapping, or null if none covers the running version.
     */
    @Nullable
    protected static Mapping findMapping(@NotNull AnnotatedElement element)
    {
        for(Mapping mapping : element.getAnnotationsByType(Mapping.class))
            if(Versions.containsCurrentVersion(mapping))
                return mapping;

        return null;
    }

    /**
     * Gets the server enum constant for an enum constant: the enum's mapping names the server enum,
     * the constant's mapping the server constant.
     *
     * @param value the enum constant.
     * @return the server constant.
     */
    @NotNull
    public static Object cast(@NotNull Enum<?> value)
    {
        try
        {
            Mapping mapping = findMapping(value.getDeclaringClass().getField(value.name()));

            if(mapping == null)
                throw new UnsupportedOperationException(value + " has no mapping for version " + Versions.getVersion().getName());

            return Reflections.getStaticField(getWrappedClass(value.getDeclaringClass()), mapping.path());
        }
        catch(NoSuchFieldException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces wrapper and holder arguments with their handles.
     */
    private static Object[] unwrap(Object... args)
    {
        Object[] unwrapped = new Object[args.length];

        for(int i = 0; i < args.length; i++)
            unwrapped[i] = args[i] instanceof HandleHolder holder ? holder.getHandle() : args[i];

        return unwrapped;
    }

    /**
     * Finds the first frame outside this class.
     */
    private static StackWalker.StackFrame caller()
    {
        return WALKER.walk(frames -> frames.filter(frame -> frame.getDeclaringClass() != Wrapper.class)
                .findFirst()
                .orElseThrow());
    }

    /**
     * Gets the mapped member name of a method or constructor frame for the running version.
     */
    private static String getPath(StackWalker.StackFrame frame)
    {
        Class<?> clazz = frame.getDeclaringClass();
        Class<?>[] parameters = frame.getMethodType().parameterArray();

        try
        {
            AnnotatedElement element = frame.getMethodName().equals("<init>") ? clazz.getDeclaredConstructor(parameters) : clazz.getDeclaredMethod(frame.getMethodName(), parameters);
            Mapping mapping = findMapping(element);

            if(mapping == null)
                throw new UnsupportedOperationException(clazz.getName() + "." + frame.getMethodName() + " has no mapping for version " + Versions.getVersion().getName());

            return mapping.path();
        }
        catch(NoSuchMethodException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Implemented by enums whose constants stand for server enum constants.
     */
    public interface EnumWrapper extends HandleHolder
    {
    }
}
