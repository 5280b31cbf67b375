// Stand-in for the native signature-pad library: signing PDF signature fields. Behaviours, stamps
// and document-sign rectangles; the one-call sign; detached signing through signed attributes,
// an RSA signature and a signed CMS; reading signatures back and checking them.
//
// A signature is written as an incremental update of the document: the field's widget gets /V,
// a signature dictionary with /ByteRange and /Contents, and an appearance with the signature
// image and the stamp text. /Contents holds the stand-in's own encoding of the signer's
// certificate, the signed attributes and the RSA signature value (see Cms below); the signed
// attributes carry the SHA-256 digest of the signed byte range.
#include "pdf.h"

#include <chrono>
#include <ctime>
#include <openssl/x509_vfy.h>
#include <qpdf/QUtil.hh>
#include <sstream>

typedef const char* (*TextBuilderCallback)(const char*, const char*, const char*, const char*, const char*,
                                          const char*, long long);

static long long nowMs()
{
    using namespace std::chrono;
    return duration_cast<milliseconds>(system_clock::now().time_since_epoch()).count();
}

// ---- Signing descriptions -------------------------------------------------------------------

struct DocSignRect : Obj {
    int corner = 0;   // 0 top left, 1 top right, 2 bottom left, 3 bottom right
    int x = 0, y = 0, width = 0, height = 0, zoom = -1;
    uint32_t color = 0, borderColor = 0xff000000;
    int borderWidth = 1;
};

struct TextBuilder : Obj {
    bool signer, reason, location, time;
};

struct Behaviour : Obj {
    std::string tsa;
    bool hardware = false, signInDocument = false, crop = false;
    DocSignRect rect;                    // copied: the rectangle's handle may go first
    PointerCallback digest = nullptr;
    bool stamp = false;
    uint32_t stampColor = 0xff000000;
    std::string stampFont;
    TextBuilderCallback textCallback = nullptr;
    std::shared_ptr<TextBuilder> textBuilder;
};

struct SigInfo : Obj {
    std::string name, reason, location, contactInfo;
    long long time = 0;
};

#define HANDLE(type, var, handle, ret)                         \
    LOCK;                                                      \
    auto var = obj<type>(handle);                              \
    if (!var) return ret(F_ARGUMENT, E_UNKNOWN_HANDLE);

API void* GetBehaviourDefault() { return handObj(std::make_shared<Behaviour>()); }

API int SetBehaviourUseTsa(void* handle, const char* address)
{
    HANDLE(Behaviour, b, handle, fail)
    if (str(address).empty()) return fail(F_ARGUMENT, E_ARGUMENT);
    b->tsa = str(address);   // no time-stamp server is reached: the signature carries the signing time
    return 0;
}

API int SetBehaviourDoHardwareSign(void* handle)
{
    HANDLE(Behaviour, b, handle, fail)
    b->hardware = true;
    return 0;
}

API int SetBehaviourSignInDocument(void* handle, void* rectangle, int crop)
{
    HANDLE(Behaviour, b, handle, fail)
    auto r = obj<DocSignRect>(rectangle);
    if (!r) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);
    b->signInDocument = true;
    b->rect = *r;
    b->crop = crop != 0;
    return 0;
}

API int SetBehaviourDoDigestAction(void* handle, PointerCallback cb)
{
    HANDLE(Behaviour, b, handle, fail)
    b->digest = cb;
    return 0;
}

// The text builder is a default text builder's handle, or else a callback into Java.
API int SetBehaviourStamp(void* handle, int color, const char* font, void* textBuilder)
{
    HANDLE(Behaviour, b, handle, fail)
    if (!textBuilder) return fail(F_ARGUMENT, E_ARGUMENT);
    b->stamp = true;
    b->stampColor = (uint32_t)color;
    b->stampFont = font ? font : "DefaultFont";
    b->textBuilder = obj<TextBuilder>(textBuilder);
    b->textCallback = b->textBuilder ? nullptr : (TextBuilderCallback)textBuilder;
    return 0;
}

API void* GetDefaultTextBuilderOf(int signer, int reason, int location, int time)
{
    auto t = std::make_shared<TextBuilder>();
    t->signer = signer;
    t->reason = reason;
    t->location = location;
    t->time = time;
    return handObj(t);
}

