// Stand-in for the native signature-pad library: PDF documents and their AcroForm fields. qpdf
// reads, changes and writes the document; poppler renders pages and finds text.
#include "pdf.h"

#include <algorithm>
#include <cmath>
#include <poppler/cpp/poppler-document.h>
#include <poppler/cpp/poppler-page-renderer.h>
#include <poppler/cpp/poppler-page.h>
#include <qpdf/QPDFWriter.hh>
#include <qpdf/QUtil.hh>
#include <sstream>
#include <zlib.h>

// Kept past the process's exit: qpdf's objects must not be destroyed after qpdf's own statics.
static std::shared_ptr<Bytes>& g_bytes = *new std::shared_ptr<Bytes>();   // qpdf reads it in place
static std::shared_ptr<QPDF>& g_doc = *new std::shared_ptr<QPDF>();
static bool g_changed = false;

QPDF* document() { return g_doc.get(); }

static bool parse(const Bytes& bytes, std::shared_ptr<QPDF>& doc, std::shared_ptr<Bytes>& keep)
{
    keep = std::make_shared<Bytes>(bytes);
    doc = std::make_shared<QPDF>();
    doc->setSuppressWarnings(true);
    try {
        doc->processMemoryFile("document", keep->data(), keep->size());
        doc->getAllPages();
        return true;
    } catch (std::exception&) {
        return false;
    }
}

int loadDocument(const Bytes& bytes)
{
    LOCK;
    std::shared_ptr<QPDF> doc;
    std::shared_ptr<Bytes> keep;
    if (bytes.compare(0, 5, "%PDF-") != 0 || !parse(bytes, doc, keep)) return fail(F_DOCUMENT, E_DOCUMENT);
    g_doc = doc;
    g_bytes = keep;
    g_changed = false;
    forgetPreparation();
    return 0;
}

void documentChanged() { g_changed = true; }

void documentSigned(const Bytes& bytes)
{
    std::shared_ptr<QPDF> doc;
    std::shared_ptr<Bytes> keep;
    parse(bytes, doc, keep);
    g_doc = doc;     // the old document goes before the bytes it reads
    g_bytes = keep;
    g_changed = false;
}

// Appends the objects as an incremental update: each object, an xref section, the trailer.
Bytes incrementalUpdate(const Bytes& base, std::vector<QPDFObjectHandle> objects, const std::map<int, std::string>& texts)
{
    Bytes out = base;
    if (!out.empty() && out.back() != '\n') out += '\n';
    std::map<int, std::pair<size_t, int>> offsets;
    int maxId = 0;
    for (auto& o : objects) {
        int id = o.getObjectID();
        maxId = std::max(maxId, id);
        offsets[id] = {out.size(), o.getGeneration()};
        out += std::to_string(id) + " " + std::to_string(o.getGeneration()) + " obj\n";
        auto text = texts.find(id);
        if (text != texts.end()) {
            out += text->second;
        } else if (o.isStream()) {
            auto raw = o.getRawStreamData();
            std::string data((const char*)raw->getBuffer(), raw->getSize());
            auto dict = o.getDict().shallowCopy();
            dict.replaceKey("/Length", QPDFObjectHandle::newInteger(data.size()));
            out += dict.unparse() + "\nstream\n" + data + "\nendstream";
        } else {
            out += o.unparseResolved();
        }
        out += "\nendobj\n";
    }
    size_t startxref = base.rfind("startxref");
    long long prev = startxref == std::string::npos ? 0 : atoll(base.c_str() + startxref + 9);
    size_t xref = out.size();
    out += "xref\n";
    char line[32];
    for (auto& o : offsets) {
        snprintf(line, sizeof line, "%010zu %05d n \n", o.second.first, o.second.second);
        out += std::to_string(o.first) + " 1\n" + line;
    }
    auto trailer = document()->getTrailer();
    int size = std::max(trailer.getKey("/Size").isInteger() ? trailer.getKey("/Size").getIntValueAsInt() : 0, maxId + 1);
    out += "trailer\n<< /Size " + std::to_string(size) + " /Root " + trailer.getKey("/Root").unparse() + " /Prev " +
           std::to_string(prev) + " >>\nstartxref\n" + std::to_string(xref) + "\n%%EOF\n";
    return out;
}

