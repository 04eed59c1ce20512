package com.norvatix.bootloader.gui;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class GUIAction {

    /**
     * GUI Helper for ComboBox
     * @return an ObservableList of String of all available CommPorts
     */
    public static ObservableList<String> getCommPortList() {
        // Only serial ports are listed; other port types are skipped by the switch.
        ObservableList<String> commPortList = FXCollections.observableArrayList();
        Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();

        while (ports.hasMoreElements()) {
            CommPortIdentifier commPort = (CommPortIdentifier) ports.nextElement();
            switch (commPort.getPortType()) {
                case CommPortIdentifier.PORT_SERIAL:
                    String portName = commPort.getName();
                    commPortList.add(portName);
                    break;
            }
        }

        return commPortList;
    }

    /**
     * Create 'images' directory to save .bin files
     * @return true if the directory did not exist and its creation was attempted, false otherwise
     */
    public static boolean createImagesDirectory() {
        boolean result = false;
        // Resolved against the working directory, not the jar location.
        File dir = new File(System.getProperty("user.dir") + "/images");
        if (!dir.exists()) {
            try {
                // The mkdir result is ignored, so true means only that creation was tried.
                dir.mkdir();
                result = true;
            } catch (SecurityException ex) {
                GUILog.err("Create directory: " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Create 'temp' directory
     * @return true if the directory did not exist and its creation was attempted, false otherwise
     */
    public static boolean createTemporalDirectory() {
        boolean result = false;
        // Same rule as the images directory: true even when mkdir fails.
        File dir = new File(System.getProperty("user.dir") + "/temp");
        if (!dir.exists()) {
            try {
                dir.mkdir();
                result = true;
            } catch (SecurityException ex) {
                GUILog.err("Create directory: " + ex.getMessage());
            }
        }

        return result;
    }

    public static byte[] readBinaryFile(File file, int offset, int length) throws IOException {
        // Loads the whole file; files over 2 GB overflow the int cast.
        byte[] data = new byte[(int) file.length()];

        FileInputStream fis = new FileInputStream(file);
        // A single read call is relied on to fill the array.
        fis.read(data);
        fis.close();

        // Past end of file throws; in range but beyond what was read, the bytes come back as zero.
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
