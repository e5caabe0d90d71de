package jec;

import jec.utils.EncodingUtils;

/**
 * A FindItem restriction. getSearchXmlStr() returns the whole Restriction element, which the
 * request builder inserts as is; the t: prefix is bound by the request.
 */
public class EWSSearchExpression {

    /** ContainmentMode values; Contains takes an index into this list. */
    private static final String[] MODES = { "FullString", "Prefixed", "Substring",
            "PrefixOnWords", "ExactPhrase" };
    /** ContainmentComparison values; Contains takes an index into this list. */
    private static final String[] COMPARISONS = { "Exact", "IgnoreCase",
            "IgnoreNonSpacingCharacters", "Loose", "IgnoreCaseAndNonSpacingCharacters",
            "LooseAndIgnoreCase", "LooseAndIgnoreNonSpace", "LooseAndIgnoreCaseAndIgnoreNonSpace" };

    private String searchXml;

    /**
     * @param restrictionXml a complete &lt;Restriction&gt; element, sent unchanged
     */
    public EWSSearchExpression(String restrictionXml) {
        this.searchXml = restrictionXml;
    }

    public String getSearchXmlStr() {
        return searchXml;
    }

    /**
     * Contains(2, 4, "item:Subject", "x") matches subjects holding "x" (Substring,
     * IgnoreCaseAndNonSpacingCharacters).
     */
    public static class Contains extends EWSSearchExpression {
        public Contains(int mode, int comparison, String fieldUri, String value) {
            super("<Restriction><t:Contains ContainmentMode=\"" + MODES[mode]
                    + "\" ContainmentComparison=\"" + COMPARISONS[comparison]
                    + "\"><t:FieldURI FieldURI=\"" + EncodingUtils.escapeXml(fieldUri)
                    + "\"/><t:Constant Value=\"" + EncodingUtils.escapeXml(value)
                    + "\"/></t:Contains></Restriction>");
        }
    }

    /**
     * The field equals the value, e.g. IsEqualTo("contacts:GivenName", "Anna").
     */
    public static class IsEqualTo extends EWSSearchExpression {
        public IsEqualTo(String fieldUri, String value) {
            super("<Restriction><t:IsEqualTo><t:FieldURI FieldURI=\"" + EncodingUtils.escapeXml(fieldUri)
                    + "\"/><t:FieldURIOrConstant><t:Constant Value=\"" + EncodingUtils.escapeXml(value)
                    + "\"/></t:FieldURIOrConstant></t:IsEqualTo></Restriction>");
        }
    }

}
