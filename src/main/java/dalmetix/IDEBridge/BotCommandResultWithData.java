/*
 * Immutable pair of a non-null BOT outcome and its data residue; IDEBridgeChannel.ReadSectors
 * treats a nonzero residue as failure and subtracts it from expected bytes.
 */
package dalmetix.IDEBridge;

public final class BotCommandResultWithData {

    private final BotCommandResult __Result;
    private final int __DataResidue;

    public BotCommandResultWithData(BotCommandResult result, int dataResidue) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        __Result = result;
        __DataResidue = dataResidue;
    }

    public BotCommandResult Result() {
        return __Result;
    }

    public int DataResidue() {
        return __DataResidue;
    }
}