static void* rect(int corner, int x, int y, int width, int height, int zoom)
{
    if (zoom < 0 ? (width <= 0 || height <= 0) : zoom > 3) return failp(F_ARGUMENT, E_ARGUMENT);
    if (x < 0 || y < 0) return failp(F_ARGUMENT, E_ARGUMENT);
    auto r = std::make_shared<DocSignRect>();
    r->corner = corner;
    r->x = x;
    r->y = y;
    r->width = width;
    r->height = height;
    r->zoom = zoom;
    return handObj(r);
}

API void* GetDocSignRectangleFromTopLeftAndZoomLevel(int top, int left, int zoom) { return rect(0, left, top, 0, 0, zoom); }

API void* GetDocSignRectangleFromTopRightAndZoomLevel(int top, int right, int zoom) { return rect(1, right, top, 0, 0, zoom); }

API void* GetDocSignRectangleFromBottomLeftAndZoomLevel(int bottom, int left, int zoom) { return rect(2, left, bottom, 0, 0, zoom); }

API void* GetDocSignRectangleFromBottomRightAndZoomLevel(int bottom, int right, int zoom) { return rect(3, right, bottom, 0, 0, zoom); }

API void* GetDocSignRectangleFromTopLeftAndWidthHeight(int top, int left, int w, int h) { return rect(0, left, top, w, h, -1); }

API void* GetDocSignRectangleFromTopRightAndWidthHeight(int top, int right, int w, int h) { return rect(1, right, top, w, h, -1); }

API void* GetDocSignRectangleFromBottomLeftAndWidthHeight(int bottom, int left, int w, int h) { return rect(2, left, bottom, w, h, -1); }

API void* GetDocSignRectangleFromBottomRightAndWidthHeight(int bottom, int right, int w, int h) { return rect(3, right, bottom, w, h, -1); }

API int SetDocSignRectangleColor(void* handle, int color)
{
    HANDLE(DocSignRect, r, handle, fail)
    r->color = (uint32_t)color;
    return 0;
}

API int SetDocSignRectangleBorderColor(void* handle, int color)
{
    HANDLE(DocSignRect, r, handle, fail)
    r->borderColor = (uint32_t)color;
    return 0;
}

API int SetDocSignRectangleBorderWidth(void* handle, int width)
{
    HANDLE(DocSignRect, r, handle, fail)
    if (width < 0) return fail(F_ARGUMENT, E_ARGUMENT);
    r->borderWidth = width;
    return 0;
}

// The licence check: the stand-in knows no valid licence and always refuses.
API int SetLicense(const char*) { return fail(F_LICENSE, E_LICENSE); }

API void* GetSignatureInfoOf(const char* name, const char* reason, const char* location, const char* contactInfo)
{
    auto i = std::make_shared<SigInfo>();
    i->name = str(name);
    i->reason = str(reason);
    i->location = str(location);
    i->contactInfo = str(contactInfo);
    i->time = nowMs();
    return handObj(i);
}

API void* GetSignatureInfoName(void* handle) { HANDLE(SigInfo, i, handle, failp) return handStr(i->name); }

API void* GetSignatureInfoReason(void* handle) { HANDLE(SigInfo, i, handle, failp) return handStr(i->reason); }

API void* GetSignatureInfoLocation(void* handle) { HANDLE(SigInfo, i, handle, failp) return handStr(i->location); }

API void* GetSignatureInfoContactInfo(void* handle) { HANDLE(SigInfo, i, handle, failp) return handStr(i->contactInfo); }

API long long GetSignatureInfoTime(void* handle) { HANDLE(SigInfo, i, handle, fail) return i->time; }

// ---- Signed attributes and the signed CMS ---------------------------------------------------

static void putField(Bytes& out, const Bytes& value)
{
    int32_t n = (int32_t)value.size();
    out.append((const char*)&n, 4);
    out += value;
}

static bool getField(const Bytes& in, size_t& at, Bytes& value)
{
    int32_t n;
    if (at + 4 > in.size()) return false;
    memcpy(&n, in.data() + at, 4);
    if (n < 0 || at + 4 + n > in.size()) return false;
    value = in.substr(at + 4, n);
    at += 4 + n;
    return true;
}

