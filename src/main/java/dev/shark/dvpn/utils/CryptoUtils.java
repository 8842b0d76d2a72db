package dev.shark.dvpn.utils;

import android.util.Base64;

import dev.dev7.appgd.CryptoUtilsV2;

import java.nio.charset.StandardCharsets;

public class CryptoUtils extends CryptoUtilsV2 {

    /**
     * The UTF-8 text of a Base64 string, such as a server's tunnel config.
     */
    public static String Base64Decode(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
