// Stand-in for android.media.FaceDetector under Robolectric, which has no native part for it.
// Named in robolectric.properties. It finds at most one face from the pixels it is given: the
// bounding box of skin-coloured pixels, when they cover a fair share of the image; none otherwise.
package photoaistub;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private static final double MIN_SKIN_SHARE = 0.03;

    @RealObject
    private FaceDetector realDetector;

    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // a common RGB rule for skin tones
                if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15) {
                    count++;
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        if (count < MIN_SKIN_SHARE * w * h || faces.length == 0) return 0;
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ClassParameter.from(FaceDetector.class, realDetector));
        // eyes sit about 40% down the face, 40% of its width apart
        ReflectionHelpers.setField(face, "mMidPointX", (minX + maxX) / 2f);
        ReflectionHelpers.setField(face, "mMidPointY", minY + (maxY - minY) * 0.4f);
        ReflectionHelpers.setField(face, "mEyesDist", (maxX - minX) * 0.4f);
        ReflectionHelpers.setField(face, "mConfidence", 0.9f);
        faces[0] = face;
        return 1;
    }
}
