package com.starmicronics.stario;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// Stand-in for StarIO 2.9.0's com.starmicronics.stario.StarIOPort: the real port talks to a network
// printer and its search broadcasts on the local network, which must not happen here. This one has a
// single virtual printer on this machine, set by system properties:
//   stario.printer.address  its address (default 127.0.0.1); its port name is "TCP:" + address
//   stario.printer.offline  "true" makes it report offline, so the check-block methods throw
//   stario.printer.output   file that every byte written to the port is appended to
//                           (default java.io.tmpdir + "/stario-printer.bin")
// Only the members the app calls.
public class StarIOPort {

    public static final String MAC_ADDRESS = "00:11:62:00:00:01";

    public static final String MODEL_NAME = "TSP143 (STR_T-001)";

    private final String mPortName;

    private StarIOPort(String portName) {
        mPortName = portName;
    }

    private static String printerPortName() {
        return "TCP:" + System.getProperty("stario.printer.address", "127.0.0.1");
    }

    private static boolean printerOffline() {
        return Boolean.getBoolean("stario.printer.offline");
    }

    private static String printerOutput() {
        return System.getProperty("stario.printer.output",
                System.getProperty("java.io.tmpdir") + "/stario-printer.bin");
    }

    /**
     * Finds the virtual printer for a "TCP:" search; any other target finds nothing.
     */
    public static synchronized ArrayList<PortInfo> searchPrinter(String target) throws StarIOPortException {
        ArrayList<PortInfo> ports = new ArrayList<PortInfo>();
        if (target.toUpperCase().startsWith("TCP:")) {
            ports.add(new PortInfo(printerPortName(), MAC_ADDRESS, MODEL_NAME));
        }
        return ports;
    }

    /**
     * Opens the virtual printer; a port name that is not the printer's fails as an unreachable
     * printer does.
     */
    public static synchronized StarIOPort getPort(String portName, String portSettings, int timeout, Context context) throws StarIOPortException {
        if (portName == null || !portName.equalsIgnoreCase(printerPortName())) {
            throw new StarIOPortException("Failed to open port " + portName);
        }
        return new StarIOPort(portName);
    }

    /**
     * Empty, unlike StarIO's, which closes the connection; a released port here still writes.
     */
    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
    }

    /**
     * Only offline and compulsionSwitch are set, the latter always true; StarIO reads every flag
     * from the printer.
     */
    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        StarPrinterStatus status = new StarPrinterStatus();
        status.offline = printerOffline();
        status.compulsionSwitch = true;
        return status;
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return checkedStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return checkedStatus();
    }

    private StarPrinterStatus checkedStatus() throws StarIOPortException {
        StarPrinterStatus status = retreiveStatus();
        if (status.offline) {
            throw new StarIOPortException("Printer " + mPortName + " is offline");
        }
        return status;
    }

    /**
     * Appends the bytes to the printer's output file.
     */
    public void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException {
        synchronized (StarIOPort.class) {
            try (FileOutputStream out = new FileOutputStream(printerOutput(), true)) {
                out.write(writeBuffer, offset, size);
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            }
        }
    }
}
