/*
 * Builds the chest-inventory menus through which a player edits an NPC's pathfinder settings: a
 * main menu with engine, capability, dimension, cost and smoothing sub-menus and three presets.
 * The main menu keeps the current PathfinderFactory in a one-element array and resolves one
 * NavOptions object from it. Sub-menus change that object through its setters and hand it back,
 * and rebuildFactory wraps it in a new factory of the same engine before the caller's onUpdate
 * receives it. Engine changes replace the factory directly instead. Each sub-menu's back button
 * reopens a freshly built main menu from the latest factory, while value items refresh their own
 * lore in place on click without reopening anything.
 */
package de.prinevex.npc.plugin.gui;

import static de.prinevex.npc.plugin.gui.GUIUtils.handleNumericClick;
import static de.prinevex.npc.plugin.gui.GUIUtils.playSoundForPlayer;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder.PathfinderFactory;
import de.prinevex.npc.api.pathfinding.movement.MovementMode;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.StringHelper;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.SkullBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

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
 * A GUI for configuring navigation options for pathfinding.
 * <p>
 * This class provides a multi-level inventory menu system to modify the pathfinder settings on an NPC,
 * including capabilities, dimensions, and costs.
 */
public class NavOptionsGUI
{
    /**
     * Gets the resolved NavOptions from a factory, applying sensible defaults if necessary.
     *
     * @param factory The pathfinder factory.
     * @return A valid NavOptions instance.
     */
    @NotNull
    public static NavOptions getResolvedOptions(@NotNull PathfinderFactory<?> factory)
    {
        // Works on copy() of the factory's options rather than the instance held by the factory,
        // so the menus edit that result and the factory only sees changes once rebuildFactory
        // wraps them.
        if(factory.getOptions() != null) return factory.getOptions().copy();
        // Without stored options, a bounding-box factory falls back to the natural preset with
        // heuristic weight 1.25, and every other factory gets plain natural().
        if(factory instanceof PathfinderFactory.BoundingBoxFactory) return NavOptions.natural().heuristicWeight(1.25);
        return NavOptions.natural();
    }

    /**
     * Rebuilds the factory with new NavOptions.
     * @param oldFactory The old factory.
     * @param newOptions The new options.
     * @return A new PathfinderFactory.
     */
    @NotNull
    private static PathfinderFactory<?> rebuildFactory(@NotNull PathfinderFactory<?> oldFactory, @NotNull NavOptions newOptions)
    {
        // Keeps the engine choice: a bounding-box factory is recreated with its existing grid step
        // and the new options, and any other factory type becomes the one produced by
        // PathfinderFactory.astar.
        if(oldFactory instanceof PathfinderFactory.BoundingBoxFactory bb)
            return PathfinderFactory.boundingBox(bb.gridStep(), newOptions);
        return PathfinderFactory.astar(newOptions);
    }

