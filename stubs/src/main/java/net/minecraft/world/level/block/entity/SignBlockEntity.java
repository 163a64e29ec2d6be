// Part of the stand-in for the Minecraft server: a sign's block entity (front and back text, the player allowed to edit it).
package net.minecraft.world.level.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity
{
    private final BlockPos pos;
    private final BlockState state;
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private UUID playerWhoMayEdit;
    private Level level;

    public SignBlockEntity(BlockPos pos, BlockState state)
    {
        this.pos = pos;
        this.state = state;
    }

    public void setAllowedPlayerEditor(UUID playerWhoMayEdit)
    {
        this.playerWhoMayEdit = playerWhoMayEdit;
    }

    public SignText getFrontText()
    {
        return frontText;
    }

    public boolean setText(SignText text, boolean front)
    {
        if(front)
            frontText = text;
        else
            backText = text;
        return true;
    }

    public void setLevel(Level level)
    {
        this.level = level;
    }

    /**
     * The packet that shows this sign's text to a client.
     */
    public ClientboundBlockEntityDataPacket getUpdatePacket()
    {
        CompoundTag tag = new CompoundTag();
        tag.putString("front_text", frontText.toString());
        tag.putString("back_text", backText.toString());
        return new ClientboundBlockEntityDataPacket(pos, "minecraft:sign", tag);
    }
}