struct Attributes : Obj {
    Bytes contentDigest, driverCertificate, notaryKey, bioBlocks, bioKey;
    std::string deviceName, serial, firmware, notaryInfo, bioText;
    long long signingTime = 0, deviceTime = 0;
    int openState = 0;

    Bytes encode() const
    {
        Bytes out("SIGATTR1");
        for (const Bytes& f : {contentDigest, std::to_string(signingTime), deviceName, serial, firmware,
                               std::to_string(deviceTime), driverCertificate, notaryInfo, notaryKey,
                               std::to_string(openState), bioBlocks, bioKey, bioText})
            putField(out, f);
        return out;
    }

    bool decode(const Bytes& in)
    {
        std::vector<Bytes> f(13);
        size_t at = 8;
        if (in.compare(0, 8, "SIGATTR1") != 0) return false;
        for (auto& x : f)
            if (!getField(in, at, x)) return false;
        contentDigest = f[0];
        signingTime = atoll(f[1].c_str());
        deviceName = f[2];
        serial = f[3];
        firmware = f[4];
        deviceTime = atoll(f[5].c_str());
        driverCertificate = f[6];
        notaryInfo = f[7];
        notaryKey = f[8];
        openState = atoi(f[9].c_str());
        bioBlocks = f[10];
        bioKey = f[11];
        bioText = f[12];
        return true;
    }
};

// The stand-in's signed CMS: "SIGCMS1", then the certificate (DER), the encoded attributes and
// the RSA PKCS#1 v1.5 signature over their SHA-256 digest, each length-prefixed.
struct Cms : Obj {
    Bytes certificate, attributes, signature;

    Bytes encode() const
    {
        Bytes out("SIGCMS1");
        putField(out, certificate);
        putField(out, attributes);
        putField(out, signature);
        return out;
    }

    bool decode(const Bytes& in)
    {
        size_t at = 7;
        return in.compare(0, 7, "SIGCMS1") == 0 && getField(in, at, certificate) && getField(in, at, attributes) &&
               getField(in, at, signature);
    }
};

struct SignerInfo : Obj {
    Bytes attributes;
};

struct Certificate : Obj {
    EVP_PKEY* key;
    X509* cert;
};

static std::shared_ptr<Attributes> newAttributes(const Bytes& contentDigest)
{
    Pad* p = pad();
    auto a = std::make_shared<Attributes>();
    a->contentDigest = contentDigest;
    a->signingTime = nowMs();
    a->deviceName = p->dev.name;
    a->serial = p->dev.serial;
    a->firmware = PAD_FIRMWARE;
    a->deviceTime = a->signingTime;
    a->driverCertificate = driverXmlCertificate();
    a->notaryInfo = notaryInfo();
    a->notaryKey = publicKeyDer(padKey().key);
    a->openState = PAD_OPEN_STATE;
    return a;
}

API void* GetSignedAttributesOf(const void* contentDigest)
{
    LOCK;
    Bytes digest = lpOctets(contentDigest);
    int err = 0;
    if (digest.size() != 32) return failp(F_ARGUMENT, E_ARGUMENT);
    if (!needPad(&err)) return nullptr;
    return handObj(newAttributes(digest));
}

static bool setBioText(Attributes& a, const Bytes& key, const std::string& text)
{
    if (key.size() != 32) return false;
    a.bioKey = key;
    a.bioBlocks = aesEncrypt(key, text);
    a.bioText = base64(a.bioBlocks);
    return true;
}

API int SetSignedAttributesBioText(void* handle, const void* bioKey, const char* text)
{
    HANDLE(Attributes, a, handle, fail)
    return setBioText(*a, lpOctets(bioKey), str(text)) ? 0 : fail(F_ARGUMENT, E_ARGUMENT);
}

#define ATTR(ret) HANDLE(Attributes, a, handle, ret)

API void* GetSignedAttributesBioText(void* handle) { ATTR(failp) return handStr(a->bioText); }

API void* GetSignedAttributesBioBlocks(void* handle) { ATTR(failp) return handOctets(a->bioBlocks); }

