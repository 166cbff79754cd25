<?xml version="1.0" encoding="UTF-8"?>
<!-- Сессии логина Dial-Up в CSV (ActionLoginSessions, csv=1) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/data">
		<xsl:text>Начало;Окончание;Время;Стоимость;Номера;Трафик;IP&#10;</xsl:text>
		<xsl:for-each select="sessions/row">
			<xsl:value-of select="concat(@session_start, ';', @session_stop, ';', @session_time, ';', @session_cost, ';', @from_to, ';', @traffics, ';', @ipaddr)"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
