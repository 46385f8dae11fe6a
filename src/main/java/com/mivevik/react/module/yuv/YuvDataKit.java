package com.mivevik.react.module.yuv;

public class YuvDataKit {

    /**
     * True when the first count bytes all hold one value: the blank (e.g. zero-filled) data a
     * source serves where no frame was written.
     */
    public static boolean isYuvDataError(byte[] data, int count) {
        for (int i = 1; i < count; i++) {
            if (data[i] != data[0]) {
                return false;
            }
        }
        return true;
    }
}
