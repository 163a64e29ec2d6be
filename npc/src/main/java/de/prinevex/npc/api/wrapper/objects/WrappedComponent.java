package de.prinevex.npc.api.wrapper.objects;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;

import java.io.Serial;
import java.io.Serializable;

import org.bukkit.ChatColor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper for a server chat component. Legacy text (with {@code §} colour codes) is converted
 * through the server's chat message helper.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.chat.Component"
)
public class WrappedComponent extends Wrapper
{
    /**
     * Creates a new wrapped object.
     *
     * @param handle The handle to be wrapped.
     */
    private WrappedComponent(Object handle)
    {
        super(handle);
    }

    /**
     * Creates a component from legacy text.
     *
     * @param legacyText The text with {@code §} colour codes.
     * @return the component.
     */
    @NotNull
    public static WrappedComponent parseFromLegacy(@NotNull String legacyText)
    {
        Object handle = ChatMessage.fromLegacy(legacyText);
        return handle == null ? create("") : new WrappedComponent(handle);
    }

    /**
     * Creates a component with plain text.
     *
     * @param plain The text, or null for an empty component.
     * @return the component.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "literal"
    )
    @NotNull
    public static WrappedComponent create(@Nullable String plain)
    {
        return new WrappedComponent(invokeStaticWrappedMethod(plain == null ? "" : plain));
    }

    /**
     * Wraps a server component.
     *
     * @param handle The server component.
     * @return the wrapped component.
     */
    @NotNull
    public static WrappedComponent fromHandle(@NotNull Object handle)
    {
        return new WrappedComponent(handle);
    }

    /**
     * Adds the given formats to the style of this component.
     *
     * @param formats The formats.
     * @return this component.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "withStyle"
    )
    @NotNull
    public WrappedComponent setFormats(@NotNull ChatFormat... formats)
    {
        for(ChatFormat format : formats)
            handle = invokeWrappedMethod(format);

        return this;
    }

    /**
     * Sets the click event of this component.
     *
     * @param clickEvent The click event.
     * @return this component.
     */
    @NotNull
    public WrappedComponent withClickEvent(@NotNull ClickEvent clickEvent)
    {
        return setStyle(getStyle().withClickEvent(clickEvent));
    }

    /**
     * Sets the hover event of this component.
     *
     * @param hoverEvent The hover event.
     * @return this component.
     */
    @NotNull
    public WrappedComponent withHoverEvent(@NotNull HoverEvent hoverEvent)
    {
        return setStyle(getStyle().withHoverEvent(hoverEvent));
    }

    /**
     * Converts this component to legacy text.
     *
     * @param withReset true to start the text with a reset code.
     * @return the legacy text.
     */
    @NotNull
    public String toLegacy(boolean withReset)
    {
        return (withReset ? ChatColor.RESET.toString() : "") + ChatMessage.toLegacy(handle);
    }

    /**
     * Converts this component to text without colour codes.
     *
     * @param withReset passed on to {@link #toLegacy(boolean)}; the reset code is stripped too.
     * @return the plain text.
     */
    @NotNull
    public String toLegacyNoColor(boolean withReset)
    {
        return ChatColor.stripColor(toLegacy(withReset));
    }

    /**
     * Converts this component to a form that Java serialization can store.
     *
     * @return the serialized component.
     */
    @NotNull
    public SerializedComponent serialize()
    {
        return new SerializedComponent(toLegacy(false));
    }

    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "getStyle"
    )
    private Style getStyle()
    {
        return new Style(invokeWrappedMethod());
    }

    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "setStyle"
    )
    private WrappedComponent setStyle(Style style)
    {
        handle = invokeWrappedMethod(style);
        return this;
    }

    @Override
    public String toString()
    {
        return toLegacy(false);
    }

    /**
     * The server helper that converts between components and legacy text.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "org.bukkit.craftbukkit.util.CraftChatMessage"
    )
    private static final class ChatMessage
    {
        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "fromStringOrNull"
        )
        private static Object fromLegacy(String legacyText)
        {
            return invokeStaticWrappedMethod(legacyText);
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "fromComponent"
        )
        private static String toLegacy(Object component)
        {
            return invokeStaticWrappedMethod(component);
        }
    }

    /**
     * The style of a component, which holds its click and hover events.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.network.chat.Style"
    )
    private static final class Style extends Wrapper
    {
        private Style(Object handle)
        {
            super(handle);
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "withClickEvent"
        )
        private Style withClickEvent(ClickEvent clickEvent)
        {
            return new Style(invokeWrappedMethod(clickEvent));
        }

        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "withHoverEvent"
        )
        private Style withHoverEvent(HoverEvent hoverEvent)
        {
            return new Style(invokeWrappedMethod(hoverEvent));
        }
    }

    /**
     * What happens when the component is clicked.
     */
    public static final class ClickEvent extends Wrapper
    {
        private ClickEvent(Object handle)
        {
            super(handle);
        }

        /**
         * Creates a click event.
         *
         * @param action The action.
         * @param value  The text the action uses, such as the command to suggest.
         * @return the click event.
         */
        @NotNull
        public static ClickEvent create(@NotNull ClickAction action, @NotNull String value)
        {
            try
            {
                Mapping mapping = findMapping(ClickAction.class.getField(action.name()));

                if(mapping == null)
                    throw new UnsupportedOperationException(action + " has no mapping for version " + Versions.getVersion().getName());

                return new ClickEvent(Reflections.newInstance(getTargetClass(mapping), value));
            }
            catch(NoSuchFieldException e)
            {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The click actions; each is mapped to the server class of its event.
         */
        public enum ClickAction
        {
            /**
             * Puts the value into the player's chat input.
             */
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "net.minecraft.network.chat.ClickEvent$SuggestCommand"
            )
            SUGGEST_COMMAND
        }
    }

    /**
     * What is shown when the pointer rests on the component.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "net.minecraft.network.chat.HoverEvent$ShowText"
    )
    public static final class HoverEvent extends Wrapper
    {
        private HoverEvent(Object handle)
        {
            super(handle);
        }

        /**
         * Creates a hover event that shows a text.
         *
         * @param text The text.
         * @return the hover event.
         */
        @NotNull
        public static HoverEvent create(@NotNull WrappedComponent text)
        {
            return new HoverEvent(createInstance(HoverEvent.class, text));
        }
    }

    /**
     * A component stored as legacy text, for Java serialization.
     *
     * @param legacyText The legacy text.
     */
    public record SerializedComponent(@NotNull String legacyText) implements Serializable
    {
        @Serial
        private static final long serialVersionUID = 1L;

        /**
         * Converts the stored text back to a component.
         *
         * @return the component.
         */
        @NotNull
        public WrappedComponent deserialize()
        {
            return parseFromLegacy(legacyText);
        }
    }
}
