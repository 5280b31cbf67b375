// Stand-in for the native signature-pad library and the pad: finding and selecting pads, their
// info, display, state and settings, promo screens, the pad's files and SOI images.
#include "sigpad.h"

// The stand-in pad's constants.
const int PAD_PRODUCT_ID = 0x0101;
const int PAD_VENDOR_ID = 0x2133;
const char* PAD_VENDOR_NAME = "Stand-in Pads";
const char* PAD_FIRMWARE = "1.0.0-standin";
const int PAD_BAR_HEIGHT = 60;
const int PAD_BATTERY = 100;
const int PAD_OPEN_STATE = 0;
const int PAD_RAM = 8 * 1024 * 1024;
const int PAD_DEFAULT_BRIGHTNESS = 80;
const int PAD_DEFAULT_MODE = M_SUSPEND;
const double PAD_PIXEL_PITCH_MM = 0.1905;
// ColorDevice .. InternalCLK, after the reserved slot.
static const int PAD_FEATURES[15] = {0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1};

static std::map<std::string, Pad> g_pads;   // by name: a pad keeps its flash while attached
static std::string g_selected;
static int g_commType = 0, g_commPort = 0;
static std::string g_commAddress;
static Bytes g_driverXmlCertificate;

long Pad::usedRam() const
{
    long used = 0;
    for (auto& f : files) used += f.second.size();
    for (auto& p : promos) used += p.second.size();
    return used;
}

static void resetState(Pad& p)
{
    p.mode = PAD_DEFAULT_MODE;
    p.orientation = 0;
    p.brightness = PAD_DEFAULT_BRIGHTNESS;
    p.adminKeySet = p.preHashSet = p.finalHashSet = p.aesSet = false;
    p.adminKey.clear();
}

static const SimDevice* attached(const Sim& sim, const std::string& name)
{
    for (auto& d : sim.devices)
        if (d.name == name) return &d;
    return nullptr;
}

// The selected pad, while the simulation file still lists it as attached.
Pad* pad()
{
    LOCK;
    auto it = g_pads.find(g_selected);
    if (g_selected.empty() || it == g_pads.end() || !attached(readSim(), g_selected)) return nullptr;
    return &it->second;
}

Pad* needPad(int* err)
{
    Pad* p = pad();
    if (!p) *err = fail(F_STATE, E_NO_DEVICE);
    return p;
}

void deselect()
{
    LOCK;
    g_selected.clear();
}

static void* listDevices(int filter)
{
    std::vector<std::string> names;
    for (auto& d : readSim().devices)
        if (filter == 0 || d.filter == filter) names.push_back(d.name);
    return handStrings(names);
}

API void* EnumerateDevices() { return listDevices(0); }

API void* EnumerateDevicesFilter(int filter) { return listDevices(filter); }

API void* DeviceSearch(int filter) { return listDevices(filter); }

API int CheckConnectedDevice(const char* name)
{
    return attached(readSim(), str(name)) ? 1 : 0;
}

API int SetDevice(const char* name)
{
    LOCK;
    Sim sim = readSim();
    const SimDevice* d = attached(sim, str(name));
    if (!d) return fail(F_ARGUMENT, E_NOT_FOUND);
    auto it = g_pads.find(d->name);
    if (it == g_pads.end()) {
        Pad p;
        resetState(p);
        it = g_pads.emplace(d->name, p).first;
    }
    it->second.dev = *d;
    g_selected = d->name;
    return 0;
}

API int SetCommunicationType(int type, const char* address, int port)
{
    LOCK;
    std::string a = str(address);
    if (type < 0 || type > 2) return fail(F_ARGUMENT, E_ARGUMENT);
    if (type == 1 && (a.empty() || port < 1 || port > 65535)) return fail(F_ARGUMENT, E_ARGUMENT);
    g_commType = type;
    g_commAddress = a;
    g_commPort = port;
    return 0;
}

API int GetDeviceProductId() { NEED_PAD(err_) return PAD_PRODUCT_ID; }

API int GetDeviceVendorId() { NEED_PAD(err_) return PAD_VENDOR_ID; }

API void* GetDeviceProductName() { NEED_PAD(nullptr) return handStr(p->dev.name); }

API void* GetDeviceVendorName() { NEED_PAD(nullptr) return handStr(PAD_VENDOR_NAME); }

API void* GetDeviceSerialNumber() { NEED_PAD(nullptr) return handStr(p->dev.serial); }

