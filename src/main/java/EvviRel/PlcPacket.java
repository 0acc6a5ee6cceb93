/*
 * Plain holder for one packet: sequence number, error code and payload bytes.
 */
package EvviRel;

final class PlcPacket {
    int sequence;
    int errorCode;
    byte[] payload;
}
