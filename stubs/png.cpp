// Stand-in for the native signature-pad library: PNG images through libpng.
#include "sigpad.h"

#include <png.h>

Bytes encodePng(int width, int height, const std::vector<uint32_t>& argb)
{
    std::vector<uint8_t> rgba(4 * (size_t)width * height);
    for (size_t i = 0; i < argb.size() && i < (size_t)width * height; i++) {
        rgba[4 * i] = (argb[i] >> 16) & 0xff;
        rgba[4 * i + 1] = (argb[i] >> 8) & 0xff;
        rgba[4 * i + 2] = argb[i] & 0xff;
        rgba[4 * i + 3] = (argb[i] >> 24) & 0xff;
    }
    png_image image;
    memset(&image, 0, sizeof image);
    image.version = PNG_IMAGE_VERSION;
    image.width = width;
    image.height = height;
    image.format = PNG_FORMAT_RGBA;
    png_alloc_size_t size = 0;
    if (!png_image_write_get_memory_size(image, size, 0, rgba.data(), 0, nullptr)) return Bytes();
    Bytes out(size, '\0');
    if (!png_image_write_to_memory(&image, &out[0], &size, 0, rgba.data(), 0, nullptr)) return Bytes();
    out.resize(size);
    return out;
}

bool decodePng(const Bytes& png, int& width, int& height, std::vector<uint32_t>& argb)
{
    png_image image;
    memset(&image, 0, sizeof image);
    image.version = PNG_IMAGE_VERSION;
    if (!png_image_begin_read_from_memory(&image, png.data(), png.size())) return false;
    image.format = PNG_FORMAT_BGRA;   // little-endian BGRA bytes are ARGB words
    argb.assign((size_t)image.width * image.height, 0);
    if (!png_image_finish_read(&image, nullptr, argb.data(), 0, nullptr)) {
        png_image_free(&image);
        return false;
    }
    width = image.width;
    height = image.height;
    return true;
}
