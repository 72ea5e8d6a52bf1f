/*
 * Checked exception that carries a numeric return code and a message. Its static helper maps
 * low-level parse and network failures onto ClientException codes.
 */
package ink.itwo.net.exception;

import com.google.gson.JsonParseException;

import ink.itwo.net.util.HttpUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * 异常基类
 *
 */
public class BaseException extends Exception {

    protected int retCode;

    /**
     * Kept alongside the superclass message so toastErrorMSG can pass it straight to
     * HttpUtil.show.
     */
    protected String message;

    public BaseException(int retCode, String message) {
        super(message);
        this.retCode = retCode;
        this.message = message;
    }

    /**
     * 获取错误码
     */
    public int getRetCode() {
        return retCode;
    }

    /**
     * 是否弹出错误消息
     */
    public BaseException toastErrorMSG(boolean show) {
        if (show) {
            HttpUtil.show(message);
        }
        // Returns itself so a caller can show the message and then rethrow or pass on the same
        // exception.
        return this;
    }


    /**
     * 拦截判断错误类型
     */
    public static Throwable handleException(Throwable e) {
        // For example, an UnknownHostException becomes ClientException(1002, its message), and
        // JSON or parse errors get 1001. Any other throwable, including a ServiceException, is
        // returned unchanged.
        Throwable throwable = e;
        //对各个方法的异常进行分类
        if (e instanceof JsonParseException|| e instanceof JSONException|| e instanceof ParseException) {
            //为json解析 异常时，返回客户端异常
            throwable = new ClientException(1001, e.getMessage());
        } else if (e instanceof ConnectException) {
            //为无网时 异常时，返回连接异常
            throwable = new ClientException(1002, e.getMessage());
        }else if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
           //未知主机 和 请求超时 异常时，返回无网络异常
            throwable = new ClientException(1002, e.getMessage());
        }

        return throwable;

    }
}
