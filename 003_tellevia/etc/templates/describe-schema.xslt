<?xml version="1.0" encoding="UTF-8"?>
<!-- The xsd:schema of a DescribeFeatureTypeResponse. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:misp="http://www.infosharp.org/misp" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
  <xsl:template match="/">
    <xsl:copy-of select="//misp:DescribeFeatureTypeResponse/xsd:schema"/>
  </xsl:template>
</xsl:stylesheet>
