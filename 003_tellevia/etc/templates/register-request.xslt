<?xml version="1.0" encoding="UTF-8"?>
<!-- An XML Schema as the RegisterFeatureType request that registers it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:misp="http://www.infosharp.org/misp">
  <xsl:template match="/">
    <misp:RegisterFeatureType>
      <xsl:copy-of select="*"/>
    </misp:RegisterFeatureType>
  </xsl:template>
</xsl:stylesheet>
