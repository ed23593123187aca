package parser;

/**
 * The dome.set command words, by the command type LiveVideoCanvas sends.
 */
public final class DomeCommand {

    private static final String[] commands = {"AutoFocus", "FocusFar", "FocusNear", "IrisOpen",
        "IrisClose", "ZoomNear", "ZoomFar", "UP", "DOWN", "LEFT", "RIGHT"};

    public static String getDomeCommand(int type) {
        return commands[type];
    }
}