Bytes documentBytes()
{
    LOCK;
    if (!g_doc) return Bytes();
    if (g_changed) {
        Bytes written;
        if (g_bytes->find("/ByteRange") != std::string::npos) {
            // A signed document keeps its signed revisions: the changes go on top as an update.
            written = incrementalUpdate(*g_bytes, g_doc->getAllObjects(), {});
        } else {
            QPDFWriter w(*g_doc);
            w.setOutputMemory();
            w.write();
            auto buffer = w.getBufferSharedPointer();
            written.assign((const char*)buffer->getBuffer(), buffer->getSize());
        }
        documentSigned(written);
    }
    return *g_bytes;
}

std::vector<QPDFPageObjectHelper> pages() { return QPDFPageDocumentHelper(*g_doc).getAllPages(); }

static bool box(QPDFObjectHandle b, double r[4])
{
    if (!b.isRectangle()) return false;
    auto rect = b.getArrayAsRectangle();
    r[0] = std::min(rect.llx, rect.urx);
    r[1] = std::min(rect.lly, rect.ury);
    r[2] = std::max(rect.llx, rect.urx);
    r[3] = std::max(rect.lly, rect.ury);
    return true;
}

bool pageBox(int page, double& width, double& height)
{
    auto ps = pages();
    double r[4];
    if (page < 1 || page > (int)ps.size() || !box(ps[page - 1].getMediaBox(), r)) return false;
    width = r[2] - r[0];
    height = r[3] - r[1];
    return true;
}

static int pageOf(QPDFObjectHandle widget)
{
    auto ps = pages();
    for (size_t i = 0; i < ps.size(); i++) {
        auto annots = ps[i].getObjectHandle().getKey("/Annots");
        if (annots.isArray())
            for (auto& a : annots.aitems())
                if (a.getObjGen() == widget.getObjGen()) return i + 1;
    }
    auto p = widget.getKey("/P");
    for (size_t i = 0; i < ps.size(); i++)
        if (p.isIndirect() && ps[i].getObjectHandle().getObjGen() == p.getObjGen()) return i + 1;
    return 0;
}

// Rows and columns are points from the page's top-left corner.
FieldPos widgetPosition(QPDFObjectHandle widget)
{
    FieldPos pos{};
    pos.page = pageOf(widget);
    double r[4], m[4] = {0, 0, 0, 0};
    auto ps = pages();
    if (pos.page) box(ps[pos.page - 1].getMediaBox(), m);
    pos.pageWidth = m[2] - m[0];
    pos.pageHeight = m[3] - m[1];
    if (box(widget.getKey("/Rect"), r)) {
        pos.column0 = r[0] - m[0];
        pos.column1 = r[2] - m[0];
        pos.row0 = m[3] - r[3];
        pos.row1 = m[3] - r[1];
    }
    return pos;
}

#define NEED_DOC(ret)                                   \
    LOCK;                                               \
    if (!g_doc) return ret(F_DOCUMENT, E_NO_DOCUMENT);

API int LoadPdf(const void* document) { return loadDocument(lpOctets(document)); }

API void* DownloadPdf()
{
    NEED_DOC(failp)
    return handOctets(documentBytes());
}

API int GetNumberOfPages()
{
    NEED_DOC(fail)
    return pages().size();
}

API void* GetPageDimensions()
{
    NEED_DOC(failp)
    std::vector<Bytes> items;
    for (size_t i = 1; i <= pages().size(); i++) {
        FieldPos pos{};
        pos.page = i;
        pageBox(i, pos.pageWidth, pos.pageHeight);
        pos.row1 = pos.pageHeight;
        pos.column1 = pos.pageWidth;
        items.push_back(Bytes((const char*)&pos, sizeof pos));
    }
    return handStructs(items);
}

static std::unique_ptr<poppler::document> popplerDocument(Bytes& keep)
{
    keep = documentBytes();
    return std::unique_ptr<poppler::document>(poppler::document::load_from_raw_data(keep.data(), keep.size()));
}

