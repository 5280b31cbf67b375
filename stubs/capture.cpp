// Stand-in for the native signature-pad library and the pad: signature capture and its image,
// the capture events, pad buttons, sign backgrounds, document viewing, the SDialog and
// continuous scrolling. The pad's user is played by the simulation file's lines.
#include "sigpad.h"

#include <chrono>
#include <cmath>
#include <openssl/rand.h>

Capture g_capture;
static VoidCallback cbDisconnect = nullptr, cbStarted = nullptr, cbImageChanged = nullptr, cbFinished = nullptr;
static PointerCallback cbButton = nullptr, cbPen = nullptr, cbScroll = nullptr;
static bool g_capturing = false, g_finishedEnabled = true;
static int g_throttle = 0, g_finishedTimeout = 0;

struct Rect {
    bool set = false;
    int x = 0, y = 0, width = 0, height = 0;
};
static Rect g_rect;
static int g_scroll[4] = {0, 0, 0, 0};
static void* g_window = nullptr;

static uint32_t g_background = 0xffffffff, g_lineColor = 0xff000000;
static double g_lineWidth = 2.0;
static int g_alignment = 0, g_resizeOption = 0;

static long long nowMs()
{
    using namespace std::chrono;
    return duration_cast<milliseconds>(system_clock::now().time_since_epoch()).count();
}

// A disconnect line unplugs the pad: the callback hears of it and the pad is deselected.
static int disconnected()
{
    g_capturing = false;
    deselect();
    if (cbDisconnect) cbDisconnect();
    return fail(F_STATE, E_NO_DEVICE);
}

API int SetDisconnectCallback(VoidCallback cb) { LOCK; cbDisconnect = cb; return 0; }

API int SetSignStartedCallback(VoidCallback cb) { LOCK; cbStarted = cb; return 0; }

API int SetSignImageChangedCallback(VoidCallback cb) { LOCK; cbImageChanged = cb; return 0; }

API int SetSignFinishedCallback(VoidCallback cb) { LOCK; cbFinished = cb; return 0; }

API int SetButtonCallback(PointerCallback cb) { LOCK; cbButton = cb; return 0; }

API int GetSignImageChangedMillisecondsThrottle() { LOCK; return g_throttle; }

API int SetSignImageChangedMillisecondsThrottle(int ms)
{
    LOCK;
    if (ms < 0) return fail(F_ARGUMENT, E_ARGUMENT);
    g_throttle = ms;
    return 0;
}

API int GetSignFinishedIsEnabled() { LOCK; return g_finishedEnabled; }

API int SetSignFinishedIsEnabled(int enabled) { LOCK; g_finishedEnabled = enabled != 0; return 0; }

API int GetSignFinishedMillisecondsTimeout() { LOCK; return g_finishedTimeout; }

API int SetSignFinishedMillisecondsTimeout(int ms)
{
    LOCK;
    if (ms < 0) return fail(F_ARGUMENT, E_ARGUMENT);
    g_finishedTimeout = ms;
    return 0;
}

API int SetSignatureRectangleStandard() { LOCK; g_rect = Rect(); g_window = nullptr; return 0; }

static int setRect(int x, int y, int width, int height)
{
    if (width <= 0 || height <= 0) return fail(F_ARGUMENT, E_ARGUMENT);
    g_rect.set = true;
    g_rect.x = x;
    g_rect.y = y;
    g_rect.width = width;
    g_rect.height = height;
    return 0;
}

API int SetSignatureRectangle(int x, int y, int width, int height)
{
    LOCK;
    g_window = nullptr;
    return setRect(x, y, width, height);
}

API int SetSignatureRectangleAndScrolling(int x, int y, int width, int height, int col, int row, int option, int corr)
{
    LOCK;
    int r = setRect(x, y, width, height);
    if (r == 0) {
        int s[4] = {col, row, option, corr};
        memcpy(g_scroll, s, sizeof s);
    }
    return r;
}

