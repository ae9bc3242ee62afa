/*
 * Checks that createPhotoUri gives a content URI under the authority set in HostSettings, with a
 * name such as camera_landscape_20260101_120000.jpg: an eight-digit and a six-digit group.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.HostSettings;

@RunWith(RobolectricTestRunner.class)
public class CameraPhotoUrisTest {
    @Test
    public void photoUriIsSharedThroughTheFileProvider() {
        HostSettings.fileProviderAuthority = "yo.app.fileprovider";
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = CameraPhotoUris.createPhotoUri(context);
        assertEquals("content", uri.getScheme());
        assertEquals("yo.app.fileprovider", uri.getAuthority());
        // The segment itself is the assertion message, so a failure shows the name that was made.
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().matches("camera_landscape_\\d{8}_\\d{6}\\.jpg"));
    }
}
