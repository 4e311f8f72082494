/*
 * Stands in for SigningInfo's answer about an archive's signers. Robolectric's own shadow answers
 * only signers set on it, so an archive's SigningInfo, which Android's package parser builds from
 * the signatures it verified, would report none. Signers set on it still come first (an installed
 * package's, as the host records them); otherwise they come from the verified signing details.
 */
package com.torvovik.totk.stubs;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(SigningInfo.class)
public class ShadowApkSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        Object details = ReflectionHelpers.getField(real, "mSigningDetails");
        return set != null || details == null ? set
                : ReflectionHelpers.callInstanceMethod(details, "getSignatures");
    }
}
