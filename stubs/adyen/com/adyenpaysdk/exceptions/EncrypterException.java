// Stand-in for the Adyen pay SDK's EncrypterException (billing).
package adyen.com.adyenpaysdk.exceptions;

public class EncrypterException extends Exception {

    public EncrypterException(Throwable cause) {
        super(cause);
    }
}
