// Part of the stand-in for the Minecraft server: the packets that move or turn an entity relative to its last position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * This stub has no getters, which the server's class has for the deltas, the rotation bytes and
 * the onGround flag.
 */
public abstract class ClientboundMoveEntityPacket implements Packet
{
    protected final int entityId;
    protected final short xa;
    protected final short ya;
    protected final short za;
    protected final byte yRot;
    protected final byte xRot;
    protected final boolean onGround;

    protected ClientboundMoveEntityPacket(int entityId, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround)
    {
        this.entityId = entityId;
        this.xa = xa;
        this.ya = ya;
        this.za = za;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    protected String rotation()
    {
        return " yaw=" + yRot * 360F / 256F + " pitch=" + xRot * 360F / 256F;
    }

    protected String delta()
    {
        return " delta=" + xa / 4096D + " " + ya / 4096D + " " + za / 4096D;
    }

    public static class Rot extends ClientboundMoveEntityPacket
    {
        public Rot(int entityId, byte yRot, byte xRot, boolean onGround)
        {
            super(entityId, (short) 0, (short) 0, (short) 0, yRot, xRot, onGround);
        }

        /**
         * The server's packet classes have no such text form; these toString methods exist only in
         * this stub.
         */
        @Override
        public String toString()
        {
            return "id=" + entityId + rotation() + " onGround=" + onGround;
        }
    }

    public static class Pos extends ClientboundMoveEntityPacket
    {
        public Pos(int entityId, short xa, short ya, short za, boolean onGround)
        {
            super(entityId, xa, ya, za, (byte) 0, (byte) 0, onGround);
        }

        @Override
        public String toString()
        {
            return "id=" + entityId + delta() + " onGround=" + onGround;
        }
    }

    public static class PosRot extends ClientboundMoveEntityPacket
    {
        public PosRot(int entityId, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround)
        {
            super(entityId, xa, ya, za, yRot, xRot, onGround);
        }

        @Override
        public String toString()
        {
            return "id=" + entityId + delta() + rotation() + " onGround=" + onGround;
        }
    }
}
