/*
 * Server-reported error carrying the code and message given by the caller.
 */
package ink.itwo.net.exception;

/**
 * 服务器返回的异常
 *
 */
public class ServiceException extends BaseException {
    public ServiceException(int retCode, String message) {
        super(retCode, message);
    }
}
