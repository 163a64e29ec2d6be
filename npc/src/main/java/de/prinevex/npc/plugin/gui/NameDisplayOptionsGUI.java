/*
 * Builds a 45-slot inventory menu for editing the name-tag display settings (scale per axis, view
 * range, brightness, line width, alignment, see-through, text opacity and background colour) of
 * one NPC or of the shared defaults. Each button carries a click handler that reads the current
 * value from the options object, steps, clamps, cycles or resets it, and writes it back. It then
 * calls update to mark and possibly refresh the NPC, plays a sound and rewrites only the first
 * lore line of the clicked item, so the menu stays open. The background colour is the exception:
 * it closes the menu, takes hex input through a sign, and reopens a freshly built menu.
 */
package de.prinevex.npc.plugin.gui;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NameDisplayOptions;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.SignBuilder;
import de.prinevex.npc.plugin.utils.builder.SkullBuilder;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the graphical user interface (GUI) for configuring the visual properties of an NPC's name tag.
 * <p>
 * This GUI handles both per-NPC settings and the global defaults.
 */
public class NameDisplayOptionsGUI
{

    /**
     * Gets the inventory GUI for modifying an NPC's name tag display options.
     *
     * @param npc  The {@link NPC} being edited, or null to edit the defaults.
     * @param p    The {@link Player} for whom to build the GUI.
     * @param list True if coming from a list-based GUI, used for the back button.
     * @return The populated {@link InventoryBuilder}.
     */
    @NotNull
    public static InventoryBuilder getInventory(@Nullable NPC npc, @NotNull Player p, boolean list)
    {
        // Defaults mode is chosen exactly when no NPC is given. So the private overload never
        // dereferences a null target: every use of target.getNpcName() or getName() sits behind
        // changeDefaults being false.
        return getInventory(npc, p, list, npc == null);
    }

