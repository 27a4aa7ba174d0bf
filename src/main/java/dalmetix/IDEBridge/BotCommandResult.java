/*
 * Outcomes of a BOT command: success, error, timeout or abort.
 */
package dalmetix.IDEBridge;

public enum BotCommandResult {
    bcOk,
    bcError,
    bcTimeout,
    bcAborted
}
