// Stand-in for the Adyen pay SDK's NoPublicKeyExeption (billing; the name is spelt as the SDK's).
package adyen.com.adyenpaysdk.exceptions;

public class NoPublicKeyExeption extends Exception {

    public NoPublicKeyExeption() {
        super("No public key: fetchPublicKey has not succeeded");
    }
}
