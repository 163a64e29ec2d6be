/*
 * Builds a 27-slot menu for an NPC holder's combat settings, with an on/off toggle in slot 4 and,
 * only while combat is on, editors for max health, current health, knockback multiplier and death
 * action in slots 10, 12, 14 and 16. Every value-changing handler cancels the click, writes to the
 * holder's combat manager, calls markChange, plays a sound and reopens a newly built copy of this
 * menu, so the layout and lore always reflect the manager's current state. While combat is off
 * those four slots show locked panes. The back arrow leads to NpcGUI.
 */
package de.prinevex.npc.plugin.gui;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.NpcActionOption;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl;
import de.prinevex.npc.plugin.objects.NpcDeathActionImpl;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

/**
 * GUI for managing combat settings of an NPC.
 */
public class CombatGUI
{
    @NotNull
    public static InventoryBuilder getInventory(@NotNull NpcHolder npc, @NotNull Player player, boolean isList)
    {
        // The title is the holder's name, then an extra localized segment only when the holder is
        // a DummyOptionHolder, then the combat title; the localized parts have their colors
        // stripped so only the dark-gray separators stay colored.
        var builder = new InventoryBuilder(npc, 27, npc.getName().toLegacy(false) + ChatColor.DARK_GRAY + " >> " +
                (npc instanceof NpcActionOption.DummyOptionHolder ?
                        ChatColor.stripColor(LocalizationManager.get(player, "actions.npc.title")) + " >> " : "") +
                ChatColor.stripColor(LocalizationManager.get(player, "menu.option.combat.title")));

        // The handlers below capture this manager and re-read its values at click time instead of
        // using the values read here for display, so each click starts from the real current
        // state.
        var combatManager = npc.getCombatManager();
        // Read once and used only to choose the layout; since every handler rebuilds the menu, a
        // toggle switches between the locked and editable layouts on the next open.
        boolean combatEnabled = combatManager.isEnabled();

        // These hint lines are shared by the adjustable items below; the locked and death-action
        // items do not show them.
        final var rightClickToAdjust = LocalizationManager.get(player, "menu.namedisplay.click.adjust");
        final var rightClickToToggle = LocalizationManager.get(player, "menu.namedisplay.click.toggle");
        final var middleClickToReset = LocalizationManager.get(player, "menu.namedisplay.click.reset");

        // Toggle Combat Enabled/Disabled
        var toggleItem = new ItemBuilder(combatEnabled ? Material.LIME_DYE : Material.RED_DYE)
                .setName(LocalizationManager.get(player, "menu.option.combat.title"))
                .addLore(LocalizationManager.get(player, "menu.option.value",
                        combatEnabled ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled")))
                .addLore("")
                .addLore(LocalizationManager.get(player, "menu.combat.toggle.desc"))
                .addLore("")
                .addLore(rightClickToToggle)
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    // Inverts the live state rather than the captured combatEnabled, so the toggle
                    // works even if the state changed since this menu was built.
                    boolean newCombat = !combatManager.isEnabled();
                    combatManager.setEnabled(newCombat);
                    npc.markChange();
                    // Enabling plays a pling at pitch 1.5, disabling an item-break sound at pitch
                    // 1.0, so the player hears which way it went.
                    GUIUtils.playSoundForPlayer(e, newCombat ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.ENTITY_ITEM_BREAK, 1f, newCombat ? 1.5f : 1.0f);
                    // Reopening a freshly built inventory is what swaps the dye color, the glint
                    // and the four setting slots.
                    e.getWhoClicked().openInventory(getInventory(npc, player, isList).getInventory());
                });
        // The glint marks the enabled state; hideFlags hides the enchantment tooltip line the
        // glint would otherwise show.
        if (combatEnabled)
        {
            toggleItem.addEnchantmentGlint(true);
            toggleItem.hideFlags(true);
        }
        builder.setItem(4, toggleItem.build());

        // A single builder serves all four locked slots; build() is called once per slot.
        var disabledOption = new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                .setName(LocalizationManager.get(player, "actions.npc.option.locked"))
                .addLore(LocalizationManager.get(player, "menu.combat.disabled.reason"))
                .setClickHandler(e ->
                {
                    e.setCancelled(true);
                    GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
                });

        if (!combatEnabled)
        {
            builder.setItem(10, disabledOption.build());
            builder.setItem(12, disabledOption.build());
            builder.setItem(14, disabledOption.build());
            builder.setItem(16, disabledOption.build());
        }
        else
        {
            // Max Health
            double maxHealth = combatManager.getMaxHealth();

            // When the manager reports invulnerability, the number is replaced by localized text
            // instead of showing the stored max health.
            String maxHealthText = combatManager.isInvulnerable() ? LocalizationManager.get(player, "menu.combat.invulnerable") :
                    String.format("%.1f", maxHealth);

            builder.setItem(10, new ItemBuilder(Material.GOLDEN_APPLE) // Using GOLDEN_APPLE for health
                    .setName(LocalizationManager.get(player, "menu.combat.max-health.title"))
                    .addLore(LocalizationManager.get(player, "menu.option.value", ChatColor.GREEN + maxHealthText))
                    .addLore("")
                    .addLore(LocalizationManager.get(player, "menu.combat.max-health.desc"))
                    .addLore("")
                    .addLore(rightClickToAdjust)
                    .addLore(middleClickToReset)
                    .setClickHandler(e ->
                    {
                        e.setCancelled(true);
                        double health = combatManager.getMaxHealth();
                        boolean lastMaxHealthInvulnerable = combatManager.isInvulnerable();
                        // A shift click moves max health by 10, any other click by 1.
                        int healthChange = e.getClick().isShiftClick() ? 10 : 1;
                        double newHealth;
                        // Left click while invulnerable sets 1, otherwise adds the step, capped at
                        // Integer.MAX_VALUE. Right click while invulnerable keeps -1, and a result
                        // below 1 becomes -1 (5 minus 10 gives -1, 5 minus 1 gives 4). Middle
                        // click resets to 20. Other clicks, such as a drop key press, return with
                        // no change or sound.
                        if (e.getClick().isLeftClick()) newHealth = lastMaxHealthInvulnerable ? 1 :
                                Math.min(Integer.MAX_VALUE, health + healthChange);
                        else if (e.getClick().isRightClick()) newHealth = lastMaxHealthInvulnerable ? -1 :
                                health - healthChange < 1 ? -1 : health - healthChange;
                        else if (e.getClick() == ClickType.MIDDLE) newHealth = 20;
                        else return;
                        combatManager.setMaxHealth(newHealth);
                        // Leaving invulnerability restores current health to the full new max.
                        // Lowering max clamps current health down to it (current 20, new max 15
                        // gives 15). A value of -1 leaves current health untouched.
                        if (lastMaxHealthInvulnerable && newHealth > 0) combatManager.setCurrentHealth(newHealth);
                        else if (!lastMaxHealthInvulnerable && newHealth > 0 && combatManager.getCurrentHealth() > newHealth)
                            combatManager.setCurrentHealth(newHealth);
                        npc.markChange();
                        GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                        e.getWhoClicked().openInventory(getInventory(npc, player, isList).getInventory());
                    })
                    .build());

            // Current Health (locked while invulnerable)
            if (combatManager.isInvulnerable())
            {
                // While invulnerable, slot 12 is a pane whose handler only cancels and plays the
                // bass sound, so current health cannot be edited.
                builder.setItem(12, new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                        .setName(ChatColor.RED + LocalizationManager.get(player, "menu.combat.current-health.title"))
                        .addLore(LocalizationManager.get(player, "menu.combat.current-health.invulnerable.desc"))
                        .setClickHandler(e ->
                        {
                            e.setCancelled(true);
                            GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f); // Disabled sound
                        })
                        .build());
            }
            else
            {
                double currentHealth = combatManager.getCurrentHealth();

                builder.setItem(12, new ItemBuilder(Material.APPLE) // Using APPLE for health
                        .setName(LocalizationManager.get(player, "menu.combat.current-health.title"))
                        .addLore(LocalizationManager.get(player, "menu.option.value",
                                ChatColor.GREEN + String.format("%.1f / %.1f", currentHealth, combatManager.getMaxHealth())))
                        .addLore("")
                        .addLore(LocalizationManager.get(player, "menu.combat.current-health.desc"))
                        .addLore("")
                        .addLore(rightClickToAdjust)
                        .addLore(middleClickToReset)
                        .setClickHandler(e ->
                        {
                            e.setCancelled(true);
                            double current = combatManager.getCurrentHealth();
                            double max = combatManager.getMaxHealth();
                            // A shift click moves current health by 5, any other click by 1.
                            int healthChange = e.getClick().isShiftClick() ? 5 : 1;
                            double newCurrentHealth;
                            // Current health stays between 1 and max. Current 18 with max 20:
                            // shift-left gives min(20, 23) = 20. Current 1.5: right click gives
                            // max(1, 0.5) = 1. Middle click heals to max.
                            if (e.getClick().isLeftClick()) newCurrentHealth = Math.min(max, current + healthChange);
                            else if (e.getClick().isRightClick()) newCurrentHealth = Math.max(1, current - healthChange);
                            else if (e.getClick() == ClickType.MIDDLE) newCurrentHealth = max;
                            else return;

                            combatManager.setCurrentHealth(newCurrentHealth);
                            npc.markChange();
                            GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                            e.getWhoClicked().openInventory(getInventory(npc, player, isList).getInventory());
                        })
                        .build());
            }

            // Knockback Multiplier
            double knockback = combatManager.getKnockbackMultiplier();
            builder.setItem(14, new ItemBuilder(Material.PISTON) // Using PISTON for knockback
                    .setName(LocalizationManager.get(player, "menu.combat.knockback.title"))
                    .addLore(LocalizationManager.get(player, "menu.option.value", ChatColor.GREEN + String.format("%.2f", knockback)))
                    .addLore("")
                    .addLore(LocalizationManager.get(player, "menu.combat.knockback.desc"))
                    .addLore("")
                    .addLore(rightClickToAdjust)
                    .addLore(middleClickToReset)
                    .setClickHandler(e ->
                    {
                        e.setCancelled(true);
                        double currentKnockback = combatManager.getKnockbackMultiplier();
                        // A shift click steps the multiplier by 1.0, any other click by 0.1.
                        double kbChange = e.getClick().isShiftClick() ? 1.0 : 0.1;
                        double newKnockback;
                        // Rounding to hundredths keeps repeated 0.1 steps from accumulating
                        // floating error, so 1.0 plus 0.1 stores 1.1. Right click floors at 0, so
                        // 0.05 minus 0.1 gives 0.
                        if (e.getClick().isLeftClick()) newKnockback = Math.min(Integer.MAX_VALUE, Math.round((currentKnockback + kbChange) * 100.0) / 100.0); // Round to 2 decimal places
                        else if (e.getClick().isRightClick()) newKnockback = Math.max(0, Math.round((currentKnockback - kbChange) * 100.0) / 100.0); // Prevent negative
                        else if (e.getClick() == ClickType.MIDDLE) newKnockback = 1.0; // Default Knockback
                        else return;

                        // The value is stored as computed; the only upper bound applied here is
                        // Integer.MAX_VALUE.
                        combatManager.setKnockbackMultiplier(newKnockback);
                        npc.markChange();
                        GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
                        e.getWhoClicked().openInventory(getInventory(npc, player, isList).getInventory());
                    })
                    .build());

            // Death Action
            if (npc instanceof NPC pluginNpc)
            {
                // The death-action item is shown only when the holder is an NPC, because the
                // action editor opened below takes the NPC.
                var deathAction = combatManager.getDeathAction();
                // The count shown and the glint come from getActions() only when the action is an
                // NpcClickActionImpl; any other type, or none, shows 0.
                int actionCount = deathAction instanceof NpcClickActionImpl impl ? impl.getActions().size() : 0;
                var deathActionItem = new ItemBuilder(Material.WITHER_SKELETON_SKULL) // Using WITHER_SKELETON_SKULL for death action
                        .setName(LocalizationManager.get(player, "menu.combat.death-action.title"))
                        .addLore(LocalizationManager.get(player, "menu.option.value", ChatColor.GREEN + String.valueOf(actionCount)))
                        .addLore("")
                        .addLore(LocalizationManager.get(player, "menu.combat.death-action.desc"))
                        .setClickHandler(e ->
                        {
                            e.setCancelled(true);
                            // Get existing or create new action impl
                            NpcClickAction existingAction = combatManager.getDeathAction();
                            NpcDeathActionImpl implToEdit; // Use concrete type impl
                            // The editor is always handed the same instance the manager holds, so
                            // whatever it edits is the stored death action.
                            if (existingAction instanceof NpcDeathActionImpl impl) implToEdit = impl;
                            else
                            {
                                // If no *implementation* exists, create a new one
                                implToEdit = new NpcDeathActionImpl();
                                combatManager.setDeathAction(implToEdit);
                                npc.markChange(); // Save that a new empty death action was created
                            }
                            // The wither-skeleton death sound at pitch 1.5 marks entering the
                            // death-action editor.
                            GUIUtils.playSoundForPlayer(e, Sound.ENTITY_WITHER_SKELETON_DEATH, 1f, 1.5f);
                            // Open the shared action editor GUI
                            e.getWhoClicked().openInventory(NpcActionGUI.getActionInventory(pluginNpc, player, isList, 1, implToEdit));
                        });
                // The glint shows that at least one death action is configured.
                if (actionCount > 0)
                {
                    deathActionItem.addEnchantmentGlint(true);
                    deathActionItem.hideFlags(true);
                }
                builder.setItem(16, deathActionItem.build());
            }
            else
            {
                // Locked death action when the holder is not an NPC
                builder.setItem(16, new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                        .setName(LocalizationManager.get(player, "actions.npc.option.locked"))
                        .setClickHandler(e ->
                        {
                            e.setCancelled(true);
                            GUIUtils.playSoundForPlayer(e, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
                        }).build());
            }
        }

        // Common Footer
        builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), e ->
        {
            e.setCancelled(true);
            GUIUtils.playSoundForPlayer(e, Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            // Both branches open the NpcGUI menu; a DummyOptionHolder's menu is produced with
            // build(), any other holder's with getInventory().
            if (npc instanceof NpcActionOption.DummyOptionHolder)
                e.getWhoClicked().openInventory(NpcGUI.getInventory(npc, (Player) e.getWhoClicked(), isList).build());
            else
                e.getWhoClicked().openInventory(NpcGUI.getInventory(npc, (Player) e.getWhoClicked(), isList).getInventory());
        });

        // The builder is returned after fillOut rather than an inventory; the reopen calls above
        // take getInventory() from it.
        return builder.fillOut();
    }
}
