/**
 * Runs the commands of one lockstep turn for one side.
 */
public final class Commands {

    private Commands() {
    }

    static void execute(Object renderer, int side, String cmds) {
    }
}