API void* RenderPageWithDpiAsPng(int page, int dpi)
{
    NEED_DOC(failp)
    if (page < 1 || page > (int)pages().size() || dpi <= 0) return failp(F_ARGUMENT, E_ARGUMENT);
    Bytes keep;
    auto doc = popplerDocument(keep);
    std::unique_ptr<poppler::page> p(doc ? doc->create_page(page - 1) : nullptr);
    if (!p) return failp(F_DOCUMENT, E_DOCUMENT);
    poppler::page_renderer renderer;
    renderer.set_image_format(poppler::image::format_argb32);
    poppler::image image = renderer.render_page(p.get(), dpi, dpi);
    if (!image.is_valid()) return failp(F_DOCUMENT, E_DOCUMENT);
    std::vector<uint32_t> px((size_t)image.width() * image.height());
    for (int y = 0; y < image.height(); y++)
        memcpy(&px[(size_t)y * image.width()], image.const_data() + (size_t)y * image.bytes_per_row(), 4 * image.width());
    return handOctets(encodePng(image.width(), image.height(), px));
}

API void* RenderPageAsPng(int page) { return RenderPageWithDpiAsPng(page, 72); }

API void* FindText(const char* text)
{
    NEED_DOC(failp)
    Bytes keep;
    auto doc = popplerDocument(keep);
    std::vector<Bytes> items;
    poppler::ustring needle = poppler::ustring::from_utf8(str(text).c_str());
    for (int i = 0; doc && i < doc->pages() && !str(text).empty(); i++) {
        std::unique_ptr<poppler::page> p(doc->create_page(i));
        poppler::rectf r;
        auto direction = poppler::page::search_from_top;
        while (p->search(needle, r, direction, poppler::case_sensitive)) {
            direction = poppler::page::search_next_result;
            FieldPos pos{r.top(), r.left(), r.bottom(), r.right(), i + 1, 0, 0, 0};
            pageBox(i + 1, pos.pageWidth, pos.pageHeight);
            items.push_back(Bytes((const char*)&pos, sizeof pos));
        }
    }
    return handStructs(items);
}

QPDFObjectHandle imageXObject(const Bytes& png)
{
    int w, h;
    std::vector<uint32_t> px;
    if (!decodePng(png, w, h, px)) return QPDFObjectHandle::newNull();
    std::string rgb, alpha;
    for (uint32_t c : px) {
        rgb += (char)((c >> 16) & 0xff);
        rgb += (char)((c >> 8) & 0xff);
        rgb += (char)(c & 0xff);
        alpha += (char)((c >> 24) & 0xff);
    }
    auto stream = [&](const std::string& data, const char* space) {
        uLongf size = compressBound(data.size());
        std::string packed(size, '\0');
        compress2((Bytef*)&packed[0], &size, (const Bytef*)data.data(), data.size(), 6);
        packed.resize(size);
        auto s = QPDFObjectHandle::newStream(g_doc.get(), packed);
        s.replaceDict(QPDFObjectHandle::parse("<< /Type /XObject /Subtype /Image /Width " + std::to_string(w) + " /Height " +
                                              std::to_string(h) + " /ColorSpace " + space +
                                              " /BitsPerComponent 8 /Filter /FlateDecode >>"));
        return s;
    };
    auto mask = stream(alpha, "/DeviceGray");
    auto image = stream(rgb, "/DeviceRGB");
    image.getDict().replaceKey("/SMask", mask);
    return g_doc->makeIndirectObject(image);
}

// Draws an image onto a place of a page as an image XObject in the page's content.
bool drawOnPage(int page, double row0, double column0, double row1, double column1, const Bytes& png)
{
    auto ps = pages();
    double m[4];
    if (page < 1 || page > (int)ps.size() || !box(ps[page - 1].getMediaBox(), m)) return false;
    auto image = imageXObject(png);
    if (image.isNull()) return false;
    auto pageObj = ps[page - 1].getObjectHandle();
    auto resources = ps[page - 1].getAttribute("/Resources", true);   // inherited ones become the page's own
    if (!resources.isDictionary()) {
        resources = QPDFObjectHandle::newDictionary();
        pageObj.replaceKey("/Resources", resources);
    }
    if (!resources.getKey("/XObject").isDictionary()) resources.replaceKey("/XObject", QPDFObjectHandle::newDictionary());
    std::string name = ps[page - 1].getObjectHandle().getKey("/Resources").getKey("/XObject").isDictionary()
                           ? "/StandInImage" + std::to_string(resources.getKey("/XObject").getKeys().size() + 1)
                           : "/StandInImage1";
    resources.getKey("/XObject").replaceKey(name, image);
    std::ostringstream content;
    // The page's content goes inside q ... Q, so no transform it leaves in force moves the image.
    ps[page - 1].addPageContents(QPDFObjectHandle::newStream(g_doc.get(), "q\n"), true);
    content << "\nQ\nq " << column1 - column0 << " 0 0 " << row1 - row0 << " " << m[0] + column0 << " " << m[3] - row1
            << " cm " << name << " Do Q\n";
    ps[page - 1].addPageContents(QPDFObjectHandle::newStream(g_doc.get(), content.str()), false);
    documentChanged();
    return true;
}

