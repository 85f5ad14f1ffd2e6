/*
 * Five speed test status values, with no fields or methods.
 */
package ru.selnetec.speedtest;

public enum ESpeedTestStatus {
    MAIN, PING, DWLTEST, UPLTEST, RES
}