API int SetSignatureRectangleWindow(int x, int y, int width, int height, void* window)
{
    LOCK;
    int r = setRect(x, y, width, height);
    if (r == 0) g_window = window;
    return r;
}

static bool inside(int x, int y)
{
    return !g_rect.set || (x >= g_rect.x && x < g_rect.x + g_rect.width && y >= g_rect.y && y < g_rect.y + g_rect.height);
}

int runCapture(int signatureMode)
{
    NEED_PAD(err_)
    int mode = signatureMode == 0 ? M_STANDARD_SIGN : signatureMode == 6 ? M_DOCUMENT_SIGN
             : signatureMode == 14 ? M_SIMPLE_DIALOG_SIGN : -1;
    if (mode < 0) return fail(F_ARGUMENT, E_ARGUMENT);
    p->mode = mode;
    g_capturing = true;
    g_capture = Capture();
    g_capture.time = nowMs();
    g_capture.aesKey.assign(32, '\0');
    RAND_bytes((unsigned char*)&g_capture.aesKey[0], 32);
    g_capture.x = g_rect.set ? g_rect.x : 0;
    g_capture.y = g_rect.set ? g_rect.y : 0;
    g_capture.width = g_rect.set ? g_rect.width : p->dev.width;
    g_capture.height = g_rect.set ? g_rect.height : p->dev.height;
    bool started = false, open = false;
    for (auto& l : readSim().lines) {
        if (l.kind == "pen" && l.args.size() >= 3) {
            if (!started && cbStarted) cbStarted();
            started = true;
            Point pt{atoi(l.args[0].c_str()), atoi(l.args[1].c_str()), l.args[2] == "down"};
            if (inside(pt.x, pt.y)) {
                if (!open) g_capture.strokes.emplace_back();
                g_capture.strokes.back().push_back(pt);
                g_capture.points.push_back(pt);
                open = pt.down;
            } else if (!pt.down) {
                open = false;
            }
            if (cbImageChanged) cbImageChanged();
        } else if (l.kind == "button" && !l.args.empty()) {
            int32_t event[1] = {atoi(l.args[0].c_str())};
            if (cbButton) cbButton(event);
        } else if (l.kind == "disconnect") {
            return disconnected();
        }
    }
    if (started && g_finishedEnabled && cbFinished) cbFinished();
    return 0;
}

API int StartSignatureMode(int signatureMode) { return runCapture(signatureMode); }

API int StopSignatureCapture()
{
    LOCK;
    if (!g_capturing) return fail(F_STATE, E_MODE);
    g_capturing = false;
    return 0;
}

Bytes signatureImagePng(int width, int height)
{
    LOCK;
    if (g_capture.strokes.empty() || width <= 0 || height <= 0) return Bytes();
    std::vector<uint32_t> px((size_t)width * height, g_background);
    double sx = (double)width / g_capture.width, sy = (double)height / g_capture.height;
    double r = std::max(0.5, g_lineWidth / 2);
    auto dot = [&](double cx, double cy) {
        for (int y = (int)floor(cy - r); y <= (int)ceil(cy + r); y++)
            for (int x = (int)floor(cx - r); x <= (int)ceil(cx + r); x++)
                if (x >= 0 && y >= 0 && x < width && y < height && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r)
                    px[(size_t)y * width + x] = g_lineColor;
    };
    for (auto& stroke : g_capture.strokes) {
        for (size_t i = 0; i < stroke.size(); i++) {
            double x1 = (stroke[i].x - g_capture.x + 0.5) * sx, y1 = (stroke[i].y - g_capture.y + 0.5) * sy;
            double x0 = i ? (stroke[i - 1].x - g_capture.x + 0.5) * sx : x1;
            double y0 = i ? (stroke[i - 1].y - g_capture.y + 0.5) * sy : y1;
            int steps = 1 + (int)std::hypot(x1 - x0, y1 - y0);
            for (int s = 0; s <= steps; s++) dot(x0 + (x1 - x0) * s / steps, y0 + (y1 - y0) * s / steps);
        }
    }
    return encodePng(width, height, px);
}

