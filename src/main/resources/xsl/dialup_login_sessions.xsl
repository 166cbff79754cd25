<?xml version="1.0" encoding="UTF-8"?>
<!-- Сессии логина Dial-Up (ActionLoginSessions, рассылка DispatchLoginSessions, письмо MailReport по mail.dialup.show_sessions) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/data">
		<html>
			<body>
				<h3>Сессии логина <xsl:value-of select="sessions/@login | @login"/> за <xsl:value-of select="sessions/@period | @period"/></h3>
				<table border="1" cellspacing="0" cellpadding="3">
					<tr><th>Начало</th><th>Окончание</th><th>Время</th><th>Стоимость</th><th>Номера</th><th>Трафик (<xsl:value-of select="sessions/@traffics_title"/>)</th><th>IP</th></tr>
					<xsl:for-each select="sessions/row">
						<tr><td><xsl:value-of select="@session_start"/></td><td><xsl:value-of select="@session_stop"/></td><td><xsl:value-of select="@session_time"/></td><td><xsl:value-of select="@session_cost"/></td><td><xsl:value-of select="@from_to"/></td><td><xsl:value-of select="@traffics"/></td><td><xsl:value-of select="@ipaddr"/></td></tr>
					</xsl:for-each>
				</table>
				<xsl:for-each select="sums">
					<p>Сессий: <xsl:value-of select="@count_amount"/>, время: <xsl:value-of select="@time_amount"/>, стоимость: <xsl:value-of select="@money_amount"/>, трафик (<xsl:value-of select="@traffics_title"/>): <xsl:value-of select="@traffics"/></p>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
