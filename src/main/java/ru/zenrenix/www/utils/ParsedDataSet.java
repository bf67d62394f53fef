/*
 * Holds values pulled out by a parser: a version string, which callers read back through
 * getExtractedVersion, and a link string, both starting as null.
 */
package ru.zenrenix.www.utils;

/**
 * Contains extracted data after parsing
 */
class ParsedDataSet {

    private String extractedVersion = null;
    @SuppressWarnings("unused")
    private String extractedLink = null;

    String getExtractedVersion() {
        return extractedVersion;
    }

    void setExtractedVersion(String extractedVersion) {
        this.extractedVersion = extractedVersion;
    }

    void setExtractedLink(String extractedLink) {
        this.extractedLink = extractedLink;
    }
}
