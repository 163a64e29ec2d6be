package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.plugin.commands.arguments.EntityArgument;
import de.prinevex.npc.plugin.commands.selector.NpcArgument;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.SetVariableActionOption;
import de.prinevex.npc.plugin.objects.parser.Value;
import de.prinevex.npc.plugin.utils.LocalizedMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Command implementation for managing variables (global, local, and instance).
 * Provides comprehensive variable management capabilities including listing, getting, setting, and deleting variables.
 */
public class VariableCommand {

    /**
     * Creates and returns the variable command structure with all subcommands.
     * Sets up the command hierarchy with scope-specific subcommands for global, local, and instance variables.
     *
     * @return A LiteralArgumentBuilder representing the complete variable command structure
     */
    public static LiteralArgumentBuilder<Object> variableCommand() {
        // Создаем основную команду, доступную только игрокам
        LiteralArgumentBuilder<Object> builder = LiteralArgumentBuilder.literal("variable")
                .requires(o -> new WrappedCommandSourceStack(o).getBukkitSender() instanceof Player);

        // Подкоманда list - отображает список переменных
        LiteralArgumentBuilder<Object> listLiteral = LiteralArgumentBuilder.literal("list");

        // Добавляем ветки для разных типов целей (global, local, instance)
        addTargetBranches(listLiteral, (targetBuilder, accessor) -> {
            // list command с пагинацией
            targetBuilder
                    .then(RequiredArgumentBuilder.argument("page", IntegerArgumentType.integer(1))
                            .executes(ctx -> {
                                Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                int page = IntegerArgumentType.getInteger(ctx, "page");
                                Map<String, BigDecimal> map = accessor.list(ctx);
                                showVariableList(player, map, accessor.getIdentifier(ctx), page);
                                return map.size();
                            })
                    )
                    .executes(ctx -> {
                        Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                        Map<String, BigDecimal> map = accessor.list(ctx);
                        showVariableList(player, map, accessor.getIdentifier(ctx), 1);
                        return map.size();
                    });
        });

        builder.then(listLiteral);

        // Подкоманда get - получает значение переменной
        LiteralArgumentBuilder<Object> getLiteral = LiteralArgumentBuilder.literal("get");

        // Добавляем ветки для разных типов целей
        addTargetBranches(getLiteral, (targetBuilder, accessor) -> {
            targetBuilder
                    .then(RequiredArgumentBuilder.argument("name", StringArgumentType.string())
                            // Добавляем автодополнение имен переменных
                            .suggests((ctx, sb) -> {
                                accessor.list(ctx).keySet().forEach(sb::suggest);
                                return sb.buildFuture();
                            })
                            .executes(ctx -> {
                                Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                String name = StringArgumentType.getString(ctx, "name");
                                Optional<BigDecimal> variable = accessor.get(ctx, name);

                                if (variable.isEmpty()) {
                                    LocalizedMessage.sendMessage(player, "command.variable.get.not-found", true, name);
                                    return 0;
                                }

                                LocalizedMessage.sendMessage(player, "command.variable.get.success", true, name, variable.get().toPlainString());
                                return variable.get().intValue();
                            })
                    );
        });

        builder.then(getLiteral);

        // Подкоманда delete - удаляет переменную
        LiteralArgumentBuilder<Object> deleteLiteral = LiteralArgumentBuilder.literal("delete");

        // Добавляем ветки для разных типов целей
        addTargetBranches(deleteLiteral, (targetBuilder, accessor) -> {
            targetBuilder
                    .then(RequiredArgumentBuilder.argument("name", StringArgumentType.string())
                            // Добавляем автодополнение имен переменных
                            .suggests((ctx, sb) -> {
                                accessor.list(ctx).keySet().forEach(sb::suggest);
                                return sb.buildFuture();
                            })
                            .executes(ctx -> {
                                Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                String name = StringArgumentType.getString(ctx, "name");
                                boolean success = accessor.delete(ctx, name);

                                if (!success) {
                                    LocalizedMessage.sendMessage(player, "command.variable.delete.fail", true, name);
                                    return 0;
                                }

                                LocalizedMessage.sendMessage(player, "command.variable.delete.success", true, name);
                                return 1;
                            })
                    );
        });

        builder.then(deleteLiteral);

        // Подкоманда set - устанавливает значение переменной
        LiteralArgumentBuilder<Object> setLiteral = LiteralArgumentBuilder.literal("set");

        // Добавляем ветки для разных типов целей
        addTargetBranches(setLiteral, (targetBuilder, accessor) -> {
            targetBuilder
                    .then(RequiredArgumentBuilder.argument("name", StringArgumentType.string())
                            // Добавляем автодополнение имен переменных
                            .suggests((ctx, sb) -> {
                                accessor.list(ctx).keySet().forEach(sb::suggest);
                                return sb.buildFuture();
                            })
                            .then(RequiredArgumentBuilder.argument("value", DoubleArgumentType.doubleArg())
                                    .executes(ctx -> {
                                        Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                        String name = StringArgumentType.getString(ctx, "name");
                                        double value = DoubleArgumentType.getDouble(ctx, "value");
                                        boolean success = accessor.save(ctx, name, value);

                                        if (!success) {
                                            LocalizedMessage.sendMessage(player, "command.variable.set.fail", true, name);
                                            return 0;
                                        }

                                        LocalizedMessage.sendMessage(player, "command.variable.set.success", true, name, String.valueOf(value));
                                        return 1;
                                    })
                            )
                    );
        });

        builder.then(setLiteral);

        // Подкоманда help - выводит справку по командам
        builder.then(LiteralArgumentBuilder.literal("help")
                .executes(ctx -> {
                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                    LocalizedMessage.sendMessage(player, "command.variable.help", false);
                    return 1;
                })
        );

        return builder;
    }

