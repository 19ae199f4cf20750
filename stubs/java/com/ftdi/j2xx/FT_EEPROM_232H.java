/*
 * Stand-in for FTDI's d2xx library (see D2xxManager): the FT232H's EEPROM settings, the
 * interface mode among them.
 */
package com.ftdi.j2xx;

public class FT_EEPROM_232H extends FT_EEPROM {
    public boolean FIFO;
    public boolean UART = true;
}
