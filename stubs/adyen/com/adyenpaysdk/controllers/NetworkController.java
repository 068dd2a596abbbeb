// Stand-in for the Adyen pay SDK's NetworkController (billing): the SDK's Application class.
// Nothing here goes over the network.
package adyen.com.adyenpaysdk.controllers;

import android.app.Application;

public class NetworkController extends Application {
}
