<?xml version="1.0" encoding="UTF-8"?>
<!-- Наработка логинов договора Dial-Up (ActionLoginsAmount, рассылка DispatchLoginsAmount) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/data">
		<html>
			<body>
				<h3>Наработка логинов за <xsl:value-of select="amounts/@period"/></h3>
				<table border="1" cellspacing="0" cellpadding="3">
					<tr><th>Логин</th><th>Сессий</th><th>Время</th><th>Стоимость</th><th>Трафик (<xsl:value-of select="amounts/@traffics_title"/>)</th></tr>
					<xsl:for-each select="amounts/row">
						<tr><td><xsl:value-of select="@f0"/></td><td><xsl:value-of select="@f1"/></td><td><xsl:value-of select="@f2"/></td><td><xsl:value-of select="@f3"/></td><td><xsl:value-of select="@f4"/></td></tr>
					</xsl:for-each>
					<xsl:for-each select="amounts">
						<tr><th>Итого</th><th><xsl:value-of select="@count_amount"/></th><th><xsl:value-of select="@time_amount"/></th><th><xsl:value-of select="@money_amount"/></th><th><xsl:value-of select="@traffics"/></th></tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
