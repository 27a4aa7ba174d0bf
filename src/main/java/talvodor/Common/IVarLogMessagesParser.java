/*
 * A callback that receives one string to parse and returns nothing.
 */
package talvodor.Common;

public interface IVarLogMessagesParser
{
    void Parse(String stringToParse);
}
