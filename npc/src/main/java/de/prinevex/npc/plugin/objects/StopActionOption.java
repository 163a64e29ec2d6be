/*
 * Registers the "stop" click action, which has no parameter and no behaviour of its own: getAction
 * and getClickAction both return null and only the icon appears in the editor.
 */
package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.Serializable;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * The type StopActionOption is an implementation of {@link AbstractPluginActionOption}
 * that represents a "stop" option which performs no action of its own.
 */
public final class StopActionOption extends AbstractPluginActionOption<Serializable>
{
   private static final long serialVersionUID = 1L;

   private StopActionOption(){}

   @NotNull
   static NpcClickActionImpl.PluginActionOptions<Serializable> getStopAction()
   {
      return getOption(StopActionOption.class, StopActionOption::new);
   }

   @Override
   String getName(){ return "stop"; }

   @Override
   Serializable getDefaultValue(){ return null; }

   @Override
   NpcClickAction getAction(Serializable option){ return null; }

   @Override
   ItemBuilder getIcon(Serializable option, Player player){ return new ItemBuilder(Material.STRUCTURE_VOID); }

   /**
    * Clicking its icon keeps the parameter null, matching getDefaultValue.
    */
   @Override
   Serializable getClickAction(Serializable option, NpcClickActionImpl.PluginActionOptions.PluginActionData data){ return null; }

   @Override
   @NotNull
   Class<Serializable> getParamClass(){ return Serializable.class; }
}
