<?xml version="1.0" encoding="UTF-8"?>
<!-- A GetCapabilities reply as text: one registered feature type a line, {namespace}name. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:misp="http://www.infosharp.org/misp">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//misp:FeatureType">
      <xsl:value-of select="concat('{', misp:Namespace, '}', misp:Name, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
