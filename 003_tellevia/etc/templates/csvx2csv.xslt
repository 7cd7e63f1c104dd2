<?xml version="1.0" encoding="UTF-8"?>
<!-- CSVX as CSV: a header line "#name,..." from the first row's column names, then one line a
     row; a value holding a comma, a double quote or a line break is put in double quotes, its own
     quotes left as they are (CSVFileReader removes only the enclosing pair). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:csvx="http://www.vendor.example/tellevia/csvx">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//csvx:row[1]">
      <xsl:text>#</xsl:text>
      <xsl:for-each select="csvx:column">
        <xsl:if test="position() &gt; 1">,</xsl:if>
        <xsl:value-of select="@name"/>
      </xsl:for-each>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
    <xsl:for-each select="//csvx:row">
      <xsl:for-each select="csvx:column">
        <xsl:if test="position() &gt; 1">,</xsl:if>
        <xsl:call-template name="cell"/>
      </xsl:for-each>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
  <xsl:template name="cell">
    <xsl:choose>
      <xsl:when test="contains(., ',') or contains(., '&quot;') or contains(., '&#10;')">
        <xsl:text>"</xsl:text><xsl:value-of select="."/><xsl:text>"</xsl:text>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
