// Stand-in for the native signature-pad library (SigDeviceAPI.WrapperNE / SigSignAPI.WrapperNE)
// and the pad it drives. It keeps the state that the calls set, plays the attached pads and their
// user from the simulation file named by SIGPAD_SIMULATION, and hands real work to zlib, libpng,
// OpenSSL, qpdf and poppler. This header holds what the parts of the stand-in share.
#pragma once

#include <cstdint>
#include <cstring>
#include <map>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

#include <openssl/evp.h>
#include <openssl/x509.h>

#define API extern "C" __attribute__((visibility("default")))

typedef std::string Bytes;

// One lock for all state: Free comes from the Java cleaner's thread, callbacks from others.
extern std::recursive_mutex g_mu;
#define LOCK std::lock_guard<std::recursive_mutex> lock_(g_mu)

// Failure types handed to the failure callback, and the error codes that GetLastSigError gives.
enum FailureType { F_ARGUMENT = 1, F_STATE = 2, F_IO = 3, F_CRYPTO = 4, F_DOCUMENT = 5, F_LICENSE = 6 };
enum ErrorCode {
    E_ARGUMENT = -2, E_NO_DEVICE = -3, E_NOT_FOUND = -4, E_EXISTS = -5, E_IO = -6, E_CRYPTO = -7,
    E_NO_DOCUMENT = -8, E_DOCUMENT = -9, E_MODE = -10, E_LICENSE = -11, E_UNKNOWN_HANDLE = -12
};
int fail(int type, int code);
void* failp(int type, int code);

// Every buffer handed out is malloc'd here and recorded, so Free and FreeAll can release it.
void* hand(size_t size);
char* handStr(const std::string& s);
void* handOctets(const Bytes& bytes);                        // 4-byte length, then the bytes
void* handStrings(const std::vector<std::string>& strings);  // count slot, pointers, strings: one block
void* handOctetsSeq(const std::vector<Bytes>& seq);          // count slot, pointers, octets: one block
void* handPointers(const std::vector<void*>& elements);      // count slot, then the element pointers
void* handStructs(const std::vector<Bytes>& structs);        // count slot, pointers, 8-aligned structs: one block
void* handStruct(const void* data, size_t size);

// A native object behind a handle. The handle is a recorded buffer; the object lives in a map
// until its handle is freed, and state that outlives the handle is copied out of it.
struct Obj {
    virtual ~Obj() {}
};
void* handObj(std::shared_ptr<Obj> obj);
void* handPointers(const std::vector<void*>& elements, std::shared_ptr<Obj> head);  // an array head as a handle
std::shared_ptr<Obj> findObj(void* handle);
template <class T> std::shared_ptr<T> obj(void* handle) { return std::dynamic_pointer_cast<T>(findObj(handle)); }

// Marshalled input: length-prefixed octets, length-prefixed string arrays, C strings.
Bytes lpOctets(const void* p);
std::vector<std::string> lpStrings(const void* p);
std::string str(const void* p);

// Files and encodings.
bool readFile(const std::string& path, Bytes& out);
bool writeFile(const std::string& path, const Bytes& data);
std::string base64(const Bytes& data);
bool unbase64(const std::string& text, Bytes& out);

// The simulation file: pads attached and what the pad's user does, read afresh on every use.
struct SimDevice {
    int filter;
    std::string serial;
    int width, height;
    std::string name;
};
struct SimLine {
    std::string kind;                 // pen, button, scroll, dialog, disconnect
    std::vector<std::string> args;
};
struct Sim {
    std::vector<SimDevice> devices;
    std::vector<SimLine> lines;
};
Sim readSim();

// The pad's constants.
extern const int PAD_PRODUCT_ID, PAD_VENDOR_ID, PAD_BAR_HEIGHT, PAD_BATTERY, PAD_OPEN_STATE;
extern const int PAD_RAM, PAD_DEFAULT_BRIGHTNESS, PAD_DEFAULT_MODE;
extern const double PAD_PIXEL_PITCH_MM;
extern const char* PAD_VENDOR_NAME;
extern const char* PAD_FIRMWARE;

enum Mode {
    M_STANDARD_SIGN = 0, M_CUSTOMER_LOGO = 1, M_CALIBRATE = 2, M_DOCUMENT_VIEW = 5, M_DIALOG = 7,
    M_SUSPEND = 11, M_DOCUMENT_SIGN = 13, M_SIMPLE_DIALOG_SIGN = 14
};

struct Point { int x, y; bool down; };

// The selected pad and what it holds.
struct Pad {
    SimDevice dev;
    int mode, orientation, brightness;
    bool adminKeySet, preHashSet, finalHashSet, aesSet;
    std::map<std::string, Bytes> files;                 // the pad's flash
    std::map<std::pair<int, int>, Bytes> promos;        // (number, orientation)
    std::string adminKey, signText;
    int signTextSize;
    long usedRam() const;
};
Bytes driverXmlCertificate();
Pad* pad();                    // the selected pad, or null
Pad* needPad(int* err);        // the selected pad; fails (and sets *err) without one
void deselect();
// Starts a call that needs the selected pad as p; without one it fails and returns ret, where
// err_ holds the failure's code.
#define NEED_PAD(ret)                  \
    LOCK;                              \
    int err_ = 0;                      \
    Pad* p = needPad(&err_);           \
    if (!p) return ret;

// Callbacks into Java.
typedef void (*VoidCallback)();
typedef void (*PointerCallback)(void*);

// Shared with the signing parts: the last capture and the pad's keys.
struct Capture {
    std::vector<std::vector<Point>> strokes;
    std::vector<Point> points;
    long long time = 0;
    Bytes aesKey;
    int x = 0, y = 0, width = 1, height = 1;   // the area captured: the rectangle or the display
};
extern Capture g_capture;
int runCapture(int signatureMode);             // starts a capture and replays the file; 0 on success
Bytes signatureImagePng(int width, int height);

// PNG through libpng.
Bytes encodePng(int width, int height, const std::vector<uint32_t>& argb);
bool decodePng(const Bytes& png, int& width, int& height, std::vector<uint32_t>& argb);

// Crypto shared by the device and signing parts: the keys the stand-in knows (its crypto ids,
// the first the pad's own), the one chosen for signing, and helpers over OpenSSL.
struct Key {
    EVP_PKEY* key;
    X509* cert;
    std::string description;
};
const Key& signKey(bool swSign);                 // swSign false: the pad's own key
const Key& padKey();
Bytes certDer(X509* cert);
Bytes publicKeyDer(EVP_PKEY* key);
Bytes sha256(const Bytes& data);
Bytes rsaSignHash(EVP_PKEY* key, const Bytes& hash);               // PKCS#1 v1.5, SHA-256 DigestInfo
bool rsaVerifyHash(EVP_PKEY* key, const Bytes& hash, const Bytes& signature);
Bytes aesEncrypt(const Bytes& key, const Bytes& plain);            // AES-256-CBC, the IV first
bool aesDecrypt(const Bytes& key, const Bytes& cipher, Bytes& plain);
std::string bioText();                                             // the last capture's points
std::string notaryInfo();
bool parsePkcs12(const Bytes& data, const std::string& password, EVP_PKEY** key, X509** cert);
