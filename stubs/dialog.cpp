// Stand-in for the native signature-pad library: the signing dialog. It keeps the dialog's
// settings, plays the pad's user from the simulation file's dialog lines, and saves the document
// through qpdf.
#include "pdf.h"

#include <cstdlib>
#include <unistd.h>

static PointerCallback g_callback = nullptr;
static bool g_open = false;
static int g_page = 0;
static std::map<std::string, std::vector<std::string>> g_keyboards;
static std::string g_defaultKeyboard, g_capsKeyboard, g_symbolsKeyboard;
static std::map<int, std::string> g_buttons;
static int g_saveEnabled = 1, g_startSignEnabled = 1, g_scrollValue = 0, g_textCapture = 0;
static int g_margins[4] = {0, 0, 0, 0};   // left, top, right, bottom
enum { TEXT_FIELD, SIGNATURE_FIELD, SCROLL_ICON, SCROLL_BACKGROUND, SCROLL_PRESSED, RADIO_BUTTON, CHECK_BOX };
static int g_colors[7] = {(int)0xff1565c0, (int)0xffc62828, (int)0xffffffff, (int)0xff424242, (int)0xff757575,
                          (int)0xff2e7d32, (int)0xff2e7d32};

// The keyboards that Keyboard.Name declares, each default on one of them.
static void keyboards()
{
    if (!g_keyboards.empty()) return;
    g_keyboards["Deutsch"] = {"q,w,e,r,t,z,u,i,o,p,\xc3\xbc", "a,s,d,f,g,h,j,k,l,\xc3\xb6,\xc3\xa4", "y,x,c,v,b,n,m", ""};
    g_keyboards["DeutschGro\xc3\x9f"] = {"Q,W,E,R,T,Z,U,I,O,P,\xc3\x9c", "A,S,D,F,G,H,J,K,L,\xc3\x96,\xc3\x84", "Y,X,C,V,B,N,M", ""};
    g_keyboards["English"] = {"q,w,e,r,t,y,u,i,o,p", "a,s,d,f,g,h,j,k,l", "z,x,c,v,b,n,m", ""};
    g_keyboards["EnglishCaps"] = {"Q,W,E,R,T,Y,U,I,O,P", "A,S,D,F,G,H,J,K,L", "Z,X,C,V,B,N,M", ""};
    g_keyboards["NumericNSymbolsKeyBoard"] = {"1,2,3,4,5,6,7,8,9,0", "-,/,:,;,(,),&,@", ".,?,!,'", ""};
    g_defaultKeyboard = "English";
    g_capsKeyboard = "EnglishCaps";
    g_symbolsKeyboard = "NumericNSymbolsKeyBoard";
}

API int DialogSetCallback(PointerCallback cb) { LOCK; g_callback = cb; return 0; }

// Opening replays the dialog lines as events: {scene, component, type, page}.
static int open(int page)
{
    if (!document()) return fail(F_DOCUMENT, E_NO_DOCUMENT);
    if (page < 1 || page > (int)pages().size()) return fail(F_ARGUMENT, E_ARGUMENT);
    g_open = true;
    g_page = page;
    for (auto& l : readSim().lines) {
        if (l.kind != "dialog" || l.args.size() < 4) continue;
        struct {
            const char* scene;
            const char* component;
            int32_t type, page;
        } event{l.args[0].c_str(), l.args[1].c_str(), atoi(l.args[2].c_str()), atoi(l.args[3].c_str())};
        if (g_callback) g_callback(&event);
    }
    return 0;
}

API int DialogCreate(int page) { LOCK; return open(page); }

API int DialogStartSignature(const char* path, int)
{
    LOCK;
    Bytes pdf;
    if (!readFile(str(path), pdf)) return fail(F_IO, E_IO);
    int r = loadDocument(pdf);
    return r ? r : open(1);
}

API void* DialogSave(const char* path)
{
    LOCK;
    if (!document()) return failp(F_DOCUMENT, E_NO_DOCUMENT);
    std::string file = str(path);
    if (file.empty()) {
        const char* tmp = getenv("TMPDIR");
        file = std::string(tmp && *tmp ? tmp : "/tmp") + "/dialog-XXXXXX.pdf";
        int fd = mkstemps(&file[0], 4);
        if (fd < 0) return failp(F_IO, E_IO);
        close(fd);
    }
    return writeFile(file, documentBytes()) ? handStr(file) : failp(F_IO, E_IO);
}

void setReadOnly(QPDFFormFieldObjectHelper& f, bool readOnly);

API int DialogDisableFormFields()
{
    LOCK;
    if (!document()) return fail(F_DOCUMENT, E_NO_DOCUMENT);
    for (auto& f : QPDFAcroFormDocumentHelper(*document()).getFormFields()) {
        QPDFFormFieldObjectHelper field;
        if (findField(f.getFullyQualifiedName(), field)) setReadOnly(field, true);
    }
    return 0;
}

API int DialogMessageBox(const char* heading, const char* message, const char* labels)
{
    LOCK;
    if (!g_open) return fail(F_STATE, E_MODE);
    if (str(labels).empty()) return fail(F_ARGUMENT, E_ARGUMENT);
    (void)heading;
    (void)message;
    return 0;
}

