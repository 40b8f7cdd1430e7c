package com.starmicronics.stario;

// Stand-in for StarIO 2.9.0's com.starmicronics.stario.PortInfo (see StarIOPort): one printer found
// by StarIOPort.searchPrinter.
public class PortInfo {

    private final String mPortName;

    private final String mMacAddress;

    private final String mModelName;

    PortInfo(String portName, String macAddress, String modelName) {
        mPortName = portName;
        mMacAddress = macAddress;
        mModelName = modelName;
    }

    public String getPortName() {
        return mPortName;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getModelName() {
        return mModelName;
    }
}