API void* GetDeviceFirmwareVersion() { NEED_PAD(nullptr) return handStr(PAD_FIRMWARE); }

API int GetDeviceDisplayWidth() { NEED_PAD(err_) return p->dev.width; }

API int GetDeviceDisplayHeight() { NEED_PAD(err_) return p->dev.height; }

API double GetDeviceDisplayWidthInMillimeters() { NEED_PAD(err_) return p->dev.width * PAD_PIXEL_PITCH_MM; }

API double GetDeviceDisplayHeightInMillimeters() { NEED_PAD(err_) return p->dev.height * PAD_PIXEL_PITCH_MM; }

API int GetDeviceDisplayWidthSansButtonBar() { NEED_PAD(err_) return p->dev.width; }

API int GetDeviceDisplayHeightSansButtonBar() { NEED_PAD(err_) return p->dev.height - PAD_BAR_HEIGHT; }

API int GetDeviceTouchWidth() { NEED_PAD(err_) return p->dev.width; }

API int GetDeviceTouchHeight() { NEED_PAD(err_) return p->dev.height; }

API void* GetDeviceDisplaySize()
{
    NEED_PAD(nullptr)
    int32_t size[2] = {p->dev.width, p->dev.height};
    return handStruct(size, sizeof size);
}

API void* GetDeviceDisplaySizeSansBar()
{
    NEED_PAD(nullptr)
    int32_t size[2] = {p->dev.width, p->dev.height - PAD_BAR_HEIGHT};
    return handStruct(size, sizeof size);
}

API void* GetDevicePixelSize()
{
    NEED_PAD(nullptr)
    double size[2] = {PAD_PIXEL_PITCH_MM, PAD_PIXEL_PITCH_MM};
    return handStruct(size, sizeof size);
}

API void* GetDeviceFeatures()
{
    NEED_PAD(nullptr)
    return handStruct(PAD_FEATURES, sizeof PAD_FEATURES);
}

API void* GetDeviceState()
{
    NEED_PAD(nullptr)
    int32_t s[17] = {1, 0, p->adminKeySet, p->preHashSet, p->finalHashSet, p->aesSet, p->mode,
                     p->orientation, 0, 0, PAD_BATTERY, 1, p->brightness, PAD_OPEN_STATE, 0, 0, 0};
    return handStruct(s, sizeof s);
}

API int GetDeviceFreeRamSize() { NEED_PAD(err_) return (int)(PAD_RAM - p->usedRam()); }

API int SetDeviceDisplayOrientation(int orientation)
{
    NEED_PAD(err_)
    if (orientation < 0 || orientation > 3) return fail(F_ARGUMENT, E_ARGUMENT);
    p->orientation = orientation;
    return 0;
}

API int SetDeviceBrightness(int brightness)
{
    NEED_PAD(err_)
    if (brightness < 0 || brightness > 100) return fail(F_ARGUMENT, E_ARGUMENT);
    p->brightness = brightness;
    return 0;
}

API int SetCustomerLogoMode() { NEED_PAD(err_) p->mode = M_CUSTOMER_LOGO; return 0; }

API int CalibrateSensor() { NEED_PAD(err_) p->mode = M_CALIBRATE; return 0; }

API int ResetDevice() { NEED_PAD(err_) resetState(*p); return 0; }

// The licence check: the stand-in knows no valid licence and always refuses.
API int SetDriverLicenseString(const char*) { return fail(F_LICENSE, E_LICENSE); }

API int SetAdminKeyToUnlockDevice(const char* key)
{
    NEED_PAD(err_)
    if (str(key).empty()) return fail(F_ARGUMENT, E_ARGUMENT);
    p->adminKey = str(key);
    p->adminKeySet = true;
    return 0;
}

API int SetDriverXmlCertificateFromPath(const char* path)
{
    LOCK;
    Bytes data;
    if (!readFile(str(path), data)) return fail(F_IO, E_IO);
    g_driverXmlCertificate = data;
    return 0;
}

Bytes driverXmlCertificate()
{
    LOCK;
    return g_driverXmlCertificate;
}

API void* GetDriverXmlCertificate()
{
    LOCK;
    return handOctets(g_driverXmlCertificate);
}

API int ClearLcd() { NEED_PAD(err_) p->signText.clear(); return 0; }

