// Stand-in for Minecraft's BlockState (plain behaviour, not the real game).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    /** A state as {Name: "minecraft:stone"}, found again among the registered states by name. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState input) {
            // Writes only the name; the game also writes a Properties map for states that have
            // properties.
            return DataResult.success(ops.createMap(Map.of("Name", ops.createString(input.getBlock().id()))));
        }

        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            Map<String, T> map = ops.getMap(input).result().orElse(Map.of());
            String name = map.containsKey("Name") ? ops.getStringValue(map.get("Name")).result().orElse("") : "";
            for (int id = 0; id < Block.BLOCK_STATE_REGISTRY.size(); id++) {
                BlockState state = Block.BLOCK_STATE_REGISTRY.byId(id);
                if (state.getBlock().id().equals(name)) return DataResult.success(state);
            }
            return DataResult.error(() -> "Unknown block: " + name);
        }
    };

    private final Block block;
    private final boolean air;
    private final FluidState fluid;

    public BlockState(Block block, boolean air, boolean fluid) {
        this.block = block;
        this.air = air;
        this.fluid = new FluidState(!fluid);
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return air;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    @Override
    public String toString() {
        return "Block{" + block.id() + "}";
    }
}