API void* GetSignedAttributesBioKey(void* handle) { ATTR(failp) return handOctets(a->bioKey); }

API void* GetSignedAttributesMessageDigestSha256(void* handle) { ATTR(failp) return handOctets(sha256(a->encode())); }

API void* GetSignedAttributesDeviceFirmwareVersion(void* handle) { ATTR(failp) return handStr(a->firmware); }

API void* GetSignedAttributesDeviceName(void* handle) { ATTR(failp) return handStr(a->deviceName); }

API void* GetSignedAttributesDeviceSerialNumber(void* handle) { ATTR(failp) return handStr(a->serial); }

API long long GetSignedAttributesDeviceTime(void* handle) { ATTR(fail) return a->deviceTime; }

API void* GetSignedAttributesDriverCertificate(void* handle) { ATTR(failp) return handOctets(a->driverCertificate); }

API void* GetSignedAttributesNotaryInfo(void* handle) { ATTR(failp) return handStr(a->notaryInfo); }

API void* GetSignedAttributesNotaryKey(void* handle) { ATTR(failp) return handOctets(a->notaryKey); }

API int GetSignedAttributesOpenState(void* handle) { ATTR(fail) return a->openState; }

API void* GetX509CertificateFromPkcs12AndPassword(const void* pkcs12, const char* password)
{
    auto c = std::make_shared<Certificate>();
    c->key = nullptr;
    c->cert = nullptr;
    if (!parsePkcs12(lpOctets(pkcs12), str(password), &c->key, &c->cert)) return failp(F_CRYPTO, E_CRYPTO);
    return handObj(c);
}

API void* GetX509CertificateSignedHashSha256(void* handle, const void* hash)
{
    HANDLE(Certificate, c, handle, failp)
    Bytes h = lpOctets(hash);
    Bytes signature = h.size() == 32 ? rsaSignHash(c->key, h) : Bytes();
    return signature.empty() ? failp(F_CRYPTO, E_CRYPTO) : handOctets(signature);
}

API void* GetSignedCmsSha256(void* certificate, void* attributes, const void* signature)
{
    LOCK;
    auto c = obj<Certificate>(certificate);
    auto a = obj<Attributes>(attributes);
    Bytes s = lpOctets(signature);
    if (!c || !a) return failp(F_ARGUMENT, E_UNKNOWN_HANDLE);
    if (s.empty()) return failp(F_ARGUMENT, E_ARGUMENT);
    auto cms = std::make_shared<Cms>();
    cms->certificate = certDer(c->cert);
    cms->attributes = a->encode();
    cms->signature = s;
    return handObj(cms);
}

API void* GetSignedCmsFirstSignerInfo(void* handle)
{
    HANDLE(Cms, cms, handle, failp)
    auto si = std::make_shared<SignerInfo>();
    si->attributes = cms->attributes;
    return handObj(si);
}

API void* GetSignerInfoSignedAttributes(void* handle)
{
    HANDLE(SignerInfo, si, handle, failp)
    auto a = std::make_shared<Attributes>();
    if (!a->decode(si->attributes)) return failp(F_CRYPTO, E_CRYPTO);
    return handObj(a);
}

// ---- Writing a signature into the document --------------------------------------------------

static const size_t DEFAULT_CONTENTS = 16384;

// A document prepared for a signature: its bytes and where /Contents' hex string stands.
struct Prepared {
    std::string field;
    Bytes bytes;
    size_t contentsStart = 0, contentsEnd = 0;   // the '<' and one past the '>'
};
static Prepared g_prepared;

void forgetPreparation() { g_prepared = Prepared(); }

static std::string pdfText(const std::string& utf8)
{
    std::string out = "(";
    for (unsigned char c : utf8) {
        if (c == '(' || c == ')' || c == '\\') out += '\\';
        out += c >= 0x80 ? '?' : (char)c;
    }
    return out + ")";
}

// A text string of the signature dictionary: text that isn't ASCII as UTF-16BE with a byte-order mark.
static std::string pdfTextString(const std::string& utf8)
{
    for (unsigned char c : utf8)
        if (c >= 0x80) return "<" + QUtil::hex_encode(QUtil::utf8_to_utf16(utf8)) + ">";
    return pdfText(utf8);
}

