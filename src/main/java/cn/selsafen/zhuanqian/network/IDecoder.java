/*
 * Turns the bytes collected in a ByteArrayOutputStream into a String.
 */
package cn.selsafen.zhuanqian.network;

import java.io.ByteArrayOutputStream;

public interface IDecoder {
    public String decode(ByteArrayOutputStream ms);
}
