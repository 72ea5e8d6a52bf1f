/*
 * Exception raised for client-side failures such as parse or connectivity errors.
 */
package ink.itwo.net.exception;

/**
 * 客户端异常
 *
 */
public class ClientException extends BaseException {
    public ClientException(int retCode, String message) {
        super(retCode, message);
    }
}
