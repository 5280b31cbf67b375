// Stand-in for the native signature-pad library and the pad: the pad's crypto through OpenSSL.
// Sign keys and certificates, document hash signing, biometric data and its encryption, notary
// keys and crypto ids. The pad's own key is made once per run.
#include "sigpad.h"

#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <thread>

static std::vector<Key> g_keys;      // the crypto ids: the pad's own key, then each key loaded
static size_t g_current = 0;
static EVP_PKEY* g_realTimeKey = nullptr;
static Bytes g_preliminaryHash, g_finalHash, g_signedHash;

static X509* selfSigned(EVP_PKEY* key, const std::string& cn)
{
    X509* x = X509_new();
    X509_set_version(x, 2);
    ASN1_INTEGER_set(X509_get_serialNumber(x), (long)g_keys.size() + 1);
    X509_gmtime_adj(X509_getm_notBefore(x), 0);
    X509_gmtime_adj(X509_getm_notAfter(x), 3650L * 86400);
    X509_set_pubkey(x, key);
    X509_NAME* name = X509_get_subject_name(x);
    X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_UTF8, (const unsigned char*)cn.c_str(), -1, -1, 0);
    X509_set_issuer_name(x, name);
    X509_sign(x, key, EVP_sha256());
    return x;
}

const Key& padKey()
{
    LOCK;
    if (g_keys.empty()) {
        EVP_PKEY* key = EVP_RSA_gen(2048);
        g_keys.push_back(Key{key, selfSigned(key, "Signature pad stand-in"), "the pad's own key"});
    }
    return g_keys[0];
}

const Key& signKey(bool swSign)
{
    LOCK;
    padKey();
    return swSign ? g_keys[g_current] : g_keys[0];
}

template <class T> static Bytes der(int (*i2d)(const T*, unsigned char**), const T* object)
{
    unsigned char* der = nullptr;
    int n = i2d(object, &der);
    Bytes out = n > 0 ? Bytes((char*)der, n) : Bytes();
    OPENSSL_free(der);
    return out;
}

Bytes certDer(X509* cert) { return der(i2d_X509, cert); }

Bytes publicKeyDer(EVP_PKEY* key) { return der(i2d_PUBKEY, key); }

Bytes sha256(const Bytes& data)
{
    unsigned char md[32];
    unsigned int n = 0;
    EVP_Digest(data.data(), data.size(), md, &n, EVP_sha256(), nullptr);
    return Bytes((char*)md, n);
}

Bytes rsaSignHash(EVP_PKEY* key, const Bytes& hash)
{
    Bytes out;
    EVP_PKEY_CTX* ctx = EVP_PKEY_CTX_new(key, nullptr);
    size_t n = 0;
    if (ctx && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0 &&
        EVP_PKEY_CTX_set_signature_md(ctx, EVP_sha256()) > 0 &&
        EVP_PKEY_sign(ctx, nullptr, &n, (const unsigned char*)hash.data(), hash.size()) > 0) {
        out.assign(n, '\0');
        if (EVP_PKEY_sign(ctx, (unsigned char*)&out[0], &n, (const unsigned char*)hash.data(), hash.size()) > 0)
            out.resize(n);
        else
            out.clear();
    }
    EVP_PKEY_CTX_free(ctx);
    return out;
}

bool rsaVerifyHash(EVP_PKEY* key, const Bytes& hash, const Bytes& signature)
{
    EVP_PKEY_CTX* ctx = EVP_PKEY_CTX_new(key, nullptr);
    bool ok = ctx && EVP_PKEY_verify_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0 &&
              EVP_PKEY_CTX_set_signature_md(ctx, EVP_sha256()) > 0 &&
              EVP_PKEY_verify(ctx, (const unsigned char*)signature.data(), signature.size(),
                              (const unsigned char*)hash.data(), hash.size()) == 1;
    EVP_PKEY_CTX_free(ctx);
    return ok;
}

