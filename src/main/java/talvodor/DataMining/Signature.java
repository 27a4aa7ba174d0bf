/*
 * Holds one file signature parsed from a comma-separated text row: hex bytes, extension,
 * description and category. InitFromString fills the fields and then splits the bytes into
 * CompareAction tests, which SignatureStore uses to build its match tree. Until parsing succeeds,
 * BytesCount reports 0. Each instance takes a new id from a static counter when it is constructed,
 * so ids also advance for rows that later fail to parse.
 */
package talvodor.DataMining;

import java.util.ArrayList;

public class Signature
{
    private boolean __Initialized;
    private int __SignatureId;
    private byte[] __Bytes;
    private String __StringBytes;
    private String __FileExtension;
    private String __FileDescription;
    private String __Category;
    private ArrayList<CompareAction> __Actions = new ArrayList<CompareAction>();
    private static int __LastId = 0;

    public Signature()
    {
        __SignatureId = GetID();
    }

    private static int GetID()
    {
        __LastId++;
        return __LastId;
    }

    /**
     * Each of the first 16 bytes, or all bytes if there are fewer, gets its own single-byte test.
     */
    private void InitCompareActions()
    {
        //byte by byte compare
        for(int i=0;i< Math.min(16, __Bytes.length);i++)
        {
            CompareAction ca = new CompareAction( i,1,
                    new byte[]{
                            __Bytes[i]});
            __Actions.add(ca);
        }

        //4 bytes compare
        if(__Bytes.length>16) {
            // i starts at 4, so the 4-byte tests begin at offset 16, right after the single-byte
            // tests, and they stop before the last incomplete group. For 22 bytes that gives one
            // test at 16 covering 16..19, and the remainder loop then adds single tests at 20 and
            // 21.
            for (int i = 4; i < __Bytes.length / 4; i++) {
                CompareAction ca = new CompareAction(i*4, 4,
                        new byte[]{
                                __Bytes[i * 4],
                                __Bytes[i * 4 + 1],
                                __Bytes[i * 4 + 2],
                                __Bytes[i * 4 + 3]});
                __Actions.add(ca);
            }

            if (__Bytes.length % 4 != 0) {//ost compare
                int startPos = (__Bytes.length / 4) * 4;
                for (int i = 0; i < __Bytes.length % 4; i++) {
                    CompareAction ca = new CompareAction(startPos + i, 1,
                            new byte[]{
                                    __Bytes[startPos + i]});
                    __Actions.add(ca);
                }
            }
        }
    }

    public boolean InitFromString(String row)
    {
        String[] values= row.split(",");
        // Field 0 is the description, field 1 the space-separated hex bytes, field 4 the extension
        // and field 5 the category; fields 2 and 3 are not read.
        if (values.length < 6)
            return false;
        for(int i=0;i<values.length;i++)
            values[i]=values[i].trim();

        this.__FileDescription = values[0];
        this.__StringBytes = values[1].trim();
        this.__FileExtension =  values[4];
        this.__Category = values[5];
        // The bytes are split on a single space, so a doubled space yields an empty token; that
        // token fails parsing and the whole row is rejected.
        String[] byteStrings = values[1].split(" ");

        __Bytes = new byte[byteStrings.length];
        for(int i = 0; i< byteStrings.length; i++)
        {
            try {
                // hex bytes 80..FF do not fit Byte.parseByte, so parse wider and narrow
                int value = Integer.parseInt(byteStrings[i], 16);
                // Accepted values run from -128 to 255, and the cast turns values above 127 into
                // negative bytes, so 255 becomes -1.
                if (value < Byte.MIN_VALUE || value > 0xFF)
                    return false;
                __Bytes[i] = (byte) value;
            }catch(NumberFormatException nfe)
            {//if numbers invalid, we cant initialize signature
                return false;
            }
        }

        this.InitCompareActions();
        this.__Initialized=true;
        return true;
    }

    public int BytesCount()
    {
        if(!__Initialized)
            return 0;
        return __Bytes.length;
    }

    @Override
    public String toString()
    {
        return String.format("<%s:%s:%s:%s>",
                __FileExtension,
                __StringBytes,
                __FileDescription,
                __Category);
    }

    public ArrayList<CompareAction> Actions() { return __Actions; }

    public int SignatureId() { return __SignatureId; }

    public String FileExtension() { return __FileExtension; }

    public String FileDescription() { return __FileDescription; }

    public String Category() { return __Category; }


}
