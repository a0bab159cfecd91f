// Averages ARCore's raw depth (DEPTH16, millimetres) and its confidence image (0..255) over the
// whole image and over a grid of areas: depth in metres and confidence (0..1) over the pixels
// that have depth, and coverage, the share of pixels that have depth.
#include <jni.h>
#include <cstdint>
#include <cstring>
#include <vector>

namespace {
struct Sums {
    double depth = 0;
    double confidence = 0;
    long valid = 0;
    long total = 0;

    void write(float *out) const {
        out[0] = valid > 0 ? static_cast<float>(depth / valid / 1000.0) : 0.0f;
        out[1] = valid > 0 ? static_cast<float>(confidence / valid / 255.0) : 0.0f;
        out[2] = total > 0 ? static_cast<float>(valid) / static_cast<float>(total) : 0.0f;
    }
};
}

extern "C" JNIEXPORT jfloatArray JNICALL
Java_cubi_casa_cubicapture_processing_DepthDataProcessor_calculateDepthAndConfidenceSampleData(
        JNIEnv *env, jobject /* this */,
        jobject depthBuffer, jobject confidenceBuffer,
        jint width, jint height,
        jint depthPixelStride, jint depthRowStride,
        jint confidencePixelStride, jint confidenceRowStride,
        jint areaColumns, jint areaRows) {
    auto *depth = static_cast<const uint8_t *>(env->GetDirectBufferAddress(depthBuffer));
    auto *confidence = static_cast<const uint8_t *>(env->GetDirectBufferAddress(confidenceBuffer));
    if (depth == nullptr || confidence == nullptr || areaColumns <= 0 || areaRows <= 0) return nullptr;

    Sums total;
    std::vector<Sums> areas(static_cast<size_t>(areaColumns) * areaRows);
    for (int row = 0; row < height; ++row) {
        const int areaRow = row * areaRows / height;
        for (int col = 0; col < width; ++col) {
            uint16_t millimetres;
            std::memcpy(&millimetres, depth + static_cast<size_t>(row) * depthRowStride +
                                      static_cast<size_t>(col) * depthPixelStride, sizeof(millimetres));
            const uint8_t conf = confidence[static_cast<size_t>(row) * confidenceRowStride +
                                            static_cast<size_t>(col) * confidencePixelStride];
            Sums &area = areas[static_cast<size_t>(areaRow) * areaColumns + col * areaColumns / width];
            for (Sums *sums : {&total, &area}) {
                sums->total++;
                if (millimetres == 0) continue;
                sums->valid++;
                sums->depth += millimetres;
                sums->confidence += conf;
            }
        }
    }

    std::vector<float> result(3 + 3 * areas.size());
    total.write(result.data());
    for (size_t i = 0; i < areas.size(); ++i) areas[i].write(result.data() + 3 + 3 * i);

    jfloatArray array = env->NewFloatArray(static_cast<jsize>(result.size()));
    env->SetFloatArrayRegion(array, 0, static_cast<jsize>(result.size()), result.data());
    return array;
}
