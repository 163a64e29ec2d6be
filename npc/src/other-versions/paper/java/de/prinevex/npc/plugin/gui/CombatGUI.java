/*
 * Builds a 27-slot menu for editing a holder's combat settings through its NpcCombatManager. Each
 * click handler cancels the event, reads the manager's current values, writes the new value, calls
 * markChange, plays a sound and reopens a freshly built copy of this menu, so the menu shown
 * always reflects the manager. The toggle in slot 4 decides whether slots 10, 12, 14 and 16 hold
 * editors or locked panes. Slot 16 hands off to NpcActionGUI, and the back arrow returns to
 * NpcGUI.
 */
package de.prinevex.npc.plugin.gui;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.manager.NpcCombatManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.NpcActionOption;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl;
import de.prinevex.npc.plugin.objects.NpcDeathActionImpl;
import de.prinevex.npc.plugin.utils.StringHelper;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

/**
 * GUI for per-NPC combat settings.
 */
public class CombatGUI
{
    /**
     * Rebuilds the whole menu on each call. isList is only passed on to the menus opened from
     * here, so the same value comes back on every reopen and on the back arrow.
     */
    public static @NotNull InventoryBuilder getInventory(@NotNull NpcHolder npc, @NotNull Player player, boolean isList)
    {
        // The title reads name >> combat title, with an extra localized actions segment in the
        // middle when the holder is a DummyOptionHolder. The localized parts have their colors
        // stripped, while the name keeps its own formatting.
        InventoryBuilder inventory = new InventoryBuilder(npc, 27,
                npc.getName().append(Component.text(" >> ").color(NamedTextColor.DARK_GRAY))
                        .append((npc instanceof NpcActionOption.DummyOptionHolder
                                ? StringHelper.stripColors(LocalizationManager.get(player, "actions.npc.title"))
                                .append(Component.text(" >> ").color(NamedTextColor.DARK_GRAY))
                                : Component.empty())
                                .append(StringHelper.stripColors(LocalizationManager.get(player, "menu.option.combat.title")))));

        // The lambdas below all capture this manager; enabled is only a snapshot used to lay out
        // the menu, and handlers re-read the manager instead of trusting it.
        NpcCombatManager combatManager = npc.getCombatManager();
        boolean enabled = combatManager.isEnabled();

        // These click hints are borrowed from the name-display menu's keys and shared by every
        // editor item below.
        Component clickLeft = LocalizationManager.get(player, "menu.namedisplay.click.adjust");
        Component clickRight = LocalizationManager.get(player, "menu.namedisplay.click.toggle");
        Component middleClickReset = LocalizationManager.get(player, "menu.namedisplay.click.reset");

        // Slot 4 — enable/disable toggle
        ItemBuilder toggleItem = new ItemBuilder(enabled ? Material.LIME_DYE : Material.RED_DYE)
                .setName(LocalizationManager.get(player, "menu.option.combat.title"))
                .addLore(LocalizationManager.get(player, "menu.option.value",
                        enabled ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled")))
                .addLore(Component.empty())
                .addLore(LocalizationManager.getAsList(player, "menu.combat.toggle.desc"))
                .addLore(Component.empty())
                .addLore(clickRight)
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    // Flips the live value rather than the captured snapshot, so a click always
                    // inverts what the manager currently holds.
                    boolean newVal = !combatManager.isEnabled();
                    combatManager.setEnabled(newVal);
                    npc.markChange();
                    GUIUtils.playSoundForPlayer(event, newVal ? org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING : org.bukkit.Sound.ENTITY_ITEM_BREAK, 1.0f, newVal ? 1.5f : 1.0f);
                    // Reopens for the captured player's context but shows the menu to whoever
                    // clicked, rebuilding the lore and glint from the new state.
                    event.getWhoClicked().openInventory(getInventory(npc, player, isList).getInventory());
                });
        // The glint marks the enabled state; hiding flags keeps the enchantment line out of the
        // tooltip.
        if(enabled)
        {
            toggleItem.addEnchantmentGlint(true);
            toggleItem.hideFlags(true);
        }
        inventory.setItem(4, toggleItem.build());

        // Slots 10, 12, 14, 16 if combat disabled
        ItemBuilder itemBuilder = new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                .setName(LocalizationManager.get(player, "actions.npc.option.locked"))
                .addLore(LocalizationManager.getAsList(player, "menu.combat.disabled.reason"))
                .setClickHandler(event ->
                {
                    event.setCancelled(true);
                    GUIUtils.playSoundForPlayer(event, org.bukkit.Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
                });

        // One builder supplies a separate item for each of the four locked slots.
        if(!enabled)
        {
            inventory.setItem(10, itemBuilder.build());
            inventory.setItem(12, itemBuilder.build());
            inventory.setItem(14, itemBuilder.build());
            inventory.setItem(16, itemBuilder.build());
        } else
        {
            // Slot 10 — Max Health
            double maxHealth = combatManager.getMaxHealth();
            // Shows localized invulnerable text in place of a number; otherwise the value is
            // printed with one decimal, e.g. 20.0.
            Component maxHealthText = combatManager.isInvulnerable()
                    ? LocalizationManager.get(player, "menu.combat.invulnerable")
                    : Component.text(String.format("%.1f", maxHealth));

            ItemBuilder maxHealthItem = new ItemBuilder(Material.GOLDEN_APPLE)
                    .setName(LocalizationManager.get(player, "menu.combat.max-health.title"))
                    .addLore(LocalizationManager.get(player, "menu.option.value", maxHealthText.color(NamedTextColor.GREEN)))
                    .addLore(Component.empty())
                    .addLore(LocalizationManager.getAsList(player, "menu.combat.max-health.desc"))
                    .addLore(Component.empty())
                    .addLore(clickLeft)
                    .addLore(middleClickReset)
                    .setClickHandler(event ->
                    {
                        event.setCancelled(true);
                        double current = combatManager.getMaxHealth();
                        boolean wasInvuln = combatManager.isInvulnerable();
                        // Shift-click moves max health by 10, any other click by 1.
                        double inc = event.getClick().isShiftClick() ? 10 : 1;
                        double newHealth;

                        if(event.getClick().isLeftClick())
                        {
                            // Left click on an invulnerable holder always yields 1 whatever the
                            // step; otherwise it adds the step, capped at Integer.MAX_VALUE, e.g.
                            // 20 shift-left gives 30.
                            if(wasInvuln)
                                newHealth = 1;
                            else
                                newHealth = Math.min(Integer.MAX_VALUE, current + inc);
                        } else if(event.getClick().isRightClick())
                        {
                            // Right click stores -1 when the holder was invulnerable or the result
                            // would drop below 1, e.g. 5 shift-right gives -1, while 15
                            // shift-right gives 5.
                            if(wasInvuln)
                                newHealth = -1;
                            else if(current - inc < 1)
                                newHealth = -1;
                            else
                                newHealth = current - inc;
                        } else if(event.getClick().equals(ClickType.MIDDLE))
                        {
                            // Middle click resets max health to 20.
                            newHealth = 20;
                        } else
                        {
                            // Any other click type returns here without saving, sounding or
                            // reopening.
                            return;
                        }

                        combatManager.setMaxHealth(newHealth);
                        // Coming from invulnerable to a positive max fills current health to that
                        // max; with -1 current health is left untouched.
                        if(wasInvuln && newHealth > 0)
                        {
                            combatManager.setCurrentHealth(newHealth);
                        } else if(!wasInvuln && newHealth > 0)
                        {
                            // Clamp current HP to new max
                            if(combatManager.getCurrentHealth() > newHealth)
                                combatManager.setCurrentHealth(newHealth);
                        }
                        // Marked only after both max and current health are written, so one change
                        // covers both.
                        npc.markChange();
                        GUIUtils.playSoundForPlayer(event, org.bukkit.Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 1.2f);
                        event.getWhoClicked().openInventory(getInventory(npc, player, isList).getInventory());
                    });
            inventory.setItem(10, maxHealthItem.build());

            // Slot 12 — Current Health
            if(combatManager.isInvulnerable())
            {
                // Locked for invulnerable NPCs
                ItemBuilder currentHealthItem = new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                        .setName(LocalizationManager.get(player, "menu.combat.current-health.title"))
                        .addLore(LocalizationManager.getAsList(player, "menu.combat.current-health.invulnerable.desc"))
                        .setClickHandler(event ->
                        {
                            event.setCancelled(true);
                            GUIUtils.playSoundForPlayer(event, org.bukkit.Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
                        });
                inventory.setItem(12, currentHealthItem.build());
            }else
            {

                // Displayed as current / max, e.g. 12.0 / 20.0.
                double currentHP = combatManager.getCurrentHealth();
                ItemBuilder currentHealthBtn = new ItemBuilder(Material.APPLE)
                        .setName(LocalizationManager.get(player, "menu.combat.current-health.title"))
                        .addLore(LocalizationManager.get(player, "menu.option.value",
                                Component.text(String.format("%.1f / %.1f", currentHP, combatManager.getMaxHealth())).color(NamedTextColor.GREEN)))
                        .addLore(Component.empty())
                        .addLore(LocalizationManager.getAsList(player, "menu.combat.current-health.desc"))
                        .addLore(Component.empty())
                        .addLore(clickLeft)
                        .addLore(middleClickReset)
                        .setClickHandler(event ->
                        {
                            event.setCancelled(true);
                            double cur = combatManager.getCurrentHealth();
                            double max = combatManager.getMaxHealth();
                            // Shift-click steps current health by 5, any other click by 1.
                            double inc = event.getClick().isShiftClick() ? 5 : 1;
                            double newVal;
                            // Left click is capped at max and right click floored at 1, e.g. 3
                            // shift-right gives 1; middle click refills to max.
                            if(event.getClick().isLeftClick())
                                newVal = Math.min(max, cur + inc);
                            else if(event.getClick().isRightClick())
                                newVal = Math.max(1, cur - inc);
                            else if(event.getClick().equals(ClickType.MIDDLE))
                                newVal = max;
                            else
                                return;
                            // Non-left, non-right, non-middle clicks have already returned, so
                            // only a computed value is written here.
                            combatManager.setCurrentHealth(newVal);
                            npc.markChange();
                            GUIUtils.playSoundForPlayer(event, org.bukkit.Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 1.2f);
                            event.getWhoClicked().openInventory(getInventory(npc, player, isList).getInventory());
                        });
                inventory.setItem(12, currentHealthBtn.build());
            }

            // Slot 14 — Knockback
            double kb = combatManager.getKnockbackMultiplier();
            ItemBuilder kbItem = new ItemBuilder(Material.PISTON)
                    .setName(LocalizationManager.get(player, "menu.combat.knockback.title"))
                    .addLore(LocalizationManager.get(player, "menu.option.value",
                            Component.text(String.format("%.2f", kb)).color(NamedTextColor.GREEN)))
                    .addLore(Component.empty())
                    .addLore(LocalizationManager.getAsList(player, "menu.combat.knockback.desc"))
                    .addLore(Component.empty())
                    .addLore(clickLeft)
                    .addLore(middleClickReset)
                    .setClickHandler(event ->
                    {
                        event.setCancelled(true);
                        double cur = combatManager.getKnockbackMultiplier();
                        // Shift-click steps the multiplier by 1.0, any other click by 0.1.
                        double inc = event.getClick().isShiftClick() ? 1.0 : 0.1;
                        double newVal;
                        // Rounding to hundredths removes floating drift, e.g. 0.2 + 0.1 gives
                        // 0.30000000000000004, stored as 0.3; decreases are floored at 0 and
                        // middle click resets to 1.0.
                        if(event.getClick().isLeftClick())
                            newVal = Math.min(Integer.MAX_VALUE, Math.round((cur + inc) * 100.0) / 100.0);
                        else if(event.getClick().isRightClick())
                            newVal = Math.max(0, Math.round((cur - inc) * 100.0) / 100.0);
                        else if(event.getClick().equals(ClickType.MIDDLE))
                            newVal = 1.0;
                        else
                            return;
                        // Written even when the value did not change, such as right-clicking at 0,
                        // and the menu is still reopened.
                        combatManager.setKnockbackMultiplier(newVal);
                        npc.markChange();
                        GUIUtils.playSoundForPlayer(event, org.bukkit.Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 1.2f);
                        event.getWhoClicked().openInventory(getInventory(npc, player, isList).getInventory());
                    });
            inventory.setItem(14, kbItem.build());

            // The pattern binding gives the NPC-typed reference that the death-action editor
            // needs; other holders get a locked pane.
            if(npc instanceof NPC npcEntity)
            {
                // Slot 16 — Death Action
                NpcClickAction deathAction = combatManager.getDeathAction();
                // Only NpcClickActionImpl instances are counted; any other or missing death action
                // displays 0 and no glint.
                int actionCount = deathAction instanceof NpcClickActionImpl impl ? impl.getActions().size() : 0;
                ItemBuilder deathActionBtn = new ItemBuilder(Material.WITHER_SKELETON_SKULL)
                        .setName(LocalizationManager.get(player, "menu.combat.death-action.title"))
                        .addLore(LocalizationManager.get(player, "menu.option.value",
                                Component.text(String.valueOf(actionCount)).color(NamedTextColor.GREEN)))
                        .addLore(Component.empty())
                        .addLore(LocalizationManager.getAsList(player, "menu.combat.death-action.desc"))
                        .setClickHandler(event ->
                        {
                            event.setCancelled(true);
                            NpcClickAction existing = combatManager.getDeathAction();
                            NpcDeathActionImpl deathActionImpl;
                            // An existing NpcDeathActionImpl is reused; anything else is replaced
                            // with a new one that is stored and marked changed before the editor
                            // opens, so edits land on the object the manager holds.
                            if(existing instanceof NpcDeathActionImpl existingImpl)
                            {
                                deathActionImpl = existingImpl;
                            } else
                            {
                                deathActionImpl = new NpcDeathActionImpl();
                                combatManager.setDeathAction(deathActionImpl);
                                npc.markChange();
                            }
                            GUIUtils.playSoundForPlayer(event, org.bukkit.Sound.ENTITY_WITHER_SKELETON_DEATH, 1.0f, 1.5f);
                            // Opens the action editor on page 1 for the death action instead of
                            // reopening this menu.
                            event.getWhoClicked().openInventory(NpcActionGUI.getActionInventory(npcEntity, player, isList, 1, deathActionImpl));
                        });
                // The glint signals that at least one death action is configured.
                if(actionCount > 0)
                {
                    deathActionBtn.addEnchantmentGlint(true);
                    deathActionBtn.hideFlags(true);
                }
                inventory.setItem(16, deathActionBtn.build());
            } else
            {
                // Death action only available for NPCs
                inventory.setItem(16, new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                        .setName(LocalizationManager.get(player, "actions.npc.option.locked"))
                        .setClickHandler(event ->
                        {
                            // Locked pane for holders that are not NPCs; clicking it only plays
                            // the refusal sound.
                            event.setCancelled(true);
                            GUIUtils.playSoundForPlayer(event, org.bukkit.Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
                        })
                        .build());
            }
        }

        inventory.setArrowLeft(LocalizationManager.get(player, "misc.back"), event ->
        {
            event.setCancelled(true);
            GUIUtils.playSoundForPlayer(event, org.bukkit.Sound.UI_BUTTON_CLICK, 1.0f, 0.8f);
            // Option holders go back through the NpcGUI overload whose result is built with
            // build(), other holders through getInventory(); the clicker is cast to Player for
            // that call.
            if(npc instanceof NpcActionOption.DummyOptionHolder optionHolder)
                event.getWhoClicked().openInventory(NpcGUI.getInventory(optionHolder, (Player) event.getWhoClicked(), isList).build());
            else
                event.getWhoClicked().openInventory(NpcGUI.getInventory(npc, (Player) event.getWhoClicked(), isList).getInventory());
        });

        // Handlers that reopen this menu call getInventory() on the builder returned here.
        return inventory.fillOut();
    }
}
