/*
 * Fills three arrays once at class load, each indexed by an NpcGUI enum constant's ordinal and
 * holding a fixed case number from 1 up; a switch reads the entry at ordinal() and branches on it,
 * so its cases follow constant names rather than positions. Slots never assigned stay 0.
 */
package de.prinevex.npc.plugin.gui;

// Ordinal lookup tables for switches over the NpcGUI enums
class NpcGUI$3 {
    static final int[] $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$SortBy;
    static final int[] $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$EnabledFilter;
    /**
     * Sized by values().length so every ordinal, such as DESCENDING's, has a slot to hold its case
     * number.
     */
    static final int[] $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$SortOrder = new int[NpcGUI.SortOrder.values().length];

    static {
        // Each constant gets its own try, so one missing at run time (NoSuchFieldError) leaves
        // only its slot at 0 and the rest are still filled.
        try {
            $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$SortOrder[NpcGUI.SortOrder.ASCENDING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$SortOrder[NpcGUI.SortOrder.DESCENDING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$EnabledFilter = new int[NpcGUI.EnabledFilter.values().length];
        try {
            $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$EnabledFilter[NpcGUI.EnabledFilter.ENABLED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$EnabledFilter[NpcGUI.EnabledFilter.DISABLED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$EnabledFilter[NpcGUI.EnabledFilter.ALL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Must be allocated before the SortBy assignments below; NEAREST then gets 4 whatever its
        // ordinal is.
        $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$SortBy = new int[NpcGUI.SortBy.values().length];
        try {
            $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$SortBy[NpcGUI.SortBy.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$SortBy[NpcGUI.SortBy.NAME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$SortBy[NpcGUI.SortBy.CREATED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$de$prinevex$npc$plugin$gui$NpcGUI$SortBy[NpcGUI.SortBy.NEAREST.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
