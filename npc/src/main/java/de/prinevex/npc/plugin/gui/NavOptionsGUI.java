/*
 * Builds the inventory menus in which a player edits a pathfinder factory and the navigation
 * options bound to it. getMainMenu resolves the factory's effective options once and hands that
 * object to the capability, dimension, cost and smoothing submenus. Every change goes back through
 * rebuildFactory, which keeps the engine type and wraps the edited options in a new factory. The
 * current factory lives in a one-element array shared by the click lambdas, and each change is
 * forwarded to the caller's onUpdate. Individual controls come from the boolean and numeric
 * helpers at the bottom, which change options and then rewrite the clicked item's lore in place
 * instead of reopening the menu.
 */
package de.prinevex.npc.plugin.gui;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.movement.MovementMode;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.SkullBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static builders. Each call creates a new InventoryBuilder, so menus share state only
 * through the factory, options and callbacks passed in.
 */
public class NavOptionsGUI
{

    /**
     * Returns the effective {@link NavOptions} behind any factory: a copy of the custom options if present,
     * otherwise the natural options (with a heuristic weight of 1.25 for the bounding-box engine).
     */
    @NotNull
    public static NavOptions getResolvedOptions(@NotNull AbstractPathfinder.PathfinderFactory<?> factory)
    {
        // getOptions() is called again on the next line rather than cached. Submenus edit the
        // object returned by copy(), and those edits reach a factory only when rebuildFactory
        // builds a new one around them.
        if (factory.getOptions() != null)
            return factory.getOptions().copy();

        // This is reached only when the factory has no custom options. A bounding-box factory then
        // starts from natural options with heuristic weight 1.25, and any other factory starts
        // from plain natural options.
        if (factory instanceof AbstractPathfinder.PathfinderFactory.BoundingBoxFactory)
            return NavOptions.natural().heuristicWeight(1.25);

        return NavOptions.natural();
    }

    /**
     * Rebuilds a pathfinder factory preserving its engine type (A* vs bounding box and grid-step),
     * bound to the given {@link NavOptions}.
     */
    @NotNull
    private static AbstractPathfinder.PathfinderFactory<?> rebuildFactory(@NotNull AbstractPathfinder.PathfinderFactory<?> oldFactory, @NotNull NavOptions newOptions)
    {
        // Every factory that is not a BoundingBoxFactory comes back as an A* factory. For
        // bounding-box factories the old grid step is carried over unchanged.
        if (oldFactory instanceof AbstractPathfinder.PathfinderFactory.BoundingBoxFactory bb)
        {
            return AbstractPathfinder.PathfinderFactory.boundingBox(bb.gridStep(), newOptions);
        }
        else
        {
            return AbstractPathfinder.PathfinderFactory.astar(newOptions);
        }
    }

