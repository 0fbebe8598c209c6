/*
 * Protocol constants shared with the ECM server: int flags that tag each frame and string
 * operation codes placed in sysHead.opeType.
 */
package com.psbc.teamsun.utils;

/**
 * 与ECM后台通讯使用的常量
 */
public class ConstantUtil {

    /**
     * 请求报文标志位
     */
    public static class RequestMessage {
        /**
         * Frame flags written into each frame's flag field. The values are part of the wire
         * protocol, so they must match what the server expects.
         */
        public static final int UP_MESSAGE = 1;
        public static final int FILE_BYTES = 2;
        public static final int FILE_EOF = 3;
        public static final int FILE_ACCESS = 5;
        public static final int FILE_DOWNLOAD = 6;
        public static final int CONTENT_OPERATE = 10;
        public static final int FILE_DELETE = 12;
        public static final int FILEID_SELECT = 13;
    }

    /**
     * 交易操作码（sysHead.opeType）
     */
    public static class OpeType {
        /**
         * Operation codes sent as sysHead.opeType. subRequest and CutResultImpl set one of these
         * and keep the rest of the head.
         */
        public static final String SELECT_FILE_ID = "T02101";
        public static final String SELECT_PAGE_INDEX = "T02102";
        public static final String PICK_UP = "T03101";
        public static final String DELETE_FILE = "T04101";
        public static final String CUT_RESULT = "T05101";
    }
}
