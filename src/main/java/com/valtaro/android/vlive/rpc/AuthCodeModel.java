package com.valtaro.android.vlive.rpc;

/**
 * Answer of the invitation code check, filled by fastjson: code 200 means the request was served,
 * and data.code_status 1 means the code is accepted.
 */
public class AuthCodeModel {
    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int code_status;
        private String show_message;

        public int getCode_status() {
            return code_status;
        }

        public void setCode_status(int code_status) {
            this.code_status = code_status;
        }

        public String getShow_message() {
            return show_message;
        }

        public void setShow_message(String show_message) {
            this.show_message = show_message;
        }
    }
}
