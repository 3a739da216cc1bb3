/**
 * Runs the commands of one lockstep turn for one side.
 */
public final class Commands {

    private Commands() {
    }

    /**
     * A side's turn string is "-" (nothing) or its commands joined by '-'; each "D" command is a
     * capture of that side's changes (CmdCapture), applied to the game under its ownership checks.
     */
    static void execute(Object game, int side, String cmds) {
        for (int i = 0, end; i < cmds.length(); i = end + 1) {
            end = cmds.indexOf('-', i);
            if (end < 0) {
                end = cmds.length();
            }
            if (cmds.charAt(i) == 'D') {
                CmdCapture.apply((GameCanvas) game, side, cmds.substring(i, end));
            }
        }
    }
}
