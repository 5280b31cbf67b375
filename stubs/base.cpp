// Stand-in for the native signature-pad library and the pad: the base. Memory handed out and
// freed, failures, the binding test calls and the simulation file.
#include "sigpad.h"

#include <cstdlib>
#include <filesystem>
#include <fstream>
#include <set>
#include <sstream>

std::recursive_mutex g_mu;

static std::set<void*> g_allocs;
static std::map<void*, std::shared_ptr<Obj>> g_objs;
static int g_lastError = 0;
typedef void (*FailureCallback)(int, int);
static FailureCallback g_failureCallback = nullptr;

int fail(int type, int code)
{
    FailureCallback cb;
    {
        LOCK;
        g_lastError = code;
        cb = g_failureCallback;
    }
    if (cb) cb(type, code);
    return code;
}

void* failp(int type, int code)
{
    fail(type, code);
    return nullptr;
}

void* hand(size_t size)
{
    LOCK;
    void* p = calloc(1, size ? size : 1);
    g_allocs.insert(p);
    return p;
}

char* handStr(const std::string& s)
{
    char* p = (char*)hand(s.size() + 1);
    memcpy(p, s.data(), s.size());
    return p;
}

void* handOctets(const Bytes& bytes)
{
    char* p = (char*)hand(4 + bytes.size());
    int32_t n = (int32_t)bytes.size();
    memcpy(p, &n, 4);
    memcpy(p + 4, bytes.data(), bytes.size());
    return p;
}

void* handStruct(const void* data, size_t size)
{
    void* p = hand(size);
    memcpy(p, data, size);
    return p;
}

void* handPointers(const std::vector<void*>& elements)
{
    void** p = (void**)hand(sizeof(void*) * (1 + elements.size()));
    p[0] = (void*)(intptr_t)elements.size();
    for (size_t i = 0; i < elements.size(); i++) p[1 + i] = elements[i];
    return p;
}

// One block: the count slot, the pointers, then each element's data.
static void* handBlock(const std::vector<Bytes>& items, bool lengthPrefixed)
{
    size_t head = sizeof(void*) * (1 + items.size());
    size_t size = head;
    for (auto& s : items) size += s.size() + (lengthPrefixed ? 4 : 1);
    char* p = (char*)hand(size);
    void** slots = (void**)p;
    slots[0] = (void*)(intptr_t)items.size();
    char* at = p + head;
    for (size_t i = 0; i < items.size(); i++) {
        slots[1 + i] = at;
        if (lengthPrefixed) {
            int32_t n = (int32_t)items[i].size();
            memcpy(at, &n, 4);
            at += 4;
        }
        memcpy(at, items[i].data(), items[i].size());
        at += items[i].size() + (lengthPrefixed ? 0 : 1);
    }
    return p;
}

void* handStructs(const std::vector<Bytes>& structs)
{
    size_t size = sizeof(void*) * (1 + structs.size());
    for (auto& s : structs) size += (s.size() + 7) / 8 * 8;
    char* p = (char*)hand(size);
    void** slots = (void**)p;
    slots[0] = (void*)(intptr_t)structs.size();
    char* at = p + sizeof(void*) * (1 + structs.size());
    for (size_t i = 0; i < structs.size(); i++) {
        slots[1 + i] = at;
        memcpy(at, structs[i].data(), structs[i].size());
        at += (structs[i].size() + 7) / 8 * 8;
    }
    return p;
}

void* handStrings(const std::vector<std::string>& strings) { return handBlock(strings, false); }

void* handOctetsSeq(const std::vector<Bytes>& seq) { return handBlock(seq, true); }

void* handObj(std::shared_ptr<Obj> o)
{
    LOCK;
    void* h = hand(16);
    g_objs[h] = o;
    return h;
}

void* handPointers(const std::vector<void*>& elements, std::shared_ptr<Obj> o)
{
    LOCK;
    void* head = handPointers(elements);
    g_objs[head] = o;
    return head;
}

std::shared_ptr<Obj> findObj(void* handle)
{
    LOCK;
    auto it = g_objs.find(handle);
    return it == g_objs.end() ? nullptr : it->second;
}