    /**
     * Adds target-specific branches (global, local, instance) to the command builder.
     * Creates separate command branches for each variable scope with appropriate accessors.
     *
     * @param actionNode The main command node to add target branches to
     * @param handler The handler that defines how to process commands for each target type
     */
    private static void addTargetBranches(LiteralArgumentBuilder<Object> actionNode, TargetActionHandler handler) {
        // Добавляем ветку для глобальных переменных
        LiteralArgumentBuilder<Object> globalNode = LiteralArgumentBuilder.literal("global");

        // Создаем аксессор для работы с глобальными переменными
        TargetAccessor globalAccessor = new TargetAccessor() {
            @Override
            public String getIdentifier(CommandContext<Object> ctx) {
                return "global";
            }

            @Override
            public Map<String, BigDecimal> list(CommandContext<Object> ctx) {
                return SetVariableActionOption.GlobalVariable.global().list(new NpcInteractEvent(null, null, null));
            }

            @Override
            public Optional<BigDecimal> get(CommandContext<Object> ctx, String name) {
                Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                return SetVariableActionOption.Variable.findVariable(name, new NpcInteractEvent(player, null, null),
                        SetVariableActionOption.GlobalVariable.global());
            }

            @Override
            public boolean delete(CommandContext<Object> ctx, String name) {
                Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                return SetVariableActionOption.GlobalVariable.global().delete(name, new NpcInteractEvent(player, null, null));
            }

            @Override
            public boolean save(CommandContext<Object> ctx, String name, double value) {
                Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                SetVariableActionOption.GlobalVariable.global().save(
                        SetVariableActionOption.VariableOption.of(name, Value.of(value),
                                SetVariableActionOption.GlobalVariable.global()), new NpcInteractEvent(player, null, null));
                return true;
            }
        };

        handler.handle(globalNode, globalAccessor);
        actionNode.then(globalNode);

        // Добавляем ветку для локальных переменных (игрока)
        LiteralArgumentBuilder<Object> localNode = LiteralArgumentBuilder.literal("local");
        ArgumentBuilder<Object, ?> localPlayerNode = RequiredArgumentBuilder.argument("player", EntityArgument.player());

        // Создаем аксессор для работы с локальными переменными
        TargetAccessor localAccessor = new TargetAccessor() {
            @Override
            public String getIdentifier(CommandContext<Object> ctx) throws CommandSyntaxException {
                return "local " + getTargetPlayer(ctx).getName();
            }

            @Override
            public Map<String, BigDecimal> list(CommandContext<Object> ctx) throws CommandSyntaxException {
                return SetVariableActionOption.LocalVariable.local()
                        .list(new NpcInteractEvent(getTargetPlayer(ctx), null, null));
            }

            @Override
            public Optional<BigDecimal> get(CommandContext<Object> ctx, String name) throws CommandSyntaxException {
                Player target = getTargetPlayer(ctx);
                return SetVariableActionOption.Variable.findVariable(name, new NpcInteractEvent(target, null, null),
                        SetVariableActionOption.LocalVariable.local());
            }

            @Override
            public boolean delete(CommandContext<Object> ctx, String name) throws CommandSyntaxException {
                Player target = getTargetPlayer(ctx);
                return SetVariableActionOption.LocalVariable.local().delete(name, new NpcInteractEvent(target, null, null));
            }

            @Override
            public boolean save(CommandContext<Object> ctx, String name, double value) throws CommandSyntaxException {
                Player target = getTargetPlayer(ctx);
                SetVariableActionOption.LocalVariable.local().save(
                        SetVariableActionOption.VariableOption.of(name, Value.of(value),
                                SetVariableActionOption.LocalVariable.local()), new NpcInteractEvent(target, null, null));
                return true;
            }

            // Вспомогательный метод для получения целевого игрока из аргументов команды
            private Player getTargetPlayer(CommandContext<Object> ctx) throws CommandSyntaxException {
                return EntityArgument.getPlayer(ctx, "player");
            }
        };

        handler.handle(localPlayerNode, localAccessor);
        localNode.then(localPlayerNode);
        actionNode.then(localNode);

        // Добавляем ветку для переменных NPC (экземпляра)
        LiteralArgumentBuilder<Object> instanceNode = LiteralArgumentBuilder.literal("instance");
        ArgumentBuilder<Object, ?> instanceNpcNode = RequiredArgumentBuilder.argument("npc", NpcArgument.npc());

        // Создаем аксессор для работы с переменными NPC
        TargetAccessor instanceAccessor = new TargetAccessor() {
            @Override
            public String getIdentifier(CommandContext<Object> ctx) throws CommandSyntaxException {
                return "instance " + getNpc(ctx).getUUID();
            }

            @Override
            public Map<String, BigDecimal> list(CommandContext<Object> ctx) throws CommandSyntaxException {
                return SetVariableActionOption.InstanceVariable.instance()
                        .list(new NpcInteractEvent(null, getNpc(ctx), null));
            }

            @Override
            public Optional<BigDecimal> get(CommandContext<Object> ctx, String name) throws CommandSyntaxException {
                Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                return SetVariableActionOption.Variable.findVariable(name,
                        new NpcInteractEvent(player, getNpc(ctx), null), SetVariableActionOption.InstanceVariable.instance());
            }

            @Override
            public boolean delete(CommandContext<Object> ctx, String name) throws CommandSyntaxException {
                Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                return SetVariableActionOption.InstanceVariable.instance().delete(name,
                        new NpcInteractEvent(player, getNpc(ctx), null));
            }

            @Override
            public boolean save(CommandContext<Object> ctx, String name, double value) throws CommandSyntaxException {
                Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                SetVariableActionOption.InstanceVariable.instance().save(
                        SetVariableActionOption.VariableOption.of(name, Value.of(value),
                                SetVariableActionOption.InstanceVariable.instance()), new NpcInteractEvent(player, getNpc(ctx), null));
                return true;
            }

            // Вспомогательный метод для получения NPC из аргументов команды
            private NPC getNpc(CommandContext<Object> ctx) throws CommandSyntaxException {
                return NpcArgument.getNpc(ctx, "npc");
            }
        };

        handler.handle(instanceNpcNode, instanceAccessor);
        instanceNode.then(instanceNpcNode);
        actionNode.then(instanceNode);
    }