API int DrawImage(const FieldPos* pos, const void* image)
{
    NEED_DOC(fail)
    if (!pos) return fail(F_ARGUMENT, E_ARGUMENT);
    if (!drawOnPage(pos->page, pos->row0, pos->column0, pos->row1, pos->column1, lpOctets(image)))
        return fail(F_ARGUMENT, E_ARGUMENT);
    return 0;
}

bool findField(const std::string& name, QPDFFormFieldObjectHelper& out)
{
    if (!g_doc) return false;
    for (auto& f : QPDFAcroFormDocumentHelper(*g_doc).getFormFields())
        if (f.getFullyQualifiedName() == name) {
            // A widget without a name of its own stands for its parent field.
            auto o = f.getObjectHandle();
            while (!o.hasKey("/T") && o.getKey("/Parent").isDictionary()) o = o.getKey("/Parent");
            out = QPDFFormFieldObjectHelper(o);
            return true;
        }
    return false;
}

bool field(void* handle, QPDFFormFieldObjectHelper& out)
{
    auto ref = obj<FieldRef>(handle);
    return ref && findField(ref->name, out);
}

API int AddSignatureField(const char* name, double row0, double column0, double row1, double column1, int page)
{
    NEED_DOC(fail)
    QPDFFormFieldObjectHelper existing;
    auto ps = pages();
    double m[4];
    if (str(name).empty() || findField(str(name), existing)) return fail(F_ARGUMENT, E_EXISTS);
    if (page < 1 || page > (int)ps.size() || !box(ps[page - 1].getMediaBox(), m)) return fail(F_ARGUMENT, E_ARGUMENT);
    auto pageObj = ps[page - 1].getObjectHandle();
    auto widget = g_doc->makeIndirectObject(QPDFObjectHandle::parse(
        "<< /Type /Annot /Subtype /Widget /FT /Sig /F 4 /Rect [" + std::to_string(m[0] + std::min(column0, column1)) + " " +
        std::to_string(m[3] - std::max(row0, row1)) + " " + std::to_string(m[0] + std::max(column0, column1)) + " " +
        std::to_string(m[3] - std::min(row0, row1)) + "] >>"));
    widget.replaceKey("/T", QPDFObjectHandle::newUnicodeString(str(name)));
    widget.replaceKey("/P", pageObj);
    if (!pageObj.getKey("/Annots").isArray()) pageObj.replaceKey("/Annots", QPDFObjectHandle::newArray());
    pageObj.getKey("/Annots").appendItem(widget);
    auto root = g_doc->getRoot();
    if (!root.getKey("/AcroForm").isDictionary())
        root.replaceKey("/AcroForm", g_doc->makeIndirectObject(QPDFObjectHandle::parse("<< /Fields [] >>")));
    auto form = root.getKey("/AcroForm");
    if (!form.getKey("/Fields").isArray()) form.replaceKey("/Fields", QPDFObjectHandle::newArray());
    form.getKey("/Fields").appendItem(widget);
    form.replaceKey("/SigFlags", QPDFObjectHandle::newInteger(3));
    documentChanged();
    return 0;
}

API void* GetAcroFormFields()
{
    NEED_DOC(failp)
    std::vector<void*> handles;
    std::vector<std::string> names;
    for (auto& f : QPDFAcroFormDocumentHelper(*g_doc).getFormFields()) {
        // A field with several widgets is listed once.
        if (std::find(names.begin(), names.end(), f.getFullyQualifiedName()) != names.end()) continue;
        names.push_back(f.getFullyQualifiedName());
        auto ref = std::make_shared<FieldRef>();
        ref->name = names.back();
        handles.push_back(handObj(ref));
    }
    return handPointers(handles);
}

#define FIELD(ret)                                                  \
    LOCK;                                                           \
    QPDFFormFieldObjectHelper f;                                    \
    if (!field(handle, f)) return ret(F_ARGUMENT, E_UNKNOWN_HANDLE);

