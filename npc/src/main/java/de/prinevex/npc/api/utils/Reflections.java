package de.prinevex.npc.api.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reflection helpers. Members are looked up by name in the class and its superclasses, non-public
 * ones included; overloads are chosen by the runtime types of the arguments. Failures surface as
 * unchecked exceptions, and an exception thrown by the called member is passed on as it is.
 */
public final class Reflections
{
    private Reflections()
    {
    }

    /**
     * Calls a method on the target.
     *
     * @param target the object to call the method on.
     * @param name   the method name.
     * @param args   the arguments.
     * @return the result, which allows chained calls.
     */
    @NotNull
    public static Result invokeMethod(@NotNull Object target, @NotNull String name, Object... args)
    {
        return new Result(call(findMethod(target.getClass(), name, args), target, args));
    }

    /**
     * Calls a static method of the given class.
     *
     * @param clazz the class that declares the method.
     * @param name  the method name.
     * @param args  the arguments.
     * @return the result, which allows chained calls.
     */
    @NotNull
    public static Result invokeStaticMethod(@NotNull Class<?> clazz, @NotNull String name, Object... args)
    {
        return new Result(call(findMethod(clazz, name, args), null, args));
    }

    /**
     * Reads a field of the target.
     *
     * @param target the object that holds the field.
     * @param name   the field name.
     * @return the value, which allows chained calls.
     */
    @NotNull
    public static Result getField(@NotNull Object target, @NotNull String name)
    {
        try
        {
            return new Result(findField(target.getClass(), name).get(target));
        }
        catch(IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a static field of the given class.
     *
     * @param clazz the class that declares the field.
     * @param name  the field name.
     * @return the value.
     */
    public static <T> T getStaticField(@NotNull Class<?> clazz, @NotNull String name)
    {
        try
        {
            return Var.unsafeCast(findField(clazz, name).get(null));
        }
        catch(IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a static field of the class with the given name.
     *
     * @param className the binary name of the class.
     * @param name      the field name.
     * @return the value.
     */
    public static Object getStaticField(@NotNull String className, @NotNull String name)
    {
        return getStaticField(forName(className), name);
    }

    /**
     * Creates an instance through a constructor that fits the arguments; it may be non-public.
     *
     * @param clazz the class to create.
     * @param args  the constructor arguments.
     * @return the instance, or empty if no constructor fits or it failed.
     */
    @NotNull
    public static <T> Optional<T> getInstance(@NotNull Class<T> clazz, Object... args)
    {
        try
        {
            return Optional.of(clazz.cast(newInstance(clazz, args)));
        }
        catch(RuntimeException e)
        {
            return Optional.empty();
        }
    }

    /**
     * Loads a class with the class loader that sees the server classes.
     *
     * @param className the binary class name.
     * @return the class.
     */
    @NotNull
    public static Class<?> forName(@NotNull String className)
    {
        try
        {
            return Class.forName(className, true, Reflections.class.getClassLoader());
        }
        catch(ClassNotFoundException e)
        {
            throw new IllegalStateException("Class not found: " + className, e);
        }
    }

    /**
     * Creates an instance through a constructor that fits the arguments. An exception thrown by the
     * constructor is passed on as it is.
     *
     * @param clazz the class to create.
     * @param args  the constructor arguments.
     * @return the new instance.
     */
    @NotNull
    public static Object newInstance(@NotNull Class<?> clazz, Object... args)
    {
        for(Constructor<?> constructor : clazz.getDeclaredConstructors())
            if(fits(constructor, args))
                return call(constructor, null, args);

        throw new IllegalStateException("No constructor of " + clazz.getName() + " fits the arguments");
    }

    /**
     * Finds a method by name whose parameters fit the arguments, searching the class, its superclasses
     * and its interfaces.
     *
     * @param clazz the class to search.
     * @param name  the method name.
     * @param args  the arguments.
     * @return the method, made accessible.
     */
    @NotNull
    public static Method findMethod(@NotNull Class<?> clazz, @NotNull String name, Object... args)
    {
        for(Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            for(Method method : c.getDeclaredMethods())
                if(method.getName().equals(name) && fits(method, args))
                    return method;

            for(Class<?> i : c.getInterfaces())
                for(Method method : i.getMethods())
                    if(method.getName().equals(name) && fits(method, args))
                        return method;
        }

        throw new IllegalStateException("No method " + name + " of " + clazz.getName() + " fits the arguments");
    }

    /**
     * Finds a field by name in the class or its superclasses.
     *
     * @param clazz the class to search.
     * @param name  the field name.
     * @return the field, made accessible.
     */
    @NotNull
    public static Field findField(@NotNull Class<?> clazz, @NotNull String name)
    {
        for(Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            try
            {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch(NoSuchFieldException _)
            {
            }
        }

        throw new IllegalStateException("No field " + name + " in " + clazz.getName());
    }

    /**
     * Calls a method or constructor and passes on what the member itself throws.
     */
    private static Object call(Executable executable, @Nullable Object target, Object[] args)
    {
        try
        {
            executable.setAccessible(true);

            if(executable instanceof Method method)
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);

            return ((Constructor<?>) executable).newInstance(args);
        }
        catch(InvocationTargetException e)
        {
            throw Reflections.<RuntimeException>sneakyThrow(e.getCause());
        }
        catch(ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks whether the arguments fit the parameters: a null fits any non-primitive type and a boxed
     * value fits its primitive type.
     */
    private static boolean fits(Executable executable, Object[] args)
    {
        Class<?>[] types = executable.getParameterTypes();

        if(types.length != args.length)
            return false;

        for(int i = 0; i < types.length; i++)
        {
            Class<?> type = types[i].isPrimitive() ? box(types[i]) : types[i];

            if(args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i]))
                return false;
        }

        return true;
    }

    private static Class<?> box(Class<?> primitive)
    {
        return switch(primitive.getName())
        {
            case "int" -> Integer.class;
            case "long" -> Long.class;
            case "double" -> Double.class;
            case "float" -> Float.class;
            case "boolean" -> Boolean.class;
            case "byte" -> Byte.class;
            case "short" -> Short.class;
            case "char" -> Character.class;
            default -> Void.class;
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable throwable) throws E
    {
        throw (E) throwable;
    }

    /**
     * The result of a reflective call, which allows further calls on it.
     */
    public static final class Result
    {
        @Nullable
        private final Object value;

        private Result(@Nullable Object value)
        {
            this.value = value;
        }

        /**
         * Gets the value.
         *
         * @return the value, may be null.
         */
        @Nullable
        public Object get()
        {
            return value;
        }

        /**
         * Calls a method on the value.
         *
         * @param name the method name.
         * @param args the arguments.
         * @return the result of that call.
         */
        @NotNull
        public Result thenInvoke(@NotNull String name, Object... args)
        {
            return invokeMethod(value, name, args);
        }
    }
}
