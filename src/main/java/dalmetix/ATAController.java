/*
 * Abstract base for a named controller that owns a growable list of ATAChannel objects. Subclasses
 * fill the list, callers reach it through Channels(), and toString() shows the name followed by
 * the friendly name in parentheses.
 */
package dalmetix;

import java.util.ArrayList;

public abstract class ATAController
{
    protected final String __Name;
    protected final String __FriendlyName;
    protected final ArrayList<ATAChannel> __Channels;

    protected ATAController(String name, String friendlyName)
    {
        if (name == null)
            throw new IllegalArgumentException("name");
        if (friendlyName == null)
            throw new IllegalArgumentException("friendlyName");

        __Name = name;
        __FriendlyName = friendlyName;
        __Channels = new ArrayList<ATAChannel>();
    }

    public String FriendlyName()
    {
        return __FriendlyName;
    }

    /**
     * Returns the field itself, so changes a caller makes to the list change the controller's
     * channels.
     */
    public ArrayList<ATAChannel> Channels()
    {
        return __Channels;
    }

    // Called when the host connects; nothing to do for this controller.
    public void OnConnectionEstablished()
    {
    }

    @Override
    public String toString()
    {
        return __Name + " (" + __FriendlyName + ")";
    }
}