API void* GetSignatureImageAsPng(int width, int height)
{
    Bytes png = signatureImagePng(width, height);
    return png.empty() ? failp(F_STATE, E_NOT_FOUND) : handOctets(png);
}

API void* GetSignatureImage(int width, int height) { return GetSignatureImageAsPng(width, height); }

API int GetSignatureImageBackgroundColor() { LOCK; return (int)g_background; }

API int SetSignatureImageBackgroundColor(int argb) { LOCK; g_background = (uint32_t)argb; return 0; }

API int GetSignatureImageLineColor() { LOCK; return (int)g_lineColor; }

API int SetSignatureImageLineColor(int argb) { LOCK; g_lineColor = (uint32_t)argb; return 0; }

API double GetSignatureImageLineWidth() { LOCK; return g_lineWidth; }

API int SetSignatureImageLineWidth(double width)
{
    LOCK;
    if (!(width > 0)) return fail(F_ARGUMENT, E_ARGUMENT);
    g_lineWidth = width;
    return 0;
}

API int GetSignatureImageAlignment() { LOCK; return g_alignment; }

API int SetSignatureImageAlignment(int mask) { LOCK; g_alignment = mask; return 0; }

API int GetSignatureImageResizeOption() { LOCK; return g_resizeOption; }

API int SetSignatureImageResizeOption(int mask) { LOCK; g_resizeOption = mask; return 0; }

// Pad buttons: the stand-in's own bar for each button mode, handed out as config handles.
struct ButtonConfig : Obj {
    int kind;
    uint32_t color;
    int enabled = 1, visible = 1;
    ButtonConfig(int kind, uint32_t color) : kind(kind), color(color) {}
};
struct ButtonBar : Obj {
    int mode;
    std::vector<void*> configs;
};
static std::map<int, std::vector<ButtonConfig>> g_bars;

static std::vector<ButtonConfig>& bar(int mode)
{
    if (g_bars.empty()) {
        // Kinds: 1 Rotate, 2 Next, 3 Prev, 4 Ok, 5 Repeat, 6 Cancel, 7 ZoomIn, 8 ZoomOut, 9 StartSignature.
        for (int k : {6, 5, 4}) g_bars[0].push_back(ButtonConfig(k, 0xff2e7d32));
        for (int k : {3, 2, 7, 8, 9}) g_bars[5].push_back(ButtonConfig(k, 0xff1565c0));
        for (int k : {6, 5, 1, 4}) g_bars[6].push_back(ButtonConfig(k, 0xffc62828));
    }
    return g_bars[mode];
}

static void* handBar(int mode)
{
    auto b = std::make_shared<ButtonBar>();
    b->mode = mode;
    for (auto& c : bar(mode)) b->configs.push_back(handObj(std::make_shared<ButtonConfig>(c)));
    return handPointers(b->configs, b);
}

API void* GetButtonConfigsInMode(int mode)
{
    LOCK;
    if (mode != 0 && mode != 5 && mode != 6) return failp(F_ARGUMENT, E_ARGUMENT);
    return handBar(mode);
}

API void* GetButtonConfigs()
{
    NEED_PAD(nullptr)
    int mode = p->mode == M_STANDARD_SIGN ? 0 : p->mode == M_DOCUMENT_VIEW ? 5 : p->mode == M_DOCUMENT_SIGN ? 6 : -1;
    return mode < 0 ? handPointers(std::vector<void*>()) : handBar(mode);
}

#define CONFIG(ret)                                 \
    auto c = obj<ButtonConfig>(handle);             \
    if (!c) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);

API int GetButtonConfigKind(void* handle) { CONFIG() return c->kind; }

API int GetButtonConfigColor(void* handle) { CONFIG() return (int)c->color; }

