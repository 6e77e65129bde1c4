// Stand-in for the TOP lock library's PacketState.
package com.galtavia.blelocker.library.packet;

public enum PacketState { IDLE, SYNC }