    /**
     * Builds the navigation main menu without a confirmation callback.
     *
     * @param npcHolder  contextual holder for the menu title; may be {@code null}
     * @param player     player opening the menu
     * @param factory    pathfinder factory currently being edited
     * @param onUpdate   invoked whenever any option or engine changes the factory
     * @param onBack     invoked when the player presses the back button
     * @return the built main menu for navigation options
     */
    @NotNull
    public static InventoryBuilder getMainMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull AbstractPathfinder.PathfinderFactory<?> factory, @NotNull Consumer<AbstractPathfinder.PathfinderFactory<?>> onUpdate, @NotNull Runnable onBack)
    {
        // Passing null for confirm leaves out the checkmark item.
        return getMainMenu(npcHolder, player, factory, onUpdate, onBack, null);
    }

    /**
     * Builds the top level navigation configuration menu.
     * <p>
     * The current factory is tracked in local state so that changes made in the submenus
     * are passed on to the callback and used when the menu is reopened.
     *
     * @param npcHolder  contextual holder for the menu title; may be {@code null}
     * @param player     viewing player
     * @param factory    current factory instance
     * @param onUpdate   invoked whenever the factory changes
     * @param onBack     back navigation callback
     * @param confirm    optional callback run by the CHECKMARK skull in slot -1; may be {@code null}
     * @return the built main menu for navigation options
     */
    @NotNull
    public static InventoryBuilder getMainMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull AbstractPathfinder.PathfinderFactory<?> factory, @NotNull Consumer<AbstractPathfinder.PathfinderFactory<?>> onUpdate, @NotNull Runnable onBack, @Nullable Runnable confirm)
    {
        // When a holder is given, its name and a dark-gray separator prefix the title. The
        // localized title has its color codes stripped, so only the prefix keeps formatting.
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 27, (npcHolder == null ? "" : npcHolder.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> ") + ChatColor.stripColor(LocalizationManager.get(player, "menu.nav.main.title")));

        // A one-element array lets click lambdas, which may only capture effectively final locals,
        // replace the current factory. Handlers read factoryRef[0], so they see the latest factory
        // rather than the one passed in.
        AbstractPathfinder.PathfinderFactory<?>[] factoryRef = {factory};
        // Resolved once per build and shared by all four option submenus. An edit made in one
        // submenu is therefore visible in another until a new main menu resolves the options
        // again.
        NavOptions options = getResolvedOptions(factoryRef[0]);

        // The new factory is stored before the caller is notified, so handlers that reopen the
        // menu from factoryRef[0] right afterwards pick it up.
        Consumer<AbstractPathfinder.PathfinderFactory<?>> wrappedUpdate = newFactory ->
        {
            factoryRef[0] = newFactory;
            onUpdate.accept(newFactory);
        };

        // Each options change builds a new factory of the same engine kind from the current one.
        // Example: on a bounding-box factory with grid step 0.5, changing a cost gives
        // boundingBox(0.5, options), which wrappedUpdate stores and reports.
        Consumer<NavOptions> navUpdate = newOpts -> wrappedUpdate.accept(rebuildFactory(factoryRef[0], newOpts));

        builder.setItem(10, new ItemBuilder(Material.LEVER).hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.main.capabilities.title"))
                .addLore(LocalizationManager.get(player, "menu.nav.main.capabilities.lore"))
                .setClickHandler(e ->
                {
                    // Cancelling the click keeps the icon from being taken out of the inventory.
                    // Every handler in these menus does this first.
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 1f);
                    // The back action reopens a freshly built main menu from factoryRef[0] instead
                    // of reusing this inventory. That way the engine lore and the resolved options
                    // reflect whatever the submenu changed. The other three option buttons follow
                    // the same pattern.
                    player.openInventory(getCapabilitiesMenu(npcHolder, player, options, navUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                }).build());

        builder.setItem(12, new ItemBuilder(Material.IRON_BOOTS).hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.main.dimensions.title"))
                .addLore(LocalizationManager.get(player, "menu.nav.main.dimensions.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 1f);
                    player.openInventory(getDimensionsMenu(npcHolder, player, options, navUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                }).build());

        builder.setItem(14, new ItemBuilder(Material.GOLD_NUGGET).hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.main.costs.title"))
                .addLore(LocalizationManager.get(player, "menu.nav.main.costs.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 1f);
                    player.openInventory(getCostsMenu(npcHolder, player, options, navUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                }).build());

        builder.setItem(16, new ItemBuilder(Material.COMPASS).hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.main.smoothing.title"))
                .addLore(LocalizationManager.get(player, "menu.nav.main.smoothing.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 1f);
                    player.openInventory(getAdvancedMenu(npcHolder, player, options, navUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                }).build());

        // The engine label is fixed at build time. It stays current because every route back to
        // the main menu rebuilds it.
        String currentEngine = factoryRef[0] instanceof AbstractPathfinder.PathfinderFactory.BoundingBoxFactory
                ? LocalizationManager.get(player, "menu.nav.engine.type.bb")
                : LocalizationManager.get(player, "menu.nav.engine.type.astar");

        builder.setItem(4, new ItemBuilder(Material.JIGSAW).hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.main.engine.title"))
                .addLore(LocalizationManager.get(player, "menu.nav.main.engine.lore"))
                .addLore("")
                .addLore(LocalizationManager.get(player, "menu.nav.value", currentEngine))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 1f);
                    // The engine menu gets wrappedUpdate instead of navUpdate because it replaces
                    // whole factories rather than options.
                    player.openInventory(getEngineMenu(npcHolder, player, factoryRef[0], wrappedUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                }).build());

        builder.setItem(20, new ItemBuilder(Material.OAK_SAPLING).hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.main.preset.natural.title"))
                .addLore(LocalizationManager.get(player, "menu.nav.main.preset.natural.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
                    // Replaces every option with the natural preset through navUpdate, keeping the
                    // engine kind. On a bounding-box factory, heuristicWeight(1.25) is not applied
                    // here, because getResolvedOptions adds it only when a factory has no options
                    // of its own. The menu is reopened so the submenus receive the new options.
                    navUpdate.accept(NavOptions.natural());
                    player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory());
                }).build());

        builder.setItem(22, new ItemBuilder(Material.ANVIL).hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.main.preset.default.title"))
                .addLore(LocalizationManager.get(player, "menu.nav.main.preset.default.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
                    // Same flow as the natural preset, using NavOptions.defaults().
                    navUpdate.accept(NavOptions.defaults());
                    player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory());
                }).build());

        builder.setItem(24, new ItemBuilder(Material.COMMAND_BLOCK_MINECART).hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.main.preset.global.title"))
                .addLore(LocalizationManager.get(player, "menu.nav.main.preset.global.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.ENTITY_PLAYER_LEVELUP, 1f, 0.8f);
                    // Unlike the two option presets, this replaces the whole factory with the
                    // globally configured one. The engine type and grid step can therefore change
                    // too.
                    wrappedUpdate.accept(NpcApi.config.pathfinderFactory());
                    player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory());
                }).build());

        // The back button only cancels, plays a lower-pitched click and hands control to the
        // caller's onBack. It does not report the factory again, because each change was already
        // reported when it was made.
        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            onBack.run();
        });

        // Added only when a confirm callback exists. The inventory is closed before confirm runs,
        // so anything confirm opens is not closed by this handler afterwards.
        if (confirm != null)
        {
            builder.setItem(-1, SkullBuilder.CHECKMARK.clone().setName(LocalizationManager.get(player, "menu.nav.main.confirm.title")).setClickHandler(event ->
            {
                event.setCancelled(true);
                event.getWhoClicked().closeInventory();
                confirm.run();
            }).build());
        }

        return builder.fillOut();
    }

    /**
     * Shows the engine toggle and, for bounding-box factories, a grid-step control. The layout
     * depends on the engine at build time, so the toggle reopens a new engine menu after each
     * switch. This swaps the grid-step slot between the numeric item and the barrier.
     */
    @NotNull
    private static InventoryBuilder getEngineMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull AbstractPathfinder.PathfinderFactory<?> factory, @NotNull Consumer<AbstractPathfinder.PathfinderFactory<?>> onUpdate, @NotNull Runnable onBack)
    {
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 27, (npcHolder == null ? "" : npcHolder.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> ") + ChatColor.stripColor(LocalizationManager.get(player, "menu.nav.engine.title")));

        // Decides the lore marker, the icon and what fills the grid-step slot for this build only.
        boolean isBBInitial = factory instanceof AbstractPathfinder.PathfinderFactory.BoundingBoxFactory;
        // Resolved once. Engine switches and grid-step edits both reuse this object, so the
        // options carry across switches between engines.
        NavOptions currentOpts = getResolvedOptions(factory);
        AbstractPathfinder.PathfinderFactory<?>[] factoryRef = {factory};

        // The localized lore may span several newline-separated lines, and each becomes one lore
        // entry. A marker line per engine follows, with a gold arrow on the current engine.
        List<String> algoLore = new ArrayList<>(Arrays.asList(LocalizationManager.get(player, "menu.nav.engine.type.lore").split("\n")));
        algoLore.add("");
        algoLore.add((!isBBInitial ? ChatColor.GOLD + "> " : ChatColor.GRAY + " ") + LocalizationManager.get(player, "menu.nav.engine.type.astar"));
        algoLore.add((isBBInitial ? ChatColor.GOLD + "> " : ChatColor.GRAY + " ") + LocalizationManager.get(player, "menu.nav.engine.type.bb"));

        builder.setItem(11, new ItemBuilder(isBBInitial ? Material.TARGET : Material.LODESTONE)
                .hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.engine.type.name"))
                .setLore(algoLore)
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    boolean currentlyBB = factoryRef[0] instanceof AbstractPathfinder.PathfinderFactory.BoundingBoxFactory;
                    // The switch reads factoryRef[0], not isBBInitial. Switching to bounding-box
                    // always starts at grid step 0.25, so a step chosen earlier is not restored
                    // after switching to A* and back.
                    AbstractPathfinder.PathfinderFactory<?> newFactory = currentlyBB ? AbstractPathfinder.PathfinderFactory.astar(currentOpts) : AbstractPathfinder.PathfinderFactory.boundingBox(0.25, currentOpts);
                    factoryRef[0] = newFactory;
                    onUpdate.accept(newFactory);
                    GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                    player.openInventory(getEngineMenu(npcHolder, player, newFactory, onUpdate, onBack).getInventory());
                }).build());

        if (isBBInitial)
        {
            // Holds the displayed grid step so the getter returns the value just set. It starts
            // from the factory's own grid step.
            double[] stepRef = {((AbstractPathfinder.PathfinderFactory.BoundingBoxFactory) factory).gridStep()};
            // The grid step ranges from 0.05 to 1.00, with steps of 0.05 and 0.25, and middle
            // click resets it to 0.25. Each change builds a new bounding-box factory from that
            // step and currentOpts and reports it through onUpdate.
            addNumericItem(builder, 15, Material.GLASS, LocalizationManager.get(player, "menu.nav.engine.grid-step.name"), LocalizationManager.get(player, "menu.nav.engine.grid-step.lore"),
                    () -> stepRef[0], 0.05, 1.00, 0.05, 0.25, 0.25, player, val ->
                    {
                        stepRef[0] = val;
                        AbstractPathfinder.PathfinderFactory<?> updatedBB = AbstractPathfinder.PathfinderFactory.boundingBox(val, currentOpts);
                        factoryRef[0] = updatedBB;
                        onUpdate.accept(updatedBB);
                    });
        }
        else
        {
            // For A*, a barrier occupies the grid-step slot. Clicking it only cancels the click
            // and plays a refusal sound.
            builder.setItem(15, new ItemBuilder(Material.BARRIER)
                    .setName(LocalizationManager.get(player, "menu.nav.engine.grid-step.unavailable.name"))
                    .addLore(LocalizationManager.get(player, "menu.nav.engine.grid-step.unavailable.lore"))
                    .setClickHandler(e ->
                    {
                        e.setCancelled(true);
                        GUIUtils.playSoundForPlayer(e, Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    }).build());
        }

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            onBack.run();
        });

        return builder.fillOut();
    }

    /**
     * Boolean movement capabilities fill slots 10 to 16, with a movement-mode cycler below them.
     * Every control changes the shared options object and passes it to onUpdate, which in the
     * main-menu flow rebuilds the factory.
     */
    @NotNull
    private static InventoryBuilder getCapabilitiesMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull NavOptions options, @NotNull Consumer<NavOptions> onUpdate, @NotNull Runnable onBack)
    {
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 36, (npcHolder == null ? "" : npcHolder.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> ") + ChatColor.stripColor(LocalizationManager.get(player, "menu.nav.capabilities.title")));

        addBooleanItem(builder, 10, Material.LADDER, LocalizationManager.get(player, "menu.nav.capabilities.can-climb.name"), LocalizationManager.get(player, "menu.nav.capabilities.can-climb.lore"), options::canClimb, true, options::canClimb, options, onUpdate, player);
        addBooleanItem(builder, 11, Material.COBWEB, LocalizationManager.get(player, "menu.nav.capabilities.can-climb-walls.name"), LocalizationManager.get(player, "menu.nav.capabilities.can-climb-walls.lore"), options::canClimbWalls, false, options::canClimbWalls, options, onUpdate, player);
        // The getter and setter names differ here: the state is read with isAllowCrouch and
        // written with canCrouch.
        addBooleanItem(builder, 12, Material.LEATHER_BOOTS, LocalizationManager.get(player, "menu.nav.capabilities.allow-crouch.name"), LocalizationManager.get(player, "menu.nav.capabilities.allow-crouch.lore"), options::isAllowCrouch, true, options::canCrouch, options, onUpdate, player);
        addBooleanItem(builder, 13, Material.WATER_BUCKET, LocalizationManager.get(player, "menu.nav.capabilities.can-swim.name"), LocalizationManager.get(player, "menu.nav.capabilities.can-swim.lore"), options::canSwim, true, options::canSwim, options, onUpdate, player);
        addBooleanItem(builder, 14, Material.LAVA_BUCKET, LocalizationManager.get(player, "menu.nav.capabilities.avoid-water.name"), LocalizationManager.get(player, "menu.nav.capabilities.avoid-water.lore"), options::avoidWater, false, options::avoidWater, options, onUpdate, player);
        addBooleanItem(builder, 15, Material.RABBIT_FOOT, LocalizationManager.get(player, "menu.nav.capabilities.can-gap-jump.name"), LocalizationManager.get(player, "menu.nav.capabilities.can-gap-jump.lore"), options::canGapJump, true, options::canGapJump, options, onUpdate, player);
        addBooleanItem(builder, 16, Material.OAK_DOOR, LocalizationManager.get(player, "menu.nav.capabilities.can-open-doors.name"), LocalizationManager.get(player, "menu.nav.capabilities.can-open-doors.lore"), options::canOpenDoors, true, options::canOpenDoors, options, onUpdate, player);

        // Adds one line per MovementMode value in declaration order, with a gold arrow on the
        // current mode.
        List<String> modeLore = new ArrayList<>(Arrays.asList(LocalizationManager.get(player, "menu.nav.capabilities.movement-mode.lore").split("\n")));
        modeLore.add("");
        for (MovementMode mode : MovementMode.values())
        {
            modeLore.add((mode == options.getMode() ? ChatColor.GOLD + "> " : ChatColor.GRAY + " ") + LocalizationManager.get(player, "menu.nav.capabilities.movement-mode." + mode.name().toLowerCase()));
        }

        builder.setItem(22, new ItemBuilder(Material.MINECART)
                .hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.capabilities.movement-mode.name"))
                .setLore(modeLore)
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    // Left click moves to the next mode and right click to the previous one,
                    // wrapping at both ends. Adding values.length before the modulo keeps the
                    // index non-negative. With three modes, a left click on ordinal 2 gives
                    // (2+1)%3 = 0, and a right click on ordinal 0 gives (0-1+3)%3 = 2.
                    MovementMode[] values = MovementMode.values();
                    int currentIndex = options.getMode().ordinal();
                    MovementMode newMode = options.getMode();
                    boolean changed = false;
                    float pitch = 1f;

                    if (e.getClick().isLeftClick())
                    {
                        newMode = values[(currentIndex + 1) % values.length];
                        // A step counts as a change only if the new mode differs from the current
                        // one. That can fail only when the enum has a single value.
                        if (newMode != options.getMode())
                        {
                            changed = true;
                            pitch = 1.2f;
                        }
                    }
                    else if (e.getClick().isRightClick())
                    {
                        newMode = values[(currentIndex - 1 + values.length) % values.length];
                        if (newMode != options.getMode())
                        {
                            changed = true;
                            pitch = 0.8f;
                        }
                    }

                    // Only on a real change is the mode written and onUpdate called. The clicked
                    // item's lore is then rebuilt in place with the marker moved, without
                    // reopening the menu.
                    if (changed)
                    {
                        GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, pitch);
                        options.movement(newMode);
                        onUpdate.accept(options);

                        List<String> modifiedLore = new ArrayList<>(Arrays.asList(LocalizationManager.get(player, "menu.nav.capabilities.movement-mode.lore").split("\n")));
                        modifiedLore.add("");
                        for (MovementMode mode : values)
                        {
                            modifiedLore.add((mode == newMode ? ChatColor.GOLD + "> " : ChatColor.GRAY + " ") + LocalizationManager.get(player, "menu.nav.capabilities.movement-mode." + mode.name().toLowerCase()));
                        }
                        ItemStack current = e.getCurrentItem();
                        if (current != null)
                        {
                            ItemMeta meta = current.getItemMeta();
                            if (meta != null)
                            {
                                meta.setLore(modifiedLore);
                                current.setItemMeta(meta);
                            }
                        }
                    }
                    else if (e.getClick().isLeftClick() || e.getClick().isRightClick())
                    {
                        GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 0.8f, 0.7f);
                    }
                }).build());

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            onBack.run();
        });

        return builder.fillOut();
    }

    /**
     * Six numeric options in one row, each with its own range, small and large step, and reset
     * value. Example: step height ranges from 0.0 to 5.0, moves by 0.1 or 0.5, and middle click
     * resets it to 0.55.
     */
    @NotNull
    private static InventoryBuilder getDimensionsMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull NavOptions options, @NotNull Consumer<NavOptions> onUpdate, @NotNull Runnable onBack)
    {
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 27, (npcHolder == null ? "" : npcHolder.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> ") + ChatColor.stripColor(LocalizationManager.get(player, "menu.nav.dimensions.title")));

        addOptionDouble(builder, 10, Material.STONE_STAIRS, LocalizationManager.get(player, "menu.nav.dimensions.step-height.name"), LocalizationManager.get(player, "menu.nav.dimensions.step-height.lore"), options::getStepHeight, 0.0, 5.0, 0.1, 0.5, 0.55, options::stepHeight, options, onUpdate, player);
        addOptionDouble(builder, 11, Material.SLIME_BLOCK, LocalizationManager.get(player, "menu.nav.dimensions.max-jump-height.name"), LocalizationManager.get(player, "menu.nav.dimensions.max-jump-height.lore"), options::getMaxJumpHeight, 0.0, 10.0, 0.1, 0.5, 1.25, options::maxJumpHeight, options, onUpdate, player);
        addOptionDouble(builder, 12, Material.FEATHER, LocalizationManager.get(player, "menu.nav.dimensions.max-fall-distance.name"), LocalizationManager.get(player, "menu.nav.dimensions.max-fall-distance.lore"), options::getMaxFallDistance, 0.0, 256.0, 1.0, 5.0, 3.0, options::maxFallDistance, options, onUpdate, player);
        addOptionDouble(builder, 14, Material.PISTON, LocalizationManager.get(player, "menu.nav.dimensions.max-gap-jump-distance.name"), LocalizationManager.get(player, "menu.nav.dimensions.max-gap-jump-distance.lore"), options::getMaxGapJumpDistance, 0.0, 20.0, 0.5, 2.0, 4.0, options::maxGapJumpDistance, options, onUpdate, player);
        addOptionDouble(builder, 15, Material.SUGAR, LocalizationManager.get(player, "menu.nav.dimensions.gap-jump-speed.name"), LocalizationManager.get(player, "menu.nav.dimensions.gap-jump-speed.lore"), options::getGapJumpSpeed, 0.05, 2.0, 0.05, 0.1, 0.27, options::gapJumpSpeed, options, onUpdate, player);
        addOptionDouble(builder, 16, Material.LEATHER_BOOTS, LocalizationManager.get(player, "menu.nav.dimensions.walk-speed.name"), LocalizationManager.get(player, "menu.nav.dimensions.walk-speed.lore"), options::getWalkSpeed, 0.02, 1.0, 0.05, 0.1, 0.25, options::walkSpeed, options, onUpdate, player);

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            onBack.run();
        });

        return builder.fillOut();
    }

    /**
     * Twelve numeric options in two rows of a 36-slot inventory. The first row spans 0.0 to 20.0
     * with steps of 0.2 and 1.0. The second row goes up to 10.0, except hazard penalty, which
     * reaches 50.0 with steps of 1.0 and 5.0.
     */
    @NotNull
    private static InventoryBuilder getCostsMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull NavOptions options, @NotNull Consumer<NavOptions> onUpdate, @NotNull Runnable onBack)
    {
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 36, (npcHolder == null ? "" : npcHolder.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> ") + ChatColor.stripColor(LocalizationManager.get(player, "menu.nav.costs.title")));

        addOptionDouble(builder, 10, Material.RABBIT_FOOT, LocalizationManager.get(player, "menu.nav.costs.jump-cost.name"), LocalizationManager.get(player, "menu.nav.costs.jump-cost.lore"), options::getJumpCost, 0.0, 20.0, 0.2, 1.0, 1.2, options::jumpCost, options, onUpdate, player);
        addOptionDouble(builder, 11, Material.ANVIL, LocalizationManager.get(player, "menu.nav.costs.fall-cost.name"), LocalizationManager.get(player, "menu.nav.costs.fall-cost.lore"), options::getFallCost, 0.0, 20.0, 0.2, 1.0, 0.8, options::fallCost, options, onUpdate, player);
        addOptionDouble(builder, 12, Material.VINE, LocalizationManager.get(player, "menu.nav.costs.climb-cost.name"), LocalizationManager.get(player, "menu.nav.costs.climb-cost.lore"), options::getClimbCost, 0.0, 20.0, 0.2, 1.0, 1.8, options::climbCost, options, onUpdate, player);
        addOptionDouble(builder, 13, Material.KELP, LocalizationManager.get(player, "menu.nav.costs.swim-cost.name"), LocalizationManager.get(player, "menu.nav.costs.swim-cost.lore"), options::getSwimCost, 0.0, 20.0, 0.2, 1.0, 1.6, options::swimCost, options, onUpdate, player);
        addOptionDouble(builder, 14, Material.FEATHER, LocalizationManager.get(player, "menu.nav.costs.gap-jump-cost.name"), LocalizationManager.get(player, "menu.nav.costs.gap-jump-cost.lore"), options::getGapJumpCost, 0.0, 20.0, 0.2, 1.0, 2.0, options::gapJumpCost, options, onUpdate, player);
        addOptionDouble(builder, 15, Material.IRON_TRAPDOOR, LocalizationManager.get(player, "menu.nav.costs.crouch-penalty.name"), LocalizationManager.get(player, "menu.nav.costs.crouch-penalty.lore"), options::getCrouchPenalty, 0.0, 20.0, 0.2, 1.0, 2.0, options::crouchPenalty, options, onUpdate, player);

        addOptionDouble(builder, 19, Material.BRICKS, LocalizationManager.get(player, "menu.nav.costs.wall-penalty.name"), LocalizationManager.get(player, "menu.nav.costs.wall-penalty.lore"), options::getWallPenalty, 0.0, 10.0, 0.05, 0.5, 0.12, options::wallPenalty, options, onUpdate, player);
        addOptionDouble(builder, 20, Material.POINTED_DRIPSTONE, LocalizationManager.get(player, "menu.nav.costs.edge-penalty.name"), LocalizationManager.get(player, "menu.nav.costs.edge-penalty.lore"), options::getEdgePenalty, 0.0, 10.0, 0.05, 0.5, 0.35, options::edgePenalty, options, onUpdate, player);
        addOptionDouble(builder, 21, Material.MAGMA_BLOCK, LocalizationManager.get(player, "menu.nav.costs.hazard-penalty.name"), LocalizationManager.get(player, "menu.nav.costs.hazard-penalty.lore"), options::getHazardPenalty, 0.0, 50.0, 1.0, 5.0, 4.0, options::hazardPenalty, options, onUpdate, player);
        addOptionDouble(builder, 22, Material.WATER_BUCKET, LocalizationManager.get(player, "menu.nav.costs.wade-penalty.name"), LocalizationManager.get(player, "menu.nav.costs.wade-penalty.lore"), options::getWadePenalty, 0.0, 10.0, 0.2, 1.0, 1.0, options::wadePenalty, options, onUpdate, player);
        addOptionDouble(builder, 23, Material.OAK_DOOR, LocalizationManager.get(player, "menu.nav.costs.door-penalty.name"), LocalizationManager.get(player, "menu.nav.costs.door-penalty.lore"), options::getDoorPenalty, 0.0, 10.0, 0.2, 1.0, 1.5, options::doorPenalty, options, onUpdate, player);
        addOptionDouble(builder, 24, Material.ARROW, LocalizationManager.get(player, "menu.nav.costs.turn-penalty.name"), LocalizationManager.get(player, "menu.nav.costs.turn-penalty.lore"), options::getTurnPenalty, 0.0, 10.0, 0.05, 0.5, 0.1, options::turnPenalty, options, onUpdate, player);

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            onBack.run();
        });

        return builder.fillOut();
    }

    /**
     * Holds the search-weight and path-smoothing settings; the title uses the smoothing key.
     */
    @NotNull
    private static InventoryBuilder getAdvancedMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull NavOptions options, @NotNull Consumer<NavOptions> onUpdate, @NotNull Runnable onBack)
    {
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 27, (npcHolder == null ? "" : npcHolder.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> ") + ChatColor.stripColor(LocalizationManager.get(player, "menu.nav.smoothing.title")));

        addOptionDouble(builder, 11, Material.ENDER_EYE, LocalizationManager.get(player, "menu.nav.smoothing.heuristic-weight.name"), LocalizationManager.get(player, "menu.nav.smoothing.heuristic-weight.lore"),
                () -> (double) options.getHeuristicWeight(), 1.0, 10.0, 0.1, 1.0, 1.1, options::heuristicWeight, options, onUpdate, player);

        // Middle click turns path smoothing off, since its default here is false.
        addBooleanItem(builder, 13, Material.SMOOTH_STONE, LocalizationManager.get(player, "menu.nav.smoothing.path-smoothing.name"), LocalizationManager.get(player, "menu.nav.smoothing.path-smoothing.lore"), options::isSmooth, false, options::smooth, options, onUpdate, player);

        addOptionDouble(builder, 14, Material.GLASS, LocalizationManager.get(player, "menu.nav.smoothing.sample-step.name"), LocalizationManager.get(player, "menu.nav.smoothing.sample-step.lore"), options::getSampleStep, 0.05, 2.0, 0.05, 0.2, 0.25, options::sampleStep, options, onUpdate, player);

        // Rebuilds the lookahead lore from the options after each change by replacing the lore on
        // the clicked stack. A missing item or meta leaves the stack untouched.
        Consumer<InventoryClickEvent> updateSmoothLookahead = e ->
        {
            ItemStack item = e.getCurrentItem();
            if (item == null || item.getItemMeta() == null)
                return;
            ItemMeta meta = item.getItemMeta();
            List<String> lore = new ArrayList<>(Arrays.asList(LocalizationManager.get(player, "menu.nav.smoothing.smooth-lookahead.lore").split("\n")));
            lore.add("");
            lore.add(LocalizationManager.get(player, "menu.nav.value", String.valueOf(options.getSmoothLookahead())));
            lore.add(LocalizationManager.get(player, "menu.nav.click.adjust-reset"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        };
        builder.setItem(15, new ItemBuilder(Material.SPYGLASS).hideAttributes().hideFlags(true).setName(LocalizationManager.get(player, "menu.nav.smoothing.smooth-lookahead.name"))
                .addLore(LocalizationManager.get(player, "menu.nav.smoothing.smooth-lookahead.lore"))
                .addLore("")
                .addLore(LocalizationManager.get(player, "menu.nav.value", String.valueOf(options.getSmoothLookahead())))
                .addLore(LocalizationManager.get(player, "menu.nav.click.adjust-reset"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    int currentValue = options.getSmoothLookahead();
                    // Middle click resets the lookahead to 96 and returns early, so the reset
                    // bypasses handleNumericClick and its range.
                    if (e.getClick() == ClickType.MIDDLE)
                    {
                        options.smoothLookahead(96);
                        onUpdate.accept(options);
                        GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.0f);
                        updateSmoothLookahead.accept(e);
                        return;
                    }
                    // This integer setting uses the shared numeric helper with a range of 2 to 512
                    // and steps of 4 and 16, passed twice as in addNumericItem. The helper reports
                    // a Double, which is unboxed and truncated, so 20.0 becomes 20.
                    GUIUtils.handleNumericClick(e, currentValue, 2, 512, 4, 16, 4, 16, (val, pitch) ->
                    {
                        int finalVal = (int) (double) val;
                        options.smoothLookahead(finalVal);
                        onUpdate.accept(options);
                        GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, pitch);
                        updateSmoothLookahead.accept(e);
                    });
                }).build());

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            onBack.run();
        });

        return builder.fillOut();
    }

    /**
     * Places a toggle whose lore shows the state and whose icon glows while the option is enabled.
     * The options object and onUpdate are passed in so a change is reported right after the setter
     * writes it.
     */
    private static void addBooleanItem(InventoryBuilder builder, int slot, Material material, String name, String desc, Supplier<Boolean> valueGetter, boolean defaultValue, Consumer<Boolean> setter, NavOptions options, Consumer<NavOptions> onUpdate, Player player)
    {
        Consumer<InventoryClickEvent> updateItem = e ->
        {
            ItemStack item = e.getCurrentItem();
            if (item == null || item.getItemMeta() == null)
                return;
            ItemMeta meta = item.getItemMeta();
            List<String> lore = new ArrayList<>(Arrays.asList(desc.split("\n")));
            lore.add("");
            // valueGetter is read again after the setter, so the lore and the glow follow the
            // stored value rather than the computed newValue.
            lore.add(LocalizationManager.get(player, "menu.nav.state") + (valueGetter.get() ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled")));
            lore.add(LocalizationManager.get(player, "menu.nav.click.toggle-reset"));
            meta.setLore(lore);
            // The glow comes from an enchantment hidden by HIDE_ENCHANTS. When the option is
            // disabled, both the enchantment and the flag are removed.
            if (valueGetter.get())
            {
                meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            else
            {
                meta.removeEnchant(Enchantment.LUCK_OF_THE_SEA);
                meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            item.setItemMeta(meta);
        };

        // Read once to pick the initial lore and glint.
        boolean initialValue = valueGetter.get();
        ItemBuilder item = new ItemBuilder(material).hideAttributes().hideFlags(true)
                .setName(name)
                .addLore(desc)
                .addLore("")
                .addLore(LocalizationManager.get(player, "menu.nav.state") + (initialValue ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled")))
                .addLore(LocalizationManager.get(player, "menu.nav.click.toggle-reset"));

        // The initial glow comes from the builder's glint, while later clicks use the enchantment
        // route in updateItem.
        if (initialValue)
        {
            item.addEnchantmentGlint(true).hideFlags(true);
        }

        builder.setItem(slot, item.setClickHandler(e ->
        {
            e.setCancelled(true);
            // Middle click resets to defaultValue, and every other click type, including shift and
            // right clicks, flips the current value. Example: when the value is true and the
            // default is false, both a left click and a middle click give false.
            boolean newValue = e.getClick() == ClickType.MIDDLE ? defaultValue : !valueGetter.get();
            setter.accept(newValue);
            onUpdate.accept(options);
            // Enabling plays a higher pling, and disabling plays a hat at pitch 1.
            GUIUtils.playSoundForPlayer(e, newValue ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, 1f, newValue ? 1.5f : 1f);
            updateItem.accept(e);
        }).build());
    }

    /**
     * Adds a numeric item where the normal and shift-click increments are explicitly defined.
     * Middle click resets the value to {@code defValue}.
     *
     * @param normInc normal click increment
     * @param shiftInc shift-click increment
     */
    private static void addNumericItem(InventoryBuilder builder, int slot, Material material, String name, String desc, Supplier<Double> valueGetter, double min, double max, double normInc, double shiftInc, double defValue, Player player, Consumer<Double> onValueChange)
    {
        // Rewrites the clicked stack's lore with the value from valueGetter, so it shows what the
        // callback stored after rounding.
        Consumer<InventoryClickEvent> updateItem = e ->
        {
            ItemStack item = e.getCurrentItem();
            if (item == null || item.getItemMeta() == null)
                return;
            ItemMeta meta = item.getItemMeta();
            List<String> lore = new ArrayList<>(Arrays.asList(desc.split("\n")));
            lore.add("");
            // Formatted with two decimals in Locale.US, so the decimal separator is always a point
            // whatever the server locale. For example, 3.0 is shown as 3.00.
            lore.add(LocalizationManager.get(player, "menu.nav.value", String.format(Locale.US, "%.2f", valueGetter.get())));
            lore.add(LocalizationManager.get(player, "menu.nav.click.adjust-reset"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        };
        builder.setItem(slot, new ItemBuilder(material).hideAttributes().hideFlags(true)
                .setName(name)
                .addLore(desc)
                .addLore("")
                .addLore(LocalizationManager.get(player, "menu.nav.value", String.format(Locale.US, "%.2f", valueGetter.get())))
                .addLore(LocalizationManager.get(player, "menu.nav.click.adjust-reset"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    // The reset writes defValue directly, skipping both rounding and the range.
                    if (e.getClick() == ClickType.MIDDLE)
                    {
                        onValueChange.accept(defValue);
                        GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.0f);
                        updateItem.accept(e);
                        return;
                    }
                    // The same normal and shift steps are passed for both step pairs the helper
                    // takes. The helper receives the bounds and reports back a new value and a
                    // sound pitch.
                    GUIUtils.handleNumericClick(e, valueGetter.get(), min, max, normInc, shiftInc, normInc, shiftInc, (val, pitch) ->
                    {
                        // Rounds to two decimals to remove floating-point drift. For example, 0.1
                        // + 0.2 = 0.30000000000000004, which times 100 rounds to 30, giving 0.3.
                        double rounded = Math.round(val * 100.0) / 100.0;
                        onValueChange.accept(rounded);
                        GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, pitch);
                        updateItem.accept(e);
                    });
                }).build());
    }

    /**
     * Adds a numeric item that writes the value through {@code setter} and then passes
     * the options to {@code onUpdate}.
     */
    private static void addOptionDouble(InventoryBuilder builder, int slot, Material material, String name, String desc, Supplier<Double> valueGetter, double min, double max, double normInc, double shiftInc, double defValue, Consumer<Double> setter, NavOptions options, Consumer<NavOptions> onUpdate, Player player)
    {
        // Adapts a NavOptions setter to addNumericItem. The value is written first and then the
        // same options object is reported, so onUpdate sees it already changed.
        addNumericItem(builder, slot, material, name, desc, valueGetter, min, max, normInc, shiftInc, defValue, player, val ->
        {
            setter.accept(val);
            onUpdate.accept(options);
        });
    }
}
