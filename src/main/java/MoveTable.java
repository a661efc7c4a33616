/** How the player moves and where the camera keeps the player, by facing (0 left, 1 right). */
public interface MoveTable {

    /** Walk step in pixels a frame, three unused, then where the player stands on the 240x320 screen (x, y). */
    int[][] MOVE_PARAMS = {
        {-4, 0, 0, 0, 150, 240},
        {4, 0, 0, 0, 50, 240}
    };

    /** The foot that probes the tiles ahead, from the player's left edge (the player is 41 px wide). */
    int[][] FOOT_OFFSETS = {
        {8},
        {32}
    };
}
