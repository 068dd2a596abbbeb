// Stand-in for the Adyen pay SDK's Currency (billing).
package adyen.com.adyenpaysdk.util;

public enum Currency {
    EUR
}
