// Stand-in for the printer vendor's USB printer class: MainActivity only declares it.
package OnePlusOneAndroidSDK.Printer;

public class UsbAdmin {
}
