package com.starmicronics.stario;

// Stand-in for StarIO 2.9.0's com.starmicronics.stario.StarIOPortException (see StarIOPort).
public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}
