package com.quanotra.btproxy.protocol;

import java.util.UUID;

public class ProtocolDefinitions
{
    // Bluetooth UUID to use
    public static final UUID BLUETOOTH_UUID = UUID.fromString("ecc5eab1-3e32-40a6-a4d9-95f604739cc5");

    // Packet size limit.
    public static final int PACKET_SIZE_MAX = 8192;
    /**
     * Three less than PACKET_SIZE_MAX; keep both in step.
     */
    public static final int DATA_SIZE_MAX = 8189;

    // Opcodes
    // |||||||||||||OPCODE_DISCONNECTED: channel is disconnected
    public static final int OPCODE_DISCONNECTED = 0;
    // |||||||||||||OPCODE_FROM_CLIENT_SERVER_INFO : server returns the server information to the client.
    public static final int OPCODE_FROM_CLIENT_SERVER_INFO = 1;
    // |||||||||||||OPCODE_FROM_CLIENT_CLIENT_INFO : client sends the client information to the server.
    public static final int OPCODE_FROM_CLIENT_CLIENT_INFO = 2;
    // |||||||||||||OPCODE_FROM_CLIENT_CONNECT_SOCKS : client requests to open a SOCKS connect to the server.
    public static final int OPCODE_FROM_CLIENT_CONNECT_SOCKS = 3;
    // |||||||||||||OPCODE_CONNECT_DATAGRAM : client requests to open a data gram connection to the server.
    public static final int OPCODE_CONNECT_DATAGRAM = 4;

    // Datagram request name register
    public static final int DATAGRAM_REQUEST_TYPE_REGISTER = 0;
    public static final String DATAGRAM_REQUEST_NAME_REGISTER = "com.quanotra.SmartGPS.RegisterMessageType";

    // Datagram header flags, also used to calculate the header.
    protected static final int HEADER_CHANNEL_SHIFT = 0;
    protected static final int HEADER_CHANNEL_BITS = 10;
    /**
     * 1023 (0x3FF) covers channels of both directions.
     */
    protected static final int HEADER_CHANNEL_MASK = (1 << HEADER_CHANNEL_BITS) - 1;
    protected static final int HEADER_TYPE_SHIFT = HEADER_CHANNEL_SHIFT + HEADER_CHANNEL_BITS;
    protected static final int HEADER_TYPE_BITS = 1;
    protected static final int HEADER_TYPE_MASK = ((1 << HEADER_TYPE_BITS) - 1) << HEADER_TYPE_SHIFT;
    protected static final int HEADER_OPCODE_SHIFT = HEADER_TYPE_SHIFT + HEADER_TYPE_BITS;
    protected static final int HEADER_OPCODE_BITS = 5;
    /**
     * Bits 11-15 (0xF800) allow opcodes 0-31; with channel and type bits the header fills 16 bits.
     */
    protected static final int HEADER_OPCODE_MASK = ((1 << HEADER_OPCODE_BITS) - 1) << HEADER_OPCODE_SHIFT;

    // Side port number.
    public static final int SPLIT_SIDE_PORT = 1080;

    // Number of ports defined for each side.
    public static final int NUMBER_OF_PORTS = 3;

    // Channel offsets.
    public static final int CHANNEL_OFFSET_FROM_CLIENT = 0;
    /**
     * Must equal CHANNEL_COUNT_FROM_CLIENT so the two ranges don't overlap and
     * getChannelDirection's shift stays valid.
     */
    public static final int CHANNEL_OFFSET_FROM_SERVER = 512;

    // Channel limits for each direction.
    public static final int CHANNEL_COUNT_FROM_CLIENT = 512;
    public static final int CHANNEL_COUNT_FROM_SERVER = 512;

    /**
     * Constant order matters, since getChannelDirection indexes values() by position.
     */
    public enum ChannelDirection
    {
        // |||||||||||||CHANNEL_DIRECTION_FROM_CLIENT: channel is initiated from client side.
        CHANNEL_DIRECTION_FROM_CLIENT,
        // |||||||||||||CHANNEL_DIRECTION_FROM_SERVER: channel is initiated from server side.
        CHANNEL_DIRECTION_FROM_SERVER,
    }

    // Find the channel direction.
    public static ChannelDirection getChannelDirection(int channel)
    {
        // Shifting by 9 gives 0 for channels 0-511 and 1 for 512-1023 (600 >> 9 = 1, from server),
        // relying on the 512 offset. Values outside 0-1023 throw ArrayIndexOutOfBoundsException.
        return ChannelDirection.values()[channel >> 9];
    }
}