API int DialogAddKeyboard(const char* name, const char* l1, const char* l2, const char* l3, const char* l4)
{
    LOCK;
    keyboards();
    std::vector<std::string> rows{str(l1), str(l2), str(l3), str(l4)};
    if (str(name).empty() || g_keyboards.count(str(name))) return fail(F_ARGUMENT, E_EXISTS);
    if (rows[0].empty() && rows[1].empty() && rows[2].empty() && rows[3].empty()) return fail(F_ARGUMENT, E_ARGUMENT);
    g_keyboards[str(name)] = rows;
    return 0;
}

API int DialogDeleteKeyboard(const char* name)
{
    LOCK;
    keyboards();
    return g_keyboards.erase(str(name)) ? 0 : fail(F_ARGUMENT, E_NOT_FOUND);
}

API void* DialogGetAvailableDefaultKeyboards()
{
    LOCK;
    keyboards();
    std::vector<std::string> names;
    for (auto& k : g_keyboards) names.push_back(k.first);
    return handStrings(names);
}

static int setDefault(std::string& which, const char* name)
{
    LOCK;
    keyboards();
    if (!g_keyboards.count(str(name))) return fail(F_ARGUMENT, E_NOT_FOUND);
    which = str(name);
    return 0;
}

API void* DialogGetDefaultKeyboard() { LOCK; keyboards(); return handStr(g_defaultKeyboard); }

API void* DialogGetDefaultCapsKeyboard() { LOCK; keyboards(); return handStr(g_capsKeyboard); }

API void* DialogGetDefaultSymbolsAndNumbersKeyboard() { LOCK; keyboards(); return handStr(g_symbolsKeyboard); }

API int DialogSetDefaultKeyboard(const char* name) { return setDefault(g_defaultKeyboard, name); }

API int DialogSetDefaultCapsKeyboard(const char* name) { return setDefault(g_capsKeyboard, name); }

API int DialogSetDefaultSymbolsAndNumbersKeyboard(const char* name) { return setDefault(g_symbolsKeyboard, name); }

API int DialogAddCustomButton(const char* label, const char* image, const char* pressed, const char* disabled, int id)
{
    LOCK;
    Bytes data;
    if (id < 1 || id > 4) return fail(F_ARGUMENT, E_ARGUMENT);
    if (g_buttons.count(id)) return fail(F_ARGUMENT, E_EXISTS);
    for (const char* path : {image, pressed, disabled})
        if (!readFile(str(path), data)) return fail(F_IO, E_IO);
    g_buttons[id] = str(label);
    return 0;
}

API int DialogDeleteCustomButton(int id)
{
    LOCK;
    return g_buttons.erase(id) ? 0 : fail(F_ARGUMENT, E_NOT_FOUND);
}

API int DialogGetEnableSaveButton() { LOCK; return g_saveEnabled; }

API int DialogSetEnableSaveButton(int enabled) { LOCK; g_saveEnabled = enabled != 0; return 0; }

API int DialogGetEnableStartSignButton() { LOCK; return g_startSignEnabled; }

API int DialogSetEnableStartSignButton(int enabled) { LOCK; g_startSignEnabled = enabled != 0; return 0; }

static int setMargin(int which, int value)
{
    LOCK;
    if (value < 0) return fail(F_ARGUMENT, E_ARGUMENT);
    g_margins[which] = value;
    return 0;
}

API int DialogGetLeftMargin() { LOCK; return g_margins[0]; }

API int DialogGetTopMargin() { LOCK; return g_margins[1]; }

API int DialogGetRightMargin() { LOCK; return g_margins[2]; }

API int DialogGetBottomMargin() { LOCK; return g_margins[3]; }

API int DialogSetLeftMargin(int v) { return setMargin(0, v); }

API int DialogSetTopMargin(int v) { return setMargin(1, v); }

API int DialogSetRightMargin(int v) { return setMargin(2, v); }

API int DialogSetBottomMargin(int v) { return setMargin(3, v); }

#define COLOR(Name, which)                                                   \
    API int DialogGet##Name##Color() { LOCK; return g_colors[which]; }       \
    API int DialogSet##Name##Color(int argb) { LOCK; g_colors[which] = argb; return 0; }

COLOR(TextField, TEXT_FIELD)
COLOR(SignatureField, SIGNATURE_FIELD)
COLOR(ScrollButtonIcon, SCROLL_ICON)
COLOR(ScrollButtonBackground, SCROLL_BACKGROUND)
COLOR(ScrollButtonBackgroundPressed, SCROLL_PRESSED)
COLOR(RadioButton, RADIO_BUTTON)
COLOR(CheckBox, CHECK_BOX)

API int DialogGetScrollValue() { LOCK; return g_scrollValue; }

API int DialogSetScrollValue(int value)
{
    LOCK;
    if (value < 0 || value > 100) return fail(F_ARGUMENT, E_ARGUMENT);
    g_scrollValue = value;
    return 0;
}

API int DialogGetDefaultTextCapture() { LOCK; return g_textCapture; }

API int DialogSetDefaultTextCapture(int capture)
{
    LOCK;
    if (capture < 0 || capture > 1) return fail(F_ARGUMENT, E_ARGUMENT);
    g_textCapture = capture;
    return 0;
}