Bytes lpOctets(const void* p)
{
    if (!p) return Bytes();
    int32_t n;
    memcpy(&n, p, 4);
    return n > 0 ? Bytes((const char*)p + 4, n) : Bytes();
}

std::vector<std::string> lpStrings(const void* p)
{
    std::vector<std::string> out;
    if (!p) return out;
    void* const* slots = (void* const*)p;
    intptr_t n = (intptr_t)slots[0];
    for (intptr_t i = 0; i < n; i++) out.push_back(str(slots[1 + i]));
    return out;
}

std::string str(const void* p) { return p ? std::string((const char*)p) : std::string(); }

bool readFile(const std::string& path, Bytes& out)
{
    std::error_code ec;
    if (std::filesystem::is_directory(path, ec)) return false;
    std::ifstream in(path, std::ios::binary);
    if (!in) return false;
    std::ostringstream ss;
    ss << in.rdbuf();
    out = ss.str();
    return true;
}

bool writeFile(const std::string& path, const Bytes& data)
{
    std::ofstream o(path, std::ios::binary | std::ios::trunc);
    if (!o) return false;
    o.write(data.data(), data.size());
    return (bool)o;
}

static const char* B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

std::string base64(const Bytes& d)
{
    std::string out;
    for (size_t i = 0; i < d.size(); i += 3) {
        uint32_t v = (uint8_t)d[i] << 16;
        if (i + 1 < d.size()) v |= (uint8_t)d[i + 1] << 8;
        if (i + 2 < d.size()) v |= (uint8_t)d[i + 2];
        out += B64[(v >> 18) & 63];
        out += B64[(v >> 12) & 63];
        out += i + 1 < d.size() ? B64[(v >> 6) & 63] : '=';
        out += i + 2 < d.size() ? B64[v & 63] : '=';
    }
    return out;
}

bool unbase64(const std::string& text, Bytes& out)
{
    out.clear();
    uint32_t v = 0;
    int bits = 0;
    for (char c : text) {
        if (c == '=') break;
        const char* at = strchr(B64, c);
        if (!at || !c) return false;
        v = (v << 6) | (uint32_t)(at - B64);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out += (char)((v >> bits) & 0xff);
        }
    }
    return true;
}

Sim readSim()
{
    Sim sim;
    const char* path = getenv("SIGPAD_SIMULATION");
    if (!path) return sim;
    std::ifstream in(path);
    std::string line;
    while (std::getline(in, line)) {
        size_t hash = line.find('#');
        if (hash != std::string::npos) line.erase(hash);
        std::istringstream ls(line);
        std::string kind;
        if (!(ls >> kind)) continue;
        if (kind == "device") {
            SimDevice d;
            std::string size;
            if (!(ls >> d.filter >> d.serial >> size)) continue;
            if (sscanf(size.c_str(), "%dx%d", &d.width, &d.height) != 2) continue;
            std::getline(ls, d.name);
            size_t start = d.name.find_first_not_of(" \t");
            // A blank name stays as it is: the caller decides what to make of it.
            d.name = start == std::string::npos ? d.name : d.name.substr(start);
            size_t end = d.name.find_last_not_of(" \t\r");
            if (end != std::string::npos) d.name.erase(end + 1);
            sim.devices.push_back(d);
        } else {
            SimLine l;
            l.kind = kind;
            std::string a;
            while (ls >> a) l.args.push_back(a);
            sim.lines.push_back(l);
        }
    }
    return sim;
}

API void preload_runtime()
{
    LOCK;
    readSim();
}

API int set_failure_callback(FailureCallback cb)
{
    LOCK;
    g_failureCallback = cb;
    return 0;
}

API int Free(void* p)
{
    LOCK;
    auto it = g_allocs.find(p);
    if (it == g_allocs.end()) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);
    g_allocs.erase(it);
    g_objs.erase(p);
    free(p);
    return 0;
}

API int FreeAll()
{
    LOCK;
    for (void* p : g_allocs) free(p);
    g_allocs.clear();
    g_objs.clear();
    return 0;
}

API int GetLastSigError()
{
    LOCK;
    return g_lastError;
}

API void* GetHello()
{
    return handStr("Hello from the signature pad stand-in");
}

API int Subtract(int a, int b) { return a - b; }

API void* Echo(const char* text) { return handStr(str(text)); }
