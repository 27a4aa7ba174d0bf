package dalmetix.System;

import dalmetix.ATAController;
import dalmetix.HDDChannel;
import dalmetix.HDDController;
import dalmetix.IDEBridge.IDEBridgeChannel;
import dalmetix.IDEBridge.IDEBridgeController;
import dalmetix.IDEBridge.IDEBridgeDisk;

import talvodor.Common.TalvodorLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeMap;

// Finds the disk controllers of the system from Linux's SCSI hosts.
public class DeviceRecognizer
{
    private static final String SCSI_HOST_DIRECTORY = "/sys/class/scsi_host";
    private static final String SCSI_HOST_PREFIX = "host";
    private static final String PROC_NAME_FILE = "proc_name";
    private static final String AHCI_PROC_NAME = "ahci";
    private static final String USB_STORAGE_PROC_NAME = "usb-storage";

    public DeviceRecognizer()
    {
    }

    public DeviceRecognizer(IRecognizer recognizer)
    {
        // The recognizer is only checked for null.
        if (recognizer == null)
            throw new IllegalArgumentException("recognizer");
    }

    /**
     * The array index is the controller index clients address. The bridge, when it answers, is 0
     * and AHCI follows it; with neither, the array is empty.
     */
    public ATAController[] Find()
    {
        ArrayList<ATAController> controllers = new ArrayList<ATAController>();
        // the USB IDE bridge controller, when the bridge answers, goes first
        IDEBridgeController bridgeController = FindIDEBridgeController();
        if (bridgeController != null)
            controllers.add(bridgeController);

        HDDController sataController = FindSATAController();
        if (sataController != null)
            controllers.add(sataController);

        return controllers.toArray(new ATAController[0]);
    }

    // The SCSI host numbers whose driver is procName, in host order.
    private static ArrayList<Integer> FindHosts(String procName)
    {
        // Keyed by host number so that host10 sorts after host9, which string order would not do.
        TreeMap<Integer, String> hosts = new TreeMap<Integer, String>();
        String[] names = new File(SCSI_HOST_DIRECTORY).list();
        // A missing or unreadable directory gives null, which is treated as no hosts.
        for (String name : names == null ? new String[0] : names)
        {
            if (!name.startsWith(SCSI_HOST_PREFIX))
                continue;
            try
            {
                // trim makes a trailing newline in the file irrelevant to the equals below.
                String hostProcName = Files.readString(new File(SCSI_HOST_DIRECTORY + "/" + name, PROC_NAME_FILE).toPath());
                hosts.put(Integer.parseInt(name.substring(SCSI_HOST_PREFIX.length())), hostProcName.trim());
            }
            catch (IOException ex)
            {
                // An unreadable host is logged and skipped, and the others still count.
                TalvodorLogger.WriteWarning("DeviceRecognizer: " + name + ": " + ex.toString());
            }
        }

        ArrayList<Integer> result = new ArrayList<Integer>();
        hosts.forEach((host, hostProcName) -> {
            if (hostProcName.equals(procName))
                result.add(host);
        });
        return result;
    }

    // The AHCI controller: one channel per SCSI host, channel 0 the source port, channel 1 the target port.
    private static HDDController FindSATAController()
    {
        ArrayList<Integer> hosts = FindHosts(AHCI_PROC_NAME);
        if (hosts.isEmpty())
        {
            TalvodorLogger.WriteCritical("DeviceRecognizer: no AHCI SCSI host in " + SCSI_HOST_DIRECTORY);
            return null;
        }

        HDDController controller = new HDDController("AHCI", "SATA Controller (AHCI)");
        // The channel number is the position in host order, so the lowest AHCI host is the source
        // (0) and the next is the target (1).
        for (int host : hosts)
            controller.Channels().add(new HDDChannel(host, controller.Channels().size()));

        TalvodorLogger.WriteInfo("DeviceRecognizer: " + controller + " on SCSI hosts " + hosts);
        return controller;
    }

    // The USB IDE bridge, when it answers: one channel (its OS device id the bridge's usb-storage SCSI host, -1 when
    // Linux shows none), with the disk behind the bridge (master or slave) as its first device.
    private static IDEBridgeController FindIDEBridgeController()
    {
        ArrayList<Integer> hosts = FindHosts(USB_STORAGE_PROC_NAME);
        // Only the first usb-storage host is used.
        IDEBridgeChannel channel = new IDEBridgeChannel(hosts.isEmpty() ? -1 : hosts.get(0));
        // If the bridge's native initialization fails, no bridge controller is returned.
        if (!channel.MSCBOTDevice().IsInitialized())
            return null;

        IDEBridgeController controller = new IDEBridgeController();
        controller.Channels().add(channel);
        try
        {
            IDEBridgeDisk disk = controller.FindSourceDisk();
            if (disk != null)
            {
                channel.Devices()[0] = disk;
                TalvodorLogger.WriteInfo("DeviceRecognizer: IDE bridge disk " + disk.ToModelString());
            }
        }
        catch (IOException ex)
        {
            // A failed disk search is only logged; the controller is still returned with its
            // device slot left empty.
            TalvodorLogger.WriteError(ex);
        }
        return controller;
    }
}