API int GetButtonConfigEnabled(void* handle) { CONFIG() return c->enabled; }

API int GetButtonConfigVisible(void* handle) { CONFIG() return c->visible; }

API int SetButtonConfigColor(void* handle, int argb) { CONFIG() c->color = (uint32_t)argb; return 0; }

API int SetButtonConfigEnabled(void* handle, int enabled) { CONFIG() c->enabled = enabled != 0; return 0; }

API int SetButtonConfigVisible(void* handle, int visible) { CONFIG() c->visible = visible != 0; return 0; }

API int SetButtonConfigs(void* head, int)
{
    LOCK;
    auto b = obj<ButtonBar>(head);
    if (!b) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);
    std::vector<ButtonConfig> configs;
    for (void* h : b->configs) {
        auto c = obj<ButtonConfig>(h);
        if (!c) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);
        configs.push_back(*c);
    }
    bar(b->mode) = configs;
    return 0;
}

// Screens: sign backgrounds and document viewing take a PNG and a page of the pages.
static Bytes g_signBackground, g_documentView;

static int screen(const Bytes& png, int page, int pages, Bytes& into)
{
    int w, h;
    std::vector<uint32_t> px;
    if (page < 1 || page > pages) return fail(F_ARGUMENT, E_ARGUMENT);
    if (!decodePng(png, w, h, px)) return fail(F_ARGUMENT, E_ARGUMENT);
    into = png;
    return 0;
}

API int SetSignBackground(void* image) { NEED_PAD(err_) return screen(lpOctets(image), 1, 1, g_signBackground); }

API int SetSignBackgroundAndPageNumber(void* image, int page, int pages)
{
    NEED_PAD(err_)
    return screen(lpOctets(image), page, pages, g_signBackground);
}

API int SetDocumentViewing(void* image, int page, int pages)
{
    NEED_PAD(err_)
    int r = screen(lpOctets(image), page, pages, g_documentView);
    if (r == 0) p->mode = M_DOCUMENT_VIEW;
    return r;
}

API int SetDocumentViewingFromPath(const char* path, int page, int pages)
{
    NEED_PAD(err_)
    Bytes png;
    if (!readFile(str(path), png)) return fail(F_IO, E_IO);
    int r = screen(png, page, pages, g_documentView);
    if (r == 0) p->mode = M_DOCUMENT_VIEW;
    return r;
}

// The SDialog: a shadow and a current buffer of drawn items, shown on update.
static std::vector<std::string> g_sdialog[2];
static std::string g_sdialogFont;

#define NEED_SDIALOG()                                         \
    NEED_PAD(err_)                                             \
    if (p->mode != M_DIALOG) return fail(F_STATE, E_MODE);

API int SetPenCallback(PointerCallback cb) { LOCK; cbPen = cb; return 0; }

API int SDialogSetMode()
{
    NEED_PAD(err_)
    p->mode = M_DIALOG;
    g_sdialog[0].clear();
    g_sdialog[1].clear();
    for (auto& l : readSim().lines) {
        if (l.kind == "pen" && l.args.size() >= 3) {
            int32_t event[3] = {atoi(l.args[0].c_str()), atoi(l.args[1].c_str()), l.args[2] == "down" ? 0 : 1};
            if (cbPen) cbPen(event);
        } else if (l.kind == "disconnect") {
            return disconnected();
        }
    }
    return 0;
}

static int sdialogDraw(int buffer, const std::string& item)
{
    if (buffer < 0 || buffer > 1) return fail(F_ARGUMENT, E_ARGUMENT);
    g_sdialog[buffer].push_back(item);
    return 0;
}

API int SDialogSetImage(void* image, int col, int row, int buffer)
{
    NEED_SDIALOG()
    int w, h;
    std::vector<uint32_t> px;
    if (!decodePng(lpOctets(image), w, h, px)) return fail(F_ARGUMENT, E_ARGUMENT);
    return sdialogDraw(buffer, "image " + std::to_string(col) + " " + std::to_string(row));
}