static Bytes rsaOaep(EVP_PKEY* key, const Bytes& in, bool encrypt)
{
    Bytes out;
    EVP_PKEY_CTX* ctx = EVP_PKEY_CTX_new(key, nullptr);
    size_t n = 0;
    auto run = [&](unsigned char* o, size_t* len) {
        return encrypt ? EVP_PKEY_encrypt(ctx, o, len, (const unsigned char*)in.data(), in.size())
                       : EVP_PKEY_decrypt(ctx, o, len, (const unsigned char*)in.data(), in.size());
    };
    if (ctx && (encrypt ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0 &&
        EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) > 0 && run(nullptr, &n) > 0) {
        out.assign(n, '\0');
        if (run((unsigned char*)&out[0], &n) > 0) out.resize(n);
        else out.clear();
    }
    EVP_PKEY_CTX_free(ctx);
    return out;
}

Bytes aesEncrypt(const Bytes& key, const Bytes& plain)
{
    unsigned char iv[16];
    RAND_bytes(iv, 16);
    Bytes out((char*)iv, 16);
    out.resize(16 + plain.size() + 16);
    int n1 = 0, n2 = 0;
    EVP_CIPHER_CTX* ctx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(ctx, EVP_aes_256_cbc(), nullptr, (const unsigned char*)key.data(), iv);
    EVP_EncryptUpdate(ctx, (unsigned char*)&out[16], &n1, (const unsigned char*)plain.data(), plain.size());
    EVP_EncryptFinal_ex(ctx, (unsigned char*)&out[16 + n1], &n2);
    EVP_CIPHER_CTX_free(ctx);
    out.resize(16 + n1 + n2);
    return out;
}

bool aesDecrypt(const Bytes& key, const Bytes& cipher, Bytes& plain)
{
    if (key.size() < 32 || cipher.size() < 32) return false;
    plain.assign(cipher.size(), '\0');
    int n1 = 0, n2 = 0;
    EVP_CIPHER_CTX* ctx = EVP_CIPHER_CTX_new();
    bool ok = EVP_DecryptInit_ex(ctx, EVP_aes_256_cbc(), nullptr, (const unsigned char*)key.data(),
                                 (const unsigned char*)cipher.data()) > 0 &&
              EVP_DecryptUpdate(ctx, (unsigned char*)&plain[0], &n1, (const unsigned char*)cipher.data() + 16,
                                cipher.size() - 16) > 0 &&
              EVP_DecryptFinal_ex(ctx, (unsigned char*)&plain[n1], &n2) > 0;
    EVP_CIPHER_CTX_free(ctx);
    plain.resize(ok ? n1 + n2 : 0);
    return ok;
}

// Keys loaded are added to the crypto ids (once per public key) and chosen for signing; a
// certificate given replaces the one that the key's entry held.
static int choose(EVP_PKEY* key, X509* cert, const std::string& description)
{
    padKey();
    Bytes pub = publicKeyDer(key);
    for (size_t i = 0; i < g_keys.size(); i++)
        if (publicKeyDer(g_keys[i].key) == pub) {
            if (cert) {
                X509_free(g_keys[i].cert);
                g_keys[i].cert = cert;
                g_keys[i].description = description;
            }
            g_current = i;
            return 0;
        }
    g_keys.push_back(Key{key, cert ? cert : selfSigned(key, description), description});
    g_current = g_keys.size() - 1;
    return 0;
}

// These calls have no password: an encrypted key is refused rather than asked for on the terminal.
static int noPassword(char*, int, int, void*) { return -1; }

static EVP_PKEY* readPrivateKey(const std::string& path)
{
    Bytes pem;
    if (!readFile(path, pem)) return nullptr;
    BIO* bio = BIO_new_mem_buf(pem.data(), pem.size());
    EVP_PKEY* key = PEM_read_bio_PrivateKey(bio, nullptr, noPassword, nullptr);
    BIO_free(bio);
    return key;
}

API int SetSignKeyFromPemPath(const char* path)
{
    LOCK;
    EVP_PKEY* key = readPrivateKey(str(path));
    if (!key) return fail(F_CRYPTO, E_CRYPTO);
    std::string name = str(path);
    return choose(key, nullptr, name.substr(name.find_last_of('/') + 1));
}

bool parsePkcs12(const Bytes& data, const std::string& password, EVP_PKEY** key, X509** cert)
{
    const unsigned char* at = (const unsigned char*)data.data();
    PKCS12* p12 = d2i_PKCS12(nullptr, &at, data.size());
    bool ok = p12 && PKCS12_parse(p12, password.c_str(), key, cert, nullptr) && *key && *cert;
    PKCS12_free(p12);
    return ok;
}

