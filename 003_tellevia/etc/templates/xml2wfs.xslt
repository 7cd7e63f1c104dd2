<?xml version="1.0" encoding="UTF-8"?>
<!-- Features as a misp:Transaction/misp:Insert: the document's root element, or the features of
     its gml:featureMember elements (a GetFeature reply). On a SOAP reply: the reply's body. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"
    xmlns:gml="http://www.opengis.net/gml" xmlns:misp="http://www.infosharp.org/misp"
    exclude-result-prefixes="SOAP-ENV gml">
  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="SOAP-ENV:Envelope">
        <xsl:copy-of select="SOAP-ENV:Envelope/SOAP-ENV:Body/*"/>
      </xsl:when>
      <xsl:when test="//gml:featureMember">
        <misp:Transaction><misp:Insert><xsl:copy-of select="//gml:featureMember/*"/></misp:Insert></misp:Transaction>
      </xsl:when>
      <xsl:otherwise>
        <misp:Transaction><misp:Insert><xsl:copy-of select="*"/></misp:Insert></misp:Transaction>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