    /**
     * Interface defining the contract for accessing variables at different scopes.
     * Provides a common interface for global, local, and instance variable operations.
     */
    private interface TargetAccessor {
        // Метод для получения идентификатора цели ("global", "local <имя игрока>" или "instance <UUID NPC>", как их ждёт команда)
        String getIdentifier(CommandContext<Object> ctx) throws CommandSyntaxException;

        // Метод для получения списка всех переменных в данной области видимости
        Map<String, BigDecimal> list(CommandContext<Object> ctx) throws CommandSyntaxException;

        // Метод для получения значения переменной по имени
        Optional<BigDecimal> get(CommandContext<Object> ctx, String name) throws CommandSyntaxException;

        // Метод для удаления переменной
        boolean delete(CommandContext<Object> ctx, String name) throws CommandSyntaxException;

        // Метод для сохранения значения переменной
        boolean save(CommandContext<Object> ctx, String name, double value) throws CommandSyntaxException;
    }

    /**
     * Functional interface for handling target-specific commands.
     * Allows dynamic creation of command branches for different variable scopes.
     */
    private interface TargetActionHandler {
        // Функциональный интерфейс для обработки команд для различных областей видимости
        void handle(ArgumentBuilder<Object, ?> builder, TargetAccessor accessor);
    }