API int SetSignText(const char* text, int fontSize)
{
    NEED_PAD(err_)
    if (fontSize <= 0) return fail(F_ARGUMENT, E_ARGUMENT);
    p->signText = str(text);
    p->signTextSize = fontSize;
    return 0;
}

API int SetPromoScreenFromPath(const char* path, int number, int orientation, int)
{
    NEED_PAD(err_)
    Bytes data;
    if (!readFile(str(path), data)) return fail(F_IO, E_IO);
    if ((long)data.size() > PAD_RAM - p->usedRam()) return fail(F_IO, E_IO);
    p->promos[{number, orientation}] = data;
    return 0;
}

API int DeletePromoScreen(int number, int orientation)
{
    NEED_PAD(err_)
    if (!p->promos.erase({number, orientation})) return fail(F_ARGUMENT, E_NOT_FOUND);
    return 0;
}

// The pad's files: a FileInfo handle names a file of the pad's flash.
struct FileInfo : Obj {
    std::string name;
};

API int CopyFileToDevice(const char* path, const char* name)
{
    NEED_PAD(err_)
    Bytes data;
    if (!readFile(str(path), data) || str(name).empty()) return fail(F_IO, E_IO);
    if ((long)data.size() > PAD_RAM - p->usedRam()) return fail(F_IO, E_IO);
    p->files[str(name)] = data;
    return 0;
}

API void* GetFileInfos()
{
    NEED_PAD(nullptr)
    std::vector<void*> infos;
    for (auto& f : p->files) {
        auto info = std::make_shared<FileInfo>();
        info->name = f.first;
        infos.push_back(handObj(info));
    }
    return handPointers(infos);
}

API void* GetFileInfoName(void* handle)
{
    auto info = obj<FileInfo>(handle);
    return info ? handStr(info->name) : failp(F_ARGUMENT, E_UNKNOWN_HANDLE);
}

API int GetFileInfoSize(void* handle)
{
    NEED_PAD(err_)
    auto info = obj<FileInfo>(handle);
    if (!info) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);
    auto f = p->files.find(info->name);
    return f == p->files.end() ? fail(F_ARGUMENT, E_NOT_FOUND) : (int)f->second.size();
}

API int DeleteFile(void* handle)
{
    NEED_PAD(err_)
    auto info = obj<FileInfo>(handle);
    if (!info) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);
    return p->files.erase(info->name) ? 0 : fail(F_ARGUMENT, E_NOT_FOUND);
}

API int CopyFileFromDevice(const char* name, const char* path)
{
    NEED_PAD(err_)
    auto f = p->files.find(str(name));
    if (f == p->files.end()) return fail(F_ARGUMENT, E_NOT_FOUND);
    return writeFile(str(path), f->second) ? 0 : fail(F_IO, E_IO);
}

API int RenameFileOnDevice(const char* oldName, const char* newName)
{
    NEED_PAD(err_)
    auto f = p->files.find(str(oldName));
    if (f == p->files.end()) return fail(F_ARGUMENT, E_NOT_FOUND);
    if (str(newName).empty() || p->files.count(str(newName))) return fail(F_ARGUMENT, E_EXISTS);
    Bytes data = f->second;
    p->files.erase(f);
    p->files[str(newName)] = data;
    return 0;
}

// SOI, the pad's image format: here "SOI1", a 4-byte length, then the image file's bytes.
static const char SOI_MAGIC[4] = {'S', 'O', 'I', '1'};

API int ConvertImageToSoi(const char* imagePath, const char* soiPath)
{
    Bytes image;
    if (!readFile(str(imagePath), image)) return fail(F_IO, E_IO);
    int32_t n = (int32_t)image.size();
    Bytes soi(SOI_MAGIC, 4);
    soi.append((const char*)&n, 4);
    soi += image;
    return writeFile(str(soiPath), soi) ? 0 : fail(F_IO, E_IO);
}

API int ConvertSoiToImage(const char* soiPath, const char* imagePath)
{
    Bytes soi;
    if (!readFile(str(soiPath), soi)) return fail(F_IO, E_IO);
    int32_t n = 0;
    if (soi.size() >= 8) memcpy(&n, soi.data() + 4, 4);
    if (soi.size() < 8 || soi.compare(0, 4, SOI_MAGIC, 4) != 0 || n < 0 || (size_t)n != soi.size() - 8)
        return fail(F_ARGUMENT, E_ARGUMENT);
    return writeFile(str(imagePath), soi.substr(8)) ? 0 : fail(F_IO, E_IO);
}
