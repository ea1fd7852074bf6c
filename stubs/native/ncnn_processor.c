/*
 * Stand-in for the app's native NCNN library (libncnn_processor), whose source and models are not
 * part of this project. It implements NCNNImageProcessor's six native functions with no neural
 * network: enlarging is plain bilinear resampling of the Bitmap's pixels, read and written through
 * JNI calls on android.graphics.Bitmap. Tiles are reported through onTileProgress and
 * nativeCancel stops the work between tiles. Built by the Maven build with gcc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static volatile int cancelled = 0;

static uint32_t lerp(uint32_t a, uint32_t b, uint32_t c, uint32_t d, float fx, float fy) {
    uint32_t out = 0;
    for (int shift = 0; shift < 32; shift += 8) {
        float ca = (a >> shift) & 0xff, cb = (b >> shift) & 0xff, cc = (c >> shift) & 0xff, cd = (d >> shift) & 0xff;
        float top = ca + (cb - ca) * fx, bottom = cc + (cd - cc) * fx;
        uint32_t v = (uint32_t)(top + (bottom - top) * fy + 0.5f);
        out |= (v > 255 ? 255 : v) << shift;
    }
    return out;
}

/* Resamples input by scale in horizontal bands of tileSize input rows; NULL when cancelled. */
static jobject enlarge(JNIEnv *env, jobject thiz, jobject input, jint scale, jint tileSize) {
    cancelled = 0;
    if (scale < 1) scale = 1;
    jclass bitmapClass = (*env)->GetObjectClass(env, input);
    jint w = (*env)->CallIntMethod(env, input, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, input, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jobject config = (*env)->CallObjectMethod(env, input,
        (*env)->GetMethodID(env, bitmapClass, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
    jintArray srcArray = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, input, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
        srcArray, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jint ow = w * scale, oh = h * scale;
    jintArray dstArray = (*env)->NewIntArray(env, ow * oh);
    if (dstArray == NULL) return NULL; /* OutOfMemoryError is pending */
    jint *src = (*env)->GetIntArrayElements(env, srcArray, NULL);
    jint *dst = (*env)->GetIntArrayElements(env, dstArray, NULL);

    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onTileProgress", "(II)V");
    if (tileSize <= 0) tileSize = h;
    jint tiles = (h + tileSize - 1) / tileSize;
    for (jint t = 0; t < tiles && !cancelled; t++) {
        jint yEnd = (t + 1) * tileSize * scale;
        if (yEnd > oh) yEnd = oh;
        for (jint y = t * tileSize * scale; y < yEnd; y++) {
            float sy = (y + 0.5f) / scale - 0.5f;
            if (sy < 0) sy = 0;
            jint y0 = (jint)sy, y1 = y0 + 1 < h ? y0 + 1 : y0;
            for (jint x = 0; x < ow; x++) {
                float sx = (x + 0.5f) / scale - 0.5f;
                if (sx < 0) sx = 0;
                jint x0 = (jint)sx, x1 = x0 + 1 < w ? x0 + 1 : x0;
                dst[y * ow + x] = (jint)lerp(src[y0 * w + x0], src[y0 * w + x1], src[y1 * w + x0], src[y1 * w + x1],
                    sx - x0, sy - y0);
            }
        }
        (*env)->CallVoidMethod(env, thiz, progress, t + 1, tiles);
    }
    (*env)->ReleaseIntArrayElements(env, srcArray, src, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, dstArray, dst, 0);
    if (cancelled || (*env)->ExceptionCheck(env)) return NULL;

    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
        "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, dstArray, ow, oh, config);
}

JNIEXPORT jboolean JNICALL Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeInit(
    JNIEnv *env, jobject thiz, jobject assets, jstring paramPath, jstring binPath, jboolean useVulkan) {
    return paramPath != NULL && binPath != NULL;
}

JNIEXPORT void JNICALL Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeRelease(JNIEnv *env, jobject thiz) {
}

JNIEXPORT jobject JNICALL Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeEnlarge(
    JNIEnv *env, jobject thiz, jobject input, jint scale) {
    return enlarge(env, thiz, input, scale, 0);
}

JNIEXPORT jobject JNICALL Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeEnlargeWithTiles(
    JNIEnv *env, jobject thiz, jobject input, jint scale, jint tileSize) {
    return enlarge(env, thiz, input, scale, tileSize);
}

JNIEXPORT jstring JNICALL Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeGetGpuInfo(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "CPU (stand-in, bilinear resampling)");
}

JNIEXPORT void JNICALL Java_com_app_aiimglarger_services_NCNNImageProcessor_nativeCancel(JNIEnv *env, jobject thiz) {
    cancelled = 1;
}