static std::string pdfDate(long long ms)
{
    time_t t = ms / 1000;
    char buf[32];
    strftime(buf, sizeof buf, "D:%Y%m%d%H%M%SZ", gmtime(&t));
    return buf;
}

static long long parsePdfDate(const std::string& d)
{
    struct tm tm {};
    if (sscanf(d.c_str(), "D:%4d%2d%2d%2d%2d%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour, &tm.tm_min,
               &tm.tm_sec) < 3)
        return 0;
    tm.tm_year -= 1900;
    tm.tm_mon -= 1;
    return (long long)timegm(&tm) * 1000;
}

static std::string stampText(const Behaviour* b, const SigInfo& info)
{
    if (!b || !b->stamp) return "";
    const char *signedBy = "Signed by:", *reasonIs = "Reason:", *locationIs = "Location and date:";
    if (b->textCallback) {
        const char* text = b->textCallback(signedBy, info.name.c_str(), reasonIs, info.reason.c_str(), locationIs,
                                           info.location.c_str(), info.time);
        return str(text);
    }
    std::string text;
    time_t t = info.time / 1000;
    char when[32];
    strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S UTC", gmtime(&t));
    if (b->textBuilder->signer) text += std::string(signedBy) + " " + info.name + "\n";
    if (b->textBuilder->reason) text += std::string(reasonIs) + " " + info.reason + "\n";
    if (b->textBuilder->location || b->textBuilder->time)
        text += std::string(locationIs) + (b->textBuilder->location ? " " + info.location : "") +
                (b->textBuilder->time ? std::string(" ") + when : "") + "\n";
    return text;
}

