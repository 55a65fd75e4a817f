/*
 * Registers the /pregen command tree with Brigadier and turns each subcommand into a call on
 * PregenRuns or Parts, reporting the outcome to the sender. Only game masters or the owner of a
 * singleplayer world may use it. start takes a size and then optional shape, centre and dimension;
 * resume and worldborder take an optional dimension. Each part switch gets its own subcommand, and
 * a bare /pregen prints the switches plus the current or recorded run. Every handler returns 1 on
 * success and 0 on failure through reply.
 */
package com.example.pregen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.WorldBorder;

/**
 * /pregen: start (size in blocks, square or circle, centre, dimension), stop, resume,
 * worldborder, the part switches, and a bare /pregen for the state.
 */
public final class PreGenCommand {
    private PreGenCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext,
                                Commands.CommandSelection selection) {
        // The requirement guards the whole tree, subcommands included.
        LiteralArgumentBuilder<CommandSourceStack> pregen = Commands.literal("pregen")
                .requires(source -> Mc.gamemaster(source) || isSingleplayerOwner(source))
                .executes(context -> reply(context.getSource(), true, state(context.getSource().getLevel())));
        // Optional arguments nest, so each comes only after the ones before it: a shape needs a
        // size, a centre needs a shape, and a dimension needs a centre. Any integer is accepted as
        // the size here; the default shape is square and the default centre the world spawn.
        pregen.then(Commands.literal("start")
                .then(Commands.argument("size", IntegerArgumentType.integer())
                        .executes(context -> start(context, "square", null, null))
                        .then(Commands.argument("shape", StringArgumentType.word())
                                .executes(context -> start(context, shape(context), null, null))
                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                .executes(context -> start(context, shape(context), center(context), null))
                                                .then(Commands.argument("dimension", StringArgumentType.greedyString())
                                                        .executes(context -> start(context, shape(context), center(context),
                                                                StringArgumentType.getString(context, "dimension")))))))));
        // PregenRuns.stop tells whether there was a run to stop.
        pregen.then(Commands.literal("stop").executes(context -> PregenRuns.stop()
                ? reply(context.getSource(), true, "The pregen stops after its current batch; /pregen resume continues it.")
                : reply(context.getSource(), false, "No pregen is running.")));
        pregen.then(Commands.literal("resume")
                .executes(context -> resume(context.getSource(), null))
                .then(Commands.argument("dimension", StringArgumentType.greedyString())
                        .executes(context -> resume(context.getSource(), StringArgumentType.getString(context, "dimension")))));
        pregen.then(Commands.literal("worldborder")
                .executes(context -> worldBorder(context.getSource(), null))
                .then(Commands.argument("dimension", StringArgumentType.greedyString())
                        .executes(context -> worldBorder(context.getSource(), StringArgumentType.getString(context, "dimension")))));
        // Each part gets a literal of its key: on its own it shows every part's switch, and with
        // on or off it sets that part.
        for (Parts.Part part : Parts.Part.values()) {
            pregen.then(Commands.literal(part.key)
                    .executes(context -> reply(context.getSource(), true, Parts.describe()))
                    .then(Commands.literal("on").executes(context -> set(context.getSource(), part, true)))
                    .then(Commands.literal("off").executes(context -> set(context.getSource(), part, false))));
        }
        dispatcher.register(pregen);
        // The worlds commands are added to the same dispatcher.
        PregenWorldsImpl.INSTANCE.registerCommands(dispatcher);
    }

    static boolean isSingleplayerOwner(CommandSourceStack source) {
        // A console or command block source has no player, so it gets false.
        ServerPlayer player = source.getPlayer();
        return player != null && Mc.singleplayerOwner(source.getServer(), player);
    }

    private static String shape(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "shape");
    }

    private static BlockPos center(CommandContext<CommandSourceStack> context) {
        // Y is 0, as only x and z are used.
        return new BlockPos(IntegerArgumentType.getInteger(context, "x"), 0, IntegerArgumentType.getInteger(context, "z"));
    }

    /** A square or circle around the centre, the world spawn by default, in the source's dimension by default. */
    private static int start(CommandContext<CommandSourceStack> context, String shapeName, BlockPos center,
                             String dimension) {
        CommandSourceStack source = context.getSource();
        ChunkBatchPlan.Shape shape;
        try {
            // Upper-cased in the root locale, so "Circle" and "CIRCLE" both match whatever the
            // server's locale; any other word is refused.
            shape = ChunkBatchPlan.Shape.valueOf(shapeName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return reply(source, false, "The shape is square or circle, not " + shapeName + ".");
        }
        ServerLevel level = level(source, dimension);
        if (level == null) return reply(source, false, "Dimension " + dimension + " is not loaded.");
        // Without a centre, the run is placed around the level's spawn.
        BlockPos at = center != null ? center : Mc.spawn(level);
        return result(source, PregenRuns.start(level, IntegerArgumentType.getInteger(context, "size"), shape,
                at.getX(), at.getZ(), true, 0, false));
    }

    private static int resume(CommandSourceStack source, String dimension) {
        ServerLevel level = level(source, dimension);
        if (level == null) return reply(source, false, "Dimension " + dimension + " is not loaded.");
        return result(source, PregenRuns.resume(level));
    }

    /** A square run over the world border: its centre and its size. */
    private static int worldBorder(CommandSourceStack source, String dimension) {
        ServerLevel level = level(source, dimension);
        if (level == null) return reply(source, false, "Dimension " + dimension + " is not loaded.");
        WorldBorder border = level.getWorldBorder();
        // A border's size is a double, so it is capped at Integer.MAX_VALUE before the cast. The
        // centre is floored, so a centre of -0.5 becomes -1.
        return result(source, PregenRuns.start(level, (int) Math.min(Integer.MAX_VALUE, border.getSize()),
                ChunkBatchPlan.Shape.SQUARE, (int) Math.floor(border.getCenterX()), (int) Math.floor(border.getCenterZ()),
                true, 0, false));
    }

    private static int set(CommandSourceStack source, Parts.Part part, boolean on) {
        // The part's own outcome decides both success and the message.
        Parts.Outcome outcome = Parts.set(part, on);
        return reply(source, outcome.done(), outcome.message());
    }

    private static ServerLevel level(CommandSourceStack source, String dimension) {
        // No dimension means the source's level; PregenRuns.level can return null, which the
        // callers report as not loaded.
        return dimension == null ? source.getLevel() : PregenRuns.level(source.getServer(), dimension);
    }

    private static int result(CommandSourceStack source, PregenRuns.Result result) {
        return reply(source, result.started(), result.message());
    }

    /** The parts' switches and the last run's state; before any run since the start, that of the level's record. */
    private static String state(ServerLevel level) {
        // The last run started stays current after it ends, so its final state is shown; before
        // any run, the level's record is shown instead.
        DynamicBatchPreGen task = PregenRuns.current();
        if (task == null) return Parts.describe() + recorded(level);
        // The status is picked in order: running, then completed, then failed, otherwise stopped.
        return Parts.describe() + String.format(Locale.ROOT, " Pregen of %s: %s, %.1f%% (%d of %d chunks, %d kept), %.1f chunks/s, %s.",
                task.getWorldName(), task.isRunning() ? "running" : task.isCompleted() ? "completed"
                        : task.hasFailed() ? "failed" : "stopped",
                task.getProgressPercent(), task.getCompletedChunksCount(), task.getTotalWorldChunks(),
                task.getKeptChunksCount(), task.getChunksPerSecond(), task.getCurrentStageName());
    }

    /** The level's recorded last run and its done chunks; nothing when it records no run. */
    private static String recorded(ServerLevel level) {
        PreGenSaveFile record;
        try {
            // The record is read from disk on every bare /pregen that has no current run.
            record = PreGenSaveFile.load(level);
        } catch (IOException failure) {
            return " Could not read " + PreGenSaveFile.fileFor(level) + ": " + failure.getMessage();
        }
        // A record with no last run adds nothing after the switches.
        if (!record.hasLastRun()) return "";
        return String.format(Locale.ROOT, " Last pregen of %s: a %s of %d blocks around [%d, %d], %s, %d chunks done.",
                Mc.id(level.dimension()), record.lastShape().name().toLowerCase(Locale.ROOT), record.lastSizeBlocks(),
                record.lastCenterX(), record.lastCenterZ(), record.lastCompleted() ? "completed" : "stopped",
                record.doneChunks());
    }

    private static int reply(CommandSourceStack source, boolean success, String message) {
        if (success) {
            // Success is also broadcast to other admins and returns 1; failure goes only to the
            // source and returns 0.
            source.sendSuccess(() -> Component.literal(message), true);
            return 1;
        }
        source.sendFailure(Component.literal(message));
        return 0;
    }
}