    /**
     * (Internal) Builds the Name Display Options inventory GUI.
     *
     * @param target         The target NPC, or null if editing the defaults.
     * @param p              The player for whom to build the GUI.
     * @param list           True if coming from a list.
     * @param changeDefaults True if we are editing the default options.
     * @return The {@link InventoryBuilder} for this GUI.
     */
    @NotNull
    private static InventoryBuilder getInventory(@Nullable NPC target, @NotNull Player p, boolean list, boolean changeDefaults)
    {
        // The defaults instance is always fetched, even when editing an NPC, because every
        // middle-click reset copies its value from here.
        NameDisplayOptions defaultOptions = NameDisplayOptions.NameDisplayDefaults.getInstance();
        // In defaults mode options and defaultOptions are the same object, so a middle-click reset
        // there just writes the current value back onto itself.
        NameDisplayOptions options = changeDefaults ? defaultOptions : target.getNpcName().getDisplayOptions();

        String name = changeDefaults ? LocalizationManager.get(p, "menu.namedisplay.default.title") : target.getName().toLegacy(false);

        // The title is the NPC's legacy-formatted name, or the localized defaults title, followed
        // by a dark gray " >> " and the menu title with its colour codes stripped.
        InventoryBuilder ib = new InventoryBuilder(target, 45, name + ChatColor.DARK_GRAY + " >> " + ChatColor.stripColor(LocalizationManager.get(p, "menu.namedisplay.title")));

        // These hint lines are looked up once per build and shared by every button's lore below.
        String clickAdjust = LocalizationManager.get(p, "menu.namedisplay.click.adjust");
        String clickToggle = LocalizationManager.get(p, "menu.namedisplay.click.toggle");
        String clickReset = LocalizationManager.get(p, "menu.namedisplay.click.reset");
        String clickSign = LocalizationManager.get(p, "menu.namedisplay.click.sign");

        // Scale X
        ib.setItem(11, SkullBuilder.RED_X.clone().setName(LocalizationManager.get(p, "menu.namedisplay.scale-x.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", String.format("%.2f", options.getScale()[0])))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.scale-x.desc"))
            .addLore("")
            .addLore(clickAdjust)
            .addLore(clickReset)
            .setClickHandler(inventoryClickEvent ->
            {
                // Cancelling the click keeps the player from taking or moving the button item out
                // of the menu.
                inventoryClickEvent.setCancelled(true);
                float[] currentScale = options.getScale();
                // Shift changes the step from 0.1 to 1.0. Shift-left and shift-right still count
                // as left and right clicks, so they fall into the branches below. Example: 15.5
                // shift-left-clicked gives min(16, 16.5) = 16, and 0.15 right-clicked gives
                // max(0.1, 0.05) = 0.1. Click types that match no branch, such as number keys,
                // leave the value as it is but still run the update, sound and lore refresh.
                float change = inventoryClickEvent.getClick().isShiftClick() ? 1.0f : 0.1f;
                if(inventoryClickEvent.getClick().isLeftClick())
                    currentScale[0] = Math.min(16.0f, currentScale[0] + change);
                else if(inventoryClickEvent.getClick().isRightClick())
                    currentScale[0] = Math.max(0.1f, currentScale[0] - change);
                else if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                    currentScale[0] = defaultOptions.getScale()[0];

                // The array is passed back through setScale explicitly rather than relying on the
                // in-place edit of the getScale() result.
                options.setScale(currentScale);
                update(target, changeDefaults);
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                // The value is formatted to two decimals, so small float drift from repeated 0.1
                // steps does not show in the lore.
                updateLoreItem(inventoryClickEvent, LocalizationManager.get(p, "menu.namedisplay.value", String.format("%.2f", options.getScale()[0])));
            }).build());

        // Scale Y (Similar logic, index[1])
        ib.setItem(13, SkullBuilder.LIME_Y.clone().setName(LocalizationManager.get(p, "menu.namedisplay.scale-y.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", String.format("%.2f", options.getScale()[1])))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.scale-y.desc"))
            .addLore("")
            .addLore(clickAdjust)
            .addLore(clickReset)
            .setClickHandler(inventoryClickEvent ->
            {
                // Same step, clamp and reset scheme as the X button, applied to index 1 of the
                // scale array.
                inventoryClickEvent.setCancelled(true);
                float[] currentScale = options.getScale();
                float change = inventoryClickEvent.getClick().isShiftClick() ? 1.0f : 0.1f;
                if(inventoryClickEvent.getClick().isLeftClick())
                    currentScale[1] = Math.min(16.0f, currentScale[1] + change);
                else if(inventoryClickEvent.getClick().isRightClick())
                    currentScale[1] = Math.max(0.1f, currentScale[1] - change);
                else if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                    currentScale[1] = defaultOptions.getScale()[1];

                options.setScale(currentScale);
                update(target, changeDefaults);
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                updateLoreItem(inventoryClickEvent, LocalizationManager.get(p, "menu.namedisplay.value", String.format("%.2f", options.getScale()[1])));
            }).build());

        // Scale Z (Similar logic, index[2])
        ib.setItem(15, SkullBuilder.BLUE_Z.clone().setName(LocalizationManager.get(p, "menu.namedisplay.scale-z.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", String.format("%.2f", options.getScale()[2])))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.scale-z.desc"))
            .addLore("")
            .addLore(clickAdjust)
            .addLore(clickReset)
            .setClickHandler(inventoryClickEvent ->
            {
                // Same step, clamp and reset scheme as the X button, applied to index 2 of the
                // scale array.
                inventoryClickEvent.setCancelled(true);
                float[] currentScale = options.getScale();
                float change = inventoryClickEvent.getClick().isShiftClick() ? 1.0f : 0.1f;
                if(inventoryClickEvent.getClick().isLeftClick())
                    currentScale[2] = Math.min(16.0f, currentScale[2] + change);
                else if(inventoryClickEvent.getClick().isRightClick())
                    currentScale[2] = Math.max(0.1f, currentScale[2] - change);
                else if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                    currentScale[2] = defaultOptions.getScale()[2];

                options.setScale(currentScale);
                update(target, changeDefaults);
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                updateLoreItem(inventoryClickEvent, LocalizationManager.get(p, "menu.namedisplay.value", String.format("%.2f", options.getScale()[2])));
            }).build());

        // View Range
        ib.setItem(19, new ItemBuilder(Material.SPYGLASS).setName(LocalizationManager.get(p, "menu.namedisplay.view-range.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", String.format("%.2f", options.getViewRange())))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.view-range.desc"))
            .addLore("")
            .addLore(clickAdjust)
            .addLore(clickReset)
            .setClickHandler(inventoryClickEvent ->
            {
                inventoryClickEvent.setCancelled(true);
                float currentRange = options.getViewRange();
                // The step is 0.5, or 10 with shift, and the value is kept within 0 to 256.
                // Example: 250 shift-left gives min(256, 260) = 256, and 0.3 right-click gives
                // max(0, -0.2) = 0.
                float change = inventoryClickEvent.getClick().isShiftClick() ? 10.0f : 0.5f;
                if(inventoryClickEvent.getClick().isLeftClick())
                    currentRange = Math.min(256, currentRange + change);
                else if(inventoryClickEvent.getClick().isRightClick())
                    currentRange = Math.max(0, currentRange - change);
                else if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                    currentRange = defaultOptions.getViewRange();

                options.setViewRange(currentRange);
                update(target, changeDefaults);
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                updateLoreItem(inventoryClickEvent, LocalizationManager.get(p, "menu.namedisplay.value", String.format("%.2f", options.getViewRange())));
            }).build());

        // Brightness
        ib.setItem(21, new ItemBuilder(Material.GLOWSTONE).setName(LocalizationManager.get(p, "menu.namedisplay.brightness.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", String.valueOf(options.getBrightness())))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.brightness.desc"))
            .addLore("")
            .addLore(clickAdjust)
            .addLore(clickReset)
            .setClickHandler(inventoryClickEvent ->
            {
                // Brightness is an int where -1 is handled as a separate state from the range 0 to
                // 15. It has no shift step.
                inventoryClickEvent.setCancelled(true);
                int currentBrightness = options.getBrightness();
                if(inventoryClickEvent.getClick().isLeftClick())
                {
                    // Left click caps at 15 and moves -1 up to 0, otherwise it adds one. The 15
                    // case assigns the same value, so it does not wrap.
                    if(currentBrightness == 15) currentBrightness = 15;
                    else if(currentBrightness == -1) currentBrightness = 0;
                    else currentBrightness++;
                }
                else if(inventoryClickEvent.getClick().isRightClick())
                {
                    // Right click wraps 0 round to 15 and also moves -1 to 15, otherwise it
                    // subtracts one. Example: 0 gives 15, and 7 gives 6.
                    if(currentBrightness == 0) currentBrightness = 15;
                    else if(currentBrightness == -1) currentBrightness = 15;
                    else currentBrightness--;
                }
                else if(inventoryClickEvent.getClick() == ClickType.MIDDLE) currentBrightness = defaultOptions.getBrightness();

                options.setBrightness(currentBrightness);
                update(target, changeDefaults);
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                updateLoreItem(inventoryClickEvent, LocalizationManager.get(p, "menu.namedisplay.value", String.valueOf(options.getBrightness())));
            }).build());

        // Line Width
        ib.setItem(23, new ItemBuilder(Material.STRING).setName(LocalizationManager.get(p, "menu.namedisplay.line-width.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", String.valueOf(options.getLineWidth())))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.line-width.desc"))
            .addLore("")
            .addLore(clickAdjust)
            .addLore(clickReset)
            .setClickHandler(inventoryClickEvent ->
            {
                inventoryClickEvent.setCancelled(true);
                int currentWidth = options.getLineWidth();
                // The step is 10, or 100 with shift, and the width is kept within 10 to 2000.
                // Example: 15 right-click gives max(10, 5) = 10.
                int change = inventoryClickEvent.getClick().isShiftClick() ? 100 : 10;
                if(inventoryClickEvent.getClick().isLeftClick())
                    currentWidth = Math.min(2000, currentWidth + change);
                else if(inventoryClickEvent.getClick().isRightClick())
                    currentWidth = Math.max(10, currentWidth - change);
                else if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                    currentWidth = defaultOptions.getLineWidth();

                options.setLineWidth(currentWidth);
                update(target, changeDefaults);
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                updateLoreItem(inventoryClickEvent, LocalizationManager.get(p, "menu.namedisplay.value", String.valueOf(options.getLineWidth())));
            }).build());

        // Alignment
        ib.setItem(31, new ItemBuilder(Material.OAK_SIGN).setName(LocalizationManager.get(p, "menu.namedisplay.alignment.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", options.getAlignment().name()))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.alignment.desc"))
            .addLore("")
            .addLore(clickToggle)
            .addLore(clickReset)
            .setClickHandler(inventoryClickEvent ->
            {
                inventoryClickEvent.setCancelled(true);
                // Alignment cycles through the enum by ordinal with wrap-around in both
                // directions. With three constants, a right click on ordinal 0 gives (0 - 1 + 3) %
                // 3 = 2.
                TextDisplay.TextAlignment[] values = TextDisplay.TextAlignment.values();
                int currentAlignment = options.getAlignment().ordinal();
                if(inventoryClickEvent.getClick().isLeftClick()) currentAlignment = (currentAlignment + 1) % values.length;
                else if(inventoryClickEvent.getClick().isRightClick()) currentAlignment = (currentAlignment - 1 + values.length) % values.length;
                else if(inventoryClickEvent.getClick() == ClickType.MIDDLE) currentAlignment = defaultOptions.getAlignment().ordinal();

                options.setAlignment(values[currentAlignment]);
                update(target, changeDefaults);
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                // The lore shows the raw enum constant name, not a localized label.
                updateLoreItem(inventoryClickEvent, LocalizationManager.get(p, "menu.namedisplay.value", options.getAlignment().name()));
            }).build());

        // See Through
        var seeThroughItem = new ItemBuilder(Material.GLASS).setName(LocalizationManager.get(p, "menu.namedisplay.see-through.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", (options.isSeeThrough() ? ChatColor.GREEN : ChatColor.RED) + String.valueOf(options.isSeeThrough())))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.see-through.desc"))
            .addLore("")
            .addLore(clickToggle);

        // The glint at build time mirrors the current state. The click handler later keeps it in
        // sync on the live item.
        if(options.isSeeThrough())
        {
            seeThroughItem.addEnchantmentGlint(true);
            seeThroughItem.hideFlags(true);
        }

        // This button has no reset hint because every click type, middle included, simply toggles
        // the flag.
        ib.setItem(29, seeThroughItem.setClickHandler(inventoryClickEvent ->
        {
            inventoryClickEvent.setCancelled(true);
            options.setSeeThrough(!options.isSeeThrough());
            update(target, changeDefaults);
            // The pitch encodes the new state: 1.5 when see-through was just turned on, 1.0 when
            // it was turned off.
            GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, options.isSeeThrough() ? 1.5f : 1f);

            // The lore is edited inline rather than through updateLoreItem because the same meta
            // also gets its enchantment changed, and both changes must land in a single
            // setItemMeta call.
            ItemStack item = inventoryClickEvent.getCurrentItem();
            if(item == null) return;
            ItemMeta meta = item.getItemMeta();
            if(meta == null) return;

            if(meta.hasLore())
            {
                List<String> lore = meta.getLore();
                if(lore != null && !lore.isEmpty())
                {
                    lore.set(0, LocalizationManager.get(p, "menu.namedisplay.value", (options.isSeeThrough() ? ChatColor.GREEN : ChatColor.RED) + String.valueOf(options.isSeeThrough())));
                    meta.setLore(lore);
                }
            }

            if(options.isSeeThrough())
            {
                // A hidden level-1 enchantment, added with restrictions ignored, produces the
                // glint. Hiding enchants keeps its tooltip line out of the lore.
                meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            else
            {
                meta.removeEnchant(Enchantment.LUCK_OF_THE_SEA);
                meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            // getItemMeta hands out a copy in Bukkit, so the edits only reach the item once the
            // meta is written back here.
            item.setItemMeta(meta);
        }).build());

        // Text Opacity
        ib.setItem(25, new ItemBuilder(Material.INK_SAC).setName(LocalizationManager.get(p, "menu.namedisplay.text-opacity.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", String.valueOf(options.getTextOpacity() & 0xFF)))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.text-opacity.desc"))
            .addLore("")
            .addLore(clickAdjust)
            .addLore(clickReset)
            .setClickHandler(inventoryClickEvent ->
            {
                inventoryClickEvent.setCancelled(true);
                // The opacity is a signed byte, so masking with 0xFF gives 0 to 255. A stored -1
                // reads as 255.
                int currentOpacity = options.getTextOpacity() & 0xFF;
                int change = inventoryClickEvent.getClick().isShiftClick() ? 10 : 1;
                // Both directions wrap modulo 256 instead of clamping. Example: 255 left gives 0,
                // and 5 shift-right gives (5 - 10 + 256) % 256 = 251.
                if(inventoryClickEvent.getClick().isLeftClick()) currentOpacity = (currentOpacity + change) % 256;
                else if(inventoryClickEvent.getClick().isRightClick()) currentOpacity = (currentOpacity - change + 256) % 256;
                else if(inventoryClickEvent.getClick() == ClickType.MIDDLE) currentOpacity = defaultOptions.getTextOpacity() & 0xFF;

                // Casting back to byte stores 200 as -56. The mask on the next read restores 200.
                options.setTextOpacity((byte) currentOpacity);
                update(target, changeDefaults);
                GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                // currentOpacity already holds the masked value just stored, so it is shown
                // directly without re-reading options.
                updateLoreItem(inventoryClickEvent, LocalizationManager.get(p, "menu.namedisplay.value", String.valueOf(currentOpacity)));
            }).build());

        // Background Color
        ib.setItem(33, new ItemBuilder(Material.PAINTING).setName(LocalizationManager.get(p, "menu.namedisplay.background-color.title"))
            .addLore(LocalizationManager.get(p, "menu.namedisplay.value", String.format("#%08X", options.getBackgroundColor())))
            .addLore("")
            .addLore(LocalizationManager.get(p, "menu.namedisplay.background-color.desc"))
            .addLore("")
            .addLore(clickSign)
            .addLore(clickReset)
            .setClickHandler(inventoryClickEvent ->
            {
                inventoryClickEvent.setCancelled(true);
                // Middle click resets in place like the other buttons. Any other click goes
                // through the sign input below.
                if(inventoryClickEvent.getClick() == ClickType.MIDDLE)
                {
                    options.setBackgroundColor(defaultOptions.getBackgroundColor());
                    update(target, changeDefaults);
                    GUIUtils.playSoundForPlayer(inventoryClickEvent, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                    updateLoreItem(inventoryClickEvent, LocalizationManager.get(p, "menu.namedisplay.value", String.format("#%08X", options.getBackgroundColor())));
                    return;
                }

                // The menu must close before the sign editor opens. Reopening is left to the sign
                // callback.
                p.closeInventory();
                // The localized prompt is split on newlines. The first line is used as is, and any
                // further lines are joined with spaces into one line, which stays empty when the
                // prompt has a single line.
                String[] promptLines = LocalizationManager.get(p, "menu.namedisplay.background-color.prompt").split("\n");
                String line1 = promptLines[0];
                String line2 = "";
                if(promptLines.length > 1) line2 = String.join(" ", Arrays.copyOfRange(promptLines, 1, promptLines.length));

                // The current colour as eight hex digits, a row of carets and the two prompt lines
                // are handed to the sign editor together with the callback.
                SignBuilder.open(p, signEvent ->
                {
                    // Only the first sign line is read, with colour codes stripped and whitespace
                    // trimmed.
                    String input = ChatColor.stripColor(signEvent.getLines()[0]).trim();
                    try
                    {
                        // Parsing as a long lets values with the top bit set fit before the cast
                        // to int. Example: "FF000000" parses to 4278190080 and casts to -16777216.
                        // Digits beyond eight are dropped by the cast. A blank line resets to the
                        // default. A lone "#" becomes an empty string and fails to parse.
                        int color = input.isEmpty() ? defaultOptions.getBackgroundColor() : (int) Long.parseLong(input.replace("#", ""), 16);
                        options.setBackgroundColor(color);
                        update(target, changeDefaults);
                        signEvent.getPlayer().playSound(signEvent.getPlayer().getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
                    }
                    catch(NumberFormatException e)
                    {
                        // Invalid input leaves the stored colour unchanged and only plays a
                        // refusal sound.
                        signEvent.getPlayer().playSound(signEvent.getPlayer().getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    }
                    // Whether or not the input parsed, a freshly built menu is opened, so every
                    // lore line reflects the current colour. The list flag and the mode are
                    // carried over.
                    signEvent.getPlayer().openInventory(getInventory(target, signEvent.getPlayer(), list, changeDefaults).getInventory());
                }, String.format("%08X", options.getBackgroundColor()), "^^^^^^^^^^^^^^", line1, line2);
            }).build());

        // The button that switches to the defaults editor only exists on a per-NPC page.
        if(!changeDefaults)
            ib.setItem(-1, new ItemBuilder(Material.WRITABLE_BOOK).setName(LocalizationManager.get(p, "menu.namedisplay.default.name"))
                .addLore(LocalizationManager.get(p, "menu.namedisplay.default.lore"))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1, 1.1f);
                    // The target is kept while switching to defaults mode, so the back arrow there
                    // can return to this NPC's page.
                    p.openInventory(getInventory(target, p, list, !changeDefaults).getInventory());
                }).build());

        ib.setArrowLeft(LocalizationManager.get(p, "misc.back"), (InventoryClickEvent event) ->
        {
            event.setCancelled(true);
            GUIUtils.playSoundForPlayer(event, Sound.UI_BUTTON_CLICK, 1, 0.8f);
            // From an NPC page, back leads to the NPC's main menu. From defaults reached via an
            // NPC, it returns to that NPC's name display page. Defaults opened without an NPC just
            // close the menu.
            if(!changeDefaults) event.getWhoClicked().openInventory(NpcGUI.getInventory(target, (Player) event.getWhoClicked(), list).getInventory());
            else if(changeDefaults && target != null) event.getWhoClicked().openInventory(getInventory(target, (Player) event.getWhoClicked(), list, false).getInventory());
            else event.getWhoClicked().closeInventory();
        });
        // Callers open the result through getInventory(), as the sign callback and the buttons
        // above do.
        return ib.fillOut();
    }

    /**
     * Marks the NPC as changed and updates its name for all players if auto-update is enabled. Does nothing if editing defaults.
     *
     * @param npc            The NPC being modified.
     * @param changeDefaults True if defaults are being changed, skipping the update.
     */
    private static void update(@NotNull NPC npc, boolean changeDefaults)
    {
        // Edits to the defaults are neither marked nor pushed to any NPC here. This early return
        // is also what lets target be null in defaults mode.
        if(changeDefaults) return;

        // The change is always marked. The name is redrawn for all players only when the
        // auto-update config is on, otherwise the new settings wait for a later update.
        npc.markChange();
        if(NpcApi.config.autoUpdate()) npc.updateNameForAll();
    }

    /**
     * Replaces the first lore line of the clicked item with an updated value line.
     *
     * @param inventoryClickEvent The event from which the clicked item is retrieved for modification.
     * @param newValueLine        The new string to display, typically generated via {@link LocalizationManager#get}.
     */
    private static void updateLoreItem(@NotNull InventoryClickEvent inventoryClickEvent, @NotNull String newValueLine)
    {
        // The method gives up silently when the clicked item, its meta or its lore is missing,
        // leaving the item as it was.
        ItemStack item = inventoryClickEvent.getCurrentItem();
        if(item == null) return;
        ItemMeta meta = item.getItemMeta();
        if(meta == null)
            return;

        if(!meta.hasLore())
        {
            return;
        }

        List<String> lore = meta.getLore();
        if(lore != null && !lore.isEmpty())
        {
            lore.set(0, newValueLine);
            meta.setLore(lore);
        }
        // The meta is written back because getItemMeta returns a copy. With empty lore this just
        // stores the unchanged meta again.
        item.setItemMeta(meta);
    }
}
