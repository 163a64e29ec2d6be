// Part of the stand-in for the Minecraft server: a logger whose lines print as "[LEVEL] [prefix] message".
package org.bukkit.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger
{
    /** A null prefix gives the server's own lines, "[LEVEL] message". */
    public PluginLogger(String prefix)
    {
        super(prefix == null ? "Minecraft" : prefix, null);
        String tag = prefix == null ? "" : "[" + prefix + "] ";
        setUseParentHandlers(false);
        setLevel(Level.ALL);
        Formatter formatter = new Formatter()
        {
            @Override
            public String format(LogRecord record)
            {
                StringBuilder line = new StringBuilder("[").append(record.getLevel().getName()).append("] ").append(tag).append(formatMessage(record));
                if(record.getThrown() != null)
                {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                return line.toString();
            }
        };
        addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                // System.out is looked up on each line, so a stream set later (a test) gets it.
                System.out.println(formatter.format(record));
            }

            @Override
            public void flush()
            {
                System.out.flush();
            }

            @Override
            public void close()
            {
            }
        });
    }
}
