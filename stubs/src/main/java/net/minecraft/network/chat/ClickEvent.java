// Part of the stand-in for the Minecraft server: the click event of a chat component (one record per action).
package net.minecraft.network.chat;

public interface ClickEvent
{
    String action();

    String value();

    static ClickEvent create(String action, String value)
    {
        return switch(action)
        {
            case "suggest_command" -> new SuggestCommand(value);
            case "run_command" -> new RunCommand(value);
            case "open_url" -> new OpenUrl(value);
            case "copy_to_clipboard" -> new CopyToClipboard(value);
            // Any other action, such as change_page, gives null, while the server knows further
            // actions, some with value types other than a string.
            default -> null;
        };
    }

    record SuggestCommand(String command) implements ClickEvent
    {
        @Override
        public String action()
        {
            return "suggest_command";
        }

        @Override
        public String value()
        {
            return command;
        }
    }

    record RunCommand(String command) implements ClickEvent
    {
        @Override
        public String action()
        {
            return "run_command";
        }

        @Override
        public String value()
        {
            return command;
        }
    }

    record OpenUrl(String url) implements ClickEvent
    {
        @Override
        public String action()
        {
            return "open_url";
        }

        @Override
        public String value()
        {
            return url;
        }
    }

    record CopyToClipboard(String value) implements ClickEvent
    {
        @Override
        public String action()
        {
            return "copy_to_clipboard";
        }
    }
}
