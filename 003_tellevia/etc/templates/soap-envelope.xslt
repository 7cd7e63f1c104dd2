<?xml version="1.0" encoding="UTF-8"?>
<!-- A request inside a SOAP 1.1 envelope. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/">
  <xsl:template match="/">
    <SOAP-ENV:Envelope>
      <SOAP-ENV:Body>
        <xsl:copy-of select="*"/>
      </SOAP-ENV:Body>
    </SOAP-ENV:Envelope>
  </xsl:template>
</xsl:stylesheet>
