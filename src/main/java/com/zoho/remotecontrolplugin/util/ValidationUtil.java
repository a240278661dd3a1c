/*
 * Decides whether the apps that share an Android uid were signed by an expected certificate. One
 * overload looks only at a named package and compares the SHA-256 hash of each signer against a
 * supplied string. The other overload accepts any package under the uid whose signer bytes equal
 * the embedded callerCert exactly. Both overloads read signers through getSignaturesForPackage and
 * return false when the uid has no packages. Each toast call sits in a try with an empty catch, so
 * a toast failure never changes the result.
 */
package com.zoho.remotecontrolplugin.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.zoho.remotecontrolplugin.RemoteControlPluginApplication;
import com.zoho.remotecontrolplugin.logging.DefaultLogger;

public class ValidationUtil {

    // Signing certificate a calling app must carry to be trusted
    private static byte callerCert[]= new byte[]{48, -126, 2, 111, 48, -126, 1, -40, -96, 3, 2, 1, 2, 2, 4, 78, 22, -57, 48, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 48, 124, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 85, 83, 49, 19, 48, 17, 6, 3, 85, 4, 8, 19, 10, 67, 97, 108, 105, 102, 111, 114, 110, 105, 97, 49, 19, 48, 17, 6, 3, 85, 4, 7, 19, 10, 80, 108, 101, 97, 115, 97, 110, 116, 111, 110, 49, 25, 48, 23, 6, 3, 85, 4, 10, 19, 16, 90, 111, 104, 111, 32, 67, 111, 114, 112, 111, 114, 97, 116, 105, 111, 110, 49, 13, 48, 11, 6, 3, 85, 4, 11, 19, 4, 90, 111, 104, 111, 49, 25, 48, 23, 6, 3, 85, 4, 3, 19, 16, 90, 111, 104, 111, 32, 67, 111, 114, 112, 111, 114, 97, 116, 105, 111, 110, 48, 30, 23, 13, 49, 49, 48, 55, 48, 56, 48, 57, 48, 48, 51, 50, 90, 23, 13, 51, 54, 48, 55, 48, 49, 48, 57, 48, 48, 51, 50, 90, 48, 124, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 85, 83, 49, 19, 48, 17, 6, 3, 85, 4, 8, 19, 10, 67, 97, 108, 105, 102, 111, 114, 110, 105, 97, 49, 19, 48, 17, 6, 3, 85, 4, 7, 19, 10, 80, 108, 101, 97, 115, 97, 110, 116, 111, 110, 49, 25, 48, 23, 6, 3, 85, 4, 10, 19, 16, 90, 111, 104, 111, 32, 67, 111, 114, 112, 111, 114, 97, 116, 105, 111, 110, 49, 13, 48, 11, 6, 3, 85, 4, 11, 19, 4, 90, 111, 104, 111, 49, 25, 48, 23, 6, 3, 85, 4, 3, 19, 16, 90, 111, 104, 111, 32, 67, 111, 114, 112, 111, 114, 97, 116, 105, 111, 110, 48, -127, -97, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -127, -115, 0, 48, -127, -119, 2, -127, -127, 0, -88, 56, -43, -32, -120, -81, -32, 27, -90, -48, 7, -122, -1, -81, 115, 20, -89, -75, 2, 41, -27, -124, -92, -77, -91, -111, -61, 124, 114, -110, 4, 40, -69, 118, 31, -37, -65, 89, 127, -95, -85, 79, 82, 85, 9, 117, -77, -19, -17, 95, 101, -66, 10, -125, 5, 20, 44, 88, -19, 65, 9, -121, 111, 14, 76, -43, -48, 106, 51, -1, -76, -58, -127, 103, 121, 102, 87, 5, -38, 15, -63, 110, 119, -65, -55, -115, -128, 77, -115, -120, -105, 6, -87, -84, 96, 72, -2, 50, 15, -62, -73, -101, 65, 16, -28, -126, -8, -94, -106, -77, -73, 112, -86, -34, -125, 35, -53, -93, 65, -39, 87, -3, 80, -90, 4, -48, 98, 79, 2, 3, 1, 0, 1, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 3, -127, -127, 0, -119, 127, -47, 102, 113, 32, -91, -10, 109, -74, 24, -46, 3, 35, -93, -110, 0, 64, -48, -126, -30, -110, 50, -54, 66, 115, -15, -72, 70, 82, -100, -53, 102, 35, 93, 61, 67, 101, 2, -35, -29, -85, -1, 94, 99, -113, -99, 123, 112, -106, -84, -30, -78, 113, -86, -6, 120, -35, -8, 46, 36, -119, 89, -119, -118, -1, 69, 53, -65, 84, 46, -126, -111, 0, -74, 121, -114, -62, 81, -99, -63, -78, 77, -41, -100, 6, 121, -13, -39, -103, -31, -44, -44, -88, 99, -120, 40, -121, -126, 73, 49, 56, 90, 73, 112, 117, 107, 47, -31, -41, 86, 21, 104, -124, 111, 11, 18, 80, -108, 87, 3, -18, -16, -89, -67, -62, -47, -91};

