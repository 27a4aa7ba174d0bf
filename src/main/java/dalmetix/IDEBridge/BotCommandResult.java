package dalmetix.IDEBridge;

/**
 * Outcome of one bulk-only-transport command (CBW, data, CSW).
 */
public enum BotCommandResult {
    bcOk,
    bcError,
    bcTimeout,
    bcAborted
}