static std::string commonName(X509* cert)
{
    char cn[256] = "";
    X509_NAME_get_text_by_NID(X509_get_subject_name(cert), NID_commonName, cn, sizeof cn);
    return cn;
}

API int SetSignCertFromPkcs12Path(const char* path, const char* password)
{
    LOCK;
    Bytes data;
    EVP_PKEY* key = nullptr;
    X509* cert = nullptr;
    if (!readFile(str(path), data)) return fail(F_IO, E_IO);
    if (!parsePkcs12(data, str(password), &key, &cert)) return fail(F_CRYPTO, E_CRYPTO);
    return choose(key, cert, commonName(cert));
}

API int SetSignCertFromStore(const char* cn)
{
    LOCK;
    padKey();
    for (size_t i = 1; i < g_keys.size(); i++)
        if (commonName(g_keys[i].cert) == str(cn)) {
            g_current = i;
            return 0;
        }
    return fail(F_CRYPTO, E_NOT_FOUND);
}

API int SetSignCertToDefault() { LOCK; g_current = 0; return 0; }

API void* GetSignatureCertificate(int swSign) { LOCK; return handOctets(certDer(signKey(swSign != 0).cert)); }

API int SetPreliminaryDocumentHash32(const char* octets)
{
    NEED_PAD(err_)
    g_preliminaryHash.assign(octets, 32);
    p->preHashSet = true;
    return 0;
}

API int SetFinalDocumentHash32(const char* octets, int swSign)
{
    NEED_PAD(err_)
    g_finalHash.assign(octets, 32);
    g_signedHash = rsaSignHash(signKey(swSign != 0).key, g_finalHash);
    if (g_signedHash.empty()) return fail(F_CRYPTO, E_CRYPTO);
    p->finalHashSet = true;
    return 0;
}

API void* GetSignedDocumentHash()
{
    LOCK;
    return g_signedHash.empty() ? failp(F_STATE, E_NOT_FOUND) : handOctets(g_signedHash);
}

// The pad's user confirms with the first button line: {result, clicked, kind}.
static void confirmation(int32_t result[3])
{
    result[0] = 0;
    result[1] = 0;
    result[2] = 0;
    for (auto& l : readSim().lines)
        if (l.kind == "button" && !l.args.empty()) {
            result[1] = 1;
            result[2] = atoi(l.args[0].c_str());
            return;
        }
}

API void* SetFinalDocumentHash32Blocking(const char* octets, int swSign)
{
    LOCK;
    if (SetFinalDocumentHash32(octets, swSign) != 0) return nullptr;
    int32_t result[3];
    confirmation(result);
    return handStruct(result, sizeof result);
}

API int SetFinalDocumentHash32Async(const char* octets, int swSign, PointerCallback cb)
{
    LOCK;
    int r = SetFinalDocumentHash32(octets, swSign);
    if (r != 0) return r;
    std::thread([cb] {
        int32_t result[3];
        confirmation(result);
        if (cb) cb(result);
    }).detach();
    return 0;
}

std::string bioText()
{
    LOCK;
    std::string text;
    for (auto& pt : g_capture.points)
        text += std::to_string(pt.x) + " " + std::to_string(pt.y) + " " + (pt.down ? "down" : "up") + "\n";
    return text;
}

API void* GetBioData(int format)
{
    LOCK;
    if (g_capture.points.empty() || format < 0 || format > 1) return failp(F_STATE, E_NOT_FOUND);
    std::string text = format == 0 ? bioText() : base64(bioText());
    return handStr(g_realTimeKey ? base64(aesEncrypt(g_capture.aesKey, text)) : text);
}

API void* DecryptBioText32(const char* text, const char* key)
{
    Bytes cipher, plain;
    if (!unbase64(str(text), cipher) || !aesDecrypt(Bytes(key, 32), cipher, plain)) return failp(F_CRYPTO, E_CRYPTO);
    return handStr(plain);
}

API long long GetSignatureRtcTime() { LOCK; return g_capture.time; }