// Adds the signature dictionary with placeholders, and the field's appearance, as an update.
static int prepare(QPDFFormFieldObjectHelper& f, const SigInfo& info, const Bytes& png, const std::string& text,
                   uint32_t textColor, size_t contentsSize, Prepared& out)
{
    if (f.getFieldType() != "/Sig") return fail(F_ARGUMENT, E_ARGUMENT);
    if (f.getInheritableFieldValue("/V").isDictionary()) return fail(F_DOCUMENT, E_EXISTS);
    std::string name = f.getFullyQualifiedName();
    // Readers that honour NeedAppearances would draw over the signature's appearance: the other
    // fields get theirs now instead.
    {
        QPDFAcroFormDocumentHelper form(*document());
        if (form.getNeedAppearances()) {
            form.generateAppearancesIfNeeded();
            documentChanged();
        }
    }
    Bytes base = documentBytes();   // writes out earlier changes (reading them anew); the update goes on top
    if (!findField(name, f)) return fail(F_DOCUMENT, E_DOCUMENT);
    QPDF* doc = document();
    QPDFObjectHandle widget = widgets(f)[0];
    FieldPos pos = widgetPosition(widget);
    double w = std::max(1.0, pos.column1 - pos.column0), h = std::max(1.0, pos.row1 - pos.row0);

    std::vector<QPDFObjectHandle> objects;
    std::ostringstream content;
    auto resources = QPDFObjectHandle::parse("<< /Font << /Helv << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >>");
    QPDFObjectHandle image = png.empty() ? QPDFObjectHandle::newNull() : imageXObject(png);
    if (!image.isNull()) {
        resources.replaceKey("/XObject", QPDFObjectHandle::newDictionary());
        resources.getKey("/XObject").replaceKey("/Img", image);
        content << "q " << w << " 0 0 " << h << " 0 0 cm /Img Do Q\n";
        objects.push_back(image);
        objects.push_back(image.getDict().getKey("/SMask"));
    }
    if (!text.empty()) {
        double size = std::max(4.0, std::min(12.0, h / 6));
        content << "BT /Helv " << size << " Tf " << ((textColor >> 16) & 0xff) / 255.0 << " " << ((textColor >> 8) & 0xff) / 255.0
                << " " << (textColor & 0xff) / 255.0 << " rg " << 2 << " " << h - size << " Td " << size * 1.2 << " TL\n";
        std::istringstream lines(text);
        std::string line;
        while (std::getline(lines, line)) content << pdfText(line) << " Tj T*\n";
        content << "ET\n";
    }
    auto appearance = QPDFObjectHandle::newStream(doc, content.str());
    appearance.replaceDict(QPDFObjectHandle::parse("<< /Type /XObject /Subtype /Form /BBox [0 0 " + std::to_string(w) +
                                                   " " + std::to_string(h) + "] >>"));
    appearance.getDict().replaceKey("/Resources", resources);
    appearance = doc->makeIndirectObject(appearance);
    objects.push_back(appearance);

    QPDFObjectHandle sig = doc->makeIndirectObject(QPDFObjectHandle::newDictionary());   // written as sigText
    std::string sigText = "<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /StandIn.sha256 /Name " + pdfTextString(info.name) +
                          " /Reason " + pdfTextString(info.reason) + " /Location " + pdfTextString(info.location) +
                          " /ContactInfo " + pdfTextString(info.contactInfo) + " /M (" + pdfDate(info.time) + ")" +
                          " /ByteRange [0 0000000000 0000000000 0000000000] /Contents ";
    size_t contentsAt = sigText.size();
    sigText += "<" + std::string(2 * contentsSize, '0') + "> >>";
    objects.push_back(sig);

    widget.replaceKey("/AP", QPDFObjectHandle::newDictionary());
    widget.getKey("/AP").replaceKey("/N", appearance);
    f.getObjectHandle().replaceKey("/V", sig);
    objects.push_back(widget);
    if (f.getObjectHandle().getObjGen() != widget.getObjGen()) objects.push_back(f.getObjectHandle());

    Bytes bytes = incrementalUpdate(base, objects, {{sig.getObjectID(), sigText}});
    size_t sigAt = bytes.rfind(std::to_string(sig.getObjectID()) + " 0 obj\n" + sigText.substr(0, 20));
    if (sigAt == std::string::npos) return fail(F_DOCUMENT, E_DOCUMENT);
    sigAt += std::to_string(sig.getObjectID()).size() + 7;
    out.field = f.getFullyQualifiedName();
    out.contentsStart = sigAt + contentsAt;
    out.contentsEnd = out.contentsStart + 2 * contentsSize + 2;
    char range[64];
    snprintf(range, sizeof range, "[0 %010zu %010zu %010zu]", out.contentsStart, out.contentsEnd, bytes.size() - out.contentsEnd);
    size_t rangeAt = bytes.find("[0 0000000000 0000000000 0000000000]", sigAt);
    bytes.replace(rangeAt, strlen(range), range);
    out.bytes = bytes;
    documentSigned(bytes);   // the placeholders stand in the document until the signature fills them
    return 0;
}

static Bytes signedRange(const Bytes& bytes, size_t start, size_t end, size_t length)
{
    return sha256(bytes.substr(0, start) + bytes.substr(end, length));
}

static int fillContents(Prepared& p, const Bytes& cms)
{
    static const char* HEX = "0123456789ABCDEF";
    size_t room = (p.contentsEnd - p.contentsStart - 2) / 2;
    if (cms.size() > room) return fail(F_CRYPTO, E_ARGUMENT);
    for (size_t i = 0; i < cms.size(); i++) {
        p.bytes[p.contentsStart + 1 + 2 * i] = HEX[(uint8_t)cms[i] >> 4];
        p.bytes[p.contentsStart + 2 + 2 * i] = HEX[(uint8_t)cms[i] & 15];
    }
    documentSigned(p.bytes);
    p = Prepared();
    return 0;
}

static Cms makeCms(const Key& key, const Attributes& a)
{
    Cms cms;
    cms.certificate = certDer(key.cert);
    cms.attributes = a.encode();
    cms.signature = rsaSignHash(key.key, sha256(cms.attributes));
    return cms;
}

