package com.games.gp.sdks.account;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * The encrypted default ad config is not decoded in this tree, so this always throws.
     */
    public static String readEncrypt(String data, int key) {
        throw new UnsupportedOperationException("the encrypted default ad config is not decoded here");
    }
}