    /**
     * Gets the main menu for navigation options.
     *
     * @param npcHolder The NPC holder.
     * @param player    The player viewing the menu.
     * @param factory   The current pathfinder factory.
     * @param onUpdate  Callback for when the factory changes.
     * @param onBack    Callback for the back button.
     * @return The main menu InventoryBuilder.
     */
    @NotNull
    public static InventoryBuilder getMainMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull PathfinderFactory<?> factory, @NotNull Consumer<PathfinderFactory<?>> onUpdate, @NotNull Runnable onBack)
    {
        // Passes a null confirm, so menus opened through this overload show no confirm button.
        return getMainMenu(npcHolder, player, factory, onUpdate, onBack, null);
    }

    /**
     * Gets the main menu for navigation options.
     *
     * @param npcHolder The NPC holder.
     * @param player    The player viewing the menu.
     * @param factory   The current pathfinder factory.
     * @param onUpdate  Callback for when the factory changes.
     * @param onBack    Callback for the back button.
     * @param confirm   Callback for the confirm button.
     * @return The main menu InventoryBuilder.
     */
    @NotNull
    public static InventoryBuilder getMainMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull PathfinderFactory<?> factory, @NotNull Consumer<PathfinderFactory<?>> onUpdate, @NotNull Runnable onBack, @Nullable Runnable confirm)
    {
        // Three-row (27-slot) inventory whose title is the NPC's name, a dark-gray " >> "
        // separator and the localized title with colors stripped; with no NPC holder the title is
        // empty. Every sub-menu builds its title the same way.
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 27,
                npcHolder == null ? Component.empty() : npcHolder.getName().append(Component.text(" >> ", NamedTextColor.DARK_GRAY))
                        .append(StringHelper.stripColors(LocalizationManager.get(player, "menu.nav.main.title"))));

        // A one-element array lets the click-handler lambdas, which may only capture effectively
        // final locals, still replace the current factory; every reopen of the main menu reads
        // factoryRef[0] so it starts from the newest factory.
        final PathfinderFactory<?>[] factoryRef = new PathfinderFactory<?>[]{factory};
        // Resolved once per built menu; the four option sub-menus all receive and mutate this same
        // instance, and a reopened main menu resolves a fresh one from factoryRef[0].
        final NavOptions       options    = getResolvedOptions(factoryRef[0]);
        
        // Stores the new factory before forwarding it to the caller, so handlers that run later
        // (back buttons, preset reopens) build from the factory just produced.
        Consumer<PathfinderFactory<?>> wrappedUpdate = f ->
        {
            factoryRef[0] = f;
            onUpdate.accept(f);
        };
        
        // Turns edited options into a factory of the current engine via rebuildFactory, then
        // routes it through wrappedUpdate so both factoryRef and the caller receive it.
        Consumer<NavOptions> navUpdate = newOpts ->
        {
            PathfinderFactory<?> newFactory = rebuildFactory(factoryRef[0], newOpts);
            wrappedUpdate.accept(newFactory);
        };

        builder.setItem(10, new ItemBuilder(Material.LEVER)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.main.capabilities.title"))
                .addLore(LocalizationManager.getAsList(player, "menu.nav.main.capabilities.lore"))
                .setClickHandler(e ->
                {
                    // Cancelling the click keeps the button item from being picked up or moved out
                    // of the inventory; every handler in these menus starts this way.
                    e.setCancelled(true);
                    playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 1);
                    // Opens the capabilities sub-menu on the shared options; its back action
                    // rebuilds this main menu from factoryRef[0] with the original callbacks, so
                    // edits made there show on return.
                    player.openInventory(getCapabilitiesMenu(npcHolder, player, options, navUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                })
                .build());

        builder.setItem(12, new ItemBuilder(Material.IRON_BOOTS)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.main.dimensions.title"))
                .addLore(LocalizationManager.getAsList(player, "menu.nav.main.dimensions.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 1);
                    // Same pattern as the capabilities button, for step height, jump, fall,
                    // gap-jump and speed values.
                    player.openInventory(getDimensionsMenu(npcHolder, player, options, navUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                })
                .build());

        builder.setItem(14, new ItemBuilder(Material.GOLD_NUGGET)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.main.costs.title"))
                .addLore(LocalizationManager.getAsList(player, "menu.nav.main.costs.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 1);
                    // Same pattern, for the twelve movement cost and penalty values.
                    player.openInventory(getCostsMenu(npcHolder, player, options, navUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                })
                .build());

        builder.setItem(16, new ItemBuilder(Material.COMPASS)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.main.smoothing.title"))
                .addLore(LocalizationManager.getAsList(player, "menu.nav.main.smoothing.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 1);
                    // Although labelled with the smoothing keys, this opens getAdvancedMenu, which
                    // also holds the heuristic weight and sample step.
                    player.openInventory(getAdvancedMenu(npcHolder, player, options, navUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                })
                .build());

        // The engine label comes from the factory's runtime type: bounding-box factories get the
        // "bb" key and all others the "astar" key.
        Component currentEngine = (factoryRef[0] instanceof PathfinderFactory.BoundingBoxFactory) ? LocalizationManager.get(player, "menu.nav.engine.type.bb") : LocalizationManager.get(player, "menu.nav.engine.type.astar");
        builder.setItem(4, new ItemBuilder(Material.JIGSAW)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.main.engine.title"))
                .addLore(LocalizationManager.getAsList(player, "menu.nav.main.engine.lore"))
                .addLore(Component.empty())
                .addLore(LocalizationManager.get(player, "menu.nav.value", currentEngine.color(NamedTextColor.WHITE)))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 1);
                    // The engine menu receives the factory itself and wrappedUpdate rather than
                    // navUpdate, because switching engine or grid step replaces the factory
                    // instead of rebuilding it around edited options.
                    player.openInventory(getEngineMenu(npcHolder, player, factoryRef[0], wrappedUpdate, () -> player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory())).getInventory());
                })
                .build());

        builder.setItem(20, new ItemBuilder(Material.OAK_SAPLING)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.main.preset.natural.title"))
                .addLore(LocalizationManager.getAsList(player, "menu.nav.main.preset.natural.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    playSoundForPlayer(e, Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2f);
                    // Replaces every option with the natural preset but keeps the current engine,
                    // and for bounding-box its grid step; reopening then resolves the options
                    // again from the rebuilt factory.
                    navUpdate.accept(NavOptions.natural());
                    player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory());
                })
                .build());

        builder.setItem(22, new ItemBuilder(Material.ANVIL)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.main.preset.default.title"))
                .addLore(LocalizationManager.getAsList(player, "menu.nav.main.preset.default.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    playSoundForPlayer(e, Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2f);
                    // Same flow as the natural preset, using NavOptions.defaults() instead.
                    navUpdate.accept(NavOptions.defaults());
                    player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory());
                })
                .build());

        builder.setItem(24, new ItemBuilder(Material.COMMAND_BLOCK_MINECART)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.main.preset.global.title"))
                .addLore(LocalizationManager.getAsList(player, "menu.nav.main.preset.global.lore"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    playSoundForPlayer(e, Sound.ENTITY_PLAYER_LEVELUP, 1, 0.8f);
                    // Unlike the other two presets, this swaps the whole factory, engine included,
                    // for the configured global one and skips rebuildFactory.
                    PathfinderFactory<?> globalDefault = NpcApi.config.pathfinderFactory();
                    wrappedUpdate.accept(globalDefault);
                    player.openInventory(getMainMenu(npcHolder, player, factoryRef[0], onUpdate, onBack, confirm).getInventory());
                })
                .build());

        // Present only when the caller passed a confirm callback through the six-argument
        // overload.
        if(confirm != null)
        {
            builder.setItem(-1, SkullBuilder.CHECKMARK.clone()
                    .setName(LocalizationManager.get(player, "menu.nav.main.confirm.title"))
                    .setClickHandler(event ->
                    {
                        event.setCancelled(true);
                        // The inventory is closed before confirm runs, so the callback starts with
                        // no menu open.
                        event.getWhoClicked().closeInventory();
                        confirm.run();
                    })
                    .build());
        }

        // The back arrow only hands control to the caller's onBack; this menu opens nothing
        // itself.
        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 0.8f);
            onBack.run();
        });

        return builder.fillOut();
    }

    /**
     * Gets the sub-menu for selecting the pathfinding engine.
     */
    @NotNull
    private static InventoryBuilder getEngineMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull PathfinderFactory<?> factory, @NotNull Consumer<PathfinderFactory<?>> onUpdate, @NotNull Runnable onBack)
    {
        // Same title layout as the main menu, with the engine title key.
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 27,
                npcHolder == null ? Component.empty() : npcHolder.getName().append(Component.text(" >> ", NamedTextColor.DARK_GRAY))
                        .append(StringHelper.stripColors(LocalizationManager.get(player, "menu.nav.engine.title"))));

        // Both values are fixed when this menu is built and decide the icon, the marked lore entry
        // and whether slot 15 offers a grid step; the toggle reopens a new engine menu so they are
        // recomputed.
        final boolean        isBBInitial = factory instanceof PathfinderFactory.BoundingBoxFactory;
        final NavOptions currentOpts = getResolvedOptions(factory);
        // Local holder for the live factory, updated by both the toggle and grid-step handlers.
        final PathfinderFactory<?>[] factoryRef = new PathfinderFactory<?>[]{factory};

        // The lore lists both engines; the active one gets a gold "> " prefix and gold text, the
        // other a leading space and gray text.
        List<Component> algoLore = new ArrayList<>(LocalizationManager.getAsList(player, "menu.nav.engine.type.lore"));
        algoLore.add(Component.empty());
        algoLore.add((!isBBInitial ? Component.text("> ", NamedTextColor.GOLD) : Component.space())
                .append(LocalizationManager.get(player, "menu.nav.engine.type.astar").color(isBBInitial ? NamedTextColor.GRAY : NamedTextColor.GOLD)));
        algoLore.add((isBBInitial ? Component.text("> ", NamedTextColor.GOLD) : Component.space())
                .append(LocalizationManager.get(player, "menu.nav.engine.type.bb").color(isBBInitial ? NamedTextColor.GOLD : NamedTextColor.GRAY)));

        builder.setItem(11, new ItemBuilder(isBBInitial ? Material.TARGET : Material.LODESTONE)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.engine.type.name"))
                .setLore(algoLore)
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    // Reads the live factory instead of isBBInitial, so the toggle flips whatever
                    // engine is current even after a grid-step change replaced the factory.
                    boolean currentlyBB = factoryRef[0] instanceof PathfinderFactory.BoundingBoxFactory;
                    // Switching to bounding-box always starts at grid step 0.25, so a step chosen
                    // earlier is not carried over; both branches reuse currentOpts, so capability
                    // and cost settings survive the switch.
                    PathfinderFactory<?> newFactory = currentlyBB
                            ? PathfinderFactory.astar(currentOpts)
                            : PathfinderFactory.boundingBox(0.25, currentOpts);
                    factoryRef[0] = newFactory;
                    onUpdate.accept(newFactory);
                    playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1, 1.2f);
                    // Reopening rebuilds the icon, the marker and the contents of slot 15 for the
                    // new engine type.
                    player.openInventory(getEngineMenu(npcHolder, player, newFactory, onUpdate, onBack).getInventory());
                })
                .build());

        if(isBBInitial)
        {
            // Holds the current step so the value getter can show it after each change, since the
            // factory carrying the step is recreated on every adjustment.
            double[] stepRef = {((PathfinderFactory.BoundingBoxFactory) factory).gridStep()};
            // Grid step ranges from 0.05 to 1, moves by 0.05 or 0.25 per click and resets to 0.25
            // on middle click; values pass through the two-decimal rounding in addNumericItem.
            addNumericItem(builder, 15, Material.GLASS,
                    LocalizationManager.get(player, "menu.nav.engine.grid-step.name"),
                    LocalizationManager.getAsList(player, "menu.nav.engine.grid-step.lore"),
                    () -> stepRef[0], 0.05, 1, 0.05, 0.25, 0.25, player,
                    val -> {
                        stepRef[0] = val;
                        // Each adjustment builds a fresh bounding-box factory around the same
                        // currentOpts and pushes it through onUpdate.
                        PathfinderFactory<?> updatedBB = PathfinderFactory.boundingBox(val, currentOpts);
                        factoryRef[0] = updatedBB;
                        onUpdate.accept(updatedBB);
                    });
        }
        else
        {
            // With the A* engine there is no grid step, so slot 15 is a barrier whose click only
            // plays a refusal sound.
            builder.setItem(15, new ItemBuilder(Material.BARRIER)
                    .setName(LocalizationManager.get(player, "menu.nav.engine.grid-step.unavailable.name"))
                    .addLore(LocalizationManager.getAsList(player, "menu.nav.engine.grid-step.unavailable.lore"))
                    .setClickHandler(e -> { e.setCancelled(true); playSoundForPlayer(e, Sound.ENTITY_VILLAGER_NO, 1, 1); })
                    .build());
        }

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 0.8f);
            onBack.run();
        });

        return builder.fillOut();
    }

    /**
     * Gets the sub-menu for configuring movement capabilities.
     */
    @NotNull
    private static InventoryBuilder getCapabilitiesMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull NavOptions options, @NotNull Consumer<NavOptions> onUpdate, @NotNull Runnable onBack)
    {
        // Four-row (36-slot) inventory: seven toggles in slots 10 to 16 and the movement-mode
        // selector in slot 22.
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 36,
                npcHolder == null ? Component.empty() : npcHolder.getName().append(Component.text(" >> ", NamedTextColor.DARK_GRAY))
                        .append(StringHelper.stripColors(LocalizationManager.get(player, "menu.nav.capabilities.title"))));

        // addBooleanItem arguments after the texts are the getter shown as state, the value
        // restored by a middle click, and the setter; climbing resets to true.
        addBooleanItem(builder, 10, Material.LADDER,
                LocalizationManager.get(player, "menu.nav.capabilities.can-climb.name"),
                LocalizationManager.getAsList(player, "menu.nav.capabilities.can-climb.lore"),
                options::canClimb, true, options::canClimb, options, onUpdate, player);

        // Wall climbing resets to false.
        addBooleanItem(builder, 11, Material.COBWEB,
                LocalizationManager.get(player, "menu.nav.capabilities.can-climb-walls.name"),
                LocalizationManager.getAsList(player, "menu.nav.capabilities.can-climb-walls.lore"),
                options::canClimbWalls, false, options::canClimbWalls, options, onUpdate, player);

        // This toggle displays isAllowCrouch but writes through canCrouch; a middle click restores
        // true.
        addBooleanItem(builder, 12, Material.LEATHER_BOOTS,
                LocalizationManager.get(player, "menu.nav.capabilities.allow-crouch.name"),
                LocalizationManager.getAsList(player, "menu.nav.capabilities.allow-crouch.lore"),
                options::isAllowCrouch, true, options::canCrouch, options, onUpdate, player);

        addBooleanItem(builder, 13, Material.WATER_BUCKET,
                LocalizationManager.get(player, "menu.nav.capabilities.can-swim.name"),
                LocalizationManager.getAsList(player, "menu.nav.capabilities.can-swim.lore"),
                options::canSwim, true, options::canSwim, options, onUpdate, player);

        // Water avoidance resets to false; swimming, gap jumping and door opening reset to true.
        addBooleanItem(builder, 14, Material.LAVA_BUCKET,
                LocalizationManager.get(player, "menu.nav.capabilities.avoid-water.name"),
                LocalizationManager.getAsList(player, "menu.nav.capabilities.avoid-water.lore"),
                options::avoidWater, false, options::avoidWater, options, onUpdate, player);

        addBooleanItem(builder, 15, Material.RABBIT_FOOT,
                LocalizationManager.get(player, "menu.nav.capabilities.can-gap-jump.name"),
                LocalizationManager.getAsList(player, "menu.nav.capabilities.can-gap-jump.lore"),
                options::canGapJump, true, options::canGapJump, options, onUpdate, player);

        addBooleanItem(builder, 16, Material.OAK_DOOR,
                LocalizationManager.get(player, "menu.nav.capabilities.can-open-doors.name"),
                LocalizationManager.getAsList(player, "menu.nav.capabilities.can-open-doors.lore"),
                options::canOpenDoors, true, options::canOpenDoors, options, onUpdate, player);

        // Movement Mode
        List<Component> modeLore = new ArrayList<>(LocalizationManager.getAsList(player, "menu.nav.capabilities.movement-mode.lore"));
        // One lore line per MovementMode constant in declaration order; the key is built from the
        // lower-cased constant name, so each constant needs a matching
        // "menu.nav.capabilities.movement-mode.<name>" entry.
        modeLore.add(Component.empty());
        for(MovementMode mode : MovementMode.values())
        {
            modeLore.add((mode == options.getMode() ? Component.text("> ", NamedTextColor.GOLD) : Component.space())
                    .append(LocalizationManager.get(player, "menu.nav.capabilities.movement-mode." + mode.name().toLowerCase()).color(mode == options.getMode() ? NamedTextColor.GOLD : NamedTextColor.GRAY)));
        }
        builder.setItem(22, new ItemBuilder(Material.MINECART)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.capabilities.movement-mode.name"))
                .setLore(modeLore)
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    MovementMode[] values       = MovementMode.values();
                    // The ordinal gives the position in values(), which the cycling below steps
                    // through.
                    int            currentIndex = options.getMode().ordinal();
                    MovementMode   newMode      = options.getMode();
                    boolean changed    = false;
                    float   pitch      = 1.0f;

                    if(e.getClick().isLeftClick())
                    {
                        // A left click moves forward and wraps from the last constant back to the
                        // first.
                        newMode = values[(currentIndex + 1) % values.length];
                        // The new mode equals the current one only when MovementMode has a single
                        // constant, so changed stays false just in that case.
                        if(newMode != options.getMode())
                        {
                            changed = true;
                            pitch = 1.2f;
                        }
                    }
                    else if(e.getClick().isRightClick())
                    {
                        // A right click moves back; adding values.length keeps the left operand
                        // non-negative, since Java's % of -1 is -1. From ordinal 0 this gives (0 -
                        // 1 + length) % length = length - 1, the last constant.
                        newMode = values[(currentIndex - 1 + values.length) % values.length];
                        if(newMode != options.getMode())
                        {
                            changed = true;
                            pitch = 0.8f;
                        }
                    }

                    if(changed)
                    {
                        playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1, pitch);
                        // Mutates the shared options in place and pushes them up, which rebuilds
                        // the factory through navUpdate.
                        options.movement(newMode);
                        onUpdate.accept(options);

                        // Re-build lore manually for the item update
                        List<Component> modifiedLore = new ArrayList<>(LocalizationManager.getAsList(player, "menu.nav.capabilities.movement-mode.lore"));
                        modifiedLore.add(Component.empty());
                        for(MovementMode mode : values)
                        {
                            modifiedLore.add((mode == options.getMode() ? Component.text("> ", NamedTextColor.GOLD) : Component.space())
                                    .append(LocalizationManager.get(player, "menu.nav.capabilities.movement-mode." + mode.name().toLowerCase()).color(mode == options.getMode() ? NamedTextColor.GOLD : NamedTextColor.GRAY)));
                        }

                        // The new lore is written onto the clicked stack itself, so the open
                        // inventory shows the new selection without being rebuilt.
                        ItemStack current = e.getCurrentItem();
                        if(current != null)
                        {
                            ItemMeta meta = current.getItemMeta();
                            if(meta != null)
                            {
                                meta.lore(modifiedLore);
                                current.setItemMeta(meta);
                            }
                        }
                    }
                    else if(e.getClick().isLeftClick() || e.getClick().isRightClick())
                    {
                        // Reached only when a left or right click left the mode unchanged; middle
                        // and other click types do nothing at all.
                        playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 0.8f, 0.7f);
                    }
                })
                .build());

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 0.8f);
            onBack.run();
        });
        return builder.fillOut();
    }

    /**
     * Gets the sub-menu for setting entity dimensions and jump height.
     */
    @NotNull
    private static InventoryBuilder getDimensionsMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull NavOptions options, @NotNull Consumer<NavOptions> onUpdate, @NotNull Runnable onBack)
    {
        // Three-row menu of six numeric items; slot 13 stays empty.
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 27,
                npcHolder == null ? Component.empty() : npcHolder.getName().append(Component.text(" >> ", NamedTextColor.DARK_GRAY))
                        .append(StringHelper.stripColors(LocalizationManager.get(player, "menu.nav.dimensions.title"))));

        // addOptionDouble arguments after the texts are getter, minimum, maximum, small increment,
        // large increment, middle-click reset value and setter; step height runs 0 to 5 by 0.1 or
        // 0.5 and resets to 0.55.
        addOptionDouble(builder, 10, Material.STONE_STAIRS, LocalizationManager.get(player, "menu.nav.dimensions.step-height.name"), LocalizationManager.getAsList(player, "menu.nav.dimensions.step-height.lore"), options::getStepHeight, 0, 5, 0.1, 0.5, 0.55, options::stepHeight, options, onUpdate, player);
        addOptionDouble(builder, 11, Material.SLIME_BLOCK, LocalizationManager.get(player, "menu.nav.dimensions.max-jump-height.name"), LocalizationManager.getAsList(player, "menu.nav.dimensions.max-jump-height.lore"), options::getMaxJumpHeight, 0, 10, 0.1, 0.5, 1.25, options::maxJumpHeight, options, onUpdate, player);
        // Fall distance moves in whole steps of 1 or 5 up to 256 and resets to 3.
        addOptionDouble(builder, 12, Material.FEATHER, LocalizationManager.get(player, "menu.nav.dimensions.max-fall-distance.name"), LocalizationManager.getAsList(player, "menu.nav.dimensions.max-fall-distance.lore"), options::getMaxFallDistance, 0, 256, 1.0, 5.0, 3.0, options::maxFallDistance, options, onUpdate, player);
        addOptionDouble(builder, 14, Material.PISTON, LocalizationManager.get(player, "menu.nav.dimensions.max-gap-jump-distance.name"), LocalizationManager.getAsList(player, "menu.nav.dimensions.max-gap-jump-distance.lore"), options::getMaxGapJumpDistance, 0, 20, 0.5, 2.0, 4.0, options::maxGapJumpDistance, options, onUpdate, player);
        // Gap-jump speed and walk speed have positive minimums (0.05 and 0.02), while the other
        // dimension values may reach 0.
        addOptionDouble(builder, 15, Material.SUGAR, LocalizationManager.get(player, "menu.nav.dimensions.gap-jump-speed.name"), LocalizationManager.getAsList(player, "menu.nav.dimensions.gap-jump-speed.lore"), options::getGapJumpSpeed, 0.05, 2.0, 0.05, 0.1, 0.27, options::gapJumpSpeed, options, onUpdate, player);
        addOptionDouble(builder, 16, Material.LEATHER_BOOTS, LocalizationManager.get(player, "menu.nav.dimensions.walk-speed.name"), LocalizationManager.getAsList(player, "menu.nav.dimensions.walk-speed.lore"), options::getWalkSpeed, 0.02, 1.0, 0.05, 0.1, 0.25, options::walkSpeed, options, onUpdate, player);

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 0.8f);
            onBack.run();
        });
        return builder.fillOut();
    }

    /**
     * Gets the sub-menu for adjusting movement cost penalties.
     */
    @NotNull
    private static InventoryBuilder getCostsMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull NavOptions options, @NotNull Consumer<NavOptions> onUpdate, @NotNull Runnable onBack)
    {
        // Four-row menu with twelve cost items in slots 10 to 15 and 19 to 24.
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 36,
                npcHolder == null ? Component.empty() : npcHolder.getName().append(Component.text(" >> ", NamedTextColor.DARK_GRAY))
                        .append(StringHelper.stripColors(LocalizationManager.get(player, "menu.nav.costs.title"))));

        // Jump, fall, climb, swim, gap-jump and crouch costs share a range of 0 to 20 with
        // increments 0.2 and 1.0; only their reset values differ.
        addOptionDouble(builder, 10, Material.RABBIT_FOOT, LocalizationManager.get(player, "menu.nav.costs.jump-cost.name"), LocalizationManager.getAsList(player, "menu.nav.costs.jump-cost.lore"), options::getJumpCost, 0, 20, 0.2, 1.0, 1.2, options::jumpCost, options, onUpdate, player);
        addOptionDouble(builder, 11, Material.ANVIL, LocalizationManager.get(player, "menu.nav.costs.fall-cost.name"), LocalizationManager.getAsList(player, "menu.nav.costs.fall-cost.lore"), options::getFallCost, 0, 20, 0.2, 1.0, 0.8, options::fallCost, options, onUpdate, player);
        addOptionDouble(builder, 12, Material.VINE, LocalizationManager.get(player, "menu.nav.costs.climb-cost.name"), LocalizationManager.getAsList(player, "menu.nav.costs.climb-cost.lore"), options::getClimbCost, 0, 20, 0.2, 1.0, 1.8, options::climbCost, options, onUpdate, player);
        addOptionDouble(builder, 13, Material.KELP, LocalizationManager.get(player, "menu.nav.costs.swim-cost.name"), LocalizationManager.getAsList(player, "menu.nav.costs.swim-cost.lore"), options::getSwimCost, 0, 20, 0.2, 1.0, 1.6, options::swimCost, options, onUpdate, player);
        addOptionDouble(builder, 14, Material.FEATHER, LocalizationManager.get(player, "menu.nav.costs.gap-jump-cost.name"), LocalizationManager.getAsList(player, "menu.nav.costs.gap-jump-cost.lore"), options::getGapJumpCost, 0, 20, 0.2, 1.0, 2.0, options::gapJumpCost, options, onUpdate, player);
        addOptionDouble(builder, 15, Material.IRON_TRAPDOOR, LocalizationManager.get(player, "menu.nav.costs.crouch-penalty.name"), LocalizationManager.getAsList(player, "menu.nav.costs.crouch-penalty.lore"), options::getCrouchPenalty, 0, 20, 0.2, 1.0, 2.0, options::crouchPenalty, options, onUpdate, player);
        // Wall, edge, turn, wade and door penalties are capped at 10, the first three with finer
        // 0.05 and 0.5 steps.
        addOptionDouble(builder, 19, Material.BRICKS, LocalizationManager.get(player, "menu.nav.costs.wall-penalty.name"), LocalizationManager.getAsList(player, "menu.nav.costs.wall-penalty.lore"), options::getWallPenalty, 0, 10, 0.05, 0.5, 0.12, options::wallPenalty, options, onUpdate, player);
        addOptionDouble(builder, 20, Material.POINTED_DRIPSTONE, LocalizationManager.get(player, "menu.nav.costs.edge-penalty.name"), LocalizationManager.getAsList(player, "menu.nav.costs.edge-penalty.lore"), options::getEdgePenalty, 0, 10, 0.05, 0.5, 0.35, options::edgePenalty, options, onUpdate, player);
        // Hazard penalty has the widest range, 0 to 50, moving by 1 or 5 and resetting to 4.
        addOptionDouble(builder, 21, Material.MAGMA_BLOCK, LocalizationManager.get(player, "menu.nav.costs.hazard-penalty.name"), LocalizationManager.getAsList(player, "menu.nav.costs.hazard-penalty.lore"), options::getHazardPenalty, 0, 50, 1.0, 5.0, 4.0, options::hazardPenalty, options, onUpdate, player);
        addOptionDouble(builder, 22, Material.WATER_BUCKET, LocalizationManager.get(player, "menu.nav.costs.wade-penalty.name"), LocalizationManager.getAsList(player, "menu.nav.costs.wade-penalty.lore"), options::getWadePenalty, 0, 10, 0.2, 1.0, 1.0, options::wadePenalty, options, onUpdate, player);
        addOptionDouble(builder, 23, Material.OAK_DOOR, LocalizationManager.get(player, "menu.nav.costs.door-penalty.name"), LocalizationManager.getAsList(player, "menu.nav.costs.door-penalty.lore"), options::getDoorPenalty, 0, 10, 0.2, 1.0, 1.5, options::doorPenalty, options, onUpdate, player);
        addOptionDouble(builder, 24, Material.ARROW, LocalizationManager.get(player, "menu.nav.costs.turn-penalty.name"), LocalizationManager.getAsList(player, "menu.nav.costs.turn-penalty.lore"), options::getTurnPenalty, 0, 10, 0.05, 0.5, 0.1, options::turnPenalty, options, onUpdate, player);

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 0.8f);
            onBack.run();
        });

        return builder.fillOut();
    }

    /**
     * Gets the sub-menu for advanced navigation settings.
     */
    @NotNull
    private static InventoryBuilder getAdvancedMenu(@Nullable NpcHolder npcHolder, @NotNull Player player, @NotNull NavOptions options, @NotNull Consumer<NavOptions> onUpdate, @NotNull Runnable onBack)
    {
        // Three-row menu with the smoothing title key.
        InventoryBuilder builder = new InventoryBuilder(npcHolder, 27,
                npcHolder == null ? Component.empty() : npcHolder.getName().append(Component.text(" >> ", NamedTextColor.DARK_GRAY))
                        .append(StringHelper.stripColors(LocalizationManager.get(player, "menu.nav.smoothing.title"))));

        // The minimum of 1.0 keeps the heuristic weight from dropping below 1; the cast makes the
        // lambda yield a double so it fits Supplier<Double>. Middle click resets to 1.1.
        addOptionDouble(builder, 11, Material.ENDER_EYE, LocalizationManager.get(player, "menu.nav.smoothing.heuristic-weight.name"), LocalizationManager.getAsList(player, "menu.nav.smoothing.heuristic-weight.lore"), () -> (double) options.getHeuristicWeight(), 1.0, 10.0, 0.1, 1.0, 1.1, options::heuristicWeight, options, onUpdate, player);

        // Path smoothing reads isSmooth, writes through smooth and resets to false.
        addBooleanItem(builder, 13, Material.SMOOTH_STONE, LocalizationManager.get(player, "menu.nav.smoothing.path-smoothing.name"), LocalizationManager.getAsList(player, "menu.nav.smoothing.path-smoothing.lore"), options::isSmooth, false, options::smooth, options, onUpdate, player);

        // Sample step runs 0.05 to 2 by 0.05 or 0.2 and resets to 0.25.
        addOptionDouble(builder, 14, Material.GLASS, LocalizationManager.get(player, "menu.nav.smoothing.sample-step.name"), LocalizationManager.getAsList(player, "menu.nav.smoothing.sample-step.lore"), options::getSampleStep, 0.05, 2.0, 0.05, 0.2, 0.25, options::sampleStep, options, onUpdate, player);

        // Lookahead is an integer, so it gets its own lore refresher, printed with String.valueOf
        // rather than the two-decimal format of addNumericItem.
        Consumer<InventoryClickEvent> updateSmoothLookahead = e ->
        {
            ItemStack item = e.getCurrentItem();
            if(item != null && item.getItemMeta() != null)
            {
                ItemMeta meta = item.getItemMeta();
                List<Component> lore = new ArrayList<>(LocalizationManager.getAsList(player, "menu.nav.smoothing.smooth-lookahead.lore"));
                lore.add(Component.empty());
                lore.add(LocalizationManager.get(player, "menu.nav.value", String.valueOf(options.getSmoothLookahead())));
                lore.add(LocalizationManager.get(player, "menu.nav.click.adjust-reset"));
                meta.lore(lore);
                item.setItemMeta(meta);
            }
        };

        builder.setItem(15, new ItemBuilder(Material.SPYGLASS)
                .hideAttributes().hideFlags(true)
                .setName(LocalizationManager.get(player, "menu.nav.smoothing.smooth-lookahead.name"))
                .addLore(LocalizationManager.getAsList(player, "menu.nav.smoothing.smooth-lookahead.lore"))
                .addLore(Component.empty())
                .addLore(LocalizationManager.get(player, "menu.nav.value", String.valueOf(options.getSmoothLookahead())))
                .addLore(LocalizationManager.get(player, "menu.nav.click.adjust-reset"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    int currentValue = options.getSmoothLookahead();
                    // Middle click resets the lookahead to 96 without going through
                    // handleNumericClick.
                    if(e.getClick() == ClickType.MIDDLE)
                    {
                        options.smoothLookahead(96);
                        onUpdate.accept(options);
                        playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1, 1);
                        updateSmoothLookahead.accept(e);
                        return;
                    }
                    // Range 2 to 512 with increments 4 and 16, passed for both increment pairs;
                    // the callback's value is cast to int, which truncates toward zero.
                    handleNumericClick(e, currentValue, 2, 512, 4, 16, 4, 16, (val, pitch) ->
                    {
                        int finalVal = (int) val;
                        options.smoothLookahead(finalVal);
                        onUpdate.accept(options);
                        playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1, pitch);
                        updateSmoothLookahead.accept(e);
                    });
                })
                .build());

        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1, 0.8f);
            onBack.run();
        });
        return builder.fillOut();
    }

    /**
     * Builds a toggle item whose lore is the description, a blank line, the enabled/disabled state
     * and a click hint, and which glows while enabled.
     */
    private static void addBooleanItem(InventoryBuilder builder, int slot, Material material, Component name, List<Component> desc, Supplier<Boolean> valueGetter, boolean defaultValue, Consumer<Boolean> setter, NavOptions options, Consumer<NavOptions> onUpdate, Player player)
    {
        // Runs after the setter, so valueGetter already returns the new value when the lore and
        // glow are rebuilt.
        Consumer<InventoryClickEvent> updateItem = e -> {
            ItemStack clickedItem = e.getCurrentItem();
            if (clickedItem != null && clickedItem.getItemMeta() != null) {
                ItemMeta meta = clickedItem.getItemMeta();
                List<Component> lore = new ArrayList<>(desc);
                lore.add(Component.empty());
                lore.add(LocalizationManager.get(player, "menu.nav.state").append(valueGetter.get() ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled")));
                lore.add(LocalizationManager.get(player, "menu.nav.click.toggle-reset"));
                meta.lore(lore);
                // Adds LUCK_OF_THE_SEA at level 1, ignoring level limits, with HIDE_ENCHANTS so
                // only the shine shows; removing both on disable turns the glow off.
                if (valueGetter.get()) {
                    meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                } else {
                    meta.removeEnchant(Enchantment.LUCK_OF_THE_SEA);
                    meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
                clickedItem.setItemMeta(meta);
            }
        };

        boolean initialValue = valueGetter.get();
        // Initial lore uses the same layout that updateItem rebuilds after each click.
        ItemBuilder item = new ItemBuilder(material).hideAttributes().hideFlags(true).setName(name).addLore(desc).addLore(Component.empty()).addLore(LocalizationManager.get(player, "menu.nav.state").append(initialValue ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled"))).addLore(LocalizationManager.get(player, "menu.nav.click.toggle-reset"));
        // The first glow comes from ItemBuilder; later clicks switch it through the enchant in
        // updateItem.
        if(initialValue) item.addEnchantmentGlint(true).hideFlags(true);

        builder.setItem(slot, item.setClickHandler(e ->
        {
            e.setCancelled(true);
            // Middle click restores defaultValue and any other click inverts the current value;
            // onUpdate runs either way, even if a reset leaves the value unchanged.
            boolean newValue = (e.getClick() == ClickType.MIDDLE) ? defaultValue : !valueGetter.get();
            setter.accept(newValue);
            onUpdate.accept(options);
            // Enabling plays a higher pling at pitch 1.5, disabling a hat at 1.0.
            playSoundForPlayer(e, newValue ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, newValue ? 1.5f : 1.0f);
            updateItem.accept(e);
        }).build());
    }

    /**
     * Generic numeric item: shows the value with two decimals and hands every new value to
     * onValueChange, which decides where it is stored.
     */
    private static void addNumericItem(InventoryBuilder builder, int slot, Material material, Component name, List<Component> desc, Supplier<Double> valueGetter, double min, double max, double normInc, double shiftInc, double defValue, Player player, Consumer<Double> onValueChange)
    {
        Consumer<InventoryClickEvent> updateItem = e ->
        {
            ItemStack item = e.getCurrentItem();
            // Without a stack or meta only the lore refresh is skipped; the value has already
            // changed.
            if(item == null || item.getItemMeta() == null) return;
            ItemMeta  meta = item.getItemMeta();
            List<Component> lore = new ArrayList<>(desc);
            lore.add(Component.empty());
            // Locale.US keeps a point as the decimal separator whatever the JVM locale; 3 shows as
            // "3.00" and 0.55 as "0.55".
            lore.add(LocalizationManager.get(player, "menu.nav.value", String.format(Locale.US, "%.2f", valueGetter.get())));
            lore.add(LocalizationManager.get(player, "menu.nav.click.adjust-reset"));
            meta.lore(lore);
            item.setItemMeta(meta);
        };

        builder.setItem(slot, new ItemBuilder(material)
                .hideAttributes().hideFlags(true)
                .setName(name).addLore(desc).addLore(Component.empty())
                .addLore(LocalizationManager.get(player, "menu.nav.value", String.format(Locale.US, "%.2f", valueGetter.get())))
                .addLore(LocalizationManager.get(player, "menu.nav.click.adjust-reset"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    if(e.getClick() == ClickType.MIDDLE)
                    {
                        // The reset passes defValue as is, bypassing handleNumericClick and the
                        // min and max given to it.
                        onValueChange.accept(defValue);
                        playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1, 1);
                        updateItem.accept(e);
                        return;
                    }
                    // Passes the current value, the range and the increment pair twice; the
                    // callback receives the new value and a pitch for the feedback sound.
                    handleNumericClick(e, valueGetter.get(), min, max, normInc, shiftInc, normInc, shiftInc, (val, pitch) ->
                    {
                        // Rounds to two decimals so repeated additions do not accumulate float
                        // drift; 1.2345 becomes round(123.45) = 123, so 1.23, and 0.125 becomes
                        // round(12.5) = 13, so 0.13.
                        double rounded = Math.round(val * 100.0) / 100.0;
                        onValueChange.accept(rounded);
                        playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1, pitch);
                        updateItem.accept(e);
                    });
                }).build());
    }

    /**
     * Binds a numeric item to one NavOptions setter; after each write the same options object goes
     * to onUpdate, so one instance collects every edit from the menu.
     */
    private static void addOptionDouble(InventoryBuilder builder, int slot, Material material, Component name, List<Component> desc, Supplier<Double> valueGetter, double min, double max, double normInc, double shiftInc, double defValue, Consumer<Double> setter, NavOptions options, Consumer<NavOptions> onUpdate, Player player)
    {
        addNumericItem(builder, slot, material, name, desc, valueGetter, min, max, normInc, shiftInc, defValue, player, val ->
        {
            setter.accept(val);
            onUpdate.accept(options);
        });
    }
}
