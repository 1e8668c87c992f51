package apihelper;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the outside API helper: hands on to PackageManager.getPackageInfo. It declares no
 * NameNotFoundException but lets it through, so its callers catch it.
 */
public class PackageCalls {

    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags) {
        try {
            return packageManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw PackageCalls.<RuntimeException>passOn(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T passOn(Throwable e) throws T {
        throw (T) e;
    }
}
