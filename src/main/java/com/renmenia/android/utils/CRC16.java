/*
 * Computes a 16-bit CRC with the CCITT polynomial 0x1021 and an initial value of zero, taking one
 * byte per update call and exposing the result whole or as low and high bytes.
 */
package com.renmenia.android.utils;

public class CRC16 {
    public int value;

    public CRC16() {

        value = 0;

    }

    public void update(byte aByte) {
        //使value的bit8--bit15位与参数aByte进行异或
        value ^= (aByte << 8);
        for(int i=0;i<8;i++){

            if((value & 0x8000)!= 0){

                // value << 1 再抑或 0x1021
                value = (value<<1)^0x1021 ;

            }

            else{

                // value左移了1位
                value <<= 1;

            }

        }
        // Drops bits shifted above bit 15 so value stays within 0 to 0xFFFF.
        value&=0xFFFF;

    }

    public void reset() {

        value = 0;
    }

    public int getValue() {
        return value;
    }

    public byte getByte1() {
        // 取出value的低8位
        return (byte) (value & 0xFF);
    }

    public byte getByte2() {
        // 取出value的高8位
        return (byte) (value >> 8);
    }
}