    /**
     * Отображает список переменных в чате с возможностью пагинации.
     * Показывает имя переменной, её значение и кнопку удаления для каждой переменной.
     *
     * @param player Игрок, которому отправляется список.
     * @param variables Карта переменных с их значениями.
     * @param target Цель переменных (для навигации между страницами).
     * @param page Номер текущей страницы.
     */
    private static void showVariableList(@NotNull Player player, @NotNull Map<String, BigDecimal> variables, @NotNull String target, int page) {
        // Проверяем, есть ли переменные для отображения
        if(variables.isEmpty()) {
            LocalizedMessage.sendMessage(player, "command.variable.empty", true);
            return;
        }

        // Настройки пагинации
        int itemsPerPage = 10;
        int maxPages = (int) Math.ceil(variables.size() / (double) itemsPerPage);

        // Корректируем номер страницы, если он выходит за пределы доступного диапазона
        if(page > maxPages) page = maxPages;

        // Вычисляем границы текущей страницы
        int start = (page - 1) * itemsPerPage;
        int end = Math.min(start + itemsPerPage, variables.size());

        // Отправляем заголовок списка
        LocalizedMessage.sendMessage(player, "command.variable.list", false, target, page, maxPages);

        // Преобразуем Map в List для доступа по индексу
        List<Map.Entry<String, BigDecimal>> entryList = new ArrayList<>(variables.entrySet());

        // Отображаем переменные текущей страницы
        for(int i = start; i < end; i++) {
            Map.Entry<String, BigDecimal> entry = entryList.get(i);
            String name = entry.getKey();
            String value = entry.getValue().toPlainString();

            // Создаем основной компонент с именем и значением переменной
            TextComponent message = new TextComponent(String.format("§f%s: §7%s", name, value));

            // Создаем кнопку для удаления переменной
            BaseComponent deleteButton = TextComponent.fromLegacy(LocalizationManager.get(player, "command.variable.button.delete"));
            deleteButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    String.format("/npc variable delete %s %s", target, StringArgumentType.escapeIfRequired(name))));

            // Добавляем кнопку удаления к основному сообщению
            message.addExtra(" ");
            message.addExtra(deleteButton);

            // Отправляем компонент с переменной и кнопкой
            player.spigot().sendMessage(message);
        }

        // Создаем навигационную панель
        TextComponent navigation = new TextComponent("");

        // Добавляем кнопку "Назад", если текущая страница не первая
        if(page > 1) {
            TextComponent prevButton = new TextComponent(LocalizationManager.get(player, "misc.pagination.prev") + " " +
                    LocalizationManager.get(player, "misc.previous"));
            prevButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(LocalizationManager.get(player, "misc.pagination.prev.hover"))}));
            prevButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    String.format("/npc variable list %s %d", target, page - 1)));
            navigation.addExtra(prevButton);
        }

        // Добавляем кнопку "Вперёд", если текущая страница не последняя
        if(page < maxPages) {
            TextComponent nextButton = new TextComponent(" " + LocalizationManager.get(player, "misc.next") +
                    LocalizationManager.get(player, "misc.pagination.next"));
            nextButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(LocalizationManager.get(player, "misc.pagination.next.hover"))}));
            nextButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    String.format("/npc variable list %s %d", target, page + 1)));
            navigation.addExtra(nextButton);
        }

        // Отправляем панель навигации, если она не пуста
        if(navigation.getExtra() != null && !navigation.getExtra().isEmpty()) {
            player.spigot().sendMessage(navigation);
        }
    }
}