// Field flags (the bit numbers of the PDF specification, from 1).
static const int READ_ONLY = 1 << 0, MULTILINE = 1 << 12, PASSWORD = 1 << 13, NO_TOGGLE_TO_OFF = 1 << 14,
                 RADIO = 1 << 15, PUSHBUTTON = 1 << 16, COMBO = 1 << 17, SORT = 1 << 19, FILE_SELECT = 1 << 20,
                 MULTI_SELECT = 1 << 21, DO_NOT_SPELL_CHECK = 1 << 22, DO_NOT_SCROLL = 1 << 23,
                 COMMIT_ON_SEL_CHANGE = 1 << 26;

API void* GetFieldType(void* handle)
{
    FIELD(failp)
    std::string type = f.getFieldType();
    return type.empty() ? failp(F_DOCUMENT, E_NOT_FOUND) : handStr(type.substr(1));
}

API void* GetFieldName(void* handle)
{
    FIELD(failp)
    std::string name = f.getFullyQualifiedName();
    return name.empty() ? failp(F_DOCUMENT, E_NOT_FOUND) : handStr(name);
}



API void* GetFieldPosition(void* handle)
{
    FIELD(failp)
    FieldPos pos = widgetPosition(widgets(f)[0]);
    return handStruct(&pos, sizeof pos);
}

static int isType(void* handle, const char* type, int mask, int want)
{
    FIELD(fail)
    return f.getFieldType() == type && (f.getFlags() & mask) == want;
}

API int GetFieldIsSignatureField(void* handle) { return isType(handle, "/Sig", 0, 0); }

API int GetFieldIsTextField(void* handle) { return isType(handle, "/Tx", 0, 0); }

API int GetFieldIsButtonField(void* handle) { return isType(handle, "/Btn", 0, 0); }

API int GetFieldIsChoiceField(void* handle) { return isType(handle, "/Ch", 0, 0); }

API int GetFieldIsRadioButton(void* handle) { return isType(handle, "/Btn", RADIO | PUSHBUTTON, RADIO); }

API int GetFieldIsPushButton(void* handle) { return isType(handle, "/Btn", PUSHBUTTON, PUSHBUTTON); }

API int GetFieldIsCheckBox(void* handle) { return isType(handle, "/Btn", RADIO | PUSHBUTTON, 0); }

API int GetFieldIsComboBox(void* handle) { return isType(handle, "/Ch", COMBO, COMBO); }

API int GetFieldIsListBox(void* handle) { return isType(handle, "/Ch", COMBO, 0); }

static int flag(void* handle, int mask)
{
    FIELD(fail)
    return (f.getFlags() & mask) ? 1 : 0;
}

API int GetFieldIsReadOnly(void* handle) { return flag(handle, READ_ONLY); }

API int GetTextFieldDoNotScroll(void* handle) { return flag(handle, DO_NOT_SCROLL); }

API int GetTextFieldDoNotSpellCheck(void* handle) { return flag(handle, DO_NOT_SPELL_CHECK); }

API int GetTextFieldIsFileSelect(void* handle) { return flag(handle, FILE_SELECT); }

API int GetTextFieldIsMultiLine(void* handle) { return flag(handle, MULTILINE); }

API int GetTextFieldIsPassword(void* handle) { return flag(handle, PASSWORD); }

API int GetChoiceFieldDoNotSpellCheck(void* handle) { return flag(handle, DO_NOT_SPELL_CHECK); }

API int GetChoiceFieldIsCommitOnSetChange(void* handle) { return flag(handle, COMMIT_ON_SEL_CHANGE); }

API int GetChoiceFieldIsMultiSelect(void* handle) { return flag(handle, MULTI_SELECT); }

API int GetChoiceFieldIsSort(void* handle) { return flag(handle, SORT); }

void setReadOnly(QPDFFormFieldObjectHelper& f, bool readOnly)
{
    // The field's own /Ff: its inherited flags with read-only set or cleared.
    int flags = f.getFlags();
    f.getObjectHandle().replaceKey("/Ff", QPDFObjectHandle::newInteger(readOnly ? flags | READ_ONLY : flags & ~READ_ONLY));
    documentChanged();
}

