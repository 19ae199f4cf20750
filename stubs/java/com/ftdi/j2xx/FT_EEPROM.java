/*
 * Stand-in for FTDI's d2xx library (see D2xxManager): the chip's EEPROM settings.
 */
package com.ftdi.j2xx;

public class FT_EEPROM {
}
