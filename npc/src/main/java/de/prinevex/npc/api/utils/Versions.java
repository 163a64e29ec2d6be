package de.prinevex.npc.api.utils;

import de.prinevex.npc.api.wrapper.Mapping;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * The server versions the wrappers know, oldest first. A running version between two entries counts
 * as the older one.
 */
public enum Versions
{
    V1_17("1.17"),
    V1_20("1.20"),
    V1_20_2("1.20.2"),
    V1_20_6("1.20.6"),
    V1_21("1.21"),
    V1_21_2("1.21.2"),
    V1_21_4("1.21.4"),
    V1_21_5("1.21.5"),
    V1_21_6("1.21.6"),
    V1_21_9("1.21.9"),
    V1_21_11("1.21.11"),
    V26_1("26.1"),
    V26_2("26.2"),
    V26_3("26.3");

    /**
     * The running version, read from the server on first use.
     */
    private static Versions current;
    /**
     * The version number as the server reports it.
     */
    @NotNull
    private final String name;

    Versions(@NotNull String name)
    {
        this.name = name;
    }

    /**
     * Gets the version number, such as {@code 1.21.4}.
     *
     * @return the version number.
     */
    @NotNull
    public String getName()
    {
        return name;
    }

    /**
     * Gets the running version. The server's Bukkit version (such as {@code 26.2-R0.1-SNAPSHOT})
     * is matched to the newest entry that is not newer than it.
     *
     * @return the running version.
     */
    @NotNull
    public static Versions getVersion()
    {
        if(current == null)
        {
            int[] running = parse(Bukkit.getBukkitVersion().split("-")[0]);
            Versions found = V1_17;

            for(Versions version : values())
                if(compare(parse(version.name), running) <= 0)
                    found = version;

            current = found;
        }

        return current;
    }

    /**
     * Checks whether the running version is older than the given one.
     *
     * @param version the version to compare with.
     * @return true if the running version comes before it.
     */
    public static boolean isCurrentVersionSmallerThan(@NotNull Versions version)
    {
        return getVersion().ordinal() < version.ordinal();
    }

    /**
     * Checks whether a mapping covers the running version, through one of its ranges or fixed versions.
     *
     * @param mapping the mapping to check.
     * @return true if the running version is covered.
     */
    public static boolean containsCurrentVersion(@NotNull Mapping mapping)
    {
        int current = getVersion().ordinal();

        for(Mapping.Range range : mapping.range())
            if(range.from().ordinal() <= current && current <= range.to().ordinal())
                return true;

        for(Mapping.Fixed fixed : mapping.fixed())
            if(fixed.value().ordinal() == current)
                return true;

        return false;
    }

    private static int[] parse(String version)
    {
        String[] parts = version.split("\\.");
        int[] numbers = new int[3];

        for(int i = 0; i < Math.min(3, parts.length); i++)
            numbers[i] = Integer.parseInt(parts[i].replaceAll("\\D.*", "").isEmpty() ? "0" : parts[i].replaceAll("\\D.*", ""));

        return numbers;
    }

    private static int compare(int[] a, int[] b)
    {
        for(int i = 0; i < 3; i++)
            if(a[i] != b[i])
                return Integer.compare(a[i], b[i]);

        return 0;
    }
}