API int SDialogSetImageFromPath(const char* path, int col, int row, int buffer, int)
{
    NEED_SDIALOG()
    Bytes png;
    if (!readFile(str(path), png)) return fail(F_IO, E_IO);
    return sdialogDraw(buffer, "image " + std::to_string(col) + " " + std::to_string(row));
}

API int SDialogSetText(const char* text, int col, int row, int, int)
{
    NEED_SDIALOG()
    return sdialogDraw(0, "text " + std::to_string(col) + " " + std::to_string(row) + " " + str(text));
}

API int SDialogSetFontFromPath(const char* path, int)
{
    NEED_SDIALOG()
    Bytes font;
    if (!readFile(str(path), font)) return fail(F_IO, E_IO);
    g_sdialogFont = str(path);
    return 0;
}

API int SDialogUpdateDisplay(int behaviour)
{
    NEED_SDIALOG()
    if (behaviour == 0) std::swap(g_sdialog[0], g_sdialog[1]);
    else if (behaviour == 1) g_sdialog[1] = g_sdialog[0];
    else return fail(F_ARGUMENT, E_ARGUMENT);
    return 0;
}

API int SDialogClearDisplay(int behaviour)
{
    NEED_SDIALOG()
    if (behaviour < 0 || behaviour > 2) return fail(F_ARGUMENT, E_ARGUMENT);
    if (behaviour != 1) g_sdialog[1].clear();
    if (behaviour != 0) g_sdialog[0].clear();
    return 0;
}

// Continuous scrolling: tiles of pages, and the user's scroll events.
static int g_tiles = 0;
static std::map<int, Bytes> g_tileImages;

API int SetContinuousScrollCallback(PointerCallback cb) { LOCK; cbScroll = cb; return 0; }

API int SetContinuousScrollMode(int pages, int tiles, int startTile, int offset, const char*, int tileWidth, int tileHeight)
{
    NEED_PAD(err_)
    if (pages < 1 || tiles < 1 || startTile < 0 || startTile >= tiles || tileWidth <= 0 || tileHeight <= 0 || offset < 0)
        return fail(F_ARGUMENT, E_ARGUMENT);
    g_tiles = tiles;
    g_tileImages.clear();
    for (auto& l : readSim().lines) {
        if (l.kind == "scroll" && l.args.size() >= 2) {
            int32_t* event = (int32_t*)hand(8);
            event[0] = atoi(l.args[0].c_str());
            event[1] = atoi(l.args[1].c_str());
            if (cbScroll) cbScroll(event);
        } else if (l.kind == "disconnect") {
            return disconnected();
        }
    }
    return 0;
}

API int SetContinuousScrollTileNumber(int tile, int tiles, int offset)
{
    NEED_PAD(err_)
    if (tile < 0 || tile >= tiles || offset < 0) return fail(F_ARGUMENT, E_ARGUMENT);
    g_tiles = tiles;
    return 0;
}

static int setTile(const Bytes& png, int tile, int page, int tiles)
{
    int w, h;
    std::vector<uint32_t> px;
    if (tile < 0 || tile >= tiles || page < 1) return fail(F_ARGUMENT, E_ARGUMENT);
    if (!decodePng(png, w, h, px)) return fail(F_ARGUMENT, E_ARGUMENT);
    g_tileImages[tile] = png;
    return 0;
}

API int SetContinuousScrollTile(void* image, int tile, int page, int tiles)
{
    NEED_PAD(err_)
    return setTile(lpOctets(image), tile, page, tiles);
}

API int SetContinuousScrollTileFromPath(const char* path, int tile, int page, int tiles)
{
    NEED_PAD(err_)
    Bytes png;
    if (!readFile(str(path), png)) return fail(F_IO, E_IO);
    return setTile(png, tile, page, tiles);
}
