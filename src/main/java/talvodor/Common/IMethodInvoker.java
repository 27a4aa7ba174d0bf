/*
 * A callable action with variable arguments; CommonThread calls Run() with none and keeps its
 * return value.
 */
package talvodor.Common;

public interface IMethodInvoker
{
    Object Run(Object... params);
}
