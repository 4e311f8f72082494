/*
 * Stands in for the memory-mapped reads of Android's APK signature verifier, which checks an
 * archive's contents against its signing block (PackageManager.getPackageArchiveInfo with
 * GET_SIGNING_CERTIFICATES). Android maps the file into a DirectByteBuffer, which the JVM does not
 * let the framework's classes build; this reads the same range of the file into a buffer instead
 * and hands it to the verifier's digester.
 */
package com.torvovik.totk.stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer data = ByteBuffer.allocate(size);
        // The channel shares the verifier's descriptor, which the verifier closes.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (data.hasRemaining() && channel.read(data, start + data.position()) >= 0) { }
        data.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume",
                ReflectionHelpers.ClassParameter.from(ByteBuffer.class, data));
    }
}