API int SignSignatureField(void* fieldHandle, void* infoHandle, void* behaviourHandle)
{
    LOCK;
    QPDFFormFieldObjectHelper f;
    auto info = obj<SigInfo>(infoHandle);
    auto b = obj<Behaviour>(behaviourHandle);
    if (!document()) return fail(F_DOCUMENT, E_NO_DOCUMENT);
    Bytes before = documentBytes();   // first, as it reads the document anew; a sign that fails leaves it so
    if (!field(fieldHandle, f) || !info || !b) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);
    if (f.getFieldType() != "/Sig" || f.getInheritableFieldValue("/V").isDictionary()) return fail(F_ARGUMENT, E_ARGUMENT);
    int r = runCapture(b->signInDocument ? 6 : 0);
    if (r != 0) return r;
    if (g_capture.strokes.empty()) return fail(F_STATE, E_NOT_FOUND);
    FieldPos pos = widgetPosition(widgets(f)[0]);
    Bytes png = signatureImagePng(std::max(1, (int)(2 * (pos.column1 - pos.column0))), std::max(1, (int)(2 * (pos.row1 - pos.row0))));
    // The attributes are made first, so the room reserved is what their signature takes: the
    // content digest that they get later has the same size.
    auto a = newAttributes(Bytes(32, '\0'));
    setBioText(*a, g_capture.aesKey, bioText());
    Key key = b->hardware ? padKey() : signKey(true);
    Prepared p;
    r = prepare(f, *info, png, stampText(b.get(), *info), b->stampColor, makeCms(key, *a).encode().size(), p);
    if (r == 0) {
        Bytes digest = signedRange(p.bytes, p.contentsStart, p.contentsEnd, std::string::npos);
        if (b->digest) {
            Bytes lp = std::string(4, '\0') + digest;
            int32_t n = 32;
            memcpy(&lp[0], &n, 4);
            b->digest(&lp[0]);
        }
        a->contentDigest = digest;
        r = fillContents(p, makeCms(key, *a).encode());
    }
    if (r != 0) documentSigned(before);
    return r;
}

API int PrepareSignatureSha256(void* fieldHandle, void* infoHandle, const void* image, int sizeEstimation)
{
    LOCK;
    QPDFFormFieldObjectHelper f;
    auto info = obj<SigInfo>(infoHandle);
    if (!document()) return fail(F_DOCUMENT, E_NO_DOCUMENT);
    if (!field(fieldHandle, f) || !info) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);
    Bytes png = lpOctets(image);
    int w, h;
    std::vector<uint32_t> px;
    if (!decodePng(png, w, h, px)) return fail(F_ARGUMENT, E_ARGUMENT);
    return prepare(f, *info, png, "", 0, sizeEstimation > 0 ? sizeEstimation : DEFAULT_CONTENTS, g_prepared);
}

static bool prepared(void* fieldHandle)
{
    auto ref = obj<FieldRef>(fieldHandle);
    return ref && !g_prepared.bytes.empty() && ref->name == g_prepared.field;
}

API void* GetSignatureFieldContentDigest(void* fieldHandle)
{
    LOCK;
    if (!prepared(fieldHandle)) return failp(F_STATE, E_NOT_FOUND);
    return handOctets(signedRange(g_prepared.bytes, g_prepared.contentsStart, g_prepared.contentsEnd, std::string::npos));
}

API int SetSignatureFieldSignedCms(void* fieldHandle, void* cmsHandle)
{
    LOCK;
    auto cms = obj<Cms>(cmsHandle);
    if (!cms) return fail(F_ARGUMENT, E_UNKNOWN_HANDLE);
    if (!prepared(fieldHandle)) return fail(F_STATE, E_NOT_FOUND);
    return fillContents(g_prepared, cms->encode());
}

// ---- Reading signatures back ----------------------------------------------------------------

struct Signature : Obj {
    std::string field;
};

static bool signatureDict(const std::string& name, QPDFObjectHandle& v)
{
    QPDFFormFieldObjectHelper f;
    if (!findField(name, f)) return false;
    v = f.getInheritableFieldValue("/V");
    return v.isDictionary() && v.getKey("/Contents").isString();
}

API void* GetSignatureFieldSignature(void* fieldHandle)
{
    LOCK;
    auto ref = obj<FieldRef>(fieldHandle);
    QPDFObjectHandle v;
    if (!ref || !signatureDict(ref->name, v)) return failp(F_ARGUMENT, E_NOT_FOUND);
    auto s = std::make_shared<Signature>();
    s->field = ref->name;
    return handObj(s);
}

