package talvodor.DataMining;

/**
 * Binary tree for signature analyzing
 * <p>
 *     Scheme of action
 * <p>
 * CompareAction<br>
 *     |<br>
 *     | - Data[A,B,C]<br>
 *     | - Position P<br>
 *     | - Size = 3<br>
 *     |<br>
 *     |<br>
 *     OnFail <-- MsgBuffer as {.., A,B,Z...} || MsgBuffer[pos]!=A<br>
 *     OnSuccess <--- as {.., A,B,C,..} success <br>
 * <p>
 *
 * <p>Desision maker
 *
 *
 */
public class ParseNode {
    /**
     * Continue nodes use CompareAction, OnSuccess and OnFail. FinishedFound nodes use only
     * FoundSignatureId.
     */
    public CompareActionResult Action;
    public CompareAction CompareAction;
    public ParseNode OnSuccess;
    public ParseNode OnFail;
    public int FoundSignatureId;
}
