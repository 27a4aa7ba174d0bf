/*
 * Shared test helpers: one lazily built DrivesMediator per JVM, the folder holding the disk images
 * and bad-sector lists, and access to NAME.img in 512-byte sectors and to NAME.bad. IO failures
 * are rethrown as UncheckedIOException, so callers need no throws clause.
 */
package dalmetix;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

/// Test fixture over the stand-in hardware (stubs/standin): the one DrivesMediator of this JVM and the stand-in
/// folder's files (images "source", "target", "bridge"; bad sector lists).
public final class Standin
{
    /**
     * Built on the first Mediator call and kept for the rest of the JVM.
     */
    private static DrivesMediator __Mediator;

    private Standin()
    {
    }

    /**
     * synchronized so that two tests on separate threads cannot each build a mediator.
     */
    public static synchronized DrivesMediator Mediator()
    {
        if (__Mediator == null)
            __Mediator = new DrivesMediator();
        return __Mediator;
    }

    public static Path Dir()
    {
        // STANDIN_DIR wins when it is set; otherwise the path is target/standin resolved against
        // the working directory.
        String dir = System.getenv("STANDIN_DIR");
        return dir != null ? Paths.get(dir) : Paths.get("target", "standin").toAbsolutePath();
    }

    public static byte[] ReadImage(String name, long LBA, int LBCount)
    {
        // LBCount 8 gives 4096 bytes; readFully throws EOFException, rethrown unchecked, if the
        // image ends first.
        byte[] data = new byte[LBCount * 512];
        try (RandomAccessFile image = new RandomAccessFile(Dir().resolve(name + ".img").toFile(), "r"))
        {
            // The offset is computed in long; e.g. LBA 1000 starts at byte 512000.
            image.seek(LBA * 512);
            image.readFully(data);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        return data;
    }

    public static void WriteImage(String name, long LBA, byte[] data)
    {
        // Mode rw creates the file if it is missing and grows it when data runs past the end.
        try (RandomAccessFile image = new RandomAccessFile(Dir().resolve(name + ".img").toFile(), "rw"))
        {
            image.seek(LBA * 512);
            image.write(data);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    public static void SetBadSectors(String name, long... LBAs)
    {
        // One LBA per line with a trailing newline; e.g. 2003 gives 2003 and a newline.
        String text = Arrays.stream(LBAs).mapToObj(Long::toString).collect(Collectors.joining("\n", "", "\n"));
        try
        {
            // With no LBAs the joiner would still yield a lone newline, so an empty file is
            // written instead, clearing any earlier list.
            Files.writeString(Dir().resolve(name + ".bad"), LBAs.length == 0 ? "" : text);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }
}