API void* GetSignatureFieldSignatureInfo(void* fieldHandle)
{
    LOCK;
    auto ref = obj<FieldRef>(fieldHandle);
    QPDFObjectHandle v;
    if (!ref || !signatureDict(ref->name, v)) return failp(F_ARGUMENT, E_NOT_FOUND);
    auto i = std::make_shared<SigInfo>();
    auto text = [&](const char* key) { return v.getKey(key).isString() ? v.getKey(key).getUTF8Value() : std::string(); };
    i->name = text("/Name");
    i->reason = text("/Reason");
    i->location = text("/Location");
    i->contactInfo = text("/ContactInfo");
    i->time = parsePdfDate(text("/M"));
    return handObj(i);
}

static bool readCms(void* handle, Cms& cms, QPDFObjectHandle& v)
{
    auto s = obj<Signature>(handle);
    return s && signatureDict(s->field, v) && cms.decode(v.getKey("/Contents").getStringValue());
}

API void* GetSignatureSignedCms(void* handle)
{
    LOCK;
    auto cms = std::make_shared<Cms>();
    QPDFObjectHandle v;
    if (!readCms(handle, *cms, v)) return failp(F_CRYPTO, E_CRYPTO);
    return handObj(cms);
}

static X509* readCertificate(const Bytes& der)
{
    const unsigned char* at = (const unsigned char*)der.data();
    return d2i_X509(nullptr, &at, der.size());
}

// Valid: the signature verifies against the signer's certificate over the attributes' digest,
// and their content digest is that of the document's signed byte range.
API int GetSignatureIsValid(void* handle)
{
    LOCK;
    Bytes bytes = documentBytes();   // first: writing out changes reads the document anew
    Cms cms;
    Attributes a;
    QPDFObjectHandle v;
    if (!readCms(handle, cms, v) || !a.decode(cms.attributes)) return fail(F_CRYPTO, E_CRYPTO);
    auto range = v.getKey("/ByteRange");
    if (!range.isArray() || range.getArrayNItems() != 4) return 0;
    long long r[4];
    for (int i = 0; i < 4; i++) r[i] = range.getArrayItem(i).isInteger() ? range.getArrayItem(i).getIntValue() : -1;
    // The signed revision is a prefix of the document: later updates follow it.
    if (r[0] != 0 || r[1] < 0 || r[2] < r[1] || r[3] < 0 || (size_t)(r[2] + r[3]) > bytes.size()) return 0;
    X509* cert = readCertificate(cms.certificate);
    if (!cert) return 0;
    EVP_PKEY* key = X509_get_pubkey(cert);
    bool ok = signedRange(bytes, r[1], r[2], r[3]) == a.contentDigest && rsaVerifyHash(key, sha256(cms.attributes), cms.signature);
    EVP_PKEY_free(key);
    X509_free(cert);
    return ok;
}

// Trusted: the signer's certificate verifies against the machine's CA certificates.
API int GetSignatureIsTrusted(void* handle)
{
    LOCK;
    Cms cms;
    QPDFObjectHandle v;
    if (!readCms(handle, cms, v)) return fail(F_CRYPTO, E_CRYPTO);
    X509* cert = readCertificate(cms.certificate);
    if (!cert) return 0;
    X509_STORE* store = X509_STORE_new();
    X509_STORE_set_default_paths(store);
    X509_STORE_CTX* ctx = X509_STORE_CTX_new();
    X509_STORE_CTX_init(ctx, store, cert, nullptr);
    bool ok = X509_verify_cert(ctx) == 1;
    X509_STORE_CTX_free(ctx);
    X509_STORE_free(store);
    X509_free(cert);
    return ok;
}

API int ViewDocument(int page, int zoom, int)
{
    LOCK;
    int err = 0;
    if (!document()) return fail(F_DOCUMENT, E_NO_DOCUMENT);
    if (page < 1 || page > (int)pages().size() || zoom < 0 || zoom > 3) return fail(F_ARGUMENT, E_ARGUMENT);
    Pad* p = needPad(&err);
    if (!p) return err;
    p->mode = M_DOCUMENT_VIEW;
    return 0;
}
