package dalmetix.IDEBridge;

/**
 * Outcome of one bulk-only-transport command with the data residue its CSW reported.
 */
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
