/*
 * Marks a parse-tree node as a final miss, a final hit or a further compare.
 */
package talvodor.DataMining;

public enum CompareActionResult {
    FinishedNotFound,
    FinishedFound,
    Continue}