    /**
     * Only packages whose name equals packageName, ignoring case, are examined, so packageName
     * must not be null or the comparison throws NullPointerException. The method returns true on
     * the first signer whose hash matches sha, also ignoring case.
     */
    public static boolean isValidUid(Context context, int sendingUid, String packageName, String sha) {
        PackageManager pm = context.getPackageManager();
        String packageNames[] = pm.getPackagesForUid(sendingUid);
        DefaultLogger.info("Check Valid UID", true);
        // getPackagesForUid gives null when no package is installed under the uid, so there is
        // nothing to verify.
        if (packageNames == null) {
            try {
                RemoteControlPluginApplication.Companion.showToast("No package name info found for the given uid");
            }catch (Exception ex){

            }
            DefaultLogger.info("No package name info found for the given uid",true);
            return false;
        }
        for (String pkg : packageNames) {
            if (packageName.equalsIgnoreCase(pkg)) {
                try {
                    Signature[] signatures = getSignaturesForPackage(pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES));
                    // A null or empty signer array is only logged, and the loop moves on to any
                    // further package names.
                    if (signatures != null && signatures.length > 0) {
                        try {
                            RemoteControlPluginApplication.Companion.showToast("Signature size:" + signatures.length);
                        } catch (Exception e) {

                        }
                        for (Signature signature : signatures) {
                            if (HashUtil.getSha256HashString(signature.toByteArray()).equalsIgnoreCase(sha)) {
                                DefaultLogger.info("Signature matched for  " + pkg, true);
                                try {
                                    RemoteControlPluginApplication.Companion.showToast("SHA matched");
                                } catch (Exception ex) {

                                }
                                return true;
                            }
                            // This is logged once for each signer that does not match. A package
                            // with three signers where only the third matches logs two mismatches
                            // and then returns true.
                            DefaultLogger.info("Signature mismatched for  " + pkg, true);
                            try {
                                RemoteControlPluginApplication.Companion.showToast("SHA miss match");
                            } catch (Exception ex) {

                            }
                        }
                    } else {
                        try {
                            RemoteControlPluginApplication.Companion.showToast("Unable to get signature info");
                        } catch (Exception ex) {

                        }
                        DefaultLogger.info("Unable to get signature info for " + pkg, true);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    DefaultLogger.error("Exception while getting app info ", e);
                    try {
                        RemoteControlPluginApplication.Companion.showToast("Exception while getting app info");
                    }catch (Exception ex){

                    }
                }
            }
        }
        // This is reached when no package name matched, or when none of the matching packages had
        // a signer with the expected hash.
        DefaultLogger.info("InValid UID",true);
        return false;
    }

    /**
     * Unlike the overload above, this has no package-name filter: any package that shares the uid
     * passes if one of its signers equals callerCert.
     */
    public static boolean isValidUid(Context context, int sendingUid) {
        PackageManager pm = context.getPackageManager();
        String packageNames[] = pm.getPackagesForUid(sendingUid);
        if (packageNames == null) {
            DefaultLogger.info("No package name info found for the given uid",true);
            return false;
        }
        for (String pkg : packageNames) {
            try {
                Signature[] signatures = getSignaturesForPackage(pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES));
                // Only null is ruled out here. An empty array simply runs the loop zero times and
                // falls through to the next package.
                if (signatures != null) {
                    for (Signature signature : signatures) {
                        // This compares the full encoded certificate byte for byte, not a hash.
                        // Even a one-byte difference rejects the signer.
                        if (byteArrayEquals(callerCert, signature.toByteArray())) {
                            DefaultLogger.info("Signature matched for  " + pkg, true);
                            return true;
                        }
                    }
                } else {
                    DefaultLogger.info("Unable to get signature info for " + pkg, true);
                }
            } catch (PackageManager.NameNotFoundException e) {
                DefaultLogger.error("Exception while getting app info ", e);
            }
        }
        return false;
    }

    // Prefers signingInfo when available, otherwise falls back to the legacy signatures field
    private static Signature[] getSignaturesForPackage(PackageInfo info) {
        // signingInfo exists only from Android P, so older devices, or a null signingInfo, fall
        // back to the signatures field. Either source may still give null, which is why both
        // callers check for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Identical references are equal, and a single null is unequal. After that, the lengths must
     * match and every index must hold the same byte: {1, 2} against {1, 3} returns false at index
     * 1.
     */
    private static boolean byteArrayEquals(byte[] a, byte[] b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        int length = a.length;
        if (b.length != length)
            return false;
        for (int i = 0; i < length; i++) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }


}
