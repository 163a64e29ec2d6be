/*
 * Opens dialogs for a player through the Paper dialog API: a text-entry dialog, with an optional
 * error line, and a confirm/cancel dialog. Each dialog is built from a body, optional inputs and a
 * multi-action type whose one action button runs the done or confirm callback and whose exit
 * button runs the back or cancel callback. All callbacks receive the player passed in, not the
 * audience that clicked.
 */
package de.prinevex.npc.plugin.utils;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.PlainMessageBodyImpl;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInputImpl;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import io.papermc.paper.registry.data.dialog.type.MultiActionTypeImpl;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogMenu implements Listener
{
    /**
     * Shows the text-entry dialog without an error line by passing a null error on.
     */
    public static void defaultDialog(@NotNull Player player,
                                     @Nullable String initial,
                                     @NotNull Consumer<Player> exitAction,
                                     @NotNull BiConsumer<Player, String> doneAction,
                                     @NotNull Component prompt,
                                     @NotNull Component ok,
                                     @NotNull Component back,
                                     @NotNull Component title)
    {

        defaultErrorDialog(player, initial, null, exitAction, doneAction, prompt, ok, back, title);

    }

    /**
     * Shows the text-entry dialog; the error is added as a second body line only when it is not
     * null, so a retry can repeat the prompt with a message beneath it.
     */
    public static void defaultErrorDialog(@NotNull Player player,
                                          @Nullable String initial,
                                          @Nullable Component error,
                                          @NotNull Consumer<Player> exitAction,
                                          @NotNull BiConsumer<Player, String> doneAction,
                                          @NotNull Component prompt,
                                          @NotNull Component ok,
                                          @NotNull Component back,
                                          @NotNull Component title)
    {

        PlainMessageBodyImpl promptBody = new PlainMessageBodyImpl(prompt);
        // Built for both cases, but only used when error is not null.
        PlainMessageBodyImpl errorBody = new PlainMessageBodyImpl(error == null ? Component.empty() : error);

        // The id "input" must match the getText call in the ok button below, or the done callback
        // would not receive the entered text. The box is 300 wide, accepts up to 10000 characters
        // and shows multiple lines, and a null initial value becomes an empty string.
        TextDialogInput input = new TextDialogInputImpl.BuilderImpl("input", Component.empty())
                .width(300)
                .labelVisible(false)
                .maxLength(10000)
                .multiline(TextDialogInput.MultilineOptions.create(10000, 100))
                .initial(initial == null ? "" : initial)
                .build();

        ActionButton okButton = ActionButton.builder(ok)
                .action(DialogAction.customClick((response, audience) -> doneAction.accept(player, response.getText("input")),
                        ClickCallback.Options.builder().build()))
                .build();

        ActionButton exitButton = ActionButton.builder(back)
                .action(DialogAction.customClick((response, audience) -> exitAction.accept(player),
                        ClickCallback.Options.builder().build()))
                .build();

        // Only the ok button is in the action list; the back button is set as the exit action
        // rather than listed with it.
        MultiActionType multiActionType = new MultiActionTypeImpl.BuilderImpl(List.of(okButton))
                .columns(2)
                .exitAction(exitButton)
                .build();

        // The input is attached to the base here, so the multi-action type itself holds only
        // buttons.
        DialogBase base = DialogBase.builder(title)
                .body(error == null ? List.of(promptBody) : List.of(promptBody, errorBody))
                .inputs(List.of(input))
                .build();

        // Starts from an empty registry builder, so the dialog is defined entirely by the base and
        // type set here.
        Dialog dialog = Dialog.create(dialogRegistryBuilderFactory -> dialogRegistryBuilderFactory.empty()
                .base(base)
                .type(multiActionType));

        player.showDialog(dialog);
    }

    /**
     * Shows a message with confirm and cancel buttons and no input field.
     */
    public static void confirmDialog(@NotNull Player player,
                                     @NotNull Component title,
                                     @NotNull Component message,
                                     @NotNull Consumer<Player> cancelAction,
                                     @NotNull BiConsumer<Player, String> confirmAction,
                                     @NotNull Component confirm,
                                     @NotNull Component cancel)
    {

        PlainMessageBodyImpl impl = new PlainMessageBodyImpl(message);

        ActionButton okButton = ActionButton.builder(confirm)
                .action(DialogAction.customClick((response, audience) -> confirmAction.accept(player, "confirm"),
                        ClickCallback.Options.builder().build()))
                .build();

        ActionButton exitButton = ActionButton.builder(cancel)
                .action(DialogAction.customClick((response, audience) -> cancelAction.accept(player),
                        ClickCallback.Options.builder().build()))
                .build();

        MultiActionType multiActionType = new MultiActionTypeImpl.BuilderImpl(List.of(okButton))
                .columns(2)
                .exitAction(exitButton)
                .build();

        // No inputs are set, so the body message is the only content above the buttons.
        DialogBase base = DialogBase.builder(title)
                .body(List.of(impl))
                .build();

        Dialog dialog = Dialog.create(dialogRegistryBuilderFactory -> dialogRegistryBuilderFactory.empty()
                .base(base)
                .type(multiActionType));

        // The dialog is built anew on each call and shown only to this player.
        player.showDialog(dialog);
    }


}
