<?xml version="1.0" encoding="UTF-8"?>
<!-- A reply's body: the content of SOAP-ENV:Body, or the reply itself when it has no envelope. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/">
  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="SOAP-ENV:Envelope">
        <xsl:copy-of select="SOAP-ENV:Envelope/SOAP-ENV:Body/*"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy-of select="*"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
