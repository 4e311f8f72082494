/*
 * Stands in for NativeActivity's host part, which Robolectric cannot run (its onCreate looks the
 * library up through a BaseDexClassLoader). As the host does, onCreate loads the library named by
 * the activity's android.app.lib_name meta-data ("main" when there is none), then runs
 * Activity.onCreate. It calls no ANativeActivity_onCreate: the game stand-in starts from the
 * activity's own first native call.
 */
package com.torvovik.totk.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle state) {
        ActivityInfo info;
        try {
            info = realActivity.getPackageManager().getActivityInfo(
                    realActivity.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Error getting activity info", e);
        }
        String name = info.metaData == null ? null : info.metaData.getString("android.app.lib_name");
        System.loadLibrary(name == null ? "main" : name);
        reflector(ActivityReflector.class, realActivity).onCreate(state);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle state);
    }
}
