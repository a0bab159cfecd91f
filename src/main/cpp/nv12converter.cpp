// Turns a YUV_420_888 camera image into an NV12 video frame rotated 90 degrees clockwise, so
// the landscape camera image becomes the portrait frame the encoder takes.
#include <jni.h>
#include <cstdint>
#include <vector>

namespace {
// Kept between frames so that each conversion does not allocate anew.
std::vector<uint8_t> nv12Buffer;
}

extern "C" JNIEXPORT jbyteArray JNICALL
Java_cubi_casa_cubicapture_processing_NV12Converter_getNV12Rotated(
        JNIEnv *env, jobject /* this */,
        jint inputWidth, jint inputHeight,
        jint inputRowStrideY, jint inputRowStrideUV, jint inputPixelStrideUV,
        jint outputRowStride, jint yPlaneHeightForCodec,
        jobject yByteBuffer, jobject uByteBuffer, jobject vByteBuffer) {
    auto *y = static_cast<const uint8_t *>(env->GetDirectBufferAddress(yByteBuffer));
    auto *u = static_cast<const uint8_t *>(env->GetDirectBufferAddress(uByteBuffer));
    auto *v = static_cast<const uint8_t *>(env->GetDirectBufferAddress(vByteBuffer));
    if (y == nullptr || u == nullptr || v == nullptr) return nullptr;

    // The rotated frame is inputHeight wide and inputWidth high.
    const int outputWidth = inputHeight;
    const int outputHeight = inputWidth;
    const size_t uvOffset = static_cast<size_t>(outputRowStride) * yPlaneHeightForCodec;
    const size_t size = uvOffset + static_cast<size_t>(outputRowStride) * (outputHeight / 2);
    nv12Buffer.assign(size, 0);
    uint8_t *out = nv12Buffer.data();

    // Clockwise: output pixel (x, y) is input pixel (column y, row height - 1 - x).
    for (int row = 0; row < outputHeight; ++row) {
        uint8_t *outRow = out + static_cast<size_t>(row) * outputRowStride;
        for (int col = 0; col < outputWidth; ++col) {
            outRow[col] = y[static_cast<size_t>(inputHeight - 1 - col) * inputRowStrideY + row];
        }
    }
    // The chroma planes are half the size each way; NV12 keeps U and V interleaved.
    const int chromaHeight = inputHeight / 2;
    for (int row = 0; row < outputHeight / 2; ++row) {
        uint8_t *outRow = out + uvOffset + static_cast<size_t>(row) * outputRowStride;
        for (int col = 0; col < outputWidth / 2; ++col) {
            const size_t in = static_cast<size_t>(chromaHeight - 1 - col) * inputRowStrideUV +
                              static_cast<size_t>(row) * inputPixelStrideUV;
            outRow[2 * col] = u[in];
            outRow[2 * col + 1] = v[in];
        }
    }

    jbyteArray result = env->NewByteArray(static_cast<jsize>(size));
    env->SetByteArrayRegion(result, 0, static_cast<jsize>(size), reinterpret_cast<jbyte *>(out));
    return result;
}

extern "C" JNIEXPORT void JNICALL
Java_cubi_casa_cubicapture_processing_NV12Converter_cleanupNV12Buffer(JNIEnv *, jobject) {
    std::vector<uint8_t>().swap(nv12Buffer);
}
