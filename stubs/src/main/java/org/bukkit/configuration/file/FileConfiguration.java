// Part of the stand-in for the Minecraft server: a configuration that is read from and written to text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration
{
    /** Writes the configuration as UTF-8, creating the parent folders. */
    public void save(File file) throws IOException
    {
        if(file.getAbsoluteFile().getParentFile() != null)
            file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException
    {
        save(new File(file));
    }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException
    {
        try(Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException
    {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for(int read; (read = reader.read(buffer)) != -1; )
            text.append(buffer, 0, read);
        loadFromString(text.toString());
    }

    /** Replaces the current values by those of the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
