<?xml version="1.0" encoding="UTF-8"?>
<!-- Баланс договора за период (ActionContractBalanceAll, рассылка DispatchBalance) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/data">
		<html>
			<body>
				<h3>Договор <xsl:value-of select="contract/@title"/>, баланс с <xsl:value-of select="contract/@date1"/> по <xsl:value-of select="contract/@date2"/></h3>
				<table border="1" cellspacing="0" cellpadding="3">
					<tr><th>Месяц</th><th>Входящий остаток</th><th>Приход</th><th>Наработка</th><th>Расход</th><th>Исходящий остаток</th></tr>
					<xsl:for-each select="balance/item">
						<tr><td><xsl:value-of select="@month"/></td><td><xsl:value-of select="@in"/></td><td><xsl:value-of select="@payment"/></td><td><xsl:value-of select="@account"/></td><td><xsl:value-of select="@charge"/></td><td><xsl:value-of select="@out"/></td></tr>
					</xsl:for-each>
				</table>
				<xsl:if test="payments/item">
					<h4>Платежи</h4>
					<xsl:apply-templates select="payments"/>
				</xsl:if>
				<xsl:if test="charges/item">
					<h4>Расходы</h4>
					<xsl:apply-templates select="charges"/>
				</xsl:if>
				<xsl:if test="accounts/item">
					<h4>Наработка по услугам</h4>
					<table border="1" cellspacing="0" cellpadding="3">
						<tr><th>Месяц</th><th>Услуга</th><th>Сумма</th></tr>
						<xsl:for-each select="accounts/item">
							<tr><td><xsl:value-of select="@month"/></td><td><xsl:value-of select="@service"/></td><td><xsl:value-of select="@summa"/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:if>
			</body>
		</html>
	</xsl:template>
	<xsl:template match="payments|charges">
		<table border="1" cellspacing="0" cellpadding="3">
			<tr><th>Дата</th><th>Сумма</th><th>Тип</th><th>Комментарий</th></tr>
			<xsl:for-each select="item">
				<tr><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@summa"/></td><td><xsl:value-of select="@type"/></td><td><xsl:value-of select="@comment"/></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>
</xsl:stylesheet>
