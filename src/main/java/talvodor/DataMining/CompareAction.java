/*
 * Describes one test of a signature: bytes expected at a fixed position, 1, 2, 4 or 8 long,
 * decoded once in the constructor so Match can read the same width from a ByteBuffer and compare
 * it in one step. Signature builds these, and SignatureStore uses equals to group signatures that
 * share a test.
 */
package talvodor.DataMining;

import talvodor.Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;

public class CompareAction {

    public CompareAction(int pos, int size, byte[] data)
    {
        __Data = data;
        __Position = pos;
        __Size = size;
        if (size ==1)
            {__ByteData = data[0];}

        // The formatter is a single static instance shared by every CompareAction, and it is
        // reinitialized here before any multi-byte value is taken from data.
        __Formatter.Reinitialize();
        if (size == 2)
            {__WordData  =__Formatter.TakeShortBytes(data);}
        if (size == 4)
            {__DWordData =__Formatter.TakeIntegerBytes(data);}
        if (size == 8)
            {__QWordData = __Formatter.TakeLongBytes(data);}
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof CompareAction))return false;
        CompareAction anotherAction = (CompareAction) obj;
        if(__Position != anotherAction.__Position)return false;
        if (__Size != anotherAction.__Size)return false;
        // Position and size are checked first, then the bytes are compared one by one over the
        // other action's data length.
        for(int i=0;i<anotherAction.__Data.length;i++)
        {
           if(this.__Data[i]!=anotherAction.__Data[i])return false;
        }
        return true;
    }


    public boolean Match(ByteBuffer byteBuffer)
    {
        if(__Size == 1){return byteBuffer.get(__Position)==__ByteData;}
        if(__Size == 2){return byteBuffer.getShort(__Position)==__WordData;}
        if(__Size == 4){return byteBuffer.getInt(__Position)==__DWordData;}
        if(__Size == 8){return byteBuffer.getLong(__Position)==__QWordData;}
        // Any size other than 1, 2, 4 or 8 never matches.
        return false;
    }

    public int Position() { return __Position; }

    public int Size() { return __Size; }

    public byte[] Data() { return __Data; }

    public byte ByteData() { return __ByteData; }


    Byte GetValue(ByteBuffer byteBuffer, int bufferOffset)
    {
        return byteBuffer.get(bufferOffset + this.__Position);
    }
    boolean Match(Byte value)
    {
        return value.byteValue() == __ByteData;
    }

    private int __Position;
    private int __Size; //bytes count
    private byte[] __Data;
    private byte __ByteData;
    private int __WordData;
    private int __DWordData;
    private long __QWordData;
    private static BinaryDataFormatter __Formatter = new BinaryDataFormatter();
}
