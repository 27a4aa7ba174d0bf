package talvodor.Communication;

import dalmetix.CopyBuffer;

import talvodor.Common.ByteArrayList;

import java.io.ByteArrayOutputStream;

/**
 * Writes a command as its encoded name and the raw parameter values, without type codes or names.
 * A CopyBuffer parameter is not copied: it becomes the list's linked buffer, sent after the bytes and then freed.
 */
public final class QuickCommandSerializer {

    private final BinaryDataFormatter __Formatter;

    public QuickCommandSerializer(BinaryDataFormatter formatter) {
        if (formatter == null)
            throw new IllegalArgumentException("formatter");

        __Formatter = formatter;
    }

    public final BinaryDataFormatter Formatter() {
        return __Formatter;
    }

    public ByteArrayList Serialize(CommandPacket command) {
        if (command == null)
            throw new IllegalArgumentException("command");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryDataFormatter.WriteString(out, Crypter.Encode(command.CommandName()));
        CopyBuffer linkedBuffer = null;
        for (Object parameter : command.Parameters()) {
            if (parameter instanceof CopyBuffer)
                linkedBuffer = (CopyBuffer) parameter;
            else if (parameter != null)
                BinaryDataFormatter.WritePayload(out, parameter);
        }

        ByteArrayList result = new ByteArrayList(out.size(), false);
        result.Add(out.toByteArray(), 0, out.size());
        result.SetLinkedBuffer(linkedBuffer);
        return result;
    }
}