API int SetFieldReadOnly(void* handle, int readOnly)
{
    FIELD(fail)
    setReadOnly(f, readOnly != 0);
    return 0;
}

API void* GetTextFieldText(void* handle)
{
    FIELD(failp)
    return handStr(f.getValueAsString());
}

API int GetTextFieldMaxLen(void* handle)
{
    FIELD(fail)
    auto maxLen = f.getInheritableFieldValue("/MaxLen");
    return maxLen.isInteger() ? maxLen.getIntValueAsInt() : 0;
}

API int SetTextFieldText(void* handle, const char* text)
{
    FIELD(fail)
    if (f.getFlags() & READ_ONLY) return fail(F_DOCUMENT, E_MODE);
    auto maxLen = f.getInheritableFieldValue("/MaxLen");
    if (maxLen.isInteger() && QUtil::utf8_to_utf16(str(text)).size() / 2 - 1 > (size_t)maxLen.getIntValueAsInt())
        return fail(F_ARGUMENT, E_ARGUMENT);
    f.setV(str(text));
    documentChanged();
    return 0;
}

// The text appearance from /DA: {font, size, red, green, blue, gray, isGray} in 8-byte slots.
static const char* FONTS[] = {"CoBO", "CoBo", "CoOb", "Cour", "HeBO", "HeBo", "HeOb", "Helv",
                              "Symb", "TiBI", "TiBo", "TiIt", "TiRo", "ZaDb"};

static void* textAppearance(QPDFFormFieldObjectHelper& f)
{
    std::istringstream da(f.getDefaultAppearance());
    std::vector<std::string> stack;
    std::string token;
    struct {
        int32_t font, size;
        double red, green, blue, gray;
        int32_t isGray, unused;
    } ta{-1, 0, 0, 0, 0, 0, 0, 0};
    while (da >> token) {
        auto number = [&](size_t back) { return atof(stack[stack.size() - back].c_str()); };
        if (token == "Tf" && stack.size() >= 2) {
            std::string name = stack[stack.size() - 2].substr(1);
            ta.font = -1;   // an exact match wins over one without regard to case
            for (int i = 0; i < 14; i++)
                if (strcmp(FONTS[i], name.c_str()) == 0 || (ta.font < 0 && strcasecmp(FONTS[i], name.c_str()) == 0)) ta.font = i;
            ta.size = (int)number(1);
        } else if (token == "g" && stack.size() >= 1) {
            ta.gray = number(1);
            ta.isGray = 1;
        } else if (token == "rg" && stack.size() >= 3) {
            ta.red = number(3);
            ta.green = number(2);
            ta.blue = number(1);
            ta.isGray = 0;
        }
        stack.push_back(token);
    }
    return handStruct(&ta, sizeof ta);
}

API void* GetTextFieldTextAppearance(void* handle)
{
    FIELD(failp)
    return textAppearance(f);
}

API void* GetChoiceFieldTextAppearance(void* handle)
{
    FIELD(failp)
    return textAppearance(f);
}

// /Opt: each item a text, or a pair of export value and display text.
static std::vector<std::string> options(QPDFFormFieldObjectHelper& f, bool display)
{
    std::vector<std::string> out;
    auto opt = f.getInheritableFieldValue("/Opt");
    if (opt.isArray())
        for (auto& item : opt.aitems()) {
            if (item.isArray() && item.getArrayNItems() >= 2) out.push_back(item.getArrayItem(display ? 1 : 0).getUTF8Value());
            else if (item.isString()) out.push_back(item.getUTF8Value());
        }
    return out;
}

API void* GetChoiceFieldChoices(void* handle)
{
    FIELD(failp)
    return handStrings(options(f, false));
}

API void* GetChoiceFieldDisplayValues(void* handle)
{
    FIELD(failp)
    return handStrings(options(f, true));
}

API void* GetChoiceFieldSelection(void* handle)
{
    FIELD(failp)
    std::vector<std::string> selection;
    auto v = f.getInheritableFieldValue("/V");
    if (v.isString()) selection.push_back(v.getUTF8Value());
    if (v.isArray())
        for (auto& item : v.aitems())
            if (item.isString()) selection.push_back(item.getUTF8Value());
    return handStrings(selection);
}

