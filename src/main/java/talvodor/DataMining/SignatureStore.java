/*
 * Parses signature rows into Signature objects and arranges their tests into a binary decision
 * tree of ParseNodes, where each node tests one action and branches on success or failure. The
 * list, dictionary and tree root stay null until Build runs.
 */
package talvodor.DataMining;

import java.util.ArrayList;
import java.util.HashMap;

class SignatureStore {

    void Build(String textWithSignatues) {

        if (textWithSignatues == null)
            throw new IllegalArgumentException("textWithSignatues");

        this.__Signatures = new ArrayList<Signature>();
        this.__SignatureDictionary = new HashMap<Integer, Signature>();

        String[] rows = textWithSignatues.split("\n");
        for (String row : rows) {
            Signature s = new Signature();
            if (s.InitFromString(row)) {
                // Rows that fail to parse, and signatures shorter than 4 bytes, are kept out of
                // the list, the dictionary and the tree.
                if (s.BytesCount() < 4)//SMALL SIGNATURE
                    continue;

                this.__Signatures.add(s);

                this.__SignatureDictionary.put(s.SignatureId(), s);
            }
        }

        __ParseTreeRoot = SignatureStore.BuildMatchTree(this.__Signatures, 0);
    }


    private static ParseNode BuildMatchTree(ArrayList<Signature> signatures, int position) {
        ParseNode parseNode = new ParseNode();
        if (signatures.isEmpty()) {
            parseNode.Action = CompareActionResult.FinishedNotFound;
        } else
        {
            // The first signature in the list drives this node: the node tests that signature's
            // first action at or after position.
            Signature signature = signatures.get(0);
            ArrayList<CompareAction> actualActions = new ArrayList<CompareAction>();
            for (int i = 0; i < signature.Actions().size(); i++) {
                CompareAction action = signature.Actions().get(i);
                if (action.Position() >= position)
                    actualActions.add(action);
            }
            // When this signature has no actions left, it is reported as the hit even if other
            // signatures remain in the list.
            if (actualActions.isEmpty()) {
                parseNode.Action = CompareActionResult.FinishedFound;
                parseNode.FoundSignatureId = signature.SignatureId();
            } else//signatures have another compare options
            {
                parseNode.Action = CompareActionResult.Continue;
                //select first in order
                CompareAction action = actualActions.get(0);
                // The failure branch keeps the signatures without an equal action and stays at the
                // same position, which always drops the first signature. The success branch keeps
                // the signatures that have the action and resumes after the tested bytes. For
                // example, with 4F 67 67 53 and 4F 67 00 00, both pass the tests at 0 and 1; the
                // test for 67 at 2 sends the second signature to the failure branch, which tests
                // 00 at 2 next.
                parseNode.CompareAction = action;
                //signatures with no action
                parseNode.OnFail = BuildMatchTree(FilterList(false, action, signatures), position);
                //signatures that contains action
                parseNode.OnSuccess = BuildMatchTree(FilterList(true, action, signatures), action.Position() + action.Size());
            }
        }
        return parseNode;
    }

    private static ArrayList<Signature> FilterList(boolean includeFound, CompareAction action, ArrayList<Signature> signatures) {
        ArrayList<Signature> filteredSignatures = new ArrayList<Signature>();
        for (int i = 0; i < signatures.size(); i++) {
            boolean found = false;
            Signature sig = signatures.get(i);
            for (int k = 0; k < sig.Actions().size(); k++) {
                // equals requires the same position, size and bytes, so an equal byte at another
                // offset does not count.
                if (sig.Actions().get(k).equals(action)) {
                    found = true;
                    break;
                }
            }
            if (found == includeFound) {
                filteredSignatures.add(sig);
            }
        }
        return filteredSignatures;
    }

    public ArrayList<Signature> Signatures() { return __Signatures; }

    ParseNode ParseTree() { return __ParseTreeRoot; }

    Signature SignatureById(int id) {  return __SignatureDictionary.get(id); }

    public SignatureStore() { }

    private ArrayList<Signature> __Signatures;
    private ParseNode __ParseTreeRoot;
    private HashMap<Integer, Signature> __SignatureDictionary;
}
