<?xml version="1.0" encoding="UTF-8"?>
<!-- Причина отказа в доступе Dial-Up (mid 1) для адреса посетителя (pub.ActionRejectToAccept, pubexecuter); коды - AbstractRadiusProcessor. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/data">
		<html>
			<head><title>Доступ в Интернет закрыт</title></head>
			<body>
				<h3>Доступ в Интернет закрыт</h3>
				<xsl:variable name="code" select="data/@code"/>
				<p>Причина:
					<xsl:choose>
						<xsl:when test="$code='1'">логин не найден</xsl:when>
						<xsl:when test="$code='2'">неверный пароль</xsl:when>
						<xsl:when test="$code='4'">доступ логина закрыт</xsl:when>
						<xsl:when test="$code='5'">логин вне периода действия</xsl:when>
						<xsl:when test="$code='6'">договор не найден</xsl:when>
						<xsl:when test="$code='8'">договор заблокирован</xsl:when>
						<xsl:when test="$code='9'">баланс ниже лимита</xsl:when>
						<xsl:when test="$code='10'">карта не действует или не активирована</xsl:when>
						<xsl:otherwise>не известна (код <xsl:value-of select="$code"/>)</xsl:otherwise>
					</xsl:choose>
				</p>
				<xsl:for-each select="contract">
					<p>Договор <b><xsl:value-of select="@title"/></b>, остаток на балансе <xsl:value-of select="@balance_rest"/>, лимит <xsl:value-of select="@limit"/>.</p>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
