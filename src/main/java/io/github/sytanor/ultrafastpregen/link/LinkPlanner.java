package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.link.api.LinkMachine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The split: the roster, most threads first, is halved again and again; each cut runs across the
 * longer span of the tiles and gives each half a share in proportion to its threads.
 */
final class LinkPlanner {
    private LinkPlanner() {
    }

    /** Tiles to machine names, split across the given roster. */
    static Map<Long, String> share(List<int[]> tiles,
                                   List<LinkMachine> machines) {
        Map<Long, String> plan = new HashMap<>();
        // An empty roster gives an empty plan and no tile is assigned.
        if (machines.isEmpty()) return plan;
        // Ties in threads are ordered by name, so the same roster and tiles always give the same
        // plan.
        split(new ArrayList<>(tiles), machines.stream()
                        .sorted(Comparator
                                .comparingInt(LinkMachine::threads)
                                .reversed()
                                .thenComparing(LinkMachine::name))
                        .toList(),
                plan);
        return plan;
    }

    /**
     * Cuts along the longer axis, with the cut proportional to the weights of the two halves.
     */
    private static void split(List<int[]> tiles,
                              List<LinkMachine> machines,
                              Map<Long, String> plan) {
        if (machines.size() == 1) {
            for (int[] tile : tiles) {
                plan.put(HostJob.key(tile[0], tile[1]), machines.get(0).name());
            }
            return;
        }
        // With an odd count the first half is the smaller one, for example 3 machines split into 1
        // and 2.
        int middle = machines.size() / 2;
        List<LinkMachine> first = machines.subList(0, middle);
        List<LinkMachine> second = machines.subList(middle, machines.size());
        int axis = extent(tiles, 0) >= extent(tiles, 1) ? 0 : 1; // cut across the longer span
        // Sorting on the other axis as well makes the order, and so the cut, deterministic.
        tiles.sort(Comparator.<int[]>comparingInt(tile -> tile[axis])
                .thenComparingInt(tile -> tile[1 - axis]));
        long weightOfFirst = weight(first);
        long weightOfSecond = weight(second);
        // For 10 tiles with weights 8 and 4 the cut is round(10 * 8 / 12) = 7. Clamping to
        // 1..size-1 gives each half at least one tile whenever there are two or more.
        int cut = (int) Math.max(1, Math.min(tiles.size() - 1,
                Math.round((double) tiles.size() * weightOfFirst / (weightOfFirst + weightOfSecond))));
        // With fewer than two tiles there is nothing to cut, so any tile goes to the first half
        // and the second half gets none.
        if (tiles.size() < 2) {
            split(tiles, first, plan);
            return;
        }
        split(new ArrayList<>(tiles.subList(0, cut)), first, plan);
        split(new ArrayList<>(tiles.subList(cut, tiles.size())), second, plan);
    }

    /**
     * The span of the tiles along one axis, from the smallest to the largest coordinate.
     */
    private static int extent(List<int[]> tiles, int axis) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int[] tile : tiles) {
            min = Math.min(min, tile[axis]);
            max = Math.max(max, tile[axis]);
        }
        return max - min;
    }

    /**
     * The total threads a side of the cut owns, each machine counting at least one.
     */
    private static long weight(List<LinkMachine> machines) {
        // Counting each machine as at least one keeps a zero-thread machine in the share and keeps
        // the divisor above zero.
        return machines.stream().mapToLong(machine -> Math.max(1, machine.threads())).sum();
    }

}
