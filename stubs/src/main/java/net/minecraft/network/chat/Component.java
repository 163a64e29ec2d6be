// Part of the stand-in for the Minecraft server: a chat component (text, style, siblings) with JSON and plain text forms.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

import net.minecraft.ChatFormatting;

public interface Component
{
    Style getStyle();

    /**
     * The component's own text, without its siblings.
     */
    String getContents();

    List<Component> getSiblings();

    /**
     * The plain text of the component and all its siblings.
     */
    default String getString()
    {
        StringBuilder builder = new StringBuilder(getContents());
        for(Component sibling : getSiblings())
            builder.append(sibling.getString());
        return builder.toString();
    }

    /**
     * Copies the siblings deeply, whereas the server's copy puts the same sibling components into
     * a new list.
     */
    default MutableComponent copy()
    {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        for(Component sibling : getSiblings())
            copy.append(sibling.copy());
        return copy;
    }

    static MutableComponent literal(String text)
    {
        return new MutableComponent(text);
    }

    static MutableComponent empty()
    {
        return new MutableComponent("");
    }

    /**
     * Writes and reads the JSON text form of components.
     */
    class Serializer
    {
        public static String toJson(Component component)
        {
            return toJsonTree(component).toString();
        }

        /**
         * Writes only literal text, colour, the five formats, a click event, a show_text hover and
         * extra, where the server's form can also hold font and insertion.
         */
        public static JsonElement toJsonTree(Component component)
        {
            Style style = component.getStyle();
            if(style.isEmpty() && component.getSiblings().isEmpty())
                return new JsonPrimitive(component.getContents());
            JsonObject object = new JsonObject();
            object.addProperty("text", component.getContents());
            if(style.getColor() != null)
                object.addProperty("color", style.getColor().getName());
            if(style.isBold())
                object.addProperty("bold", true);
            if(style.isItalic())
                object.addProperty("italic", true);
            if(style.isUnderlined())
                object.addProperty("underlined", true);
            if(style.isStrikethrough())
                object.addProperty("strikethrough", true);
            if(style.isObfuscated())
                object.addProperty("obfuscated", true);
            if(style.getClickEvent() != null)
            {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.getClickEvent().action());
                // Writes the text of copy_to_clipboard under "command", where the server writes it
                // under "value".
                click.addProperty(style.getClickEvent() instanceof ClickEvent.OpenUrl ? "url" : "command", style.getClickEvent().value());
                object.add("click_event", click);
            }
            if(style.getHoverEvent() instanceof HoverEvent.ShowText showText)
            {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", "show_text");
                hover.add("value", toJsonTree(showText.value()));
                object.add("hover_event", hover);
            }
            if(!component.getSiblings().isEmpty())
            {
                JsonArray extra = new JsonArray();
                for(Component sibling : component.getSiblings())
                    extra.add(toJsonTree(sibling));
                object.add("extra", extra);
            }
            return object;
        }

        public static MutableComponent fromJson(String json)
        {
            return fromJson(JsonParser.parseString(json));
        }

        public static MutableComponent fromJson(JsonElement element)
        {
            if(element == null || element.isJsonNull())
                return null;
            if(element.isJsonPrimitive())
                return Component.literal(element.getAsString());
            if(element.isJsonArray())
            {
                MutableComponent result = Component.empty();
                for(JsonElement part : element.getAsJsonArray())
                    result.append(fromJson(part));
                return result;
            }
            JsonObject object = element.getAsJsonObject();
            MutableComponent result = Component.literal(object.has("text") ? object.get("text").getAsString() : "");
            Style style = Style.EMPTY;
            // Style keeps only a ChatFormatting here, so a hex colour such as #FF0000, which the
            // server's style keeps, cannot be held.
            if(object.has("color"))
                style = style.withColor(ChatFormatting.getByName(object.get("color").getAsString()));
            if(object.has("bold"))
                style = style.withBold(object.get("bold").getAsBoolean());
            if(object.has("italic"))
                style = style.withItalic(object.get("italic").getAsBoolean());
            if(object.has("underlined"))
                style = style.withUnderlined(object.get("underlined").getAsBoolean());
            if(object.has("strikethrough"))
                style = style.withStrikethrough(object.get("strikethrough").getAsBoolean());
            if(object.has("obfuscated"))
                style = style.withObfuscated(object.get("obfuscated").getAsBoolean());
            JsonObject click = object.has("click_event") ? object.getAsJsonObject("click_event") : object.has("clickEvent") ? object.getAsJsonObject("clickEvent") : null;
            if(click != null)
            {
                JsonElement value = click.has("value") ? click.get("value") : click.has("command") ? click.get("command") : click.get("url");
                if(value != null)
                    style = style.withClickEvent(ClickEvent.create(click.get("action").getAsString(), value.getAsString()));
            }
            JsonObject hover = object.has("hover_event") ? object.getAsJsonObject("hover_event") : object.has("hoverEvent") ? object.getAsJsonObject("hoverEvent") : null;
            if(hover != null)
            {
                // Every hover event is read as show_text whatever its action, while the server
                // also has show_item and show_entity.
                JsonElement value = hover.has("value") ? hover.get("value") : hover.get("contents");
                if(value != null)
                    style = style.withHoverEvent(new HoverEvent.ShowText(fromJson(value)));
            }
            result.setStyle(style);
            if(object.has("extra"))
                for(JsonElement part : object.getAsJsonArray("extra"))
                    result.append(fromJson(part));
            return result;
        }
    }
}
