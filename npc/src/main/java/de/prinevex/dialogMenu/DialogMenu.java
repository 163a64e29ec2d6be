/*
 * Shows a player either a text-input dialog or a confirm dialog, and routes that player's later
 * button clicks back to the callbacks given when the dialog opened. Each open call stores one exit
 * callback and one done callback under the player's UUID in two static maps, replacing any earlier
 * pair for that player. Only after that does it send the dialog. onCustomClick, which Bukkit calls
 * only once an instance is registered as a listener, first passes every custom click to the
 * optional customAction hook. It then looks at the click id's key, removes the player's stored
 * pair and runs the callback that matches the button.
 */
package de.prinevex.dialogMenu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.dialog.DialogBase;
import net.md_5.bungee.api.dialog.MultiActionDialog;
import net.md_5.bungee.api.dialog.action.ActionButton;
import net.md_5.bungee.api.dialog.action.CustomClickAction;
import net.md_5.bungee.api.dialog.body.PlainMessageBody;
import net.md_5.bungee.api.dialog.input.TextInput;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCustomClickEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogMenu implements Listener
{
    /**
     * Pending callback for each player's back or cancel button, which only the most recent dialog
     * for that player sets.
     */
    private static final Map<UUID, Consumer<Player>> exitActions = new HashMap<>();
    /**
     * Pending callback for each player's ok or confirm button, which receives the entered text or
     * the literal "confirm".
     */
    private static final Map<UUID, BiConsumer<Player, String>> doneActions = new HashMap<>();

    /**
     * Optional hook that sees every custom click before the built-in handling, including ids other
     * than ok, exit and confirm, with null JSON when the payload is not an object.
     */
    public static TriConsumer<Player, NamespacedKey, JsonObject> customAction = null;

    public static void defaultDialog(@NotNull Player player, @Nullable String initial, @NotNull Consumer<Player> exitAction, @NotNull BiConsumer<Player, String> doneAction, @NotNull String prompt, @NotNull String ok, @NotNull String back, @NotNull String title)
    {
        // A null error gives a dialog with only the prompt line and no "error" property.
        defaultErrorDialog(player, initial, null, exitAction, doneAction, prompt, ok, back, title);
    }

    /**
     * When error is non-null, it is shown as a second body line under the prompt and also added to
     * the button payload.
     */
    public static void defaultErrorDialog(@NotNull Player player, @Nullable String value, @Nullable String error, @NotNull Consumer<Player> exitAction, @NotNull BiConsumer<Player, String> doneAction, @NotNull String prompt, @NotNull String ok, @NotNull String back, @NotNull String title)
    {
        DialogBase dialogBase = new DialogBase(TextComponent.fromLegacy(title));
        PlainMessageBody body = new PlainMessageBody(TextComponent.fromLegacy(prompt));
        PlainMessageBody errorBody = new PlainMessageBody(TextComponent.fromLegacy(error == null ? "" : error));

        // The id "input" is the key that the "ok" branch of onCustomClick reads back from the
        // click data.
        TextInput textInput = new TextInput(
                "input",
                300,
                new TextComponent(),
                false,
                value,
                10000,
                new TextInput.Multiline(10000, 100)
        );

        // Both buttons get the same additions, so the dialog's texts go along with either click.
        JsonObject additions = new JsonObject();
        additions.addProperty("prompt", prompt);
        additions.addProperty("ok", ok);
        additions.addProperty("back", back);
        additions.addProperty("title", title);
        if(error != null)
            additions.addProperty("error", error);

        List<ActionButton> list = new ArrayList<>()
        {{
            add(new ActionButton(TextComponent.fromLegacy(ok), new CustomClickAction("ok").additions(additions)));
        }};

        // The single ok button goes in the action list, and back is passed separately as the exit
        // button.
        MultiActionDialog dialog = new MultiActionDialog(
                dialogBase.body(error == null ? List.of(body) : List.of(body, errorBody)).inputs(List.of(textInput)),
                list, 2,
                new ActionButton(TextComponent.fromLegacy(back), new CustomClickAction("exit").additions(additions))
        );

        // Stored before showing, so a click can never arrive ahead of its callbacks.
        exitActions.put(player.getUniqueId(), exitAction);
        doneActions.put(player.getUniqueId(), doneAction);

        player.showDialog(dialog);
    }

    /**
     * Confirm dialog has no input, so confirmAction always gets the fixed string "confirm" instead
     * of typed text.
     */
    public static void confirmDialog(@NotNull Player player, @NotNull String title, @NotNull String message, @NotNull Consumer<Player> cancelAction, @NotNull BiConsumer<Player, String> confirmAction, @NotNull String confirm, @NotNull String cancel)
    {
        DialogBase dialogBase = new DialogBase(TextComponent.fromLegacy(title));
        PlainMessageBody body = new PlainMessageBody(TextComponent.fromLegacy(message));

        JsonObject additions = new JsonObject();
        additions.addProperty("prompt", message);
        additions.addProperty("confirm", confirm);
        additions.addProperty("back", cancel);
        additions.addProperty("title", title);

        List<ActionButton> list = new ArrayList<>()
        {{
            add(new ActionButton(TextComponent.fromLegacy(confirm), new CustomClickAction("confirm").additions(additions)));
        }};

        MultiActionDialog dialog = new MultiActionDialog(
                dialogBase.body(List.of(body)),
                list, 2,
                new ActionButton(TextComponent.fromLegacy(cancel), new CustomClickAction("exit").additions(additions))
        );

        exitActions.put(player.getUniqueId(), cancelAction);
        doneActions.put(player.getUniqueId(), confirmAction);

        player.showDialog(dialog);
    }

    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event)
    {
        UUID uuid = event.getPlayer().getUniqueId();
        JsonElement data = event.getData();
        // element is null if the click carries no data or non-object data.
        JsonObject element = data != null && data.isJsonObject() ? data.getAsJsonObject() : null;

        if(customAction != null)
            customAction.accept(event.getPlayer(), event.getId(), element);

        // Only the key is matched, lowercased, so "ok" from any namespace reaches the same branch.
        switch (event.getId().getKey().toLowerCase())
        {
            case "ok" -> {
                JsonElement input = element == null ? null : element.get("input");
                // Returning early leaves both callbacks stored, so the player can still exit or
                // submit again.
                if(input == null || !input.isJsonPrimitive())
                    return;
                // The exit callback is dropped as well, so a later exit click does not run a
                // callback from this dialog.
                exitActions.remove(uuid);
                BiConsumer<Player, String> doneAction = doneActions.remove(uuid);
                if(doneAction != null)
                    doneAction.accept(event.getPlayer(), input.getAsString());
            }
            case "exit" -> {
                doneActions.remove(uuid);
                Consumer<Player> exitAction = exitActions.remove(uuid);
                if(exitAction != null)
                    exitAction.accept(event.getPlayer());
            }
            // Unlike "ok", this branch needs no payload.
            case "confirm" -> {
                exitActions.remove(uuid);
                BiConsumer<Player, String> doneAction = doneActions.remove(uuid);
                if(doneAction != null)
                    doneAction.accept(event.getPlayer(), "confirm");
            }
        }
    }
}