API int SetKeyForRealTimeDecryptionFromPemPath(const char* path)
{
    NEED_PAD(err_)
    Bytes pem;
    if (!readFile(str(path), pem)) return fail(F_IO, E_IO);
    BIO* bio = BIO_new_mem_buf(pem.data(), pem.size());
    EVP_PKEY* key = PEM_read_bio_PrivateKey(bio, nullptr, noPassword, nullptr);
    if (!key) {
        BIO_reset(bio);
        key = PEM_read_bio_PUBKEY(bio, nullptr, noPassword, nullptr);
    }
    BIO_free(bio);
    if (!key) return fail(F_CRYPTO, E_CRYPTO);
    g_realTimeKey = key;
    p->aesSet = true;
    return 0;
}

API void* GetEncryptedAesKey()
{
    LOCK;
    if (g_capture.aesKey.empty()) return failp(F_STATE, E_NOT_FOUND);
    Bytes enc = rsaOaep(g_realTimeKey ? g_realTimeKey : signKey(true).key, g_capture.aesKey, true);
    return enc.empty() ? failp(F_CRYPTO, E_CRYPTO) : handOctets(enc);
}

API void* DecryptAesKeyWithPemPath(const void* encrypted, const void* preliminaryHash, const char* pemPath)
{
    LOCK;
    if (g_preliminaryHash.empty() || lpOctets(preliminaryHash).substr(0, 32) != g_preliminaryHash)
        return failp(F_CRYPTO, E_ARGUMENT);
    EVP_PKEY* key = readPrivateKey(str(pemPath));
    if (!key) return failp(F_CRYPTO, E_CRYPTO);
    Bytes aes = rsaOaep(key, lpOctets(encrypted), false);
    EVP_PKEY_free(key);
    return aes.empty() ? failp(F_CRYPTO, E_CRYPTO) : handOctets(aes);
}

std::string notaryInfo()
{
    Pad* p = pad();
    return "pad " + (p ? p->dev.serial : std::string()) + ", signature captured at " + std::to_string(g_capture.time);
}

API void* GetSignatureNotaryInfo()
{
    NEED_PAD(nullptr)
    if (!g_capture.time) return failp(F_STATE, E_NOT_FOUND);
    return handStr(notaryInfo());
}

API void* GetSignaturePublicNotaryKey() { LOCK; return handOctets(publicKeyDer(padKey().key)); }

API void* GetDeviceNotaryKeys()
{
    LOCK;
    padKey();
    std::vector<Bytes> keys;
    for (auto& k : g_keys) keys.push_back(publicKeyDer(k.key));
    return handOctetsSeq(keys);
}

struct CryptoId : Obj {
    size_t index;
};

API void* GetDeviceCryptoIds()
{
    LOCK;
    padKey();
    std::vector<void*> ids;
    for (size_t i = 0; i < g_keys.size(); i++) {
        auto id = std::make_shared<CryptoId>();
        id->index = i;
        ids.push_back(handObj(id));
    }
    return handPointers(ids);
}

#define CRYPTO_ID(ret)                                                               \
    LOCK;                                                                            \
    auto id = obj<CryptoId>(handle);                                                 \
    if (!id || id->index >= g_keys.size()) return ret;                               \
    const Key& k = g_keys[id->index];

API int GetCryptoIdPadCertLength(void* handle) { CRYPTO_ID(fail(F_ARGUMENT, E_UNKNOWN_HANDLE)) return certDer(k.cert).size(); }

API int GetCryptoIdPadNotaryLength(void* handle) { CRYPTO_ID(fail(F_ARGUMENT, E_UNKNOWN_HANDLE)) return publicKeyDer(k.key).size(); }

API void* GetCryptoIdDescription(void* handle) { CRYPTO_ID(failp(F_ARGUMENT, E_UNKNOWN_HANDLE)) return handStr(k.description); }

API int SetDeviceCryptoId(void* handle)
{
    CRYPTO_ID(fail(F_ARGUMENT, E_UNKNOWN_HANDLE))
    (void)k;
    g_current = id->index;
    return 0;
}

API void* GetDeviceCryptoIdInfo()
{
    LOCK;
    const Key& k = signKey(true);
    return handStr("crypto id " + std::to_string(g_current) + ": " + k.description + ", subject CN=" + commonName(k.cert));
}
