package com.xuan.xuanhttplibrary.okhttp.result;

/**
 * Stand-in for the app's HTTP library, which no registry serves: a server reply of the form
 * {"resultCode":1,"data":{...}}, filled by fastjson.
 */
public class ObjectResult<T> {
    private int resultCode;
    private T data;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
