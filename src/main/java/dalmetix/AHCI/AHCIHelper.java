/*
 * Pulses a controller register through native code to perform a hard reset. Class loading adds the
 * working directory as a library directory and loads the native library, and only logs an
 * IOException. HardReset reads the base address from lspci for PCI slot 1f.2 on every call, then
 * writes 1, sleeps, and writes 0.
 */
package dalmetix.AHCI;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.io.File;
import java.io.IOException;

public class AHCIHelper {

	
	private static final String C_LIBRARY_NAME = "AHCI";
	static{
		String currDir = (new File(".")).getAbsolutePath();
		try {
			Helper.AddLibraryDirectory(currDir);
			System.loadLibrary(C_LIBRARY_NAME);
		} catch (IOException e) {
			TalvodorLogger.WriteError("AHCIHelper static code: " + e.toString());
		}
	}
	
	private native long ReadRegister(long baseAddress, long offset);
	private native long WriteRegister(long baseAddress, long offset, long value);
	
	// parses the controller's memory base address from the lspci output
	private long GetBaseAddress() {
		String lspciResult = Helper.RunShellCommand("lspci -s 1f.2 -v");
		int memStartIndex = lspciResult.indexOf("Memory at");
		if (memStartIndex < 0) {
			throw new UnsupportedOperationException("AHCIHelper.GetBaseAddress(): no memory address in the lspci output");
		}
		memStartIndex += "Memory at".length()+1;
		// Takes the eight characters after the space. For example, "Memory at f7e2a000 (32-bit"
		// gives 0xf7e2a000 = 4158824448; anything that is not eight hex digits makes parseLong
		// throw.
		String resultString = lspciResult.substring(memStartIndex, memStartIndex + 8);
		return Long.parseLong(resultString, 16);
	}
	public void HardReset(boolean isTarget) {
		long baseAddress = GetBaseAddress();
		long registerOffset = isTarget ? 300 : 428;
		WriteRegister(baseAddress, registerOffset, 1);
		Helper.ThreadSleep(1); // COMRESET is held at least 1 ms
		WriteRegister(baseAddress, registerOffset, 0);
	}
}