API int SetChoiceFieldSelection(void* handle, const void* selection)
{
    FIELD(fail)
    auto choices = options(f, false);
    auto chosen = lpStrings(selection);
    if (chosen.size() > 1 && !(f.getFlags() & MULTI_SELECT)) return fail(F_ARGUMENT, E_ARGUMENT);
    for (auto& c : chosen)
        if (std::find(choices.begin(), choices.end(), c) == choices.end()) return fail(F_ARGUMENT, E_NOT_FOUND);
    if (chosen.empty()) {
        f.getObjectHandle().removeKey("/V");
    } else if (chosen.size() == 1) {
        f.setV(chosen[0]);
    } else {
        auto array = QPDFObjectHandle::newArray();
        for (auto& c : chosen) array.appendItem(QPDFObjectHandle::newUnicodeString(c));
        f.setV(array);
    }
    documentChanged();
    return 0;
}

static std::string valueName(QPDFFormFieldObjectHelper& f)
{
    auto v = f.getInheritableFieldValue("/V");
    return v.isName() ? v.getName() : "/Off";
}

API int GetCheckBoxIsChecked(void* handle)
{
    FIELD(fail)
    return valueName(f) != "/Off";
}

// A button's on states (a radio button's choices): the names of its widgets' normal appearances other than Off.
static std::vector<std::string> radioChoices(QPDFFormFieldObjectHelper& f)
{
    std::vector<std::string> out;
    for (auto& kid : widgets(f)) {
        auto normal = kid.getKey("/AP").getKey("/N");
        if (normal.isDictionary())
            for (auto& key : normal.getKeys())
                if (key != "/Off") out.push_back(key.substr(1));
    }
    return out;
}

API int SetCheckBoxIsChecked(void* handle, int checked)
{
    FIELD(fail)
    if (!f.isCheckbox()) return fail(F_ARGUMENT, E_ARGUMENT);
    // "On" is the widget's normal-appearance state other than /Off, or /Yes where it has none.
    auto states = radioChoices(f);
    auto v = QPDFObjectHandle::newName(!checked ? "/Off" : states.empty() ? "/Yes" : "/" + states.back());
    f.getObjectHandle().replaceKey("/V", v);
    for (auto& w : widgets(f)) w.replaceKey("/AS", v);
    documentChanged();
    return 0;
}

// The widgets of a field: its kids, or the field itself where it is its own widget.
std::vector<QPDFObjectHandle> widgets(QPDFFormFieldObjectHelper& f)
{
    auto k = f.getObjectHandle().getKey("/Kids");
    return k.isArray() ? k.getArrayAsVector() : std::vector<QPDFObjectHandle>{f.getObjectHandle()};
}

API int GetRadioButtonIsOff(void* handle)
{
    FIELD(fail)
    return valueName(f) == "/Off";
}

API void* GetRadioButtonChoices(void* handle)
{
    FIELD(failp)
    return handStrings(radioChoices(f));
}

API void* GetRadioButtonSelection(void* handle)
{
    FIELD(failp)
    std::vector<std::string> selection;
    if (valueName(f) != "/Off") selection.push_back(valueName(f).substr(1));
    return handStrings(selection);
}

API int SetRadioButtonSelection(void* handle, const void* selection)
{
    FIELD(fail)
    auto chosen = lpStrings(selection);
    auto choices = radioChoices(f);
    if (chosen.size() > 1) return fail(F_ARGUMENT, E_ARGUMENT);
    if (!chosen.empty() && std::find(choices.begin(), choices.end(), chosen[0]) == choices.end())
        return fail(F_ARGUMENT, E_NOT_FOUND);
    // /V of the group; /AS of each kid: the choice where the kid has that state, else /Off.
    std::string v = chosen.empty() ? "/Off" : "/" + chosen[0];
    f.getObjectHandle().replaceKey("/V", QPDFObjectHandle::newName(v));
    for (auto& kid : widgets(f)) {
        auto normal = kid.getKey("/AP").getKey("/N");
        kid.replaceKey("/AS", QPDFObjectHandle::newName(normal.isDictionary() && normal.hasKey(v) ? v : "/Off"));
    }
    documentChanged();
    return 0;
}

API void* GetRadioButtonPositions(void* handle)
{
    FIELD(failp)
    std::vector<Bytes> items;
    for (auto& kid : widgets(f)) {
        FieldPos pos = widgetPosition(kid);
        items.push_back(Bytes((const char*)&pos, sizeof pos));
    }
    return handStructs(items);
}
