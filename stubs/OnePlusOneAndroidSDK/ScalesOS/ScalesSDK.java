// Stand-in for the vendor's barcode scale SDK: MainActivity only declares it.
package OnePlusOneAndroidSDK.ScalesOS;

public class ScalesSDK {
}
