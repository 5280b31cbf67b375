// Stand-in for the native signature-pad library: the loaded PDF document, shared by the PDF,
// signing and dialog parts. qpdf holds and changes the document.
#pragma once

#include "sigpad.h"

#include <qpdf/QPDF.hh>
#include <qpdf/QPDFAcroFormDocumentHelper.hh>
#include <qpdf/QPDFFormFieldObjectHelper.hh>
#include <qpdf/QPDFPageDocumentHelper.hh>
#include <qpdf/QPDFPageObjectHelper.hh>

struct FieldPos {
    double row0, column0, row1, column1;
    int32_t page, unused;
    double pageWidth, pageHeight;
};

QPDF* document();                        // the loaded document, or null
int loadDocument(const Bytes& bytes);    // 0, or a failure for bytes that aren't a PDF; drops a preparation
void forgetPreparation();                // drops a signature's preparation
Bytes documentBytes();                   // the document as it now stands
void documentChanged();                  // after a change made through qpdf
void documentSigned(const Bytes& bytes); // the signed bytes become the document
// Appends the objects (and, by object number, texts written in their place) as an update.
Bytes incrementalUpdate(const Bytes& base, std::vector<QPDFObjectHandle> objects, const std::map<int, std::string>& texts);
std::vector<QPDFPageObjectHelper> pages();
bool pageBox(int page, double& width, double& height);
FieldPos widgetPosition(QPDFObjectHandle widget);

QPDFObjectHandle imageXObject(const Bytes& png);   // an indirect image stream, null for no PNG
std::vector<QPDFObjectHandle> widgets(QPDFFormFieldObjectHelper& f);

// A field handle names its field by its fully qualified name.
struct FieldRef : Obj {
    std::string name;
};
bool findField(const std::string& name, QPDFFormFieldObjectHelper& out);
bool field(void* handle, QPDFFormFieldObjectHelper& out);
