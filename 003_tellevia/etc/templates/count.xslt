<?xml version="1.0" encoding="UTF-8"?>
<!-- A GetFeature reply as the number of its features. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:gml="http://www.opengis.net/gml">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:value-of select="count(//gml:featureMember)"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>
</xsl:stylesheet>
