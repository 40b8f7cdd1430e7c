package com.starmicronics.stario;

// Stand-in for StarIO 2.9.0's com.starmicronics.stario.StarPrinterStatus (see StarIOPort): only the
// fields the app reads.
public class StarPrinterStatus {

    public boolean offline;

    public boolean receiptPaperEmpty;

    public boolean coverOpen;

    // Cash drawer sensor; true is a closed drawer for the app, which reads it as active-high.
    public boolean compulsionSwitch;
}
